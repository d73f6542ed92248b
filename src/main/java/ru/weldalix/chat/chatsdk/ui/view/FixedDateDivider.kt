/*
 * Shows a date label that fades in whenever a non-empty date is set and fades out again after a
 * pause. updateDate writes the text only when it differs, then, unless a show animation is
 * running, calls showDivider. showDivider starts the fade-in and restarts a main-thread coroutine
 * that waits before fading out. The show listener keeps animatingShowNow true from start until end
 * or cancel, so updates during that window change only the text. onHideFinishListener is called
 * from the fade-out's end callback.
 */
package ru.weldalix.chat.chatsdk.ui.view

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import androidx.cardview.widget.CardView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.weldalix.chat.chatsdk.R

/**
 * View-разделитель, показывающий дату сообщений, находящихся
 * между ним и предыдущим разделителем
 */
internal class FixedDateDivider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : CardView(context, attrs, defStyleAttr) {

    /**
     * Эта переменная нужна как флаг, означающий, что в данный момент
     * анимируется появление divider на экране. Чтобы не пытаться анимировать его
     * повторно, если мы и так его сейчас показываем
     */
    private var animatingShowNow = false

    /**
     * Вызывается после окончания анимации скрытия divider
     */
    var onHideFinishListener: (() -> Unit)? = null

    /**
     * The pending hide countdown; showDivider cancels it before scheduling a new one, so only the
     * latest show decides when the divider fades out.
     */
    private var delayBeforeHideJob: Job? = null

    /**
     * Inflates the layout into this card (attached as a child) and keeps only its TextView.
     */
    private val dateText = LayoutInflater
        .from(context)
        .inflate(R.layout.nchat_fixed_date_divider, this, true)
        .findViewById<TextView>(R.id.fixed_date_divider_text)

    fun updateDate(newDate: String) {
        with(dateText) {
            if (text != newDate) {
                text = newDate
            }
        }
        // Empty text never triggers a show, and a show already in progress is not restarted.
        if (!animatingShowNow && dateText.text.isNotEmpty()) {
            showDivider()
        }
    }

    private fun showDivider() {
        animateShow()
        // Example: updates at 0 ms and 1000 ms cancel the first countdown, so the fade-out starts
        // at 3000 ms and ends at 3150 ms.
        delayBeforeHideJob?.cancel()
        delayBeforeHideJob = CoroutineScope(Dispatchers.Main).launch {
            delay(BEFORE_HIDE_DIVIDER_DELAY)
            animateHide()
        }
    }

    private fun animateShow() {
        animation?.cancel()
        // Fades alpha to 1 over 150 ms.
        animate()
            .alpha(1f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    animatingShowNow = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    animatingShowNow = false
                }

                override fun onAnimationCancel(animation: Animator) {
                    animatingShowNow = false
                }

                override fun onAnimationRepeat(animation: Animator) {
                    // nothing
                }
            })
            .setDuration(SHOW_DIVIDER_DURATION)
    }

    private fun animateHide() {
        animation?.cancel()
        // Fades alpha to 0, with a listener that only forwards the end event to
        // onHideFinishListener.
        animate()
            .alpha(0f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    onHideFinishListener?.invoke()
                }

                override fun onAnimationCancel(animation: Animator) {
                    // nothing
                }

                override fun onAnimationRepeat(animation: Animator) {
                    // nothing
                }

                override fun onAnimationStart(animation: Animator) {
                    // nothing
                }
            })
            .setDuration(HIDE_DIVIDER_DURATION)
    }

    /**
     * All values are milliseconds: 150 to fade in, 2000 visible before hiding, 150 to fade out.
     */
    private companion object {
        private const val SHOW_DIVIDER_DURATION = 150L
        private const val BEFORE_HIDE_DIVIDER_DELAY = 2000L
        private const val HIDE_DIVIDER_DURATION = 150L
    }
}

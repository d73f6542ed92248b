package ru.weldalix.chat.chatsdk.ui.inputview

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import ru.weldalix.chat.chatsdk.ui.common.SimpleAnimatorListener

/**
 * Shows and hides the record button where it swaps places with the send button: it fades and
 * shrinks out to GONE, and grows back in.
 */
class SwipeRecordButtonsAnimator(private val button: View) {

    private var animator: Animator? = null

    fun showButton() = animate(true)

    fun hideButton() = animate(false)

    private fun animate(show: Boolean) {
        animator?.cancel()
        if (show) {
            button.visibility = View.VISIBLE
        }
        animator = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(button, View.ALPHA, if (show) 1f else 0f),
                ObjectAnimator.ofFloat(button, View.SCALE_X, if (show) 1f else 0f)
            )
            if (!show) {
                addListener(object : SimpleAnimatorListener() {
                    override fun onAnimationEnd(animation: Animator) {
                        button.visibility = View.GONE
                    }
                })
            }
            duration = ANIMATION_DURATION
            start()
        }
    }

    companion object {
        private const val ANIMATION_DURATION = 100L
    }
}

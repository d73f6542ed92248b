package ru.weldalix.chat.chatsdk.ui.inputview

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import ru.weldalix.chat.chatsdk.ui.common.SimpleAnimatorListener

/**
 * Shows and hides the record button where it swaps places with the send button: it grows in from
 * nothing, and shrinks and fades out to GONE. A hidden button is left at full size, so setting it
 * VISIBLE directly shows it whole.
 */
class SwipeRecordButtonsAnimator(private val button: View) {

    private var animator: Animator? = null

    fun showButton() = animate(true)

    fun hideButton() = animate(false)

    private fun animate(show: Boolean) {
        animator?.cancel()
        if (show && button.visibility != View.VISIBLE) {
            button.alpha = 0f
            button.scaleX = 0f
            button.visibility = View.VISIBLE
        }
        val target = if (show) 1f else 0f
        animator = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(button, View.ALPHA, target),
                ObjectAnimator.ofFloat(button, View.SCALE_X, target)
            )
            if (!show) {
                addListener(object : SimpleAnimatorListener() {
                    override fun onAnimationEnd(animation: Animator) {
                        button.visibility = View.GONE
                        button.alpha = 1f
                        button.scaleX = 1f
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

package ru.weldalix.chat.chatsdk.ui.common

import android.animation.Animator

/**
 * Animator listener with empty callbacks, so subclasses override only the ones they need.
 */
abstract class SimpleAnimatorListener : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}

/*
 * Slides a button into and out of view with 300 ms vertical translation animations. The button is
 * disabled while each animation runs and enabled when it ends. show makes it visible before moving
 * it, and hide moves it down and then sets it GONE.
 */
package ru.weldalix.chat.chatsdk.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View

import ru.weldalix.chat.chatsdk.ui.internal.ColorableImageButton

internal class ScrollToBottomButton : ColorableImageButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun show() {
        // Clears any view animation before the property animation starts.
        clearAnimation()
        visibility = View.VISIBLE
        // Translation 0 is the layout position, so this undoes the 200 px offset left by hide.
        animate().translationY(0f).setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    // A disabled button ignores taps, so it cannot be clicked mid-slide.
                    isEnabled = false
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    isEnabled = true
                }
            }).start()
    }

    fun hide() {
        clearAnimation()
        // Moves 200 px down over 300 ms and is gone once there. As in show, the button is disabled
        // only while the animation runs.
        animate().translationY(200f).setDuration(300L).withEndAction { visibility = View.GONE }
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    isEnabled = false
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    isEnabled = true
                }
            }).start()
    }
}

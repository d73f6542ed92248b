package ru.weldalix.chat.chatsdk.ui.inputview

import android.animation.TimeAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import ru.weldalix.chat.chatsdk.audiorecord.VolumeListener

/**
 * Recognition button that pulses while speech is recorded: on every frame its scale follows the
 * microphone volume (0..1) given by the volume listener.
 */
class PulseButton : AppCompatImageButton {

    private var volumeListener: VolumeListener? = null
    private var pulseAnimator: TimeAnimator? = null
    private var scale = 1f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setVolumeListenerForPulseAnimation(volumeListener: VolumeListener) {
        this.volumeListener = volumeListener
    }

    fun startPulsing() {
        stopPulsing()
        pulseAnimator = TimeAnimator().apply {
            setTimeListener { _, _, _ ->
                val target = 1f + MAX_EXTRA_SCALE * (volumeListener?.volume ?: 0f)
                // Moves a part of the way on each frame, so the pulse is smooth between volume reads.
                scale += (target - scale) * SMOOTHING
                scaleX = scale
                scaleY = scale
            }
            start()
        }
    }

    fun stopPulsing() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        scale = 1f
        scaleX = 1f
        scaleY = 1f
    }

    companion object {
        private const val MAX_EXTRA_SCALE = 0.5f
        private const val SMOOTHING = 0.3f
    }
}

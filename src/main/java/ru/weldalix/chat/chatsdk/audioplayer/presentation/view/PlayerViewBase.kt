/*
 * Binds a controller view and a SeekBar to the PlayerView contract. Progress and its maximum live
 * in the SeekBar, a click on the controller view runs the supplied action, and SeekBar touch
 * events go to an optional ProgressViewInteractListener. Subclasses react to user drags through
 * onProgressChangeByUser.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation.view

import android.view.View
import android.widget.SeekBar

import ru.weldalix.chat.chatsdk.audioplayer.presentation.ProgressViewInteractListener

open class PlayerViewBase(
    private val playControllerView: View,
    private val progressView: SeekBar
) : PlayerView {

    /**
     * Only remembered here; no view changes with it unless a subclass overrides the setter.
     */
    private var inPlayStartedMode = false
    private var progressViewInteractListener: ProgressViewInteractListener? = null

    override fun isInPlayStartedMode(): Boolean {
        return inPlayStartedMode
    }

    override fun setInPlayStartedMode(isInPlayStartedMode: Boolean) {
        inPlayStartedMode = isInPlayStartedMode
    }

    override fun getMaxProgress(): Int {
        return progressView.max
    }

    override fun setMaxProgress(maxProgress: Int) {
        progressView.max = maxProgress
    }

    override fun getProgress(): Int {
        return progressView.progress
    }

    override fun setProgress(progress: Int) {
        progressView.progress = progress
    }

    override fun setPlayControllerAction(playControllerAction: Runnable?) {
        // A null action clears the click listener instead of installing one that does nothing.
        if (playControllerAction == null) {
            playControllerView.setOnClickListener(null)
        } else {
            playControllerView.setOnClickListener { playControllerAction.run() }
        }
    }

    override fun setProgressViewInteractListener(listener: ProgressViewInteractListener?) {
        this.progressViewInteractListener = listener
    }

    /**
     * Hook called after the listener on each user-made SeekBar change; empty by default.
     */
    protected open fun onProgressChangeByUser(progress: Int) {

    }

    override fun setPreparing(isPreparing: Boolean) {

    }

    init {
        // Registered once; the listener field is read at event time, so replacing it later needs
        // no re-registration.
        progressView.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                progressViewInteractListener?.onStartChangeProgress()
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Programmatic setProgress calls report fromUser false and are not forwarded, so
                // pushing progress into the view never echoes back as a user seek.
                if (fromUser) {
                    progressViewInteractListener?.onProgressChange(progress)
                    onProgressChangeByUser(progress)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                progressViewInteractListener?.onFinishChangeProgress()
            }
        })
    }
}

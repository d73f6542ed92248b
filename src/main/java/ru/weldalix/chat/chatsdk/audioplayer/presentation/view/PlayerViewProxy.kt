/*
 * Stands in for a PlayerView that may come and go. Every setter stores its value locally and
 * forwards it to the bound view, if any. bind replays all stored state, the action and the
 * listener onto a new view, and unbindPlayerView strips the action and listener from the old view
 * and returns it. Fallbacks apply when the primary action or listener is null, and user seeks on
 * the bound view are written back into the stored progress.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation.view

import ru.weldalix.chat.chatsdk.audioplayer.presentation.ProgressViewInteractListener

class PlayerViewProxy : PlayerView {

    private var preparingPlaying = false
    private var maxProgress = 0
    private var progress = 0
    private var playInStartedMode = false
    private var playControllerAction: Runnable? = null
    private var progressViewInteractListener: ProgressViewInteractListener? = null
    /**
     * Read only when an action is installed, so a later change reaches a bound view only after the
     * action is set again or a view is bound.
     */
    var fallbackPlayControllerAction: Runnable? = null
    /**
     * Unlike the fallback action, read at each event, so a change takes effect immediately.
     */
    var fallbackProgressViewInteractListener: ProgressViewInteractListener? = null

    var boundPlayerView: PlayerView? = null
        private set

    var inPlayStartedMode: Boolean
        get() = isInPlayStartedMode()
        /**
         * JvmName avoids a JVM signature clash between this property's setter and the overridden
         * setInPlayStartedMode.
         */
        @JvmName("changeInPlayStartedMode") set(value) = setInPlayStartedMode(value)

    override fun getMaxProgress(): Int {
        return maxProgress
    }

    override fun setMaxProgress(maxProgress: Int) {
        this.maxProgress = maxProgress
        boundPlayerView?.maxProgress = maxProgress
    }

    override fun getProgress(): Int {
        return progress
    }

    override fun setProgress(progress: Int) {
        this.progress = progress
        boundPlayerView?.progress = progress
    }

    override fun setPreparing(isPreparing: Boolean) {
        preparingPlaying = isPreparing
        boundPlayerView?.setPreparing(isPreparing)
    }

    override fun isInPlayStartedMode(): Boolean {
        return playInStartedMode
    }

    override fun setInPlayStartedMode(playStartedMode: Boolean) {
        this.playInStartedMode = playStartedMode
        boundPlayerView?.setInPlayStartedMode(playStartedMode)
    }

    override fun setPlayControllerAction(playControllerAction: Runnable?) {
        this.playControllerAction = playControllerAction
        boundPlayerView?.let {
            setPlayControllerActionInternal(it, playControllerAction)
        }
    }

    override fun setProgressViewInteractListener(listener: ProgressViewInteractListener?) {
        this.progressViewInteractListener = listener
        boundPlayerView?.let {
            setProgressInteractListenerInternal(it, listener)
        }
    }

    fun bind(playerView: PlayerView) {
        // Rebinding the same instance returns early, so its state is not pushed again.
        if (boundPlayerView === playerView) {
            return
        }
        unbindPlayerView()

        // The old view is detached first; the action and listener are installed before the values
        // are pushed, and boundPlayerView is assigned last.
        setPlayControllerActionInternal(playerView, playControllerAction)
        setProgressInteractListenerInternal(playerView, progressViewInteractListener)
        playerView.maxProgress = maxProgress
        playerView.progress = progress
        playerView.setPreparing(preparingPlaying)
        playerView.setInPlayStartedMode(playInStartedMode)
        boundPlayerView = playerView
    }

    fun unbindPlayerView(): PlayerView? {
        val detachedPlayerView = boundPlayerView
        detachedPlayerView?.let {
            // Nulls go straight to the view, bypassing the fallbacks, so the detached view is
            // handed no callbacks from this proxy.
            it.setPlayControllerAction(null)
            it.setProgressViewInteractListener(null)
        }
        if (boundPlayerView != null) {
            boundPlayerView = null
        }
        return detachedPlayerView
    }

    private fun setPlayControllerActionInternal(playerView: PlayerView, playControllerAction: Runnable?) {
        playerView.setPlayControllerAction(playControllerAction ?: fallbackPlayControllerAction)
    }

    private fun setProgressInteractListenerInternal(playerView: PlayerView, listener: ProgressViewInteractListener?) {
        playerView.setProgressViewInteractListener(object : ProgressViewInteractListener {
            override fun onStartChangeProgress() {
                (listener ?: fallbackProgressViewInteractListener)?.onStartChangeProgress()
            }

            override fun onProgressChange(progress: Int) {
                // Stores the user's position so later binds restore it, and pushes it back to the
                // bound view before the listener is notified.
                setProgress(progress)
                (listener ?: fallbackProgressViewInteractListener)?.onProgressChange(progress)
            }

            override fun onFinishChangeProgress() {
                (listener ?: fallbackProgressViewInteractListener)?.onFinishChangeProgress()
            }

        })
    }
}

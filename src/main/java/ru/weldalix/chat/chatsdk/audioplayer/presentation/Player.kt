/*
 * Runs at most one audio playback at a time and hands out sequential session ids. startPlaySession
 * stops the current playback. PlaySessionCreator then makes a MediaPlayer and prepares it
 * asynchronously while PreparingPlaySession shows a preparing state. In onPrepared it hands
 * control to a PlaySession through a PlaySessionCallback. currentMediaPlayer marks the live
 * session: callbacks compare their player with it and ignore stale ones. clearState releases that
 * player and closes whichever preparing or playing session exists.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation

import android.media.MediaPlayer
import java.util.Locale
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView

class Player {

    private var playSessionListener: PlaySessionListener? = null
    private var currentMediaPlayer: MediaPlayer? = null
    private var currentPreparingSession: PreparingPlaySession? = null
    private var currentPlaySession: PlaySession? = null
    /**
     * Next id to hand out; 0 means no session has started yet.
     */
    private var sessionIdGen: Int = 0
    private var playProgressUpdateIntervalMillis: Int = DEFAULT_PLAY_PROGRESS_VIEW_UPDATE_INTERVAL_MILLIS

    fun setPlayProgressUpdateIntervalMillis(updateIntervalMillis: Int) {
        playProgressUpdateIntervalMillis = updateIntervalMillis
    }

    fun setPlaySessionListener(playSessionListener: PlaySessionListener?) {
        this.playSessionListener = playSessionListener
    }

    /**
     * @param startPositionSupplier start position calculator from play duration millis
     * @return session id associated with playback session
     * @throws StartPlayException
     */
    fun startPlaySession(
        mediaSource: MediaSource,
        startPositionSupplier: StartPositionSupplier,
        playerView: PlayerView
    ): Int {
        stop()
        return startPlaySessionInternal(mediaSource, startPositionSupplier, playerView)
    }

    /**
     * @param startPositionMillis start position
     * @return session id associated with playback session
     * @throws StartPlayException
     */
    fun startPlaySession(mediaSource: MediaSource, startPositionMillis: Int, playerView: PlayerView): Int {
        return startPlaySession(mediaSource, object : StartPositionSupplier {
            override fun getStartPosition(playDurationMillis: Int): Int {
                return startPositionMillis
            }
        }, playerView)
    }

    /**
     * Get last started play session id
     */
    fun getLastSessionId(): Int? {
        // Ids come from sessionIdGen++, so after three starts this is 3 and the method returns 2.
        return if (sessionIdGen == 0) {
            null
        } else {
            sessionIdGen - 1
        }
    }

    /**
     * @return true if play session was active and stopped else returns false
     */
    fun stop(): Boolean {
        return clearState()
    }

    private fun startPlaySessionInternal(
        mediaSource: MediaSource,
        startPositionSupplier: StartPositionSupplier,
        playerView: PlayerView,
    ): Int {
        // The id is consumed before the creator starts, even if start throws StartPlayException.
        val sessionId = sessionIdGen++
        PlaySessionCreator(mediaSource, startPositionSupplier, playerView, playSessionListener)
            .start()
        return sessionId
    }

    private fun clearState(): Boolean {
        var wasStopped = false
        // Everything depends on currentMediaPlayer: the sessions are closed only when a player
        // exists. The result is true whenever a player was released, whether it was preparing or
        // playing.
        if (currentMediaPlayer != null) {
            currentMediaPlayer!!.release()
            currentMediaPlayer = null
            if (currentPreparingSession != null) {
                // Closing as interrupted undoes any play request the user made during preparation.
                currentPreparingSession!!.close(true)
                currentPreparingSession = null
            }
            if (currentPlaySession != null) {
                currentPlaySession!!.stop()
                currentPlaySession = null
            }
            wasStopped = true
        }
        return wasStopped
    }

    private inner class PlaySessionCreator(
        val mediaSource: MediaSource,
        private val startPositionSupplier: StartPositionSupplier,
        val playerView: PlayerView,
        val playSessionListener: PlaySessionListener?,
    ) : MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener {

        private var isStarted = false
        private var playSessionCallback: PlaySessionCallback? = null

        fun start() {
            // A non-null player means another playback still owns the shared slot, so stop or
            // clearState must run first.
            if (currentMediaPlayer != null) {
                throw IllegalStateException("Stop previous play session before start new")
            }
            if (isStarted) {
                throw IllegalStateException("Already was started")
            }
            isStarted = true
            currentMediaPlayer = mediaSource.onStartNewSession().apply {
                setOnPreparedListener(this@PlaySessionCreator)
                setOnCompletionListener(this@PlaySessionCreator)
                setOnErrorListener(this@PlaySessionCreator)
                setOnInfoListener(this@PlaySessionCreator)
            }

            try {
                // If setDataSource or prepareAsync fails, clearState releases the new player
                // before the rethrow, so currentMediaPlayer is not left set.
                currentMediaPlayer?.let {
                    mediaSource.setDataSource(it)
                    it.prepareAsync()
                }
            } catch (throwable: Throwable) {
                clearState()
                throw throwable
            }

            // The preparing view state is set only after prepareAsync was accepted; onPrepared
            // closes it as not interrupted, which keeps the play mode the user chose.
            currentPreparingSession = PreparingPlaySession(playerView)
                .apply { init() }
        }

        override fun onPrepared(mediaPlayer: MediaPlayer?) {
            if (mediaPlayer == null || mediaPlayer != currentMediaPlayer) return

            currentPreparingSession?.close(interrupted = false)
            currentPreparingSession = null

            val duration = mediaPlayer.getDuration()
            // MediaPlayer reports -1 when no duration is available, such as for live streams. The
            // session is then torn down, and the listener gets an error instead of onStart.
            if (duration == -1) {
                clearState()
                playSessionListener?.onError(
                    Exception("Playing media with unknown duration is not supported")
                )
                return
            }

            playSessionCallback = createPlaySessionCallback(
                mediaPlayer,
                duration,
                object : StartPlaySessionCallback {
                    // Used when the prepared player can no longer seek or start. It creates a new
                    // session for the same media and view at the requested position, and start
                    // errors go to the listener rather than up the stack.
                    override fun startPlaySession(positionMillis: Int) {
                        try {
                            startPlaySessionInternal(
                                mediaSource,
                                object : StartPositionSupplier {
                                    override fun getStartPosition(playDurationMillis: Int): Int {
                                        return positionMillis
                                    }
                                },
                                playerView
                            )
                        } catch (ex: StartPlayException) {
                            playSessionListener?.onError(ex)
                        }
                    }
                }
            )
            var wasCleanedState = false
            // onStart may stop playback or start another session. If currentMediaPlayer changed
            // meanwhile, no PlaySession is created for this stale player.
            playSessionListener?.let {
                it.onStart(playSessionCallback!!.getDurationMillis())
                if (mediaPlayer != currentMediaPlayer) {
                    wasCleanedState = true
                }
            }
            if (!wasCleanedState) {
                currentPlaySession = PlaySession(
                    playSessionCallback!!,
                    startPositionSupplier,
                    playerView,
                    playProgressUpdateIntervalMillis
                ).apply {
                    start()
                }
            }
        }

        private fun createPlaySessionCallback(
            mediaPlayer: MediaPlayer,
            sessionDurationMillis: Int,
            startPlaySessionCallback: StartPlaySessionCallback,
        ): PlaySessionCallback {
            return object : PlaySessionCallback() {

                override fun getDurationMillis(): Int {
                    return sessionDurationMillis
                }

                override fun startPlayFrom(positionMillis: Int): Boolean {
                    // A player that is no longer current, or that throws IllegalStateException on
                    // seekTo or start, is replaced by a new session at positionMillis. Returning
                    // false tells PlaySession not to run its timer.
                    var stopPrevious = mediaPlayer != currentMediaPlayer
                    var startedSuccessfully = false
                    if (!stopPrevious) {
                        try {
                            mediaPlayer.seekTo(positionMillis)
                            mediaPlayer.start()
                            startedSuccessfully = true
                        } catch (ex: IllegalStateException) {
                            stopPrevious = true
                            clearState()
                        }
                    }
                    if (stopPrevious) {
                        startPlaySessionCallback.startPlaySession(positionMillis)
                    }
                    return startedSuccessfully
                }

                override fun pause() {
                    // A player that is no longer current may already be released, so it is not
                    // paused.
                    if (mediaPlayer == currentMediaPlayer) {
                        mediaPlayer.pause()
                    }
                }
            }
        }

        override fun onCompletion(mediaPlayer: MediaPlayer?) {
            if (mediaPlayer != currentMediaPlayer) return

            // The PlaySession's completion listener runs before clearState so it can mark the view
            // finished. clearState then calls stop on that session, which is already stopped, so
            // the call does nothing.
            playSessionCallback?.getOnCompleteListener()?.run()

            clearState()
            playSessionListener?.onCompleted()
        }

        override fun onError(mediaPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
            if (mediaPlayer != currentMediaPlayer) return true

            clearState()
            playSessionListener?.onError(
                Exception(
                    String.format(
                        Locale.US,
                        "Media player error occurred: what=%d, extra=%d",
                        what,
                        extra
                    )
                )
            )
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true
        }

        override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
            return false
        }
    }

    /**
     * Manages the view during preparation. The play button only toggles the view's play mode,
     * which PlaySession.start later reads to decide whether to play.
     */
    private class PreparingPlaySession(private val playerView: PlayerView) {

        fun init() {
            playerView.setPreparing(true)
            playerView.setPlayControllerAction {
                playerView.setInPlayStartedMode(!playerView.isInPlayStartedMode())
            }
        }

        fun close(interrupted: Boolean) {
            playerView.setPreparing(false)
            if (interrupted && playerView.isInPlayStartedMode()) {
                playerView.setInPlayStartedMode(false)
            }
            playerView.setPlayControllerAction(null)
        }
    }

    private interface StartPlaySessionCallback {
        fun startPlaySession(positionMillis: Int)
    }

    companion object {

        private const val DEFAULT_PLAY_PROGRESS_VIEW_UPDATE_INTERVAL_MILLIS: Int = 75
    }
}

/*
 * Drives one prepared playback against a PlayerView. start reads the duration and start position
 * and wires the view's play button and seek listener to this object. If the view is already in
 * play mode, it starts playback and a CountDownTimer that moves the progress bar forward. Play
 * toggles and seeks restart the timer from the view's current progress. Completion or stop unwires
 * the view and cancels the timer, and the flags make start work once and only before any stop.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation

import android.os.CountDownTimer
import android.os.SystemClock
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView

class PlaySession(
    private val playSessionCallback: PlaySessionCallback,
    private val startPositionSupplier: StartPositionSupplier,
    private val playerView: PlayerView,
    private val playProgressUpdateIntervalMillis: Int
) : ProgressViewInteractListener {

    private var isPlaying: Boolean = false
    private var wasStopped: Boolean = false
    private var wasStarted: Boolean = false
    private var updateProgressTimer: CountDownTimer? = null

    fun start() {
        if (wasStarted || wasStopped) return 
        wasStarted = true

        val durationMillis = playSessionCallback.getDurationMillis()
        val startPosition = startPositionSupplier.getStartPosition(durationMillis)
        playSessionCallback.setOnCompleteListener(::onPlayCompleted)

        initViewOnStart(startPosition)
        connectToView()
        // Playback begins only if the user pressed play during preparation, because
        // PreparingPlaySession toggles the view's play mode in that time.
        isPlaying = playerView.isInPlayStartedMode()
        if (isPlaying) {
            playSessionCallback.startPlayFrom(startPosition)
            // The timer covers only the remaining time, e.g. duration 10000 and start 4000 give a
            // 6000 ms timer.
            startUpdateProgressTimer(durationMillis - startPosition)
        }
    }

    fun stop() {
        if (stopInternal()) {
            resetViewOnStop()
        }
    }

    override fun onStartChangeProgress() {
        // Ticks stop while the user drags, so they cannot overwrite the position being chosen.
        clearTimer()
    }

    override fun onProgressChange(progress: Int) {}

    /**
     * On release, playback resumes from the dragged position only while playing; a paused session
     * keeps the new progress for the next play.
     */
    override fun onFinishChangeProgress() {
        if (isPlaying) {
            startPlayFromCurrentPosition()
        }
    }

    private fun onPlayControllerAction() {
        playerView.setInPlayStartedMode(!isPlaying)
        if (!isPlaying) {
            resetProgressIfMaxReached()
            startPlayFromCurrentPosition()
        } else {
            clearTimer()
            playSessionCallback.pause()
        }
        isPlaying = !isPlaying
    }

    /**
     * Pressing play after the bar reached its end, e.g. after onFinish set it to max, restarts
     * from 0.
     */
    private fun resetProgressIfMaxReached() {
        if (playerView.getProgress() == playerView.getMaxProgress()) {
            playerView.setProgress(0)
        }
    }

    private fun onPlayCompleted() {
        if (stopInternal()) {
            playerView.setInPlayStartedMode(false);
            playerView.setProgress(playerView.getMaxProgress())
        }
    }

    private fun startPlayFromCurrentPosition() {
        clearTimer()
        val position = playerView.getProgress()
        // false means the player was replaced by a new session, so no timer runs for this stale
        // one.
        if (playSessionCallback.startPlayFrom(position)) {
            startUpdateProgressTimer(playSessionCallback.getDurationMillis() - position)
        }
    }

    private fun initViewOnStart(startPositionMillis: Int) {
        playerView.setMaxProgress(playSessionCallback.getDurationMillis())
        playerView.setProgress(startPositionMillis)
    }

    private fun resetViewOnStop() {
        playerView.setInPlayStartedMode(false)
    }

    /**
     * Returns true only for the first stop of a started session; stopping before start just makes
     * start a no-op.
     */
    private fun stopInternal(): Boolean {
        if (wasStopped) return false
        wasStopped = true
        if (!wasStarted) return false
        clearState()
        return true
    }

    private fun clearState() {
        playSessionCallback.setOnCompleteListener(null)
        clearTimer()
        disconnectFromView()
    }

    private fun connectToView() {
        playerView.setPlayControllerAction(::onPlayControllerAction)
        playerView.setProgressViewInteractListener(this)
    }

    private fun disconnectFromView() {
        playerView.setPlayControllerAction(null)
        playerView.setProgressViewInteractListener(null)
    }

    private fun startUpdateProgressTimer(durationMillis: Int) {
        updateProgressTimer = createUpdateProgressTimer(playerView, durationMillis.toLong())
            .start()
    }

    private fun createUpdateProgressTimer(playView: PlayerView, duration: Long): CountDownTimer {
        val updateInterval = playProgressUpdateIntervalMillis

        val timer = object : CountDownTimer(duration, updateInterval.toLong()) {

            var lastTickTime: Long = 0

            override fun onTick(millisUntilFinished: Long) {
                // The first tick adds one full interval; later ticks add the measured time since
                // the previous tick, e.g. 80 when ticks come 80 ms apart, so progress follows the
                // clock.
                val elapsedTime = if (lastTickTime == 0L) {
                    updateInterval
                } else {
                    (now() - lastTickTime).toInt()
                }
                lastTickTime = now()
                playView.setProgress(playView.getProgress() + elapsedTime)
            }

            override fun onFinish() {
                // Snapping to max removes any drift left by the summed ticks.
                playView.setProgress(playView.getMaxProgress())
            }

            private fun now(): Long {
                return SystemClock.elapsedRealtime()
            }
        }
        return timer
    }

    private fun clearTimer() {
        updateProgressTimer?.cancel()
        updateProgressTimer = null
    }
}

/*
 * Plays one media source outside the list through the player of a PlayListItemManager, using its
 * own PlayerViewProxy. A tap on the play control of the bound view makes this object the session
 * listener and starts a session. The session id it gets back lets stopPlaying act only while that
 * session is still the player's last one. The class also supplies its own start position and
 * reacts to session events, so after a completion, or when progress reached the maximum, the next
 * play restarts from zero.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation.list

import android.util.Log

import ru.weldalix.chat.chatsdk.audioplayer.presentation.MediaSource
import ru.weldalix.chat.chatsdk.audioplayer.presentation.PlaySessionListener
import ru.weldalix.chat.chatsdk.audioplayer.presentation.Player
import ru.weldalix.chat.chatsdk.audioplayer.presentation.ProgressViewInteractListener
import ru.weldalix.chat.chatsdk.audioplayer.presentation.StartPlayException
import ru.weldalix.chat.chatsdk.audioplayer.presentation.StartPositionSupplier
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerViewProxy

/**
 * Класс предназначен для обеспечения простейшего взаимодействия между списком и плеером, когда
 * плеер начинает проигрывание звука даже вне списка.
 */
class PlayOutOfListManager(
    private val record: MediaSource,
    private val playListItemManager: PlayListItemManager,
    durationMillis: Int?
) : ProgressViewInteractListener, StartPositionSupplier, PlaySessionListener {
    private val playerViewProxy: PlayerViewProxy = PlayerViewProxy()
    private var startNextPlayFromBegin = false
    /**
     * Id returned by the last start that did not throw. It stays null until the first successful
     * start.
     */
    private var startPlaySessionAttemptId: Int? = null

    init {
        playerViewProxy.fallbackPlayControllerAction = Runnable { startPlay() }
        playerViewProxy.fallbackProgressViewInteractListener = this
        // Without a duration the proxy keeps its default max progress.
        if (durationMillis != null) {
            playerViewProxy.maxProgress = durationMillis
        }
    }

    /**
     * Returns false without stopping if this object never started a session or a newer session has
     * started since. Otherwise it returns the result of player.stop().
     */
    fun stopPlaying(): Boolean =
        startPlaySessionAttemptId != null && startPlaySessionAttemptId == player.getLastSessionId() && player.stop()

    fun bindView(playerView: PlayerView) {
        playerViewProxy.bind(playerView)
    }

    fun unbindView() =
        playerViewProxy.unbindPlayerView()

    override fun onStartChangeProgress() {
        startNextPlayFromBegin = false
    }

    override fun onProgressChange(progress: Int) {}
    override fun onFinishChangeProgress() {
        startNextPlayFromBegin = false
    }

    /**
     * Follows the same rules as the list items. For example, progress 5000 of max 5000 restarts at
     * 0.
     */
    override fun getStartPosition(playDurationMillis: Int): Int =
        if (startNextPlayFromBegin) {
            startNextPlayFromBegin = false
            0
        } else if (playerViewProxy.progress == playerViewProxy.maxProgress) {
            0
        } else {
            playerViewProxy.progress
        }

    override fun onStart(durationMillis: Int) {}
    override fun onCompleted() {
        startNextPlayFromBegin = true
    }

    override fun onError(error: Exception) {
        // Session errors are only logged.
        Log.e(TAG, error.message, error)
    }

    private fun startPlay() {
        player.setPlaySessionListener(this)
        playerViewProxy.inPlayStartedMode = true
        try {
            startPlaySessionAttemptId = player.startPlaySession(record, this, playerViewProxy)
        } catch (e: StartPlayException) {
            // If the start throws, the started mode set above is undone.
            playerViewProxy.inPlayStartedMode = false
        }
    }

    private val player get() = playListItemManager.player

    companion object {
        private val TAG = PlayOutOfListManager::class.java.canonicalName
    }
}

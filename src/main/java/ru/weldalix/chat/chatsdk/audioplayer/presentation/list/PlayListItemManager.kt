/*
 * Keeps the list items in a map keyed by id. Each item wraps a record loader and a
 * PlayerViewProxy, and taps on the play control of any proxy are routed into one shared Player. A
 * tap puts the item into started mode. The session then starts at once, or the item waits in
 * awaitingLoadItem until its loader reports a media source, so only one item can wait at a time.
 * Binding an item moves its proxy between recycled PlayerViews through the shared
 * playViewProxyMap. Player and load events reach playListener tagged with the item id.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation.list

import ru.weldalix.chat.chatsdk.audioplayer.presentation.MediaSource
import ru.weldalix.chat.chatsdk.audioplayer.presentation.PlaySessionListener
import ru.weldalix.chat.chatsdk.audioplayer.presentation.Player
import ru.weldalix.chat.chatsdk.audioplayer.presentation.ProgressViewInteractListener
import ru.weldalix.chat.chatsdk.audioplayer.presentation.StartPlayException
import ru.weldalix.chat.chatsdk.audioplayer.presentation.StartPositionSupplier
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerViewProxy

/**
 * Класс предназначен для того, чтобы связать интерфейс какого-либо объекта списка с интерфейсом
 * PlayerView и вставить этот View в ViewHolder. Не является единственно возможной реализацией
 * взаимодействия между списком и плеером.
 */
class PlayListItemManager(val player: Player) {
    /**
     * Слушатель, оповещающий о событиях плеера.
     */
    var playListener: IPlayListener? = null

    /**
     * При каждой привязке к списку changePoint, управляемый этим объектом, нужно добавлять таким образом.
     *
     * @param id id точки привязки, она же если id view в списке
     * @param recordLoader загрузчик аудио файла
     */
    fun add(id: Long, recordLoader: PlayListItemRecordLoader): IPlayListItem =
        if (contains(id)) {
            // Duplicate ids are rejected, so an id must be removed before it can be added again.
            throw IllegalStateException("Already contains item with id $id")
        } else {
            val playerViewProxy = PlayerViewProxy()
            // The proxy's max progress starts at the loader's duration. getStartPosition compares
            // progress with it, so a record that was played to the end restarts from zero.
            playerViewProxy.maxProgress = recordLoader.durationMillis
            PlayListItem(
                id = id,
                loader = recordLoader,
                playerViewProxy = playerViewProxy,
                playViewProxyMap = playViewProxyMap
            ).also {
                // connect wires the proxy fallbacks and the loader callback to this manager. The
                // shared view map is passed in so that items can take recycled views from each
                // other.
                connect(it)
                itemsMap[id] = it
            }
        }

    /**
     * При каждой отвязке от списка changePoint, управляемый этим объектом, нужно удалять таким образом.
     *
     * @param id id точки привязки, она же если id view в списке
     */
    fun remove(id: Long) {
        // Unknown ids are ignored. A removed item is disconnected, which stops the player if that
        // item was playing.
        itemsMap.remove(id)?.let { disconnect(it) }
    }

    val items: List<IPlayListItem> get() {
        return if (itemsMap.isEmpty()) {
            emptyList()
        } else {
            // Copies the values into a new list, so later adds and removes do not change what the
            // caller holds.
            itemsMap.values.map { it }
        }
    }

    fun contains(id: Long): Boolean {
        return itemsMap.containsKey(id)
    }

    operator fun get(id: Long): IPlayListItem? {
        return itemsMap[id]
    }

    fun clear() {
        // Each item is disconnected before the map is emptied, so a pending or playing item is
        // cancelled or stopped first.
        itemsMap.forEach {
            disconnect(it.value)
        }
        itemsMap.clear()
    }

    fun stopPlaying() {
        // A pending item has not started playing, so clearing its started mode is enough.
        // Otherwise the player is stopped only if some item is in started mode.
        if (awaitingLoadItem != null) {
            awaitingLoadItem!!.playerViewProxy.inPlayStartedMode = false
            awaitingLoadItem = null
        } else {
            if (getItemInPlayStartedModeId() != null) {
                stopPlaySession()
            }
        }
    }

    /**
     * Отвязывает все PlayerView от элементов списка, например при onDestroyView() фрагмента.
     */
    fun unbindViews() {
        // Items keep their proxies but lose their views. The shared map is then emptied, so a
        // later onBind finds no stale view entries.
        itemsMap.forEach {
            (_, changePointItem) -> changePointItem.playerViewProxy.unbindPlayerView()
        }
        playViewProxyMap.clear()
    }

    /**
     * Слушатель событий плеера. Дублирует PlaySessionListener, но добавляет к каждому действию
     * параметр itemId.
     */
    interface IPlayListener {
        fun onStartPlay(itemId: Long, durationMillis: Int)

        fun onPlayCompleted(itemId: Long)

        fun onPlayError(itemId: Long, error: Exception)

        fun onLoadError(itemId: Long, error: Exception)
    }

    private val itemsMap: MutableMap<Long, PlayListItem> = HashMap()

    /**
     * Shared with every item. It maps each PlayerView to the proxy that currently holds it, so
     * rebinding a recycled view can first detach that view's previous proxy.
     */
    private val playViewProxyMap: MutableMap<PlayerView, PlayerViewProxy> = HashMap()

    /**
     * Item whose play was requested while its record was still loading. Its proxy is already in
     * started mode.
     */
    private var awaitingLoadItem: PlayListItem? = null

    private fun connect(item: PlayListItem) {
        val playerViewProxy: PlayerViewProxy = item.playerViewProxy
        // A tap on the play control of the bound view reaches onPlayControllerAction for this
        // item.
        playerViewProxy.fallbackPlayControllerAction = Runnable { onPlayControllerAction(item) }
        playerViewProxy.fallbackProgressViewInteractListener = object : ProgressViewInteractListener {
            override fun onStartChangeProgress() {
                // Seeking means the next play resumes from the chosen position instead of
                // restarting at zero after a completion.
                item.startNextPlayFromBegin = false
            }

            override fun onProgressChange(progress: Int) {}
            override fun onFinishChangeProgress() {
                item.startNextPlayFromBegin = false
            }
        }
        item.loader.setCallback(object : PlayListItemRecordLoader.Callback {
            override fun onStartLoad() {
                // A new load drops the old source, so a session cannot start with stale media.
                item.mediaSource = null
            }

            override fun onSuccess(mediaSource: MediaSource) {
                onRecordLoaded(item, mediaSource)
            }

            override fun onError(error: Exception) {
                onRecordLoadError(item, error)
            }
        })
    }

    private fun onRecordLoaded(item: PlayListItem, mediaSource: MediaSource) {
        item.mediaSource = mediaSource
        // The source is stored on the item in every case. Playback starts only if this item is the
        // one waiting.
        if (item == awaitingLoadItem) {
            awaitingLoadItem = null
            startPlaySession(item)
        }
    }

    private fun onRecordLoadError(item: PlayListItem, error: Exception) {
        // The listener hears every load error, even for items that were never asked to play.
        playListener?.onLoadError(item.id, error)
        if (item == awaitingLoadItem) {
            item.playerViewProxy.inPlayStartedMode = false
            awaitingLoadItem = null
        }
    }

    private fun disconnect(item: PlayListItem) {
        item.playerViewProxy.fallbackPlayControllerAction = null
        item.playerViewProxy.fallbackProgressViewInteractListener = null
        item.loader.setCallback(null)
        // The freed view must leave the shared map. Otherwise a later onBind to that view would
        // find a proxy no longer bound to it and fail its assertion.
        item.playerViewProxy.unbindPlayerView()?.let { playViewProxyMap.remove(it) }
        if (item == awaitingLoadItem) {
            awaitingLoadItem!!.playerViewProxy.inPlayStartedMode = false
            awaitingLoadItem = null
        } else {
            // A started item that is not pending owns the current session, so the shared player is
            // stopped.
            if (item.playerViewProxy.inPlayStartedMode) {
                stopPlaySession()
            }
        }
    }

    private fun onPlayControllerAction(item: PlayListItem) {
        // In started mode a tap is expected only for the pending item, and it cancels the wait.
        if (item.playerViewProxy.inPlayStartedMode) {
            if (item != awaitingLoadItem) {
                throw AssertionError("Wrong awaitingLoadItem when isInPlayStartedMode() == true")
            }
            item.playerViewProxy.inPlayStartedMode = false
            awaitingLoadItem = null
        } else {
            // Any other pending item is cancelled, or the playing item is stopped, before this
            // item takes over.
            if (awaitingLoadItem != null) {
                if (item == awaitingLoadItem) {
                    throw AssertionError("Wrong awaitingLoadItem when isInPlayStartedMode() == false")
                }
                awaitingLoadItem!!.playerViewProxy.inPlayStartedMode = false
                awaitingLoadItem = null
            } else {
                if (getItemInPlayStartedModeId() != null) {
                    stopPlaySession()
                }
            }
            item.playerViewProxy.inPlayStartedMode = true
            awaitingLoadItem = item
            // Returning false from onPlayFired means the loader is not going to report a load, so
            // the session starts now.
            if (!item.loader.onPlayFired()) {
                awaitingLoadItem = null
                startPlaySession(item)
            }
        }
    }

    /**
     * Linear scan that returns the first item whose proxy is in started mode, or null.
     */
    private fun getItemInPlayStartedModeId(): Long? {
        for ((itemId, itemPoint) in itemsMap) {
            if (itemPoint.playerViewProxy.inPlayStartedMode) {
                return itemId
            }
        }
        return null
    }

    private fun startPlaySession(item: PlayListItem) {
        // The listener is replaced before starting, so events of this session carry this item's
        // id.
        player.setPlaySessionListener(createPlaySessionListener(item))
        try {
            // The item is passed as the StartPositionSupplier, so the player asks it where to
            // begin.
            item.mediaSource?.let { player.startPlaySession(it, item, item.playerViewProxy) }
        } catch (e: StartPlayException) {
            // A failed start resets started mode and is reported as a play error.
            item.playerViewProxy.inPlayStartedMode = false
            playListener?.onPlayError(item.id, e)
        }
    }

    private fun stopPlaySession() {
        player.stop()
        // Detaching the listener after the stop means later player events are no longer reported
        // for the old item.
        player.setPlaySessionListener(null)
    }

    private fun createPlaySessionListener(item: PlayListItem): PlaySessionListener {
        return object : PlaySessionListener {
            override fun onStart(durationMillis: Int) {
                playListener?.onStartPlay(item.id, durationMillis)
            }

            override fun onCompleted() {
                // After completion the next play of this item restarts from zero, unless the user
                // seeks first.
                item.startNextPlayFromBegin = true
                playListener?.onPlayCompleted(item.id)
            }

            override fun onError(error: Exception) {
                playListener?.onPlayError(item.id, error)
            }
        }
    }

    /**
     * Связка интерфейса точки привязки списка и интерфейса плеера.
     */
    internal class PlayListItem(
        override val id: Long,
        val loader: PlayListItemRecordLoader,
        val playerViewProxy: PlayerViewProxy,
        private val playViewProxyMap: MutableMap<PlayerView, PlayerViewProxy>
    ) : IPlayListItem, StartPositionSupplier {
        var mediaSource: MediaSource? = null

        /**
         * Makes loader.onViewFirstTimeBound run only on the first bind of this item.
         */
        private var recordObtainingStarted = false
        private var _startNextPlayFromBegin = false

        override fun onBind(playerView: PlayerView) {
            // Binding the view that is already bound changes nothing.
            if (boundView == playerView) return
            if (!recordObtainingStarted) {
                recordObtainingStarted = true
                loader.onViewFirstTimeBound()
            }

            boundView?.let {
                // The entry for the old view must point at this item's proxy. It is removed
                // because this proxy is leaving that view.
                if (playViewProxyMap.remove(it) !== playerViewProxy) {
                    throw AssertionError("Wrong removed player view proxy")
                }
            }

            // If another proxy still holds the new view, that proxy is unbound from it before this
            // proxy takes the view.
            playViewProxyMap.remove(playerView)?.let {
                if (it.unbindPlayerView() !== playerView) {
                    throw AssertionError("Wrong unbounded player view")
                }
            }

            playerViewProxy.bind(playerView)
            playViewProxyMap[playerView] = playerViewProxy
        }

        override fun onUnbind() {
            // Only the view this proxy actually held is removed from the map. Nothing happens if
            // no view was bound.
            playerViewProxy.unbindPlayerView()?.let {
                playViewProxyMap.remove(it)
            }
        }

        override val boundView: PlayerView?
            get() = playerViewProxy.boundPlayerView

        var startNextPlayFromBegin: Boolean
            get() = _startNextPlayFromBegin
            set(startFromBegin) {
                _startNextPlayFromBegin = startFromBegin
            }

        /**
         * With maxProgress 30000, progress 30000 gives 0 and progress 12000 gives 12000. After a
         * completion the flag gives 0 once and is then cleared. The playDurationMillis argument is
         * not used.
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
    }
}

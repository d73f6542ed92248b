/*
 * Runs the chat screen. The fragment gets a chat controller from the running service, or starts
 * one, and then places a prechat, conversation, offline or error view into one holder to match the
 * controller's state. It keeps the toolbar's rating, video-call and save-history buttons in step
 * with the controller's flags. onResume wires the controller's state listener, its UI-event
 * listener and a set of flow collectors, and onPause removes them again. Each UI event passes
 * through handleUIChanges to a small handler. A video call runs in an embedded view: its JS
 * messages are relayed to the controller, and an answer timer ends the call if no answer arrives.
 */
package ru.weldalix.chat.chatsdk.fragment

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.TypedArray
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.plus
import ru.weldalix.chat.chatsdk.ChatClient
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.activity.IChatHolder
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.controller.ChatController
import ru.weldalix.chat.chatsdk.controller.ChatState
import ru.weldalix.chat.chatsdk.controller.UIChangeType
import ru.weldalix.chat.chatsdk.controller.WebSocketController
import ru.weldalix.chat.chatsdk.model.errors.PermissionError
import ru.weldalix.chat.chatsdk.model.errors.VideoCallError
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType
import ru.weldalix.chat.chatsdk.ui.videocall.VideoCallView
import ru.weldalix.chat.chatsdk.ui.videocall.js.JSMessageItem
import ru.weldalix.chat.chatsdk.util.FragmentPermissionsHandler
import ru.weldalix.chat.chatsdk.util.Utils

/**
 * Toolbar views come from an IChatHolder, which is the host activity or the parent fragment. When
 * neither implements it, every toolbar sync in this class does nothing, while the holder area, the
 * error view and the progress bar still work.
 */
class ChatFragment : Fragment() {

    companion object {

        /**
         * Used only as the log tag when the connectivity check throws.
         */
        private val TAG = ChatFragment::class.java.canonicalName

        /**
         * Layout weight given to the video view in full-screen mode. With a height of 0, a weight
         * of 1 makes the view take all the free space in its LinearLayout.
         */
        private const val FULL_SCREEN_MODE = 1f
        /**
         * Request code checked in onRequestPermissionsResult, so a result is matched only to a
         * request made with the same code.
         */
        private const val VIDEO_CALL_PERMISSION_REQUEST_CODE = 1127

        /**
         * Only non-null arguments are written, under the same keys that onCreate reads back. An
         * omitted argument therefore stays null after onCreate, and a null config means configOf
         * later builds one from the controller.
         */
        @JvmStatic
        fun newInstance(authData: AuthData?, config: Config?, appToken: String?, appPushId: String?): ChatFragment {

            val fragment = ChatFragment()

            val args = Bundle()
            authData?.let {
                args.putParcelable("AUTH_DATA_EXTRA", it)
            }
            appToken?.let {
                args.putString("APP_TOKEN_EXTRA", it)
            }
            config?.let {
                args.putParcelable("CONFIG_EXTRA", it)
            }
            appPushId?.let {
               args.putString("APP_PUSH_ID", it)
            }
            fragment.arguments = args

            return fragment
        }

        /**
         * The flag is set on the field and not put in the arguments bundle. A fragment re-created
         * from its arguments therefore starts with isNewConfig false.
         */
        @JvmStatic
        fun newInstance(
            authData: AuthData?,
            config: Config?,
            appToken: String?,
            appPushId: String?,
            isNewConfig: Boolean
        ): ChatFragment {
            val fragment = newInstance(authData, config, appToken, appPushId)
            fragment.isNewConfig = isNewConfig

            return fragment
        }
    }

    /**
     * Events the controller sends through ChatFragmentUIChangeListener. Each constant has its own
     * branch in handleUIChanges, so a new constant needs a branch there as well.
     */
    enum class ChatFragmentChangeEventType {
        AGENT_FINISH_TYPING,
        AGENT_START_TYPING,
        APP_PUSH_ID,
        DIALOG_FINISH,
        LOADING,
        OPERATOR_CHANGE,
        PRECHAT_SENT,
        RATING,
        RATING_CANCEL,
        HIDE_RATING,
        WEBRTC_ANSWER,
        WEBRTC_CANDIDATE,
        WEBRTC_REJECT,
        CAMERA_REFRESH,
        WEBRTC_MICROPHONE,
        WEBRTC_CAMERA,
        QUESTIONNAIRE_SHOW,
        VOICE_HELPER_SHOW
    }

    /**
     * These lateinit views are bound in onCreateView. A handler that touches one, such as
     * handleChatFinish or handleLoading, must not run before the view exists.
     */
    private lateinit var reloadWelcome: Button
    private lateinit var errorText: TextView
    private lateinit var newDialogButton: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Read from the arguments. When it is null, the controller is started without a config, and
     * configOf derives one from the controller's host and showcase.
     */
    private var config: Config? = null
    private lateinit var errorView: ViewGroup
    private lateinit var fragmentHolder: FrameLayout
    private lateinit var videoCallView: VideoCallView

    /**
     * Resolved again on every onStart from holder. It stays null when neither the activity nor the
     * parent fragment implements IChatHolder.
     */
    private var chatHolder: IChatHolder? = null

    private var authData: AuthData? = null
    private var appToken: String? = null
    private var appPushId: String? = null
    /**
     * Consumed once in onChatServiceConnected, which then sets it to false, so onNewConfig runs at
     * most once per fragment instance.
     */
    private var isNewConfig: Boolean = false

    /**
     * Taken from the chat service when one is running, otherwise created through ChatClient.
     * resetChatController sets it to null, and the next onChatServiceConnected looks it up or
     * creates it again.
     */
    private var chatController: ChatController? = null

    /**
     * The child fragment now shown in the holder and bound to the controller. Casts of it to
     * ChatConversationFragment decide whether rate, questionnaire and save dialogs can be shown.
     */
    private var currentFragment: BaseChatFragment? = null
    /**
     * The prechat and conversation children are cached and restored from saved state so that they
     * are reused rather than rebuilt. The offline fragment is not cached.
     */
    private var prechatFragment: BaseChatFragment? = null
    private var conversationFragment: BaseChatFragment? = null

    /**
     * The last state rendered into the holder. It starts as NONE, and onChatStateChanged updates
     * it only for states other than NONE.
     */
    private var chatState: ChatState = ChatState.NONE
    /**
     * Written by the showcase-blocked collector. The rate, save-history and new-dialog logic reads
     * it to decide what to show.
     */
    private var showcaseBlockedType: ShowcaseBlockedType = ShowcaseBlockedType.None

    private var layoutParams: LinearLayout.LayoutParams? = null
    /**
     * Cached from the holder in handleOperatorChange, so it stays null until the first
     * operator-change event. The video-call layout code and the save-history visibility code show
     * or hide it.
     */
    private var toolbar: Toolbar? = null
    /**
     * Starts as true so that the first check that finds a network runs onChatGetConnection and
     * syncs the toolbar.
     */
    private var isConnectionWasLost: Boolean = true

    private lateinit var videoCallPermissionsHandler: FragmentPermissionsHandler

    /**
     * Non-null only while an outgoing call waits for an answer. An answer, a stop or the timer's
     * own finish clears it.
     */
    private var timeoutAnswerVideoCallTimer: CountDownTimer? = null

    /**
     * Parent job of the controller's flow collectors. It is replaced on every
     * onChatServiceConnected call.
     */
    private var controllerObservers: Job? = null

    /**
     * Arguments are read before anything else. Cached child fragments from an earlier instance are
     * then taken back so that showPrechat and showDialog reuse them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            authData = it.getParcelable("AUTH_DATA_EXTRA")
            appToken = it.getString("APP_TOKEN_EXTRA", null)
            config = it.getParcelable("CONFIG_EXTRA")
            appPushId = it.getString("APP_PUSH_ID", null)
        }

        // The handler is built here so that it exists before any video-call button click can ask
        // for camera and microphone permissions.
        preparePermissionsHandlers()

        savedInstanceState?.let {
            // The tags match the ones written in onSaveInstanceState. A tag missing from the
            // bundle leaves the field null, and a new child is created when needed.
            prechatFragment = getChildFragmentManager().getFragment(it, PrechatFragment.FRAGMENT_TAG) as BaseChatFragment?
            conversationFragment =
                getChildFragmentManager().getFragment(it, ChatConversationFragment.FRAGMENT_TAG) as BaseChatFragment?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // The click listeners set up below reach the controller only through the field, so a click
        // before onResume has set the controller does nothing, or only resets.
        val rootView: View = inflater.inflate(R.layout.nchat_fragment_main, container, false)

        fragmentHolder = rootView.findViewById(R.id.fragment_holder)
        errorView = rootView.findViewById(R.id.error_view)
        reloadWelcome = rootView.findViewById(R.id.reload_prechat)
        errorText = rootView.findViewById(R.id.error_text)
        newDialogButton = rootView.findViewById(R.id.new_dialog)
        progressBar = rootView.findViewById(R.id.progress_bar)
        videoCallView = rootView.findViewById(R.id.video_call_view)
        layoutParams = (LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))

        // Restarts the existing controller from the error view. If no controller is set, the click
        // does nothing.
        reloadWelcome.setOnClickListener { chatController?.start() }
        // startNewDialog discards the current controller and connects again.
        newDialogButton.setOnClickListener { startNewDialog() }

        return rootView
    }

    /**
     * putFragment only accepts a fragment that is currently added to the child manager, so each
     * cached child is saved only while isAdded is true.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        prechatFragment?.takeIf { it.isAdded }?.also {
            childFragmentManager.putFragment(outState, PrechatFragment.FRAGMENT_TAG, it)
        }

        conversationFragment?.takeIf { it.isAdded }?.also {
            childFragmentManager.putFragment(outState, ChatConversationFragment.FRAGMENT_TAG, it)
        }
    }

    override fun onStart() {
        super.onStart()

        // The typing label is shown or hidden once per start from a theme flag. handleAgentTyping
        // later writes text only when the label is visible.
        context?.let {
            chatHolder = holder

            chatHolder?.operatorIsTypingTextView?.apply {
                visibility = if (Utils.getBooleanFromTheme(it, R.attr.nchat_agent_typing_visibility)) View.VISIBLE
                else View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The controller is connected first so that checkConnection, the socket step and the rate
        // step below all act on a controller and not on null.
        onChatServiceConnected()
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        // Paired with the unregister call in onPause. Without that call, each resume would
        // register the receiver again.
        requireActivity().registerReceiver(networkChangeReceiver, intentFilter)
        checkConnection()

        chatController?.let {
            // Since && binds tighter than ||, the DIALOG state always reconnects the socket, while
            // PRECHAT reconnects it only when the socket state is NONE.
            when {
                chatState == ChatState.DIALOG || chatState == ChatState.PRECHAT && it.webSocketController
                    .socketState == WebSocketController.WebSocketState.NONE -> it.connectWebSocket()
            }

            // A rate request the controller still holds is shown again after a resume, unless the
            // dialog is finished or the showcase is blocked.
            if (it.showRateDialog && !it.isFinished && !it.isShowcaseBlocked) {
                (currentFragment as? ChatConversationFragment)?.showRateDialog()
            }

            it.refreshShowcaseBlockedInfo()

            // During a call, clearListeners turned the camera off on pause. The refresh sends the
            // last saved camera state again.
            if (it.isVideoCallActive) {
                handleUIChanges(ChatFragmentChangeEventType.CAMERA_REFRESH)
            }
        }
    }

    private fun preparePermissionsHandlers() {
        // The callbacks match the two outcomes. With all permissions granted the call starts; with
        // any permission denied, the controller shows a permission error, and the call does not
        // start.
        videoCallPermissionsHandler = FragmentPermissionsHandler(
            this,
            permissionsList = arrayOf(CAMERA, RECORD_AUDIO),
            allGrantedCallback = {
                startVideoCall()
            },
            someDeniedCallback = {
                chatController?.showErrorMessage(
                    PermissionError(getString(R.string.nchat_permission_for_videocall_denied)),
                    false
                )
            })
    }

    /**
     * Called on each connectivity-change broadcast while the fragment is resumed, and runs the
     * same check as onResume.
     */
    private val networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkConnection()
        }
    }

    private fun startNewDialog() {
        // The reset sets chatController to null, so onChatServiceConnected looks for a controller
        // again and creates and starts one if the service gives none.
        resetChatState()
        onChatServiceConnected()
    }

    /**
     * Regaining the network is acted on only once per loss, while a loss is recorded every time.
     * For example, online then online does nothing the second time, but offline then online marks
     * the controller online and syncs the toolbar.
     */
    private fun checkConnection() {
        if (checkInternetConnection()) {
            if (isConnectionWasLost) {
                onChatGetConnection()
            }
        } else {
            onChatLoseConnection()
        }
    }

    private fun onChatLoseConnection() {
        isConnectionWasLost = true
        chatController?.connectionStatus?.isOffline()?.value = true
    }

    private fun onChatGetConnection() {
        isConnectionWasLost = false
        chatController?.connectionStatus?.isOffline()?.value = false
        syncToolbarButtonsVisibility()
    }

    /**
     * On API 23 and above, the result is true only when the active network has a Wi-Fi or cellular
     * transport, so other transports count as offline. Below 23 it uses NetworkInfo.isConnected. A
     * missing context or any exception gives false.
     */
    private fun checkInternetConnection(): Boolean {
        val context = context ?: return false
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            when {
                SDK_INT >= Build.VERSION_CODES.M -> {
                    connectivityManager.run {
                        activeNetwork?.let {
                            getNetworkCapabilities(it)?.let { networkCapabilities ->
                                return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                            }
                        }
                    }
                }
                else -> {
                    connectivityManager.activeNetworkInfo ?: return false
                    return connectivityManager.activeNetworkInfo!!.isConnected
                }
            }
            // Reached on API 23 and above when there is no active network or it has no
            // capabilities.
            false
        } catch (ex: Exception) {
            Log.w(TAG, ex.localizedMessage)
            false
        }
    }

    /**
     * The order matters. First the controller is found or created, then a new config is applied
     * once, then the toolbar is synced. Next the state listener is installed and the current state
     * rendered, then the UI listener and the collectors are attached, and finally a default set of
     * events is replayed so the screen matches the controller.
     */
    private fun onChatServiceConnected() {
        if (context == null) {
            return
        }
        if (chatController == null) {
            chatController = ChatClient.get().getChatService()?.chatController
        }

        if (chatController == null) {
            chatController = if (config == null) {
                ChatClient.get().startNormal(requireContext(), appToken, authData, appPushId)
            } else {
                ChatClient.get().startNormal(requireContext(), appToken, authData, appPushId, config!!)
            }
            // Only a newly created controller is started here. A controller taken from the service
            // is used as it is.
            chatController!!.start()
        }
        chatController?.run {
            when {
                isNewConfig && this@ChatFragment.config != null -> {
                    onNewConfig(this@ChatFragment.context, this@ChatFragment.config)
                    isNewConfig = false
                }
            }

            syncToolbarButtonsVisibility()

            // Repeats of the rendered state are ignored so that the same state does not replace
            // the child fragment again.
            setStateChangeListener { state ->
                if (this@ChatFragment.chatState != state) {
                    onChatStateChanged(state)
                }
            }

            // When the controller's state matches the one already rendered, the child already in
            // the holder, for example one restored after re-creation, is adopted and bound instead
            // of replaced. ERROR always goes through onChatStateChanged so that the error view is
            // shown again.
            chatState.let { state ->
                if (state == this@ChatFragment.chatState && state != ChatState.ERROR) {
                    (childFragmentManager.findFragmentById(R.id.fragment_holder) as BaseChatFragment?)?.let {
                        setUpCurrentFragment(it)
                    }
                } else {
                    onChatStateChanged(state)
                }
            }

            setChatFragmentUIChangeListener(object : ChatFragmentUIChangeListener {
                override fun onEvent(type: ChatFragmentChangeEventType) {
                    handleUIChanges(type)
                }

                override fun onEvent(type: ChatFragmentChangeEventType, extraData: Any) {
                    handleUIChanges(type, extraData)
                }
            })

            // Collectors run in a child of lifecycleScope, which is cancelled on destroy, not on
            // pause. Each call of this method cancels the set of the last call and launches another.
            controllerObservers?.cancel()
            // Without the cancel, every resume would add one more collector per flow, and each
            // emission would be handled once for every earlier resume.
            controllerObservers = Job(lifecycleScope.coroutineContext[Job])
            val observers = lifecycleScope + controllerObservers!!
            observeShowcaseLoaded()
                .onEach { syncToolbarButtonsVisibility() }
                .launchIn(observers)

            observeHistory()
                .onEach { syncToolbarButtonsVisibility() }
                .launchIn(observers)

            observeRatingGiven()
                .onEach { setRateButtonLiked(it) }
                .launchIn(observers)

            // When the chat goes offline, the rating, video-call and save buttons are all hidden.
            // When it comes back online, they are recomputed.
            observeChatIsOnline()
                .onEach { syncToolbarButtonsVisibility(it) }
                .launchIn(observers)

            observeShowcaseBlocked()
                .onEach {
                    // The type is stored before syncing because the sync helpers read the field,
                    // not the argument.
                    this@ChatFragment.showcaseBlockedType = it
                    syncShowcaseBlocked(it)
                }
                .launchIn(observers)

            observeNeedToShowNewDialogButton()
                .onEach { setNewDialogButtonVisibility(it) }
                .launchIn(observers)

            observeNeedToShowVoiceHelper()
                .onEach { syncToolbarButtonsVisibility() }
                .launchIn(observers)

            // Called with no type, this replays the default events so that the loading state, the
            // finish state, the operator and the toolbar buttons all match the controller.
            handleUIChanges()
        }
    }

    /**
     * Recomputes all three toolbar buttons from the controller. The overload below does the same
     * only while online.
     */
    private fun syncToolbarButtonsVisibility() {
        syncRateButtonVisibility()
        syncVideoCallButtonVisibility()
        syncSaveChatVisibility()
    }

    private fun syncToolbarButtonsVisibility(isOnline: Boolean) {
        if (isOnline) {
            syncRateButtonVisibility()
            syncVideoCallButtonVisibility()
            syncSaveChatVisibility()
        } else {
            hideRatingButton()
            hideVideoCallButton()
            hideSaveChatButton()
        }
    }

    private fun hideRatingButton() {
        chatHolder?.ratingButton()?.visibility = View.GONE
    }

    private fun hideVideoCallButton() {
        chatHolder?.videoCallButton?.visibility = View.GONE
    }

    private fun hideSaveChatButton() {
        chatHolder?.saveChatButton?.visibility = View.GONE
    }

    /**
     * Besides setting the icon and visibility, this opens the rate dialog when the dialog is
     * finished, a rating is requested and not yet given, and the showcase is not Blocked. Every
     * call that meets those conditions can therefore open the dialog again.
     */
    private fun syncRateButtonVisibility() {
        chatController?.let { controller ->
            if (controller.isFinished && controller.isNeedRateRequest &&
                !controller.wasRatingGiven() && showcaseBlockedType !is ShowcaseBlockedType.Blocked) {

                (currentFragment as? ChatConversationFragment)?.showRateDialog()
            }

            chatHolder?.run {
                setRateButtonLiked(controller.wasRatingGiven())

                ratingButton()?.visibility = if (controller.isRateButtonCanBeShown) View.VISIBLE else View.GONE
            }
        }
    }

    private fun syncShowcaseBlocked(showcaseBlocked: ShowcaseBlockedType) {
        syncNewDialogButtonVisibility(showcaseBlocked)
        syncToolbarVisibility(showcaseBlocked)
    }

    /**
     * ActiveSessionBlocked and None can show the button once the dialog is finished, but never
     * hide it. Hiding comes from handleChatFinish, from the Blocked case or from the collector.
     */
    private fun syncNewDialogButtonVisibility(showcaseBlocked: ShowcaseBlockedType) {
        chatController?.let {
            when (showcaseBlocked) {
                is ShowcaseBlockedType.Blocked -> {
                    setNewDialogButtonVisibility(false)
                }
                is ShowcaseBlockedType.ActiveSessionBlocked,
                is ShowcaseBlockedType.None -> {
                    if (it.isFinished) {
                        setNewDialogButtonVisibility(true)
                    }
                }
            }
        }
    }

    private fun setNewDialogButtonVisibility(isVisible: Boolean) {
        newDialogButton.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The checks are taken in order. An active voice helper hides the button. Otherwise the button
     * needs send-history enabled and either history or a loaded page. After that the blocked type
     * decides. Each branch that shows the button also shows the toolbar.
     */
    private fun syncSaveChatVisibility() {
        chatController?.let { controller ->
            chatHolder?.saveChatButton?.run {
                when {
                    controller.isVoiceHelperShowingNow -> visibility = View.GONE
                    controller.isUseSendHistory && (controller.isHasHistory || controller.historyPage > 0) -> {

                        when (showcaseBlockedType) {
                            is ShowcaseBlockedType.Blocked -> {
                                if (controller.isFinished) {
                                    visibility = View.VISIBLE
                                    toolbar?.visibility = View.VISIBLE
                                } else {
                                    visibility = View.GONE
                                }
                            }

                            is ShowcaseBlockedType.ActiveSessionBlocked -> {
                                visibility = View.VISIBLE
                                toolbar?.visibility = View.VISIBLE
                            }
                            else -> {
                                when {
                                    // With no block: in PRECHAT the button shows only when fewer
                                    // than two prechat fields remain. For example, one field with
                                    // history gives VISIBLE, and three fields give GONE. Outside
                                    // prechat, history, a page above 0 or a conversation id above
                                    // 0 shows it.
                                    controller.prechatController.getCurrentFields().size < 2 && chatState == ChatState.PRECHAT -> {
                                        visibility = View.VISIBLE
                                        toolbar?.visibility = View.VISIBLE
                                    }
                                    chatState == ChatState.PRECHAT -> {
                                        visibility = View.GONE
                                    }
                                    controller.isHasHistory || controller.historyPage > 0 || controller.conversationId > 0 -> {
                                        visibility = View.VISIBLE
                                        toolbar?.visibility = View.VISIBLE
                                    }
                                    else -> {
                                        visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun syncUI(uiChangeType: UIChangeType) {
        when (uiChangeType) {
            UIChangeType.BUTTONS -> {
                syncToolbarButtonsVisibility()
            }
            UIChangeType.ALL -> {
                syncToolbarButtonsVisibility()
            }
            else -> {}
        }
    }

    /**
     * Two drawable attributes are read from ChatUITheme: index 0 is the activated one, used once a
     * rating is given, and index 1 is the normal one. The TypedArray is recycled after use, as
     * obtainStyledAttributes requires.
     */
    private fun setRateButtonLiked(isRating: Boolean) {
        chatHolder?.ratingButton()?.let { button ->
            val context = context ?: return
            val styledAttributes: TypedArray = context.obtainStyledAttributes(R.style.ChatUITheme, intArrayOf(
                    R.attr.nchat_rating_bar_item_activated,
                    R.attr.nchat_rating_bar_item_normal))

            button.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    styledAttributes.getResourceId(if (isRating) 0 else 1, -1)))

            styledAttributes.recycle()
        }
    }

    /**
     * A Blocked showcase hides the toolbar. For the other types the toolbar is shown, and its
     * buttons are recomputed first.
     */
    private fun syncToolbarVisibility(showcaseBlocked: ShowcaseBlockedType) {
        chatHolder?.run {
            toolbar?.let {
                it.visibility =
                    when (showcaseBlocked) {
                        is ShowcaseBlockedType.Blocked ->
                            View.GONE
                        is ShowcaseBlockedType.None -> {
                            syncSaveChatVisibility()
                            View.VISIBLE
                        }
                        is ShowcaseBlockedType.ActiveSessionBlocked -> {
                            syncToolbarButtonsVisibility()
                            View.VISIBLE
                        }
                    }
            }
        }
    }

    private fun syncVideoCallButtonVisibility() {
        chatController?.let { controller ->
            chatHolder?.run {
                videoCallButton?.visibility = if (controller.isVideoCallButtonCanBeShown) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * NONE returns before the assignment, so the rendered state never goes back to NONE through
     * this method.
     */
    private fun onChatStateChanged(state: ChatState) {
        when (state) {
            ChatState.NONE -> return
            ChatState.PRECHAT -> showPrechat()
            ChatState.DIALOG -> showDialog()
            ChatState.OFFLINE -> showOffline()
            ChatState.ERROR -> showErrorView()
        }
        chatState = state
    }

    /**
     * With no type, five events are replayed in a fixed order. OPERATOR_CHANGE in that list is
     * what caches the toolbar and attaches the toolbar buttons' click listeners. A given type is
     * handled alone, and extraData is read only for QUESTIONNAIRE_SHOW.
     */
    private fun handleUIChanges(type: ChatFragmentChangeEventType? = null, extraData: Any? = null) {
        val events = mutableListOf<ChatFragmentChangeEventType>().apply {
            if (type == null) {
                addAll(
                    listOf(
                        ChatFragmentChangeEventType.DIALOG_FINISH,
                        ChatFragmentChangeEventType.LOADING,
                        ChatFragmentChangeEventType.APP_PUSH_ID,
                        ChatFragmentChangeEventType.OPERATOR_CHANGE,
                        ChatFragmentChangeEventType.AGENT_FINISH_TYPING,
                    ))
            } else {
                add(type)
            }
        }

        events.forEach { changeType ->
            when (changeType) {
                ChatFragmentChangeEventType.DIALOG_FINISH -> {
                    chatController?.let {
                        handleChatFinish(it.isFinished)
                    }
                }
                ChatFragmentChangeEventType.OPERATOR_CHANGE -> {
                    handleOperatorChange()
                }
                ChatFragmentChangeEventType.APP_PUSH_ID -> {
                    chatController?.let {
                        appPushId = it.appPushId
                    }
                }
                ChatFragmentChangeEventType.LOADING -> {
                    chatController?.let {
                        handleLoading(it.isLoading())
                    }
                }
                ChatFragmentChangeEventType.PRECHAT_SENT -> {
                    syncToolbarButtonsVisibility()
                }
                ChatFragmentChangeEventType.RATING -> {
                    setRateButtonLiked(true)
                }
                ChatFragmentChangeEventType.RATING_CANCEL -> {
                    syncRateButtonVisibility()
                }
                ChatFragmentChangeEventType.HIDE_RATING -> {
                    hideRatingDialog()
                }
                ChatFragmentChangeEventType.AGENT_START_TYPING -> {
                    handleAgentTyping(true)
                }
                ChatFragmentChangeEventType.AGENT_FINISH_TYPING -> {
                    handleAgentTyping(false)
                }
                ChatFragmentChangeEventType.WEBRTC_REJECT -> {
                    stopVideoCall(false)
                }
                ChatFragmentChangeEventType.WEBRTC_ANSWER -> {
                    chatController?.videoCallEvent?.let {
                        videoCallView.sendAnswerMessage(it.details)
                        // The answer has arrived, so the timeout that would end the call is
                        // cancelled.
                        clearTimeoutAnswerVideoCallTimer()
                    }
                }
                ChatFragmentChangeEventType.WEBRTC_CANDIDATE -> {
                    chatController?.videoCallEvent?.let {
                        videoCallView.sendCandidateMessage(it.details)
                    }
                }
                ChatFragmentChangeEventType.VOICE_HELPER_SHOW -> {
                    syncToolbarButtonsVisibility()
                }
                ChatFragmentChangeEventType.CAMERA_REFRESH -> {
                    chatController?.let {
                        refreshCamera()
                    }
                }
                ChatFragmentChangeEventType.WEBRTC_MICROPHONE -> {
                    chatController?.let {
                        // The microphone and camera events assume the controller holds a current
                        // videoCallEvent, and the !! throws when it does not.
                        videoCallView.toggleMicrophone(it.videoCallEvent!!.details)
                    }
                }
                ChatFragmentChangeEventType.WEBRTC_CAMERA -> {
                    chatController?.let {
                        videoCallView.toggleCamera(it.videoCallEvent!!.details)
                    }
                }
                ChatFragmentChangeEventType.QUESTIONNAIRE_SHOW -> {
                    val data = extraData?.let {
                        // The cast checks only that the value is a Pair, because the type
                        // arguments are erased at runtime. A value that is not a Pair throws
                        // ClassCastException.
                        it as Pair<List<ChatInitField>, ExtraInfo>
                    }

                    showQuestionnaire(data)
                }
            }
        }
    }

    /**
     * Text is written only while the typing label is visible. A finish event clears it, and a
     * start event shows the controller's text, or a default string when that text is blank.
     */
    private fun handleAgentTyping(isTyping: Boolean) {
        context?.run {
            chatController?.let { controller ->
                chatHolder?.run {
                    operatorIsTypingTextView?.let {
                        if (it.visibility == View.VISIBLE) {
                            if (isTyping) {
                                var agentTypingText: CharSequence = controller.agentTypingText
                                // Trim leading and trailing whitespace to check whether the text is blank
                                var startIndex = 0
                                var endIndex = agentTypingText.length - 1
                                var startFound = false
                                while (startIndex <= endIndex) {
                                    val isBlankCharacter =
                                        (if (startFound) agentTypingText[endIndex] else agentTypingText[startIndex]).code <= 0x20
                                    if (!startFound) {
                                        if (!isBlankCharacter) startFound = true else startIndex++
                                    } else {
                                        if (isBlankCharacter) --endIndex else break
                                    }
                                }
                                val trimmedText = agentTypingText.subSequence(startIndex, endIndex + 1)

                                if (trimmedText.toString().isEmpty()) {
                                    agentTypingText = getString(R.string.nchat_agent_typing_status)
                                }

                                it.text = agentTypingText
                            } else {
                                it.text = ""
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the operator's name and avatar, or the toolbar title when there is no operator, and
     * caches the holder's toolbar. Click listeners are attached to the rating and video-call
     * buttons only when the controller allows them. This method can make those buttons visible but
     * never hides them.
     */
    private fun handleOperatorChange() {
        context?.let {
            chatController?.let {controller ->
                chatHolder?.let { holder ->
                    val account = controller.operatorAccount
                    holder.operatorNameTextView?.apply {
                        if (account != null) {
                            text = account.showName
                        } else {
                            text = requireContext().getString(R.string.nchat_toolbar_title)
                        }
                    }

                    holder.operatorAvatarImageView?.apply {
                        if (account?.avatarUrl != null) {
                            visibility = View.VISIBLE

                            val transformation: Transformation = RoundedTransformationBuilder()
                                .cornerRadiusDp(resources.getDimension(R.dimen.avatar_toolbar_size))
                                .oval(false)
                                .build()

                            // The avatar address is apiHost followed directly by avatarUrl, with
                            // no separator added, and the image is cropped to the avatar
                            // dimension.
                            Picasso.get().load(controller.apiHost + account.avatarUrl)
                                .fit()
                                .transform(transformation)
                                .into(this)
                        } else {
                            visibility = View.GONE
                        }
                    }

                    val ratingRunnable = Runnable {
                        (currentFragment as? ChatConversationFragment)?.showRateDialog()
                    }

                    toolbar = holder.toolbar

                    holder.ratingButton()?.let {button ->
                        if (controller.isRateButtonCanBeShown) {
                            button.visibility = View.VISIBLE
                            button.setOnClickListener { ratingRunnable.run() }
                        }
                    }

                    holder.videoCallButton?.let { button ->
                        if (controller.isVideoCallButtonCanBeShown) {
                            button.visibility = View.VISIBLE
                            button.setOnClickListener {
                                // The keyboard is hidden before the call view slides in. The call
                                // starts at once when both permissions are already held; otherwise
                                // it starts from the permission handler's granted callback.
                                hideKeyboard()

                                when {
                                    Utils.isPermissionGranted(button.context, CAMERA) &&
                                    Utils.isPermissionGranted(button.context, RECORD_AUDIO) -> {
                                        startVideoCall()
                                    }
                                    else -> {
                                        videoCallPermissionsHandler.requirePermissions()
                                    }
                                }
                            }
                        }
                    }

                    holder.saveChatButton?.let { button ->
                        syncSaveChatVisibility()
                        button.setOnClickListener {
                            // A conversation fragment shows its own dialog. Otherwise a standalone
                            // dialog is shown.
                            when (val fragment = currentFragment) {
                                is ChatConversationFragment -> fragment.showSaveChatHistoryDialog()
                                else -> SaveChatHistoryDialog.newInstance(
                                    controller.showcaseId,
                                    configOf(controller),
                                    controller.email,
                                    controller.connectionStatus
                                )
                                    .show(parentFragmentManager, ChatConversationFragment.SAVE_HISTORY_DIALOG)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The activity is checked before the parent fragment, so an activity that implements
     * IChatHolder wins when both do.
     */
    private val holder: IChatHolder?
        get() {
            return when {
                activity is IChatHolder -> activity as IChatHolder
                parentFragment is IChatHolder -> parentFragment as IChatHolder
                else -> null
            }
        }

    /**
     * Once the dialog is finished, the keyboard is hidden and the new-dialog button is shown,
     * unless the showcase is Blocked. While the dialog is active the button is hidden.
     */
    private fun handleChatFinish(isFinished: Boolean) {
        syncToolbarButtonsVisibility()

        newDialogButton.visibility = if(isFinished) {
            if (activity != null) {
                Utils.hideKeyboard(requireActivity())
            }

            if (showcaseBlockedType is ShowcaseBlockedType.Blocked) {
               View.GONE
            } else {
                View.VISIBLE
            }
        } else View.GONE
    }

    private fun handleLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * The error view and the fragment holder are swapped so that only one of them is visible.
     * hideErrorView below reverses the swap.
     */
    private fun showErrorView() {
        errorView.visibility = View.VISIBLE
        fragmentHolder.visibility = View.GONE
    }

    private fun hideErrorView() {
        errorView.visibility = View.GONE
        fragmentHolder.visibility = View.VISIBLE
    }

    /**
     * Reuses the cached or restored prechat child, so its state survives switching away from it
     * and back.
     */
    private fun showPrechat() {
        hideErrorView()
        if (prechatFragment == null) {
            prechatFragment = PrechatFragment.newInstance()
        }
        replaceFragmentInFragmentHolder(prechatFragment!!)
    }

    /**
     * The controller must be set here, because the new conversation child is built from configOf
     * of the controller.
     */
    private fun showDialog() {
        hideErrorView()

        if (conversationFragment == null)  {
            conversationFragment = ChatConversationFragment.newInstance(configOf(chatController!!))
        }

        replaceFragmentInFragmentHolder(conversationFragment!!)
    }

    /**
     * The given config, else the running controller's host and showcase; its socket host is the
     * SDK's, as for a controller started without a config.
     */
    private fun configOf(controller: ChatController): Config =
        config ?: Config(controller.apiHost, getString(R.string.nchat_ws_host), controller.showcaseId)

    /**
     * Unlike prechat and dialog, a new offline fragment is created on every switch.
     */
    private fun showOffline() {
        hideErrorView()

        val fragment: ChatOfflineFragment = ChatOfflineFragment.newInstance()
        replaceFragmentInFragmentHolder(fragment)
    }

    /**
     * Questionnaires are only shown by a conversation child. In any other state the call does
     * nothing.
     */
    private fun showQuestionnaire(questionnaireAttributes: Pair<List<ChatInitField>, ExtraInfo>?) {
        (currentFragment as? ChatConversationFragment)
            ?.showQuestionnaireDialog(questionnaireAttributes)
    }

    /**
     * commit() schedules the replace to run later, but currentFragment is updated at once. Code
     * that runs right after this sees the new child before it is attached.
     */
    private fun replaceFragmentInFragmentHolder(fragment: BaseChatFragment) {
        val childFragmentTransaction = childFragmentManager.beginTransaction()

        val holderId: Int = fragmentHolder.id
        childFragmentTransaction.replace(holderId, fragment).commit()

        setUpCurrentFragment(fragment)
    }

    private fun hideRatingDialog() {
        (currentFragment as? ChatConversationFragment)?.hideRatingDialog()
    }

    /**
     * Every child shown or adopted is bound to the current controller here, so a controller
     * replaced by a reset reaches the child on its next show.
     */
    private fun setUpCurrentFragment(fragment: BaseChatFragment) {
        currentFragment = fragment
        fragment.setChatService(chatController)
    }

    override fun onPause() {
        super.onPause()
        // Registered again by onResume.
        requireActivity().unregisterReceiver(networkChangeReceiver)
        clearListeners()
    }

    /**
     * The listeners are removed so that the controller stops calling into a paused fragment.
     * Without a call the socket is closed. During a call the socket stays open and the camera is
     * turned off without saving that state, so refreshCamera can later restore the state saved
     * before.
     */
    private fun clearListeners() {
        chatController?.run {
            setStateChangeListener(null)
            setChatFragmentUIChangeListener(null)

            if (!isVideoCallActive) {
                webSocketController.closeSocket()
            } else {
                toggleCameraForVideoCall("off", false)
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // On stop, the chat is reset only when the dialog is finished, no rate request is pending,
        // and the controller is not in activity-result mode.
        if (needResetChatController()) {
            chatController?.let {
                if (it.isFinished) {
                    resetChatState()
                }
            }
        }

        hideKeyboard()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Stops any running call and sends a reject message, since the call view goes away with
        // the fragment's view. The method returns at once if no call is shown.
        stopVideoCall(true)
    }

    /**
     * Without a controller the result is false, so onStop resets nothing.
     */
    private fun needResetChatController(): Boolean =
        chatController?.let { controller ->
            controller.rateRequest == null && controller.isNotActivityResultMode
        } ?: false

    private fun hideKeyboard() {
        val view = requireActivity().currentFocus
        if (view != null) {
            val keyboard = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            keyboard.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun resetChatState() {
        resetSavedFragments()
        resetChatController()
    }

    private fun resetSavedFragments() {
        prechatFragment?.resetChatFragment()
        conversationFragment?.resetChatFragment()
    }

    /**
     * After preDestroy, the field is set to null and the client is killed. The next
     * onChatServiceConnected then has to find or create a controller.
     */
    private fun resetChatController() {
        chatController?.preDestroy()
        chatController = null
        ChatClient.get().kill(true)
    }

    /**
     * The visibility check makes a repeated start do nothing while a call is already shown. The
     * page comes from a string resource, or from apiHost plus "/webview.html" when that resource
     * is empty.
     */
    private fun startVideoCall() {
        if (context == null) {
            return
        }
        if (videoCallView.visibility != View.VISIBLE) {
            chatController?.isVideoCallActive = true

            var videoCallPage = requireContext().getString(R.string.nchat_video_call_page)
            if (TextUtils.isEmpty(videoCallPage)) {
                videoCallPage = chatController!!.apiHost + "/webview.html"
            }

            videoCallView.startVideoCall({ jsMessageItem -> processMessage(jsMessageItem) }, videoCallPage)
            // The answer timer starts only after the call view has been started.
            startTimeoutAnswerVideoCallTimer()

            // The height is three quarters of the display width. For a 1080-pixel width this gives
            // 810 pixels. Assigning the params back makes the view lay itself out again.
            videoCallView.layoutParams.height = (getDisplaySize().x * 0.75).toInt()
            videoCallView.layoutParams = videoCallView.layoutParams
            videoCallView.visibility = View.VISIBLE
            videoCallView.startAnimation(
                AnimationUtils.loadAnimation(videoCallView.context, R.anim.push_in_down)
            )
            videoCallView.isFocusable = true
        }
    }

    /**
     * Uses WindowManager.defaultDisplay to get the display size in pixels. Its x value sets the
     * video view's height for half-screen mode.
     */
    private fun getDisplaySize(): Point {
        val size = Point()

        (requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay
            .getSize(size)

        return size
    }

    /**
     * Relays messages from the call page. The sdp field carries each message's payload: an offer,
     * a candidate, or a camera or microphone state. REJECT ends the call and sends a reject
     * message, while HANGUP ends it without one.
     */
    private fun processMessage(messageItem: JSMessageItem) {
        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)

        when (messageItem.type) {
            JSMessageItem.JSMessageType.OFFER -> {
                chatController?.sendOfferForVideoCall(messageItem.sdp)
            }
            JSMessageItem.JSMessageType.REJECT -> {
                stopVideoCall(true)
            }
            JSMessageItem.JSMessageType.HANGUP -> {
                stopVideoCall(false)
            }
            JSMessageItem.JSMessageType.HALF_SCREEN_MODE -> {

                toolbar?.let {
                    if (it.visibility != View.VISIBLE) {
                        it.visibility = View.VISIBLE
                    }
                }

                // Half-screen mode uses the same three-quarters-of-width height as startVideoCall
                // and shows the toolbar and the chat holder again.
                params.height = (getDisplaySize().x * 0.75).toInt()

                if (fragmentHolder.visibility != View.VISIBLE) {
                    fragmentHolder.visibility = View.VISIBLE
                }

                videoCallView.layoutParams = params
            }
            JSMessageItem.JSMessageType.FULL_SCREEN_MODE -> {
                toolbar?.visibility = View.GONE
                // Full screen uses a height of 0 with weight 1 so that the video fills the space
                // freed by hiding the toolbar and the holder.
                params.weight = FULL_SCREEN_MODE

                fragmentHolder.visibility = View.GONE
                videoCallView.layoutParams = params
            }
            JSMessageItem.JSMessageType.CAMERA -> {
                // Camera changes from the page are saved so that refreshCamera can resend them
                // after a resume.
                toggleCameraForVideoCall(messageItem.sdp, true)
            }
            JSMessageItem.JSMessageType.MICROPHONE -> {
                chatController?.toggleMicrophoneForVideoCall(messageItem.sdp)
            }
            JSMessageItem.JSMessageType.CANDIDATE -> {
                chatController!!.sendCandidateForVideoCall(messageItem.sdp)
            }
            else -> {}
        }
    }

    /**
     * A call view that is already hidden makes this do nothing, so repeated stops, for example
     * from the timer and onDestroyView, act only once. Otherwise it clears the call flag and the
     * timer, sends a reject message if asked, and restores the layout.
     */
    private fun stopVideoCall(needToSendRejectMessage: Boolean) {
        if (videoCallView.visibility == View.GONE) {
            return
        }

        chatController?.isVideoCallActive = false
        clearTimeoutAnswerVideoCallTimer()

        if (needToSendRejectMessage) {
            chatController?.rejectVideoCall()
        }
        toolbar?.visibility = View.VISIBLE
        fragmentHolder.visibility = View.VISIBLE
        videoCallView.visibility = View.GONE
        videoCallView.stopVideoCall()
    }

    /**
     * Runs only while the call view is shown. It refreshes the view's camera and then sends the
     * last saved camera state to the controller again.
     */
    private fun refreshCamera() {
        if (videoCallView.visibility == View.GONE) {
            return
        }

        videoCallView.refreshCamera()

        val lastState = videoCallView.cameraLastState
        toggleCameraForVideoCall(lastState, true)
    }

    /**
     * The state is saved only when asked. The pause path passes false so that "off" does not
     * overwrite the state to be restored.
     */
    private fun toggleCameraForVideoCall(sdp: String, needSaveState: Boolean) {
        if (needSaveState) {
            videoCallView.saveLastCameraState(sdp)
        }
        chatController?.toggleCameraForVideoCall(sdp)
    }

    private fun startTimeoutAnswerVideoCallTimer() {
        val timeoutAnswerVideoCall =
            Utils.getIntegerFromTheme(requireActivity(), R.attr.nchat_toolbar_video_call_answer_timeout).toLong()
        val timeoutAnswerVideoCallEvery =
            Utils.getIntegerFromTheme(requireActivity(), R.attr.nchat_toolbar_video_call_answer_timeout).toLong()

        // The duration is read from a theme attribute in milliseconds. onTick does nothing, and
        // only the finish matters.
        timeoutAnswerVideoCallTimer = object : CountDownTimer(timeoutAnswerVideoCall, timeoutAnswerVideoCallEvery) {

            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                // When the timer finishes with the fragment still attached, the call is ended with
                // a reject message and a timeout error is shown.
                context?.let {
                    stopVideoCall(true)
                    chatController?.showErrorMessage(
                        VideoCallError(it.getString(R.string.videocall_answer_timeout_message)),
                        false)
                }
            }
        }

        timeoutAnswerVideoCallTimer!!.start()
    }

    /**
     * Cancelling the timer stops onFinish from running. Setting the field to null marks that no
     * answer is awaited.
     */
    private fun clearTimeoutAnswerVideoCallTimer() {
        timeoutAnswerVideoCallTimer?.cancel()
        timeoutAnswerVideoCallTimer = null
    }

    private fun requirePermissions(vararg permissions: String) {
        chatController?.setActivityForResultMode(true)

        requestPermissions(permissions, VIDEO_CALL_PERMISSION_REQUEST_CODE)
    }

    /**
     * A call starts only when the request code matches this fragment's video-call code and the
     * grant results count as granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == VIDEO_CALL_PERMISSION_REQUEST_CODE && Utils.isGrantResultGranted(grantResults)) {
            startVideoCall()
        }
    }

    /**
     * Set on the controller in onChatServiceConnected and removed in clearListeners. The overload
     * with extraData carries the questionnaire's field list and extra info.
     */
    interface ChatFragmentUIChangeListener {
        fun onEvent(type: ChatFragmentChangeEventType)
        fun onEvent(type: ChatFragmentChangeEventType, extraData: Any)
    }
}

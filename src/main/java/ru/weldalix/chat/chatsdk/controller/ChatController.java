/*
 * Coordinates one visitor's chat session: it fetches a CSRF token, optionally authorizes, then
 * calls welcome to learn the showcase and any open conversation, and either starts the prechat or
 * connects the web socket and pulls dialog events. Socket pushes are routed by type in
 * onWebSocketMessage, and unlisted types end in checkNewEvents, whose results onNewEvents merges
 * into two lists: raw server events in chatEvents, which drive finished, rating and input-blocking
 * state in afterNewEventsSet, and adapted events in displayableChatEvents, which the UI renders.
 * Outgoing messages first appear as pending entries keyed by a guid and are later replaced,
 * removed or marked failed through the onMessage callbacks. UI changes leave through Kotlin flows
 * and a fragment listener, and start acts only from the NONE or ERROR state.
 */
package ru.weldalix.chat.chatsdk.controller;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.annimon.stream.Stream;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;
import kotlinx.coroutines.flow.StateFlowKt;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.ChatApi;
import ru.weldalix.chat.chatsdk.chatapi.ChatApi.ErrorResponse;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.config.gson.GsonConfig;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatRatingRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatVideoCallRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationAndAccountData;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatConversation;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventType;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatFakeDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.chatapi.model.push.ChatMessageStatusPushEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;
import ru.weldalix.chat.chatsdk.controller.WebSocketController.WebSocketConnectionListener;
import ru.weldalix.chat.chatsdk.controller.WebSocketController.WebSocketState;
import ru.weldalix.chat.chatsdk.controller.file.FileController;
import ru.weldalix.chat.chatsdk.datasources.OuterMessagesHandler;
import ru.weldalix.chat.chatsdk.datasources.OuterVoiceHelperHandler;
import ru.weldalix.chat.chatsdk.datasources.messages.MessageSenderDataSource;
import ru.weldalix.chat.chatsdk.datasources.messages.StartConversationDataSource;
import ru.weldalix.chat.chatsdk.datasources.messages.cache.MessagesCacheDataSource;
import ru.weldalix.chat.chatsdk.datasources.questionnaire.IQuestionnaireDataSource;
import ru.weldalix.chat.chatsdk.datasources.questionnaire.QuestionnaireDataSource;
import ru.weldalix.chat.chatsdk.datasources.savechat.ISaveChatDataSource;
import ru.weldalix.chat.chatsdk.datasources.savechat.SaveChatDataSource;
import ru.weldalix.chat.chatsdk.fragment.ChatFragment;
import ru.weldalix.chat.chatsdk.interactors.IMessageSenderInteractor;
import ru.weldalix.chat.chatsdk.interactors.IStartConversationInteractor;
import ru.weldalix.chat.chatsdk.interactors.MessageSenderInteractor;
import ru.weldalix.chat.chatsdk.interactors.MessageWithButtonsInteractor;
import ru.weldalix.chat.chatsdk.interactors.StartConversationInteractor;
import ru.weldalix.chat.chatsdk.model.DialogInfo;
import ru.weldalix.chat.chatsdk.model.VoiceHelperState;
import ru.weldalix.chat.chatsdk.model.adapter.ChatDialogEventAdapter;
import ru.weldalix.chat.chatsdk.model.adapter.ChatInitFieldAdapter;
import ru.weldalix.chat.chatsdk.model.errors.ChatError;
import ru.weldalix.chat.chatsdk.model.errors.ConnectionError;
import ru.weldalix.chat.chatsdk.model.errors.ServerError;
import ru.weldalix.chat.chatsdk.model.errors.TextToSpeechError;
import ru.weldalix.chat.chatsdk.model.errors.UnknownError;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.model.event.ChatFakeLocationMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessageWithAttachment;
import ru.weldalix.chat.chatsdk.model.event.ChatFakeMessageWithImage;
import ru.weldalix.chat.chatsdk.model.event.ChatFakeRecord;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithImage;
import ru.weldalix.chat.chatsdk.model.event.ChatRecord;
import ru.weldalix.chat.chatsdk.model.event.ChatVideoCallEvent;
import ru.weldalix.chat.chatsdk.model.event.FakeEvent;
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType;
import ru.weldalix.chat.chatsdk.util.ActionListenerFunction;
import ru.weldalix.chat.chatsdk.util.ConnectionStatus;
import ru.weldalix.chat.chatsdk.util.Utils;

@SuppressWarnings({
        "PMD.AvoidDuplicateLiterals",
        "PMD.AvoidPrintStackTrace",
        "PMD.CyclomaticComplexity",
        "PMD.ExcessiveMethodLength",
        "PMD.NPathComplexity",
        "PMD.GodClass",
        "PMD.UnusedPrivateMethod",
        "PMD.UnusedPrivateField",
        "PMD.TooManyMethods",
        "PMD.UseConcurrentHashMap"
})
public class ChatController {

    private static final String TAG = ChatController.class.getName();

    // context is the one passed to init and backs the collaborators and most resource lookups;
    // applicationContext serves the error strings and the error delay in showErrorMessage and
    // getMessageFromErrorResponse.
    private Context context;
    private Context applicationContext;
    private String appToken;
    private AuthData authData;
    private String appPushId;
    private Config config;
    // Created with the no-argument Handler constructor, so it posts to the looper of the thread
    // that builds this controller; it runs the error auto-hide, both five-second typing timeouts
    // and the work of changeAuthData.
    private final Handler handler = new Handler();

    private ChatStateChangeListener stateChangeListener;
    private ChatStartedListener startedListener;

    public WebSocketController webSocketController;
    private ChatApi chatApi;
    private IStartConversationInteractor startConversationInteractor;
    private IMessageSenderInteractor messageSenderInteractor;
    private PrechatController prechatController;
    private InputController inputController;
    private FileController fileController;
    private OperatorVoiceMessageController operatorVoiceMessageController;

    public ChatApi getChatApi() {
        return chatApi;
    }

    // Moves from NONE to PRECHAT or DIALOG after welcome, to ERROR when the CSRF call fails in
    // start or onNewConfig, and back to NONE in clearDialog; each assignment in this class is
    // followed by notifyStateChanged.
    private ChatState chatState = ChatState.NONE;
    private ChatError errorMessage = null;
    private String offlineModeMessage = null;
    private boolean isLoading = false;
    private boolean isPrechatInline = false;
    // Taken from the config in init and again in onNewConfig; every ChatApi call here passes it,
    // except setAppPushId, which reads the showcase id straight from the config.
    private long showcaseId;

    // Offset of the next history page to request. loadHistory reads it and, on a non-null
    // response, stores offset + 1; onExistingConversationFound and onPrechatSent also add one,
    // addToHistory overwrites it and clearDialog resets it to 0.
    private long historyPage = 0;

    // Нет истории = 0 событий в истории.
    // Если диалог есть, но он пустой, то тут будет false
    private boolean hasHistory = false;

    private ChatShowcase showcase;

    private boolean canUseAttach;

    // Tri-state: null until updateConversation first computes it, so that first result is
    // published as a BUTTONS change even when it is false; clearDialog, and onPrechatSent after a
    // finished dialog, set it back to null.
    private Boolean showRouteToOperatorButton = null;

    // Adapted events the UI renders. History pages are prepended at index 0, new and pending
    // messages are appended or merged; pending outgoing messages stay here as FakeEvent entries
    // until the server confirms them.
    private final List<ChatEvent> displayableChatEvents = new ArrayList<>();
    // Raw server events of the current conversation, without history pages; afterNewEventsSet,
    // checkNewEvents and the message counters read it. handleConversationInitialized, and
    // onPrechatSent after a finished dialog, clear it while the display list keeps its entries.
    private final List<ChatDialogEvent> chatEvents = new ArrayList<>();
    // Creation time of the newest raw event at the last checkNewEvents call; compared with the
    // next one to decide whether the previous events request may be cancelled.
    private long lastEventsRequestTimestamp = 0;

    public boolean isSendingPrechat = false;

    private boolean isFinished = false;

    // Rating read from the newest RATE_RESPONSE text in afterNewEventsSet; null when that text is
    // missing or not a decimal number.
    private Integer rating = null;
    private boolean showRateDialog = false;

    private boolean isQuestionnaireShowing = false;
    private boolean isVoiceHelperShowingNow = false;

    public String email = "";

    private boolean isPrechatSent = false;
    private ChatDialogEvent rateRequest = null;
    private boolean chatStarted = false;
    private boolean isVideoCallActive = false;

    private ChatFragment.ChatFragmentUIChangeListener chatFragmentUIChangeListener;

    // Stays -1 until welcome reports the server's limit.
    private long maxFileSize = -1;

    // Set while a history request is in flight, so overlapping loadHistory calls, including those
    // coming from messagesCacheDataSource, do not ask for a page twice.
    private boolean isLoadingHistory = false;

    private boolean activityForResultMode = false;
    // Было ли смена данных авторизации через API
    private boolean isAuthDataChanged = false;

    public void setShowRateDialog(final boolean showRateDialog) {
        this.showRateDialog = showRateDialog;
    }

    public boolean getShowRateDialog() {
        return this.showRateDialog;
    }

    public boolean isVideoCallActive() {
        return this.isVideoCallActive;
    }

    public void setVideoCallActive(final boolean videoCallActive) {
        this.isVideoCallActive = videoCallActive;
    }

    private ChatConversation conversation;
    private ChatAccount operatorAccount;
    private boolean needRateRequest;
    private boolean isHumanAvailable;
    private boolean isRobot;
    private boolean isSuperExpert;
    // Server-side flag, true when the last updateConversation said the visitor cannot type;
    // afterNewEventsSet folds it into the input blocking it computes.
    private boolean isInputBlocked;
    private long operatorAccountId;
    // Handle of the newest events request from checkNewEvents or checkNewEventsAfterResend, kept
    // so checkNewEvents can cancel it; the request made in onChatStarted is not stored here.
    private Call lastEventsRequest;

    // 0 means the visitor is unknown; connectWebSocket(callback) does nothing until authorize, an
    // existing conversation or the prechat sets it. clearDialog sets it to -1.
    private long userId;
    // 0 means no conversation: event fetches, typing and video-call handlers skip while it is 0,
    // and clearDialog sets it to -1.
    private long conversationId;

    private String agentTypingText = "";

    public ConnectionStatus connectionStatus = new ConnectionStatus();
    public OuterVoiceHelperHandler outerVoiceHelperHandler;
    public OuterMessagesHandler outerMessagesHandler;
    // Receives loadHistory as its callback, so the cache can ask for the next history page.
    public MessagesCacheDataSource messagesCacheDataSource = new MessagesCacheDataSource(this::loadHistory);
    public MutableStateFlow<Boolean> isShowcaseAndPrechatLoadedFlow;

    private MessageWithButtonsInteractor messageWithButtonsInteractor = new MessageWithButtonsInteractor();
    private IQuestionnaireDataSource questionnaireDataSource;
    private ISaveChatDataSource saveChatDataSource;

    private ActionListenerFunction authDataForcedChangeListener;
    private MutableSharedFlow<ShowcaseBlockedType> showcaseBlockedSharedFlow;
    private MutableSharedFlow<Boolean> showNewDialogButtonFlow;

    private MutableStateFlow<VoiceHelperState> voiceHelperStateFlow;

    private MutableStateFlow<Boolean> wasRatingGivenStateFlow;

    private MutableStateFlow<Boolean> isChatOnlineStateFlow;

    // Carries (text, guid) pairs queued through sendMessage; setupObserveOuterMessage collects it
    // and sends each text through InputController.
    private MutableSharedFlow<Pair<String, String>> outerSendMessageFlow;
    private OuterMessageObserver outerMessageObserver;

    // Builds the Config from the library's string and integer resources for the API host, socket
    // host and showcase id.
    public ChatController(final Context context, final String appToken, final AuthData authData,
            final String appPushId) {
        this(context, appToken, authData, appPushId, new Config(
                context.getString(R.string.nchat_api_host),
                context.getString(R.string.nchat_ws_host),
                context.getResources().getInteger(R.integer.nchat_showcase_id)
        ));
    }

    public ChatController(final Context context, final String appToken,
            final AuthData authData, final String appPushId, final Config config) {
        init(context, appToken, authData, appPushId, config);
    }

    // Leaves token, auth data and push id null, so start takes the CSRF-then-welcome path without
    // authorization and changeAuthData does nothing.
    public ChatController(final Context context) {
        this(context, null, null, null);
    }

    private MutableSharedFlow<List<Integer>> messagesStatusFlow;
    private MutableSharedFlow<NewEventsData> newEventsDataFlow;

    // Mirrors hasHistory after each loadHistory response.
    private MutableStateFlow<Boolean> wasHistoryLoaded;

    // Tells the screen which part to redraw: ERROR, BUTTONS, DIALOG or STATE.
    private MutableSharedFlow<UIChangeType> uiChangeFlow;

    private ChatVideoCallEvent videoCallEvent;

    // Builds every collaborator around one ChatApi instance and sets up the flows before storing
    // the constructor arguments; nothing here talks to the network, which starts only with start.
    private void init(final Context context, final String appToken,
            final AuthData authData, final String appPushId, final Config config) {
        applicationContext = context.getApplicationContext();


        chatApi = new ChatApi(context, config);
        startConversationInteractor = new StartConversationInteractor(context,
                new StartConversationDataSource(chatApi));
        messageSenderInteractor = new MessageSenderInteractor(context,
                new MessageSenderDataSource(chatApi));
        prechatController = new PrechatController(this, chatApi,
                new ChatInitFieldAdapter(), startConversationInteractor, context);
        inputController = new InputController(context, this, chatApi, startConversationInteractor,
                messageSenderInteractor, connectionStatus);
        fileController = new FileController(context, config);
        // The socket controller hands each received message to onWebSocketMessage, the single
        // entry point for push events.
        webSocketController = new WebSocketController(config.getWsHost(), this::onWebSocketMessage);
        questionnaireDataSource = new QuestionnaireDataSource(context, chatApi);
        // Replay 1 with DROP_OLDEST: tryEmit never suspends or fails, and a new collector first
        // receives the latest blocked state; the other replay-1 shared flows below behave the same
        // way.
        showcaseBlockedSharedFlow = SharedFlowKt.MutableSharedFlow(1, 0, BufferOverflow.DROP_OLDEST);
        saveChatDataSource = new SaveChatDataSource(new WeakReference<>(context), chatApi);

        showNewDialogButtonFlow =
                SharedFlowKt.MutableSharedFlow(1, 0, BufferOverflow.DROP_OLDEST);
        voiceHelperStateFlow = StateFlowKt
                .MutableStateFlow(VoiceHelperState.CLOSED);
        wasRatingGivenStateFlow = StateFlowKt
                .MutableStateFlow(false);
        // Starts as online until the welcome response reports otherwise.
        isChatOnlineStateFlow = StateFlowKt
                .MutableStateFlow(true);

        // можно отправить сообщения через convenience method
        outerSendMessageFlow = SharedFlowKt.MutableSharedFlow(1, 0, BufferOverflow.DROP_OLDEST);

        // Replay 100, so a screen that starts collecting late still receives up to the last 100
        // event batches; messagesStatusFlow keeps up to 100 index lists the same way.
        newEventsDataFlow = SharedFlowKt.MutableSharedFlow(100, 0, BufferOverflow.DROP_OLDEST);

        // Replay 10 for redraw requests; the oldest is dropped first when more arrive.
        uiChangeFlow = SharedFlowKt.MutableSharedFlow(10, 0, BufferOverflow.DROP_OLDEST);

        messagesStatusFlow = SharedFlowKt.MutableSharedFlow(100, 0, BufferOverflow.DROP_OLDEST);

        outerMessageObserver = new OuterMessageObserver();

        isShowcaseAndPrechatLoadedFlow = StateFlowKt.MutableStateFlow(false);

        // hasHistory is still false here, so the history flow starts at false.
        wasHistoryLoaded = StateFlowKt.MutableStateFlow(hasHistory);

        showcaseId = config.getShowcaseId();
        this.appToken = appToken;
        this.appPushId = appPushId;
        this.authData = authData;
        this.context = context;
        this.config = config;
    }


    // Acts only from NONE or ERROR, so calls during a running session are ignored. With auth data
    // the visitor is authorized first; otherwise only a CSRF token is fetched before welcome, and
    // a failure there moves the state to ERROR so start can be called again.
    public void start() {
        if (this.chatState == ChatState.NONE || this.chatState == ChatState.ERROR) {
            if (authData != null) {
                authRequest(authData);
            } else {
                chatApi.callForCSRF(
                        (value) -> {
                            welcomeRequest();
                        },
                        (ErrorResponse errorResponse, Throwable throwable) -> {
                            chatState = ChatState.ERROR;
                            notifyStateChanged();
                            setLoading(false);
                            onRequestError(errorResponse, throwable);
                        }
                );
            }
        }
    }

    // Switches to another host or showcase: rebuilds ChatApi, hands it to the prechat and input
    // controllers, forgets the conversation id and reruns the same auth or welcome sequence as
    // start, but without its state check.
    public void onNewConfig(final Context context, final Config config) {
        this.config = config;
        this.showcaseId = config.getShowcaseId();
        this.chatApi = new ChatApi(context, config);
        this.getPrechatController().setChatApi(this.chatApi);
        this.getInputController().setChatApi(this.chatApi);
        this.setConversationId(0);

        if (authData != null) {
            authRequest(authData);
        } else {
            chatApi.callForCSRF(
                    (value) -> {
                        welcomeRequest();
                    },
                    (ErrorResponse errorResponse, Throwable throwable) -> {
                        chatState = ChatState.ERROR;
                        notifyStateChanged();
                        setLoading(false);
                        onRequestError(errorResponse, throwable);
                    }
            );
        }
    }

    // Three chained calls: CSRF token, authorize with the showcase id, then welcome. The visitor
    // id from the authorize response becomes userId, which the socket connection needs; a failure
    // at either step goes to onRequestError.
    private void authRequest(final AuthData authData) {
        setLoading(true);
        chatApi.callForCSRF(
                (value) -> {
                    chatApi.authorize(showcaseId, authData, (response) -> {
                        userId = response.getAuthData().getVisitorId();
                        welcomeRequest();
                    }, this::onRequestError);
                },
                this::onRequestError
        );
    }

    // Refetches the showcase and publishes a ShowcaseBlockedType. The blocked flag is compared
    // before and after the fetch: when it changed, the result depends on dialogs on screen and on
    // the conversation; when it stayed the same, only a still-blocked showcase is reported.
    public void refreshShowcaseBlockedInfo() {
        boolean isShowcaseBlockedOld = isShowcaseBlocked();
        chatApi.getShowcaseInfo(showcaseId, (ChatShowcase showcaseNew) -> {
            this.showcase = showcaseNew;
            if (isShowcaseBlocked() != isShowcaseBlockedOld) {
                // Unblocked, or a rating dialog or questionnaire is on screen: the banner is
                // cleared with None.
                if (!isShowcaseBlocked() || showRateDialog || isQuestionnaireShowing) {
                    showcaseBlockedSharedFlow.tryEmit(ShowcaseBlockedType.None.INSTANCE);
                } else {
                    // Blocked while an operator holds an unresolved conversation: the running
                    // session is reported as ActiveSessionBlocked.
                    if (isOperatorAssignedToChat() && !isConversationResolved()) {
                        showcaseBlockedSharedFlow
                                .tryEmit(ShowcaseBlockedType.ActiveSessionBlocked.INSTANCE);
                    } else {
                        // No operator, or the conversation is resolved: fully Blocked with the
                        // showcase text only when no operator message follows the newest RESOLVE;
                        // otherwise the session still counts as active.
                        if (!hasMessagesToVisitorInCurrentSession()) {
                            showcaseBlockedSharedFlow.tryEmit(new ShowcaseBlockedType.Blocked(
                                    this.showcase.getBlockedText()));
                        } else {
                            showcaseBlockedSharedFlow
                                    .tryEmit(ShowcaseBlockedType.ActiveSessionBlocked.INSTANCE);
                        }
                    }
                }
            } else {
                // Blocked state unchanged: a still-blocked showcase re-emits Blocked with the
                // current text, an unblocked one emits nothing.
                if (isShowcaseBlocked()) {
                    showcaseBlockedSharedFlow
                            .tryEmit(new ShowcaseBlockedType.Blocked(this.showcase.getBlockedText()));
                }
            }
        }, this::onRequestError);
    }

    // Loads the showcase and any open conversation for this visitor and picks the screen state.
    // Attachments are allowed only when the showcase enables them and a human operator is
    // available. Blocking takes priority over the offline text: a blocked showcase emits Blocked
    // and skips setOfflineMessage, while the online flow is updated in both cases.
    private void welcomeRequest() {
        setLoading(true);
        Map<String, String> parameters = new HashMap<>();
        // appPushId may still be null here; setAppPushId sends it separately once it is known.
        parameters.put("APP_PUSH_ID", appPushId);
        chatApi.welcome(showcaseId, parameters, (response) -> {

            setLoading(false);

            boolean isOnline = response.isOnline();
            ChatConversation conversationFull = response.getConversation();
            showcase = response.getShowcase();
            needRateRequest = response.isNeedRateRequest();
            maxFileSize = response.getMaxFileSize();
            isHumanAvailable = response.isHumanAvailable();
            canUseAttach = showcase.getUseAttaches() && response.isHumanAvailable();
            inputController.setAttachBlocked(!canUseAttach);

            isPrechatInline = response.isInlinePrechat();

            // Existing conversation: the state becomes DIALOG and the socket connects with its
            // visitor id. historyPage is raised inside onExistingConversationFound before
            // loadHistory reads it, so a fresh controller asks for offset 1 here but offset 0 in
            // the prechat branch.
            if (conversationFull != null) {
                onExistingConversationFound(conversationFull);
                loadHistory();
            } else {
                // No conversation: the prechat starts. connectWebSocket() connects only if userId
                // is already known, and its callback does not start the conversation while the
                // state is PRECHAT.
                chatState = ChatState.PRECHAT;
                prechatController.start();
                loadHistory();
                notifyStateChanged();
                connectWebSocket();
            }

            // Subscribes to the outer-message flow after each welcome response, so texts queued
            // through sendMessage reach InputController from here on.
            setupObserveOuterMessage();

            if (isShowcaseBlocked()) {
                showcaseBlockedSharedFlow
                        .tryEmit(new ShowcaseBlockedType.Blocked(showcase.getBlockedText()));
            } else if (!isOnline) {
                setOfflineMessage(showcase.getOfflineAnswerText());
            }
            isChatOnlineStateFlow.tryEmit(isOnline);
        }, this::onRequestError);
    }

    // Only the first element of each pair is passed to sendMessage, together with the current
    // reply id; pairs arriving while the state is PRECHAT are not sent.
    private void setupObserveOuterMessage() {
        outerMessageObserver.setupObserveOuterMessage(observeOuterMessageSend(), (pair) -> {
            if (chatState != ChatState.PRECHAT) {
                inputController.sendMessage(null,
                        pair.component1(),
                        false,
                        null,
                        false,
                        inputController.getReplyId(),
                        false,
                        null,
                        null
                );
            }
            return Unit.INSTANCE;
        });
    }

    // The listener is optional; without one, state changes are visible only through getChatState.
    private void notifyStateChanged() {
        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(chatState);
        }
    }

    public void setStateChangeListener(
            final ChatStateChangeListener newStateChangeListener) {
        this.stateChangeListener = newStateChangeListener;
    }

    // A null message falls back to the default offline text from resources; the field is written
    // only when the text differs from the stored one.
    private void setOfflineMessage(final String message) {
        String s = message != null ? message
                : context.getResources().getString(R.string.nchat_offline_mode_default_message);
        if (!s.equals(offlineModeMessage)) {
            this.offlineModeMessage = s;
        }
    }

    /**
     * Показать ошибку над полем ввода сообщения
     *
     * @param error         - ошибка
     * @param isInputActive - активен ли input поля ввода
     */
    public void showErrorMessage(final ChatError error, final boolean isInputActive) {
        // ERROR is emitted only when the error differs from the current one, so repeating the same
        // error does not trigger a redraw; the hide timer below is still reset.
        if (this.errorMessage == null || !this.errorMessage.equals(error)) {
            this.errorMessage = error;
            uiChangeFlow.tryEmit(UIChangeType.ERROR);
        }

        // Any pending auto-hide is cancelled first. While the input is active the error stays
        // until hideErrorMessage is called; otherwise it hides after the nchat_error_delay
        // resource, in milliseconds.
        handler.removeCallbacks(errorHideMessageRunnable);
        long errorDelayMs = applicationContext.getResources()
                .getInteger(R.integer.nchat_error_delay);
        if (!isInputActive) {
            handler.postDelayed(this.errorHideMessageRunnable, errorDelayMs);
        }
    }

    public void hideErrorMessage() {
        this.errorMessage = null;
        uiChangeFlow.tryEmit(UIChangeType.ERROR);
    }

    // Kept as one Runnable instance so removeCallbacks in showErrorMessage finds and cancels the
    // earlier post.
    private final Runnable errorHideMessageRunnable = this::hideErrorMessage;

    // Shared failure path of most requests: logs both parts and shows the mapped error with the
    // auto-hide timer running.
    private void onRequestError(final ErrorResponse errorResponse, final Throwable t) {
        Log.e(TAG, "Error on request error response: [" + errorResponse + "], throwable: [" + t
                + "]");
        showErrorMessage(getMessageFromErrorResponse(errorResponse,t), false);
    }

    // Routes socket pushes by their type field; text that is not a JSON object is ignored. Video
    // call, typing, reject and speech pushes go to their own handlers; status updates, showcase
    // updates and conversation start do their own work without fetching events; any other type
    // triggers checkNewEvents.
    private void onWebSocketMessage(final String message) {
        JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }
        String messageType = json.optString("type");
        switch (messageType) {
            // обработка сообщений прочитали
            case "CONVERSATION_MESSAGE_STATUS_UPDATE" ->
                    handleMessageStatus(json);
            case "WEBRTC_ANSWER" -> {
                handleVideoCallAnswer(message);
                return;
            }
            case "WEBRTC_MICROPHONE" -> {
                handleToggleMicrophone(message);
                return;
            }
            case "WEBRTC_CAMERA" -> {
                handleToggleCamera(message);
                return;
            }
            case "CONVERSATION_AGENT_TYPING" -> {
                agentTypingText = json.optString("details");
                handleAgentTyping();
                return;
            }
            case "WEBRTC_REJECT" -> {
                handleRejectForVideoCall();
                return;
            }
            // Re-reads the blocked state of the showcase instead of fetching events.
            case "SHOWCASE_UPDATE" -> refreshShowcaseBlockedInfo();
            case "CONVERSATION_INITIALIZED" -> handleConversationInitialized();
            case "WEBRTC_CANDIDATE" -> {
                handleVideoCallCandidate(message);
                return;
            }
            case "TEXT_TO_SPEECH_ERROR" -> {
                handleTextToSpeechError();
                return;
            }
            case "TEXT_TO_SPEECH" -> {
                handleOperatorVoiceMessages(json);
                return;
            }
            default -> checkNewEvents();
        }
    }


    // Acts only for a finished or not yet started dialog. The raw list is cleared and welcome is
    // rerun to pick up the new conversation; the display list is kept. Until welcome answers, the
    // conversation id is 0, so a push in between fetches no events of the finished one.
    private void handleConversationInitialized() {
        if (this.isFinished || !this.isChatStarted()) {
            this.chatEvents.clear();
            this.setConversationId(0);
            this.setFinished(false);
            this.welcomeRequest();
            // скрываем кнопку нового диалога
            showNewDialogButtonFlow.tryEmit(Boolean.FALSE);
        }
    }

    // Applies a status push to the display list. Per side the push names one event with delivery
    // and read times; every displayed event of that side whose id is at most that id takes those
    // times. Example: operator event id 42 read at T marks displayed TO_VISITOR events 40 and 42
    // read at T, but not 43. Only indexes whose times actually changed are emitted.
    private void handleMessageStatus(JSONObject json) {
        ChatMessageStatusPushEvent chatMessageStatusPushEvent = getObjectFromJsonString(
                json.optString("details"), ChatMessageStatusPushEvent.class);

        ChatMessageStatusPushEvent.DialogEventSmall firstOperatorEvent = chatMessageStatusPushEvent.getOperatorEvent();

        ChatMessageStatusPushEvent.DialogEventSmall firstUserEvent = chatMessageStatusPushEvent.getVisitorEvent();

        List<Integer> indexList = new ArrayList<>();
        // Walks backwards, so the emitted index list is in descending order; events with direction
        // NONE are skipped.
        for (int i = displayableChatEvents.size() - 1; i >= 0; i--) {
            ChatEvent eventItem = displayableChatEvents.get(i);
            ChatDialogEventDirection eventDirection = eventItem.getDirection();
            if (eventDirection != ChatDialogEventDirection.NONE) {
                // вычислить is операторский ивент или нет
                boolean isOperatorEvent = eventDirection == ChatDialogEventDirection.TO_VISITOR;
                ChatMessageStatusPushEvent.DialogEventSmall firstVisitorUnseenEvent = isOperatorEvent ? firstOperatorEvent : firstUserEvent;

                // check что first unseen event определен и что это текущий event == / < чем проверяемый
                if (firstVisitorUnseenEvent != null && eventItem.getId()
                        <= firstVisitorUnseenEvent.getId()) {
                    boolean isNeedToChange = false;
                    // если время доставки пришло отличное то обновить event, отметить для нотификаци
                    if (firstVisitorUnseenEvent.getDeliverTimestamp()
                            != eventItem.getDeliverTimestamp()) {
                        isNeedToChange = true;
                        eventItem.setDeliverTimestamp(
                                firstVisitorUnseenEvent.getDeliverTimestamp());
                    }

                    if (firstVisitorUnseenEvent.getReadTimestamp() != eventItem.getReadTimestamp()) {
                        isNeedToChange = true;
                        eventItem.setReadTimestamp(firstVisitorUnseenEvent.getReadTimestamp());
                    }

                    if (isNeedToChange) {
                        indexList.add(i);
                    }
                }
            }
        }
        if (!indexList.isEmpty()) {
            messagesStatusFlow.tryEmit(indexList);
        }
    }

    // Shows a fixed text-to-speech error from resources; the content of the push is not used.
    private void handleTextToSpeechError() {
        this.showErrorMessage(new TextToSpeechError(
                this.context.getResources().getString(R.string.nchat_text_to_speech_error_message))
                ,
                false);

    }

    // The details field holds the voice message id. The playback controller is created on first
    // use and only while the socket is connected; ids arriving in any other socket state are
    // dropped.
    private void handleOperatorVoiceMessages(JSONObject message) {
        String voiceMessageId = message.optString("details");
        if (this.webSocketController.getSocketState() == WebSocketState.CONNECTED) {
            if (operatorVoiceMessageController == null) {
                this.operatorVoiceMessageController = new OperatorVoiceMessageController(context,
                        this);
            }
            this.operatorVoiceMessageController.addVoiceMessageId(voiceMessageId);
        }
    }

    public void stopPlaybackOperatorVoiceMessage() {
        if (this.operatorVoiceMessageController != null) {
            this.operatorVoiceMessageController.stopPlayback();
        }
    }

    // Requests one history page at historyPage. A response advances the page and prepends its
    // events; a null response marks that there is no history. Either way BUTTONS is emitted and
    // the history flow updated. An error clears the in-flight flag without advancing, so the same
    // page is asked for next time.
    public void loadHistory() {
        // если загрузка еще не завершена, то выходим
        if (isLoadingHistory) {
            return;
        }
        // The offset is captured now and the callback stores offset + 1, so the page after the
        // requested one is recorded even if historyPage changed meanwhile.
        long offset = historyPage;
        isLoadingHistory = true;
        chatApi.getHistoryDialogEvents(
                showcaseId,
                offset,
                (response) -> {
                    isLoadingHistory = false;
                    if (response != null) {
                        historyPage = offset + 1;
                        onNewHistoryEvents(response.getEvents());
                        hasHistory = true;
                    } else {
                        hasHistory = false;
                    }
                    uiChangeFlow.tryEmit(UIChangeType.BUTTONS);
                    wasHistoryLoaded.tryEmit(hasHistory);
                },
                (ErrorResponse errorResponse, Throwable t) -> {
                    isLoadingHistory = false;
                    onRequestError(errorResponse, t);
                }
        );
    }

    // Lets a caller that fetched history itself push the events in and set the next page directly;
    // unlike loadHistory it neither emits BUTTONS nor updates the history flow.
    public void addToHistory(
            final long nextHistoryId, final ChatDialogEventsResponse response) {
        historyPage = nextHistoryId;
        onNewHistoryEvents(response);
        hasHistory = true;
    }

    // Refetches the conversation's events without a timestamp and stores the call as
    // lastEventsRequest; unlike checkNewEvents it cancels no earlier request.
    public void checkNewEventsAfterResend() {
        long conversationId = getConversationId();
        if (conversationId != 0) {
            lastEventsRequest = chatApi.getDialogEvents(
                    showcaseId,
                    conversationId,
                    null,
                    this::onNewEvents,
                    this::onRequestError
            );
        }
    }

    // Asks for events after the newest raw event. Example: the last raw event was created at 1000
    // ms and the previous request used 900, so that request is cancelled and a new one sent with
    // 1000; had it used 1200, it would keep running. With no raw events no timestamp is sent, and
    // nothing is requested while the conversation id is 0.
    private void checkNewEvents() {
        Long requestTimestamp = null;
        if (!chatEvents.isEmpty()) {
            requestTimestamp = chatEvents
                    .get(chatEvents.size() - 1)
                    .getCreationTimestamp()
                    .getTime();
            // отменяем последний запрос события,
            // если мы запрашиваем ещё более свежие события
            if (requestTimestamp >= lastEventsRequestTimestamp && lastEventsRequest != null) {
                lastEventsRequest.cancel();
            }
            lastEventsRequestTimestamp = requestTimestamp;
        }

        long conversationId = getConversationId();
        if (conversationId != 0) {
            lastEventsRequest = chatApi.getDialogEvents(
                    showcaseId,
                    conversationId,
                    requestTimestamp,
                    this::onNewEvents,
                    this::onRequestError
            );
        }
    }

    // Re-syncs button visibility on all displayed events, then emits; nothing is emitted while the
    // display list is empty. An exception from tryEmit is logged, not rethrown.
    public void publishEventsChange(final NewEventsData newEventsData) {
        if (!displayableChatEvents.isEmpty()) {
            messageWithButtonsInteractor
                    .syncButtonsInMessagesVisibility(displayableChatEvents, isFinished());
            try {
                newEventsDataFlow.tryEmit(newEventsData);
            } catch (Exception exception) {
                Log.e(TAG,
                        "Error when try emit new events data: " + exception.getMessage());
            }
        }
    }

    // Adapts a history response with the history flag set, prepends it at index 0 and publishes
    // NewEventsData(0, count, empty set); the same events go to the cache.
    private void onNewHistoryEvents(final ChatDialogEventsResponse response) {
        int oldEventsSize = 0;
        boolean isHistoryResponse = true;

        List<ChatEvent> adaptedEvents =
                ChatDialogEventAdapter.adapt(
                        response,
                        isHistoryResponse,
                        Utils.allowShowRecordMessage(context)
                );


        displayableChatEvents.addAll(0, adaptedEvents);
        int newItems = adaptedEvents.size();
        // пустой лист, что не посылать изменения, а просто вставить в начало сами
        publishEventsChange(new NewEventsData(oldEventsSize, newItems, Collections.emptySet()));

        // сохранить или обновить сообщения
        messagesCacheDataSource.saveMessage(adaptedEvents);
    }

    /*
     * Отмечает событие прочитанным, отправляет запрос проставляющий время прочтения
     * на сервере и помечает событие на клиенте
     */
    public void markMessageRead(final long eventId) {
        // Looks the event up by id in the display list. Events with a negative id, no conversation
        // or showcase id, a read request already sent or a read time already set are skipped, and
        // the sent flag is raised before the request so a second call does not repeat it.
        List<ChatEvent> allMessages = getChatEvents();

        ChatEvent targetEvent = null;
        for (ChatEvent event : allMessages) {
            if (event.getId() == eventId) {
                targetEvent = event;
                break;
            }
        }

        if (targetEvent == null || targetEvent.getId() < 0
                || targetEvent.getConversationId() == 0
                || targetEvent.getShowcaseId() == 0
                || targetEvent.isReadSent()
                || targetEvent.getReadTimestamp() != null) {
            return;
        }

        // сразу установить сообщение как просмотренное
        targetEvent.setReadSent(true);
        // предварительно сохраняем объект сообщения во временную переменную
        ChatEvent eventForRead = targetEvent;
        chatApi.markRead(
                targetEvent.getShowcaseId(),
                targetEvent.getConversationId(),
                targetEvent.getId(),
                (response) -> {
                    // On success every displayed operator message up to this id in the same
                    // segment, history or live, is marked as sent too. Example: reading id 50
                    // marks live TO_VISITOR events 47 and 50, but not 52.
                    Stream.of(displayableChatEvents)
                            .filter(event -> event.getDirection()
                                    == ChatDialogEventDirection.TO_VISITOR
                                    && event.getId() <= eventForRead.getId()
                                    && event.isHistory() == eventForRead.isHistory())
                            .forEach(event -> event.setReadSent(true));
                },
                (ErrorResponse error, Throwable throwable) -> {
                    // On failure only the target's flag is cleared, so a later call can retry it.
                    eventForRead.setReadSent(false);
                }
        );
    }

    // Same guards as markMessageRead. The flag is set before the request so later onNewEvents
    // batches do not resend it, and cleared on failure so the next batch can retry.
    private void markMessageDelivered(final ChatEvent messageEvent) {
        if (messageEvent.getId() < 0 || messageEvent.getConversationId() == 0
                || messageEvent.getShowcaseId() == 0
                || messageEvent.isDeliverSent()
                || messageEvent.getDeliverTimestamp() != null) {
            return;
        }

        // сразу установить сообщение как доставленное
        messageEvent.setDeliverSent(true);
        chatApi.markDelivered(
                messageEvent.getShowcaseId(),
                messageEvent.getConversationId(),
                messageEvent.getId(),
                (response) -> {
                },
                (ErrorResponse error, Throwable t) -> {
                    messageEvent.setDeliverSent(false);
                }
        );
    }

    // Handles an events response. An empty batch only flushes queued outer messages. Otherwise raw
    // and adapted events are merged into their lists, the change is published, the newest adapted
    // event is marked delivered, the batch is cached and afterNewEventsSet recomputes dialog
    // state.
    private void onNewEvents(final ChatDialogEventsResponse response) {
        // Если не пришло ни одного нового события, то отправляем из очереди сохраненные
        // сообщения
        if (response.getEvents().isEmpty()) {
            if (outerMessagesHandler != null) {
                outerMessagesHandler.sendAllOuterMessages();
            }
            return;
        }

        // Убираем дубли с одинаковыми id в списке полученных с сервера событий
        Utils.mergeLists(chatEvents, response.getEvents(),
                (existing, newItem) -> {
                    // A pending fake event in the response matches an existing raw event by its
                    // guid against the text view's user-generated uid, and never matches one
                    // without a text view; any other event matches by id.
                    if (newItem.isPendingMessage()) {
                        ChatFakeDialogEvent dialogEvent = (ChatFakeDialogEvent) newItem;
                        ChatDialogEvent.EventTextView eventTextView = existing.getTextView();
                        if (eventTextView == null) {
                            return false;
                        }
                        return dialogEvent.getGuid().equals(eventTextView.getUserGeneratedUid());
                    }
                    return existing.getId() == newItem.getId();
                });

        List<ChatEvent> adaptedEvents = ChatDialogEventAdapter
                .adapt(response, false, Utils.allowShowRecordMessage(context));
        // Same matching on the display list; the index set returned by the merge is published as
        // the changed positions.
        Set<Integer> changedIndexes = Utils.mergeLists(displayableChatEvents, adaptedEvents, (
                existing, newItem) -> {
            if (newItem.isPendingMessage()) {
                FakeEvent fakeMessage = (FakeEvent) newItem;
                return fakeMessage.getGuid().equals(existing.getUserGeneratedUid());
            }
            return existing.getId() == newItem.getId();
        });

        int newItems = changedIndexes.size();
        // Example: 5 adapted events of which the merge reports 2 indexes gives NewEventsData(3, 0,
        // those 2 indexes).
        int oldEventsSize = adaptedEvents.size() - newItems;

        publishEventsChange(new NewEventsData(oldEventsSize, 0, changedIndexes));

        // Доставленным отмечаем только последнее событие
        if (!adaptedEvents.isEmpty()) {
            markMessageDelivered(adaptedEvents.get(adaptedEvents.size() - 1));
        }

        // сохранить или обновить сообщения
        messagesCacheDataSource.saveMessage(adaptedEvents);

        afterNewEventsSet();
    }

    // Shows an outgoing message before the server confirms it: a ChatFakeDialogEvent with the guid
    // goes into the raw list, the FakeEvent into the display list, and NewEventsData(1, 0, empty
    // set) is published.
    public void preMessageSubmitted(final String guid, final FakeEvent message,
            final ChatFile file) {
        // The fake raw event copies the creation time of the last raw event, or takes the current
        // time when there is none, so the timestamp checkNewEvents reads from the list tail is not
        // moved by this local entry.
        Date date;
        if (chatEvents.isEmpty()) {
            date = new Date();
        } else {
            int lastIndex = chatEvents.size() - 1;
            date = chatEvents.get(lastIndex).getCreationTimestamp();
        }
        ChatDialogEvent dialogEvent = new ChatFakeDialogEvent(guid, message.getText(), date);
        dialogEvent.setConversationId(message.getConversationId());
        dialogEvent.setFile(file);

        chatEvents.add(dialogEvent);
        displayableChatEvents.add((ChatEvent) message);

        publishEventsChange(new NewEventsData(1, 0, Collections.emptySet()));
    }

    // Finds the newest pending entry with this guid and emits its index so the UI redraws its
    // state; nothing is emitted if none matches.
    public void onMessageStateChanged(final FakeEvent message) {
        String guid = message.getGuid();
        for (int i = displayableChatEvents.size() - 1; i >= 0; i--) {
            ChatEvent event = displayableChatEvents.get(i);
            if (event.isPendingMessage() && guid.equals(((FakeEvent) event).getGuid())) {
                List<Integer> indexList = Collections.singletonList(i);
                messagesStatusFlow.tryEmit(indexList);
                break;
            }
        }
    }

    public void onMessageSubmitted(final String guid, final ChatDialogEvent chatEvent) {
        onMessageSubmitted(guid, chatEvent, null);
    }

    // Replaces the pending entry for guid with the confirmed event in both lists. Each scan runs
    // from the end and notes whether the confirmed id already appears at or after the pending
    // entry: if so, a fetch already added the event and the pending entry is removed; otherwise it
    // is overwritten in place. The reply id in InputController is cleared in every case.
    public void onMessageSubmitted(final String guid,
            final ChatDialogEvent chatEvent, final ChatFile file) {
        boolean exists = false;
        for (int i = chatEvents.size() - 1; i >= 0; i--) {
            ChatDialogEvent dialogEvent = chatEvents.get(i);
            if (dialogEvent.getId() == chatEvent.getId()) {
                exists = true;
            }
            if (dialogEvent.isPendingMessage()) {
                ChatFakeDialogEvent fakeEvent = (ChatFakeDialogEvent) dialogEvent;
                if (guid.equals(fakeEvent.getGuid())) {
                    if (exists) {
                        chatEvents.remove(i);
                    } else {
                        chatEvents.set(i, chatEvent);
                    }
                    break;
                }
            }
        }
        // Adapted once before the display scan; a record, image or attachment then takes local
        // file data from the pending entry in onReplacePendingMessageWithSubmitted.
        ChatEvent submittedEvent = ChatDialogEventAdapter.adaptSubmittedMessage(chatEvent);

        exists = false;
        for (int i = displayableChatEvents.size() - 1; i >= 0; i--) {
            ChatEvent event = displayableChatEvents.get(i);
            if (event.getId() == submittedEvent.getId()) {
                exists = true;
            }
            if (event.isPendingMessage()) {
                FakeEvent fakeMessage = (FakeEvent) event;
                // A display entry matches by guid or, for image and attachment messages, when its
                // file equals the confirmed event's file.
                if (guid.equals(fakeMessage.getGuid())
                        || (fakeMessage instanceof ChatFakeMessageWithAttachment
                        && chatEvent.getFile() != null && chatEvent.getFile().equals(
                        ((ChatFakeMessageWithAttachment) fakeMessage).getFile()))
                        || (fakeMessage instanceof ChatFakeMessageWithImage
                        && chatEvent.getFile() != null && chatEvent.getFile().equals(
                        ((ChatFakeMessageWithImage) fakeMessage).getFile()))) {
                    // Removal emits the index the pending row had, so the UI drops that row.
                    if (exists) {
                        displayableChatEvents.remove(i);
                        List<Integer> indexList = Collections.singletonList(i);
                        messagesStatusFlow.tryEmit(indexList);
                    } else {
                        submittedEvent = onReplacePendingMessageWithSubmitted(fakeMessage,
                                submittedEvent, file
                        );
                        displayableChatEvents.set(i, submittedEvent);
                        // The events request after this one starts past it, so it is cached here.
                        messagesCacheDataSource.saveMessage(Collections.singletonList(submittedEvent));

                        List<Integer> indexList = Collections.singletonList(i);
                        messagesStatusFlow.tryEmit(indexList);
                    }
                    break;
                }
            }
        }
        // После отправки id в reply обнуляем в InputController
        getInputController().setReplyId(null);
    }

    /*
     * При замене ожидающего сообщения завершенным, переносим информацию об отсылаемом файле с
     * fakeFile в submittedEvent и возвращаем его
     */
    private ChatEvent onReplacePendingMessageWithSubmitted(final FakeEvent event,
            final ChatEvent submittedEvent, final ChatFile file) {
        // Copies local data the server event lacks: for a record the fake id, source uri, local
        // file and duration, for an image or attachment the pending entry's file. Each cast
        // expects the pending entry to be the fake type matching the confirmed type.
        if (submittedEvent instanceof ChatRecord) {
            ChatFakeRecord fakeRecord = (ChatFakeRecord) event;
            ChatRecord record = (ChatRecord) submittedEvent;
            record.setFakeRecordId(fakeRecord.getId());
            record.setSourceUri(fakeRecord.getSourceUri());
            record.setSourceFile(file);
            record.setDurationMillis(fakeRecord.getDurationMillis());
        } else if (submittedEvent instanceof ChatMessageWithImage) {
            ChatFakeMessageWithImage fakeImageMessage = (ChatFakeMessageWithImage) event;
            ChatMessageWithImage imageMessage = (ChatMessageWithImage) submittedEvent;
            imageMessage.setFile(fakeImageMessage.getFile());
        } else if (submittedEvent instanceof ChatMessageWithAttachment) {
            ChatFakeMessageWithAttachment fakeAttachmentMessage =
                    (ChatFakeMessageWithAttachment) event;
            ChatMessageWithAttachment attachMessage = (ChatMessageWithAttachment) submittedEvent;
            attachMessage.setFile(fakeAttachmentMessage.getFile());
        }
        return submittedEvent;
    }

    // Marks the newest pending entry with this guid as failed and emits its index; setFinished
    // uses it for every message still in the resend queue.
    public void onMessageSendFailed(final String guid) {
        for (int i = displayableChatEvents.size() - 1; i >= 0; i--) {
            ChatEvent event = displayableChatEvents.get(i);
            if (event.isPendingMessage()) {
                FakeEvent fakeMessage = (FakeEvent) event;
                if (guid.equals(fakeMessage.getGuid())) {
                    fakeMessage.setFailed(true);
                    List<Integer> indexList = Collections.singletonList(i);
                    messagesStatusFlow.tryEmit(indexList);
                    break;
                }
            }

        }
    }

    // Removes the pending entry and its resend-queue copy, then sends again under the same guid so
    // a new pending entry appears. Only text and location fakes are sent again; for other types
    // the old entry is removed and nothing is sent. The reply id is taken from the event when it
    // is a ChatEvent.
    public void resendMessage(final FakeEvent messageEvent,
            final Function0<Unit> onSuccess, final Function0<Unit> onFailed) {
        // сначала удалить старое
        onMessageSubmitDelete(messageEvent.getGuid());
        inputController.removeFailedMessageFromResendQueue(messageEvent);

        // id для reply
        Long replyId = null;

        if (messageEvent instanceof ChatEvent) {
            replyId = ((ChatEvent) messageEvent).getReply().getEventId();
        }

        // добавить новое сообщения
        if (messageEvent instanceof ChatFakeMessage) {
            inputController
                    .sendMessage(messageEvent.getGuid(), messageEvent.getText(), false, null,
                            false, replyId, false, onSuccess, onFailed);
        } else if (messageEvent instanceof ChatFakeLocationMessage) {
            inputController.sendLocation(context, messageEvent.getGuid(), null, false, onSuccess,
                    onFailed);
        }
    }

    // Like resendMessage, but the existing pending entry and queue entry stay, and true is passed
    // where resendMessage passes false to sendMessage and sendLocation.
    public void resendMessageSilent(final FakeEvent messageEvent,
            final Function0<Unit> onSuccess, final Function0<Unit> onFailed) {
        // добавить новое сообщения
        // перед этим надо получить id для reply
        Long replyId = null;

        if (messageEvent instanceof ChatEvent) {
            replyId = ((ChatEvent) messageEvent).getReply().getEventId();
        }

        if (messageEvent instanceof ChatFakeMessage) {
            inputController
                    .sendMessage(messageEvent.getGuid(), messageEvent.getText(), false, null,
                            false, replyId, true, onSuccess, onFailed);
        } else if (messageEvent instanceof ChatFakeLocationMessage) {
            inputController.sendLocation(context, messageEvent.getGuid(), null, true, onSuccess,
                    onFailed);
        }
    }

    // Deletes the newest pending entry with this guid and emits the index it had.
    public void onMessageSubmitDelete(final String guid) {
        for (int i = displayableChatEvents.size() - 1; i >= 0; i--) {
            ChatEvent event = displayableChatEvents.get(i);
            if (event.isPendingMessage()) {
                FakeEvent fakeMessage = (FakeEvent) event;
                if (guid.equals(fakeMessage.getGuid())) {
                    displayableChatEvents.remove(i);
                    List<Integer> indexList = Collections.singletonList(i);
                    messagesStatusFlow.tryEmit(indexList);
                    break;
                }
            }
        }
    }

    // Recomputes dialog state from the raw list. A backward scan finds the newest message event,
    // the newest message or rate request, and the newest rate response; any RESOLVE marks the
    // dialog finished and any RATE_RESPONSE marks the rating given. updateConversation then
    // refreshes operator data asynchronously and calls this method again when the operator
    // changes.
    private void afterNewEventsSet() {
        if (chatEvents.size() == 0) {
            return;
        }
        final ChatDialogEvent lastEvent = chatEvents.get(chatEvents.size() - 1);

        // This local flag shadows the field of the same name; the field is read below as
        // this.isInputBlocked.
        boolean isInputBlocked = false;
        ChatDialogEvent lastMessageEvent = null;
        ChatDialogEvent lastBlockEvent = null;
        ChatDialogEvent lastRateResponse = null;

        for (int i = chatEvents.size() - 1; i >= 0; i--) {
            ChatDialogEvent event = chatEvents.get(i);
            switch (event.getType()) {
                case TEXT:
                case SELECTION:
                case SELECTION_ANSWER:
                case ATTACH:
                    if (lastBlockEvent == null) {
                        lastBlockEvent = event;
                    }
                    if (lastMessageEvent == null) {
                        lastMessageEvent = event;
                    }
                    break;

                // setFinished(true) runs once for every RESOLVE found in the list.
                case RESOLVE:
                    setFinished(true);
                    break;

                case RATE_REQUEST:
                    if (lastBlockEvent == null) {
                        lastBlockEvent = event;
                    }
                    break;

                case RATE_RESPONSE:
                    wasRatingGivenStateFlow.tryEmit(Boolean.TRUE);
                    if (lastRateResponse == null) {
                        lastRateResponse = event;
                    }
                    break;
                default:
                    break;
            }
        }

        updateConversation();

        // Blocking applies only to an open dialog: the newest message's getButtonsBlockText sets
        // it, and when the visitor wrote last it is forced on if the conversation is not
        // robot-processed and the operator is a robot or an expert, or the server forbids typing.
        if (!isFinished) {
            // Можно вообще не показывать клавиатуру
            if (lastMessageEvent != null && lastMessageEvent.getTextView() != null) {
                isInputBlocked = lastMessageEvent.getTextView().getButtonsBlockText();
            }
            if (lastBlockEvent != null) {
                if (lastBlockEvent.getDirection() == ChatDialogEventDirection.FROM_VISITOR) {
                    boolean isConversationRobotProcessed =
                            conversation != null && conversation.getRobotProcessed();

                    if (!isConversationRobotProcessed && (isRobot
                            || isSuperExpert
                            || this.isInputBlocked)) {
                        isInputBlocked = true;
                    }
                }

                // When the newest block event is addressed to the visitor, the agent typing
                // indicator ends at once instead of waiting for its five-second timeout.
                if (lastBlockEvent.getDirection() == ChatDialogEventDirection.TO_VISITOR
                        && chatFragmentUIChangeListener != null) {
                    isAgentTyping = false;
                    handler.removeCallbacks(agentFinishTyping);
                    chatFragmentUIChangeListener.onEvent(
                            ChatFragment.ChatFragmentChangeEventType.AGENT_FINISH_TYPING);
                }
            }

            if (lastRateResponse != null) {
                ChatDialogEvent.EventTextView textView = lastRateResponse.getTextView();
                // Only a decimal integer text is read as the rating; a missing, empty or other
                // text clears the rating to null.
                rating =
                        textView != null && textView.getText() != null && textView.getText().matches("\\d+")
                                ? Integer
                                .valueOf(lastRateResponse.getTextView().getText())
                                : null;
            }

            //При получении новых событий отправляем сообщения из очереди
            if (outerMessagesHandler != null) {
                outerMessagesHandler.sendAllOuterMessages();
            }
        }

        // Opens the rating dialog when the newest raw event is a rate request and the dialog is
        // not showing yet; any other newest event forgets the stored request but leaves the dialog
        // flag as it is.
        if (lastEvent.getType() == ChatDialogEventType.RATE_REQUEST && !showRateDialog) {
            showRateDialog = true;
            rateRequest = lastEvent;
            uiChangeFlow.tryEmit(UIChangeType.DIALOG);
        } else if (lastEvent.getType() != ChatDialogEventType.RATE_REQUEST) {
            rateRequest = null;
        }

        // Also runs for a finished dialog, where the local flag stays false.
        inputController.setInputBlocked(isInputBlocked,
                !canUseAttach);
    }

    // Adopts the conversation from welcome: records visitor and conversation ids, connects the
    // socket and moves to DIALOG. The connection callback starts the conversation on CONNECTED and
    // asks for a STATE redraw on every state report.
    private void onExistingConversationFound(final ChatConversation conversation) {
        this.conversation = conversation;
        this.userId = conversation.getVisitorId();
        this.setConversationId(conversation.getId());
        connectWebSocket(userId, (WebSocketState state) -> {
            if (state == WebSocketState.CONNECTED) {
                startConversation();
            }
            uiChangeFlow.tryEmit(UIChangeType.STATE);
        });
        this.historyPage++;
        this.chatState = ChatState.DIALOG;
        notifyStateChanged();
    }

    // The first successful connection starts the chat; later connections fetch events newer than
    // the last raw event.
    private void startConversation() {
        if (chatStarted) {
            checkNewEvents();
        } else {
            chatStarted = true;
            onChatStarted();
        }
    }

    // Called once the prechat produced a conversation. If the previous dialog had ended, all
    // per-dialog state is reset and the socket closed first, so the next connection counts as a
    // new start. Then the ids are stored, the socket connects and the fragment hears PRECHAT_SENT.
    void onPrechatSent(final long conversationId, final long userId) {

        //если диалог уже был завершен, то обнуляем все поля
        if (isFinished) {
            conversation = null;
            operatorAccount = null;
            isRobot = false;
            isSuperExpert = false;
            isInputBlocked = false;
            showRouteToOperatorButton = null;
            canUseAttach = showcase.getUseAttaches() && isHumanAvailable;
            operatorAccountId = 0;
            chatEvents.clear();
            lastEventsRequest = null;
            lastEventsRequestTimestamp = 0;
            isFinished = false;
            wasRatingGivenStateFlow.tryEmit(Boolean.FALSE);
            showRateDialog = false;
            rateRequest = null;
            chatStarted = false;
            setActivityForResultMode(false);
            closeWebSocket();
        }

        this.isPrechatSent = true;
        this.userId = userId;
        this.setConversationId(conversationId);
        connectWebSocket(userId, (WebSocketState state) -> {
            if (state == WebSocketState.CONNECTED) {
                startConversation();
            }
            uiChangeFlow.tryEmit(UIChangeType.STATE);
        });
        this.historyPage++;
        if (this.chatFragmentUIChangeListener != null) {
            this.chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.PRECHAT_SENT);
        }
    }

    // Moves to DIALOG and fetches all events of the conversation with no timestamp; this request
    // is not stored in lastEventsRequest, so checkNewEvents cannot cancel it.
    private void onChatStarted() {
        chatState = ChatState.DIALOG;

        notifyStateChanged();

        long conversationId = getConversationId();
        if (conversationId != 0) {
            chatApi.getDialogEvents(showcaseId, conversationId, null,
                    this::onNewEvents, this::onRequestError);
        }

        if (startedListener != null) {
            startedListener.onChatStarted();
        }

        if (outerVoiceHelperHandler != null) {
            outerVoiceHelperHandler.updateVoiceHelperState();
        }
    }

    // Refreshes conversation and operator account. The callback derives robot and expert flags,
    // the typing permission, attachment permission and the route-to-operator button, and reruns
    // afterNewEventsSet when no conversation was known before or the operator id changed; because
    // the new id is stored first, the update that rerun starts ends the cycle unless the operator
    // changes again.
    private void updateConversation() {
        chatApi.getConversation(
                showcaseId,
                getConversationId(),
                (ChatConversationAndAccountData data) -> {
                    ChatConversation conversationFull = data.getChatConversation();
                    ChatAccount operatorAccount = data.getAccount();

                    boolean existsOld = this.conversation != null;

                    this.conversation = conversationFull;
                    this.operatorAccount = operatorAccount;
                    long operatorAccountId = operatorAccount != null ? operatorAccount
                            .getAccountId() : 0;
                    long oldOperatorId = this.operatorAccountId;

                    if (operatorAccount != null) {
                        isRobot = operatorAccount.isRobot();
                        // EXPERT and SUPER_EXPERT both count as expert for input blocking.
                        isSuperExpert = operatorAccount.getRole().name()
                                .equals("SUPER_EXPERT") || operatorAccount.getRole().name()
                                .equals("EXPERT");
                        this.operatorAccountId = operatorAccountId;
                    } else {
                        isRobot = false;
                        isSuperExpert = false;
                        this.operatorAccountId = 0;
                    }

                    isInputBlocked = !data.isCanTypeMessages();
                    // Here attachments also require a non-robot operator, unlike the rule in
                    // welcome and setFinished.
                    canUseAttach = showcase.getUseAttaches() && !isRobot && isHumanAvailable;

                    inputController.setAttachBlocked(!canUseAttach);

                    // Shown only for a robot in an unfinished dialog with a human available, and
                    // only when the showcase offers routing or the conversation recommends
                    // rerouting.
                    boolean shouldShowRouteToOperatorButton =
                            (showcase.getRouteToOperatorAlreadyAvailable()
                                    || conversationFull.getRecommendToReroute())
                                    && isRobot && !isFinished && isHumanAvailable;

                    if (showRouteToOperatorButton == null
                            || showRouteToOperatorButton != shouldShowRouteToOperatorButton) {
                        showRouteToOperatorButton = shouldShowRouteToOperatorButton;
                        uiChangeFlow.tryEmit(UIChangeType.BUTTONS);
                    }

                    if (!existsOld || oldOperatorId != operatorAccountId) {
                        if (chatFragmentUIChangeListener != null) {
                            chatFragmentUIChangeListener.onEvent(
                                    ChatFragment.ChatFragmentChangeEventType.OPERATOR_CHANGE);
                        }
                        afterNewEventsSet();
                    }
                },
                (ErrorResponse errorResponse, Throwable t) -> {
                    onRequestError(errorResponse, t);
                }
        );
    }

    // Sends the rating. After success the fragment gets RATING and then QUESTIONNAIRE_SHOW for a
    // finished dialog or HIDE_RATING otherwise; with no fragment listener nothing changes locally.
    public void rateDialog(final int rating) {
        chatApi.rateChat(showcaseId, getConversationId(), new ChatRatingRequest(rating),
                (response) -> {
                    if (chatFragmentUIChangeListener != null) {
                        this.chatFragmentUIChangeListener.onEvent(
                                ChatFragment.ChatFragmentChangeEventType.RATING);
                        if (isFinished()) {
                            this.chatFragmentUIChangeListener.onEvent(
                                    ChatFragment.ChatFragmentChangeEventType.QUESTIONNAIRE_SHOW);
                            isQuestionnaireShowing = true;
                        } else {
                            this.chatFragmentUIChangeListener.onEvent(
                                    ChatFragment.ChatFragmentChangeEventType.HIDE_RATING);
                        }
                    }
                },
                this::onRequestError);
    }

    // Without a fragment listener the dialog flag stays set.
    public void rateDialogCancel() {
        if (this.chatFragmentUIChangeListener != null) {
            this.showRateDialog = false;
            this.chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.RATING_CANCEL);
            this.chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.HIDE_RATING);
        }
    }

    // Getters

    public ChatState getChatState() {
        return chatState;
    }

    public PrechatController getPrechatController() {
        return prechatController;
    }

    public ChatShowcase getShowcase() {
        return showcase;
    }

    public long getShowcaseId() {
        return showcaseId;
    }

    // Returns the live display list itself, whose contents change with every merge.
    public List<ChatEvent> getChatEvents() {
        return displayableChatEvents;
    }

    public long getConversationId() {
        return conversationId;
    }

    private void setConversationId(final long conversationId) {
        this.conversationId = conversationId;
    }

    // null counts as hidden.
    public boolean isShowRouteToOperatorButton() {
        return showRouteToOperatorButton != null && showRouteToOperatorButton;
    }

    public InputController getInputController() {
        return inputController;
    }

    public Flow<NewEventsData> observeNewEventsData() {
        return newEventsDataFlow;
    }

    public Flow<UIChangeType> observeUiChanges() {
        return uiChangeFlow;
    }

    public Flow<List<Integer>> observeMessagesChanges() {
        return messagesStatusFlow;
    }

    public boolean isShowRateDialog() {
        return showRateDialog;
    }

    public boolean isHasHistory() {
        return hasHistory;
    }

    private String welcomeText;

    public String getWelcomeText() {
        return this.welcomeText;
    }

    public boolean isPrechatInline() {
        return isPrechatInline;
    }

    public void setPrechatInline(final String text) {
        isPrechatInline = true;
        this.welcomeText = text;
        chatState = ChatState.DIALOG;
        notifyStateChanged();
    }

    public boolean isRobot() {
        return isRobot;
    }

    // Counts raw events of a message type; history pages are not included.
    public long getTextMessageCount() {
        return Stream.of(chatEvents)
                .filter(item -> item.getType().isMessageEventType()).count();
    }

    // True when an operator message comes after the newest RESOLVE. Example: [message to visitor,
    // RESOLVE, message from visitor] gives false; [RESOLVE, message to visitor] gives true.
    public boolean hasMessagesToVisitorInCurrentSession() {

        if (getTextMessageCount() == 0) {
            return false;
        }

        for (int i = chatEvents.size() - 1; i >= 0; i--) {
            ChatDialogEvent event = chatEvents.get(i);
            if (event.getType().isMessageEventType() && event.getDirection()
                    == ChatDialogEventDirection.TO_VISITOR) {
                // найдено сообщение, которое оператор написал в открытом
                // диалоге
                return true;
            }
            if (event.getType() == ChatDialogEventType.RESOLVE) {
                // найдено сообщение, что диалог закрыт, значит
                // сообщений от опер в открытом диалоге нет
                return false;
            }
        }
        return false;
    }

    public ChatDialogEvent getRateRequest() {
        return rateRequest;
    }

    // Needs both the started flag and a non-zero conversation id, so handleConversationInitialized
    // treats a conversation whose id was reset to 0 as not started.
    public boolean isChatStarted() {
        return chatStarted && getConversationId() != 0;
    }

    public WebSocketState getState() {
        return webSocketController.getSocketState();
    }

    public boolean isFinished() {
        return isFinished;
    }

    // Also hides or shows the input. When finishing, blocking is lifted, attachment permission
    // recomputed without the robot check and every queued resend marked failed. With a fragment
    // listener, DIALOG_FINISH follows, preceded by the questionnaire when a rating was given and
    // none is showing; an empty key or a failed questionnaire request still ends in DIALOG_FINISH.
    public void setFinished(final boolean finished) {
        isFinished = finished;
        inputController.setInputHidden(finished);
        if (isFinished) {
            canUseAttach = showcase.getUseAttaches() && isHumanAvailable;
            isInputBlocked = false;
            inputController.setInputBlocked(false, !canUseAttach);

            if (chatFragmentUIChangeListener != null) {
                // если оценка не дана или анкета уже показана - не нужно
                // загружать анкету
                if (!wasRatingGiven() || isQuestionnaireShowing) {
                    chatFragmentUIChangeListener.onEvent(
                            ChatFragment.ChatFragmentChangeEventType.DIALOG_FINISH);
                } else {
                    questionnaireDataSource.getQuestionnaireAttributes(
                            showcaseId, getConversationId(),
                            questionnaireKey -> {
                                // передаем в ответе questionnaire key !=null and != empty
                                chatFragmentUIChangeListener.onEvent(
                                        ChatFragment.ChatFragmentChangeEventType.QUESTIONNAIRE_SHOW,
                                        questionnaireKey);
                                chatFragmentUIChangeListener.onEvent(
                                        ChatFragment.ChatFragmentChangeEventType.DIALOG_FINISH);
                                isQuestionnaireShowing = true;
                                return Unit.INSTANCE;
                            },
                            // при пустом questionnaire key (null или empty) диалог считается
                            // закрытым
                            () -> {
                                chatFragmentUIChangeListener.onEvent(
                                        ChatFragment.ChatFragmentChangeEventType.DIALOG_FINISH);
                                return Unit.INSTANCE;
                            },
                            error -> {
                                chatFragmentUIChangeListener.onEvent(
                                        ChatFragment.ChatFragmentChangeEventType.DIALOG_FINISH);
                                return Unit.INSTANCE;
                            }
                    );
                }
            }
            inputController.setAllResendMessagesFailed((guid) -> {
                onMessageSendFailed(guid);
                return Unit.INSTANCE;
            });
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    // Every call notifies the fragment with LOADING, even when the value is unchanged.
    public void setLoading(final boolean loading) {
        isLoading = loading;
        if (chatFragmentUIChangeListener != null) {
            chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.LOADING);
        }
    }

    public ChatFragment.ChatFragmentUIChangeListener getChatFragmentUIChangeListener() {
        return chatFragmentUIChangeListener;
    }

    public void setChatFragmentUIChangeListener(
            final ChatFragment.ChatFragmentUIChangeListener listener) {
        this.chatFragmentUIChangeListener = listener;
    }

    // Public methods

    public void preDestroy() {
        closeWebSocket();
    }

    // Resets the session for new auth data: cancels all requests, closes the socket and clears
    // both lists and per-dialog flags. Ids become -1 and hasHistory true, and the forced-change
    // listener runs before the state listener sees NONE.
    private void clearDialog() {
        // Отменяем все запросы
        this.chatApi.cancelAllRequests();
        this.closeWebSocket();
        this.chatState = ChatState.NONE;
        this.chatEvents.clear();
        this.displayableChatEvents.clear();
        this.chatStarted = false;
        this.errorMessage = null;
        this.isLoading = false;
        this.isPrechatInline = false;
        this.setConversationId(-1);
        this.userId = -1;
        this.historyPage = 0;
        this.hasHistory = true;
        this.conversation = null;
        this.operatorAccount = null;
        this.needRateRequest = false;
        this.isHumanAvailable = false;
        this.isRobot = false;
        this.isSuperExpert = false;
        this.isInputBlocked = false;
        this.showRouteToOperatorButton = null;
        this.canUseAttach = false;
        this.operatorAccountId = -1;
        this.lastEventsRequest = null;
        this.lastEventsRequestTimestamp = 0;
        this.isFinished = false;
        this.wasRatingGivenStateFlow.tryEmit(Boolean.FALSE);
        this.showRateDialog = false;
        this.isPrechatSent = false;
        this.rateRequest = null;
        this.welcomeText = null;
        this.outerMessagesHandler = null;
        if (authDataForcedChangeListener != null) {
            authDataForcedChangeListener.onAction();
        }

        notifyStateChanged();
    }

    // Posted to the handler, so the reset and re-authorization run on its thread after the current
    // work. Nothing happens for a controller created without auth data; otherwise the new data
    // goes straight to authRequest.
    public void changeAuthData(final AuthData authData) {
        handler.post(() -> {
            if (this.authData != null) {
                isAuthDataChanged = true;
                this.clearDialog();
                this.authRequest(authData);
            }
        });
    }

    /**
     * Подключиться к веб-сокету
     *
     * @param visitorId id посетителя для wss подключения
     * @param callback  коллбэк, вызываемый при (не-)удачном подключении к веб-сокету
     */
    private void connectWebSocket(final long visitorId,
            final WebSocketConnectionListener callback) {
        this.webSocketController.connect(visitorId, callback);
    }

    public void connectWebSocket(final WebSocketConnectionListener callback) {
        // Подключаемся, только если уже известен id посетителя
        if (userId != 0) {
            this.webSocketController.connect(userId, callback);
        }
    }

    // Default connection for callers without their own listener; STATE is emitted on every state
    // report.
    public void connectWebSocket() {
        this.connectWebSocket(state -> {
            // начинаем разговор только после того, как подключились к веб сокету
            if (state == WebSocketState.CONNECTED && chatState != ChatState.PRECHAT) {
                this.startConversation();
            }
            uiChangeFlow.tryEmit(UIChangeType.STATE);
        });
    }

    public void closeWebSocket() {
        this.webSocketController.closeSocket();
    }

    public FileController getFileController() {
        return this.fileController;
    }

    public String getAppPushId() {
        return appPushId;
    }

    // Stores the id, tells the fragment, and for a non-null id sends it as the APP_PUSH_ID
    // attribute; the result and any error of that call are ignored.
    public void setAppPushId(final String appPushId) {
        this.appPushId = appPushId;
        if (chatFragmentUIChangeListener != null) {
            chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.APP_PUSH_ID);
        }
        if (appPushId != null) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("APP_PUSH_ID", appPushId);
            chatApi.setAttributes(config.getShowcaseId(), attributes, (result) -> {
            }, (errorResponse, t) -> {
            });
        }
    }

    public ChatAccount getOperatorAccount() {
        return operatorAccount;
    }

    public boolean isOperatorAssignedToChat() {
        return this.conversation != null && this.conversation.getOperatorAssigned();
    }

    private boolean isConversationResolved() {
        return this.conversation != null && this.conversation.getResolved();
    }

    public ChatError getErrorMessage() {
        return errorMessage;
    }

    public String getOfflineModeMessage() {
        return offlineModeMessage;
    }

    // Maps a failed request to a ChatError in this order: a socket timeout gives a connection
    // error with the generic text even when a response exists; then HTTP 403 a blocked-user error,
    // 503 a service error, any other response its error text or a plain UnknownError; without a
    // response the throwable message; with neither a plain UnknownError. Example: code 500 with
    // error text E gives UnknownError(E).
    public ChatError getMessageFromErrorResponse(ErrorResponse response, Throwable throwable) {
        String defaultError = this.applicationContext.getString(R.string.nchat_error_try_again_later);
        if(throwable instanceof SocketTimeoutException){
            return new ConnectionError(defaultError);
        }
        ChatError result;
        if (response != null) {
            //403 это блокировка
            if (response.getCode() != null && response.getCode() == 403) {
                result = new ConnectionError(
                        this.applicationContext.getString(R.string.nchat_user_blocked));
            }
            // 503 - ошибка сервиса
            else if (response.getCode() != null && response.getCode() == 503) {
                result = new ServerError(
                        this.applicationContext.getString(R.string.nchat_error_service_unavailable));
            } else {
                result = response.getError() != null && !response.getError().isEmpty()
                        ? new UnknownError(response.getError())
                        : new UnknownError();
            }
        } else if (throwable != null) {
            Log.d(TAG, "getMessageFromErrorResponse: " + throwable.getMessage());
            result = new UnknownError(throwable.getMessage());
        } else {
            result = new UnknownError();
        }
        Log.d(TAG, "getMessageFromErrorResponse: " + defaultError);
        return result;
    }


    public void setAuthDataForcedChangeListener(
            final ActionListenerFunction actionListenerFunction) {
        this.authDataForcedChangeListener = actionListenerFunction;
    }

    // Asks for a rating prompt only in DIALOG with a known conversation; -1 is the id clearDialog
    // leaves behind.
    public void offerRateRequest() {
        long conversationId = getConversationId();
        if (this.chatState == ChatState.DIALOG && conversationId != -1
                && this.conversation != null) {
            chatApi.offerRateRequest(showcaseId, conversationId,
                    (response) -> {
                    }, this::onRequestError);
        }
    }

    public void setActivityForResultMode(final boolean isActivityForResult) {
        this.activityForResultMode = isActivityForResult;
    }

    public Flow<ShowcaseBlockedType> observeShowcaseBlocked() {
        return showcaseBlockedSharedFlow;
    }

    public MutableSharedFlow<ShowcaseBlockedType> getShowcaseBlockedSharedFlow() {
        return this.showcaseBlockedSharedFlow;
    }

    public boolean isShowcaseBlocked() {
        return this.showcase != null && this.showcase.getBlocked();
    }

    public boolean isNotActivityResultMode() {
        return !this.activityForResultMode;
    }

    public boolean isAuthDataChanged() {
        return isAuthDataChanged;
    }

    public void setAuthDataChanged(final boolean isAuthDataChanged) {
        this.isAuthDataChanged = isAuthDataChanged;
    }

    public String getApiHost() {
        return this.config.getApiHost();
    }

    public boolean isNeedRateRequest() {
        return needRateRequest;
    }

    public void setNeedRateRequest(final boolean needRateRequest) {
        this.needRateRequest = needRateRequest;
    }

    public Flow<Boolean> observeRatingGiven() {
        return wasRatingGivenStateFlow;
    }

    public Flow<Boolean> observeChatIsOnline() {
        return isChatOnlineStateFlow;
    }

    public Flow<Boolean> observeShowcaseLoaded() {
        return isShowcaseAndPrechatLoadedFlow;
    }

    public Flow<Boolean> observeHistory() {
        return wasHistoryLoaded;
    }

    // Reads the state flow; a null value counts as false.
    public boolean wasRatingGiven() {
        Boolean value = wasRatingGivenStateFlow.getValue();
        return value != null ? value.booleanValue() : false;
    }

    public boolean isChatOnline() {
        Boolean value = isChatOnlineStateFlow.getValue();
        return value != null ? value.booleanValue() : false;
    }

    public Integer getRating() {
        return rating;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setStartedListener(final ChatStartedListener startedListener) {
        this.startedListener = startedListener;
    }

    // Set while the typing indicator shows; handleAgentTyping ignores further typing pushes until
    // agentFinishTyping clears it after five seconds or afterNewEventsSet clears it on a new
    // operator event.
    private boolean isAgentTyping = false;
    private final Runnable agentFinishTyping = () -> {
        isAgentTyping = false;
        if (chatFragmentUIChangeListener != null) {
            chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.AGENT_FINISH_TYPING);
        }
    };

    // Shows the agent typing indicator at most once per five-second window and does nothing
    // without a conversation.
    private void handleAgentTyping() {
        long conversationId = getConversationId();
        if (conversationId == 0 || isAgentTyping) {
            return;
        }
        if (chatFragmentUIChangeListener != null) {
            chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.AGENT_START_TYPING);
        }
        isAgentTyping = true;
        handler.postDelayed(agentFinishTyping, 5000);
    }

    // Throttles visitor typing reports: startVisitorTyping sends at most one request per five
    // seconds, and stopVisitorTyping only ends that window locally without a request.
    private boolean isTyping = false;
    private final Runnable stopTyping = () -> isTyping = false;

    public void startVisitorTyping() {
        long conversationId = getConversationId();
        if (conversationId == 0 || isTyping) {
            return;
        }
        isTyping = true;
        chatApi.startVisitorTyping(showcaseId, conversationId);
        handler.postDelayed(stopTyping, 5000);
    }

    public void stopVisitorTyping() {
        long conversationId = getConversationId();
        // пользователь не должен уметь остановить печатание, пока не началась переписка
        if (conversationId == 0 || !isTyping) {
            return;
        }
        handler.removeCallbacks(stopTyping);
        isTyping = false;
    }

    public String getAgentTypingText() {
        return agentTypingText;
    }

    public ChatVideoCallEvent getVideoCallEvent() {
        return videoCallEvent;
    }

    // The offer string is parsed as JSON into ChatVideoCallRequest before sending;
    // sendCandidateForVideoCall does the same with the candidate.
    public void sendOfferForVideoCall(String offer) {
        chatApi.sendOfferForVideoCall(this.showcaseId, getConversationId(),
                getObjectFromJsonString(offer, ChatVideoCallRequest.class));
    }

    public void sendCandidateForVideoCall(String candidate) {
        chatApi.sendCandidateForVideoCall(this.showcaseId, getConversationId(),
                getObjectFromJsonString(candidate, ChatVideoCallRequest.class));
    }

    // The fragment hears VOICE_HELPER_SHOW on both show and hide; showing the helper also clears
    // the reply target.
    public void onVoiceHelperShowStateChange(final boolean isShowing) {
        isVoiceHelperShowingNow = isShowing;
        if (chatFragmentUIChangeListener != null) {
            chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.VOICE_HELPER_SHOW);
        }
        // при показе голосового помощника сбрасываем reply
        if (isShowing) {
            this.inputController.setReplyId(null);
        }
    }

    public boolean isVoiceHelperShowingNow() {
        return isVoiceHelperShowingNow;
    }

    // Creates the outer handler on first use, routing its states to voiceHelperStateFlow. The
    // requested state is RECORDING in a started DIALOG, OPEN in any other state except ERROR and
    // OFFLINE, and CLOSED in those two.
    public void showVoiceHelper() {
        if (outerVoiceHelperHandler == null) {
            outerVoiceHelperHandler = new OuterVoiceHelperHandler((voiceHelperState) -> {
                voiceHelperStateFlow.tryEmit(voiceHelperState);
                return Unit.INSTANCE;
            });
        }

        VoiceHelperState newState = VoiceHelperState.CLOSED;
        if (chatStarted && chatState == ChatState.DIALOG) {
            newState = VoiceHelperState.RECORDING;
        } else if (chatState != ChatState.ERROR && chatState != ChatState.OFFLINE) {
            newState = VoiceHelperState.OPEN;
        }

        outerVoiceHelperHandler.setVoiceHelperCanBeShowNow(newState);
        outerVoiceHelperHandler.updateVoiceHelperState();
    }

    public void onVoiceHelperShowedFromOuterSource() {
        if (outerVoiceHelperHandler != null) {
            outerVoiceHelperHandler.setVoiceHelperCanBeShowNow(VoiceHelperState.CLOSED);
        }
    }

    public void clearVoiceHelperShowedFromOuterSource() {
        voiceHelperStateFlow.tryEmit(VoiceHelperState.CLOSED);
    }

    public Flow<VoiceHelperState> observeNeedToShowVoiceHelper() {
        return voiceHelperStateFlow;
    }

    public Flow<Boolean> observeNeedToShowNewDialogButton() {
        return showNewDialogButtonFlow;
    }

    // Queues an outside text with its guid. On first use the handler is created, its output routed
    // to outerSendMessageFlow and its can-send flag set from the state at that moment; later calls
    // reuse it without updating that flag until clearDialog drops the handler. onNewEvents and
    // afterNewEventsSet flush the queue.
    public void sendMessage(final String title, final String guid) {
        if (outerMessagesHandler == null) {
            outerMessagesHandler = new OuterMessagesHandler((outerMessage) -> {
                outerSendMessageFlow.tryEmit(outerMessage);
                return Unit.INSTANCE;
            });

            outerMessagesHandler.setMessageCanBeSentNow(
                    isChatStarted() || chatState == ChatState.DIALOG
                            || chatState == ChatState.PRECHAT);
        }

        outerMessagesHandler.addOuterMessageInQueue(new Pair<>(title, guid));
    }

    public SharedFlow<Pair<String, String>> observeOuterMessageSend() {
        return outerSendMessageFlow;
    }

    // Reads the conversation id field directly; the other video-call methods go through
    // getConversationId, which returns the same value.
    public void rejectVideoCall() {
        this.chatApi.rejectVideoCall(this.showcaseId, this.conversationId);
    }

    public void toggleMicrophoneForVideoCall(String isAudioEnabled) {
        this.chatApi.toggleMicrophoneForVideoCall(
                this.showcaseId,
                getConversationId(),
                isAudioEnabled
        );

    }

    public void toggleCameraForVideoCall(String isVideoEnabled) {
        this.chatApi.toggleCameraForVideoCall(
                this.showcaseId,
                getConversationId(),
                isVideoEnabled
        );
    }

    public DialogInfo getCurrentDialogInfo() {
        return new DialogInfo(this.showcaseId, this.conversationId);
    }

    // Every video-call push is ignored while there is no conversation.
    private void handleRejectForVideoCall() {
        long conversationId = getConversationId();
        if (conversationId == 0) {
            return;
        }
        if (chatFragmentUIChangeListener != null) {
            chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.WEBRTC_REJECT);
        }
    }

    // The answer, candidate, microphone and camera handlers parse the whole push into
    // videoCallEvent, which the fragment reads through getVideoCallEvent, and do so only when a
    // fragment listener exists.
    private void handleVideoCallAnswer(String message) {
        long conversationId = getConversationId();
        if (conversationId == 0) {
            return;
        }
        if (chatFragmentUIChangeListener != null) {
            videoCallEvent = getObjectFromJsonString(message, ChatVideoCallEvent.class);
            chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.WEBRTC_ANSWER);
        }
    }

    private void handleVideoCallCandidate(String message) {
        long conversationId = getConversationId();
        if (conversationId == 0) {
            return;
        }
        if (chatFragmentUIChangeListener != null) {
            videoCallEvent = getObjectFromJsonString(message, ChatVideoCallEvent.class);
            chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.WEBRTC_CANDIDATE);
        }

    }

    private void handleToggleMicrophone(String message) {
        long conversationId = getConversationId();
        if (conversationId == 0) {
            return;
        }
        if (chatFragmentUIChangeListener != null) {
            videoCallEvent = getObjectFromJsonString(message, ChatVideoCallEvent.class);
            chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.WEBRTC_MICROPHONE);
        }

    }

    private void handleToggleCamera(String message) {
        long conversationId = getConversationId();
        if (conversationId == 0) {
            return;
        }

        if (chatFragmentUIChangeListener != null) {
            videoCallEvent = getObjectFromJsonString(message, ChatVideoCallEvent.class);
            chatFragmentUIChangeListener.onEvent(
                    ChatFragment.ChatFragmentChangeEventType.WEBRTC_CAMERA);
        }

    }


    // Parses with the library's shared Gson setup; malformed JSON surfaces to the caller as Gson's
    // exception.
    private <T> T getObjectFromJsonString(String message, Class<T> tClass) {
        return GsonConfig.getGson().fromJson(message, tClass);
    }

    public String getPlaceholderMessage() {
        if (getShowcase() == null) {
            return null;
        }
        return getShowcase().getMessagePlaceholder();
    }

    public Boolean getIsUseSendHistory() {
        if (getShowcase() == null) {
            return false;
        }
        return getShowcase().getUseSendHistory();
    }

    public long getHistoryPage() {
        return this.historyPage;
    }

    public boolean getCanUseAttach() {
        return this.canUseAttach;
    }

    // The rate button needs a started, unfinished conversation with a positive id, the
    // rate-request option from welcome, an unblocked showcase and an assigned operator.
    public boolean isRateButtonCanBeShown(){
        return isChatStarted()
                && !isFinished
                && conversationId > 0
                && isNeedRateRequest()
                && !isShowcaseBlocked()
                && isOperatorAssignedToChat();
    }

    public boolean isVideoCallButtonCanBeShown(){
        // видеозвонок доступен с API 23
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            return isChatStarted()
                && !isFinished
                && conversationId > 0
                && !isShowcaseBlocked()
                && showcase!=null
                && showcase.getUseVideo()
                && !isVoiceHelperShowingNow
                && isOperatorAssignedToChat();
         }
        return false;
    }

    // Asks the server to hand the conversation from the bot to an operator. The routing event and
    // the new conversation state then arrive through the socket like any other change.
    public void routeToOperator() {
        chatApi.routeToOperator(showcaseId, getConversationId(), (response) -> {
        }, this::onRequestError);
    }

}

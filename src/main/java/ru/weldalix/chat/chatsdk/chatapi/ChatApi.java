/*
 * Wraps one Retrofit interface, Api, over an OkHttpClient that is built from RetrofitConfig's
 * client but has its own dispatcher. Each endpoint method builds a Call from Api, hands it to
 * enqueue with the caller's callbacks and returns that Call so it can be cancelled. Starting a
 * conversation and posting messages, attachments or voice messages go through enqueueSend, which
 * also turns a non-OK status in a 2xx answer into a failure. callForCSRF passes the token it
 * receives to RetrofitConfig before its caller hears of it. Typing and video calls pass no-op
 * callbacks.
 */
package ru.weldalix.chat.chatsdk.chatapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Dispatcher;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig;
import ru.weldalix.chat.chatsdk.chatapi.config.gson.GsonConfig;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatAttachmentRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatConversationStartRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatFileUploadUriRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatNewMessageRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatQuestionnaireSubmitRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatRatingRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatSaveToEmailRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatVideoCallRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ClickEventRequest;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatAuthorizeResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationAndAccountData;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatConversationStartResult;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatCsrfResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatDialogEventsResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatHistoryResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatQuestionnaireResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebError;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatVisitorWebResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatWelcomeDataResponse;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ChatWelcomeResponse;
import ru.weldalix.chat.chatsdk.chatapi.model.AsrSettings;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatSuggestion;
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEvent;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.chatapi.model.showcase.ChatShowcase;

/**
 * REST client of the chat server (paths and JSON in docs/API.md). Callbacks run on the main
 * thread; a cancelled call calls neither. A failed response gives (ErrorResponse with the HTTP
 * code, null), a failed connection gives (ErrorResponse with the message, the exception).
 */
public class ChatApi {

    /**
     * Receives response.body(), which is null for the Void calls and for a 204 or 205 answer, so
     * implementations must accept null.
     */
    public interface SuccessCallback<T> {
        void onSuccess(T result);
    }

    /**
     * The throwable tells the cases apart: HttpException for a non-2xx answer,
     * IllegalStateException for a non-OK status from a send call, otherwise the exception of the
     * failed connection or conversion.
     */
    public interface FailureCallback {
        void onFailure(ErrorResponse errorResponse, Throwable throwable);
    }

    /**
     * The server's error: the HTTP code (200 for an error status in a successful answer) and its
     * text.
     */
    public static class ErrorResponse {
        /**
         * Null when the connection failed; from sets it to the HTTP status.
         */
        private Integer code;
        private String error;
        /**
         * Filled by Gson from an error body or by enqueueSend, null otherwise.
         */
        private List<ChatVisitorWebError> errors;

        /**
         * Used for connection failures, so code stays null.
         */
        public ErrorResponse(String error) {
            this.error = error;
        }

        /**
         * Used by enqueueSend to report a refused send with code 200.
         */
        ErrorResponse(Integer code, String error) {
            this.code = code;
            this.error = error;
        }

        /**
         * Reads the error body as JSON with the shared Gson, and falls back to response.message()
         * when parsing fails for any reason or yields no error text. Example: a 404 whose body is
         * {"foo":1} parses to an object with error null, so it is replaced by one that carries the
         * reason phrase and code 404.
         */
        static ErrorResponse from(Response<?> response) {
            ErrorResponse result = null;
            try {
                // string() consumes the body, so it can be read once per response; a null
                // errorBody also ends in the catch.
                result = GsonConfig.getGson().fromJson(response.errorBody().string(),
                        ErrorResponse.class);
            } catch (Exception ignore) {
            }
            if (result == null || result.error == null) {
                result = new ErrorResponse(response.message());
            }
            // Always the HTTP status, even when the body held its own code field.
            result.code = response.code();
            return result;
        }

        /**
         * An Integer rather than an int, so the connection-failure case, null, can be told apart.
         */
        public Integer getCode() {
            return code;
        }

        public String getError() {
            return error;
        }

        public List<ChatVisitorWebError> getErrors() {
            return errors;
        }

        @Override
        public String toString() {
            return "ErrorResponse{code=" + code + ", error=" + error + "}";
        }
    }

    /**
     * Paths are relative and start without a slash, so Retrofit appends them to the whole base
     * URL, path included.
     */
    private interface Api {
        String VISITOR = "api/visitor/";
        String CONVERSATION = VISITOR + "{showcaseId}/conversations/{conversationId}";

        @GET(VISITOR + "csrf")
        Call<ChatCsrfResponse> csrf();

        @POST(VISITOR + "{showcaseId}/authorize")
        Call<ChatAuthorizeResponse> authorize(@Path("showcaseId") long showcaseId,
                @Body AuthData authData);

        /**
         * Free-form string parameters travel as one flat JSON object.
         */
        @POST(VISITOR + "{showcaseId}/welcome")
        Call<ChatWelcomeResponse> welcome(@Path("showcaseId") long showcaseId,
                @Body Map<String, String> params);

        @GET(VISITOR + "{showcaseId}/showcase")
        Call<ChatShowcase> showcase(@Path("showcaseId") long showcaseId);

        @GET(VISITOR + "{showcaseId}/welcome-data")
        Call<ChatWelcomeDataResponse> welcomeData(@Path("showcaseId") long showcaseId);

        @GET(VISITOR + "{showcaseId}/history")
        Call<ChatHistoryResponse> history(@Path("showcaseId") long showcaseId,
                @Query("page") long page);

        @GET(CONVERSATION + "/events")
        Call<ChatDialogEventsResponse> events(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId,
                @Query("since") Long since);

        @GET(CONVERSATION)
        Call<ChatConversationAndAccountData> conversation(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId);

        /**
         * read and delivered differ only in the last segment; both need the event's id.
         */
        @POST(CONVERSATION + "/events/{eventId}/read")
        Call<Void> read(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId, @Path("eventId") long eventId);

        @POST(CONVERSATION + "/events/{eventId}/delivered")
        Call<Void> delivered(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId, @Path("eventId") long eventId);

        /**
         * typing, rate-request and route-to-operator are POSTs without a body, for which Retrofit
         * sends an empty one.
         */
        @POST(CONVERSATION + "/typing")
        Call<Void> typing(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId);

        @POST(CONVERSATION + "/rate")
        Call<Void> rate(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId, @Body ChatRatingRequest request);

        @POST(CONVERSATION + "/rate-request")
        Call<Void> rateRequest(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId);

        @POST(CONVERSATION + "/route-to-operator")
        Call<Void> routeToOperator(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId);

        @POST(VISITOR + "{showcaseId}/attributes")
        Call<Void> attributes(@Path("showcaseId") long showcaseId,
                @Body Map<String, String> attributes);

        /**
         * The result sits inside the ChatVisitorWebResponse wrapper, whose status enqueueSend
         * checks.
         */
        @POST(VISITOR + "{showcaseId}/conversations")
        Call<ChatVisitorWebResponse<ChatConversationStartResult>> start(
                @Path("showcaseId") long showcaseId,
                @Body ChatConversationStartRequest request);

        @POST(CONVERSATION + "/messages")
        Call<ChatVisitorWebResponse<ChatDialogEvent>> message(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId, @Body ChatNewMessageRequest request);

        @POST(CONVERSATION + "/attachments")
        Call<ChatVisitorWebResponse<ChatDialogEvent>> attachment(
                @Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId, @Body ChatAttachmentRequest request);

        /**
         * Voice messages use the same request type as attachments, on another path.
         */
        @POST(CONVERSATION + "/voice-messages")
        Call<ChatVisitorWebResponse<ChatDialogEvent>> voiceMessage(
                @Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId, @Body ChatAttachmentRequest request);

        @Multipart
        @POST(CONVERSATION + "/files")
        Call<ChatFile> upload(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId,
                @Part MultipartBody.Part file);

        /**
         * A null conversationId is left out of the query.
         */
        @GET(VISITOR + "{showcaseId}/suggestions")
        Call<ChatVisitorWebResponse<List<ChatSuggestion>>> suggestions(
                @Path("showcaseId") long showcaseId,
                @Query("conversationId") Long conversationId, @Query("text") String text);

        @POST(CONVERSATION + "/button-click")
        Call<Void> buttonClick(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId,
                @Body ClickEventRequest request);

        /**
         * GET and POST share one path: GET reads the questionnaire, POST submits the answers.
         */
        @GET(CONVERSATION + "/questionnaire")
        Call<ChatQuestionnaireResponse> questionnaire(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId);

        @POST(CONVERSATION + "/questionnaire")
        Call<ChatVisitorWebResponse<Object>> submitQuestionnaire(
                @Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId,
                @Body ChatQuestionnaireSubmitRequest request);

        @POST(CONVERSATION + "/questionnaire/finish")
        Call<ChatVisitorWebResponse<Object>> finishQuestionnaire(
                @Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId);

        /**
         * Lives under the showcase rather than a conversation, so no conversation id is needed.
         */
        @POST(VISITOR + "{showcaseId}/history/email")
        Call<ChatVisitorWebResponse<Object>> historyEmail(@Path("showcaseId") long showcaseId,
                @Body ChatSaveToEmailRequest request);

        @GET(VISITOR + "{showcaseId}/asr-settings")
        Call<AsrSettings> asrSettings(@Path("showcaseId") long showcaseId,
                @Query("conversationId") Long conversationId);

        /**
         * One endpoint for all video actions: the action string fills the last path segment, and
         * Gson serialises whatever object is given as the body.
         */
        @POST(CONVERSATION + "/video/{action}")
        Call<Void> video(@Path("showcaseId") long showcaseId,
                @Path("conversationId") long conversationId, @Path("action") String action,
                @Body Object body);
    }

    /**
     * Kept to reach its dispatcher in cancelAllRequests.
     */
    private final OkHttpClient client;
    private final Api api;

    public ChatApi(Context context, Config config) {
        // Own dispatcher, so that cancelAllRequests cancels only this instance's calls; cookies
        // and the CSRF token are shared through RetrofitConfig.
        client = RetrofitConfig.getClient(context).newBuilder().dispatcher(new Dispatcher()).build();
        Handler handler = new Handler(Looper.getMainLooper());
        // Retrofit rejects a base URL whose path does not end in a slash, hence the added one; an
        // apiHost that already ends in a slash gets a double slash before every path.
        api = new Retrofit.Builder()
                .baseUrl(config.getApiHost() + "/")
                .client(client)
                .callbackExecutor(handler::post)
                .addConverterFactory(GsonConverterFactory.create(GsonConfig.getGson()))
                .build()
                .create(Api.class);
    }

    /**
     * Success means a 2xx status, and the body then goes to onSuccess as is, possibly null. Any
     * other status builds an ErrorResponse from the error body and pairs it with an HttpException.
     * The returned Call is the one passed in and is already enqueued, so executing it again
     * throws.
     */
    private static <T> Call<T> enqueue(Call<T> call, SuccessCallback<T> onSuccess,
            FailureCallback onError) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    onSuccess.onSuccess(response.body());
                } else {
                    // The HttpException carries the same response, so its headers and code are at
                    // hand as well.
                    onError.onFailure(ErrorResponse.from(response), new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // A call cancelled through cancelAllRequests or Call.cancel ends here and is
                // dropped, so neither callback runs.
                if (!call.isCanceled()) {
                    // The message can be null, which leaves both code and error null.
                    onError.onFailure(new ErrorResponse(t.getMessage()), t);
                }
            }
        });
        return call;
    }

    /**
     * For the send calls: an answer with status ERROR goes to onError with code 200.
     */
    private static <T> Call<ChatVisitorWebResponse<T>> enqueueSend(
            Call<ChatVisitorWebResponse<T>> call,
                SuccessCallback<ChatVisitorWebResponse<T>> onSuccess,
            FailureCallback onError) {
        // Wraps onSuccess only; transport and HTTP-status failures already reach onError through
        // enqueue.
        return enqueue(call, response -> {
            // Any status other than OK counts, not only ERROR, and a null body skips the check and
            // reaches onSuccess as null. Example: status ERROR with errors [{message: "Too long"}]
            // gives ErrorResponse(200, "Too long") with the full list; with no errors, both the
            // error text and the exception message are null.
            if (response != null && response.getStatus() != ChatVisitorWebResponse.Result.OK) {
                List<ChatVisitorWebError> errors = response.getErrors();
                ErrorResponse error = new ErrorResponse(200,
                errors == null || errors.isEmpty() ? null
                        : errors.get(0).getMessage());
                // The outer class sets the nested class's private field directly.
                error.errors = errors;
                onError.onFailure(error, new IllegalStateException(error.getError()));
            } else {
                onSuccess.onSuccess(response);
            }
        }, onError);
    }

    /**
     * Shared no-op success callback for the calls whose outcome is ignored.
     */
    private static <T> SuccessCallback<T> ignore() {
        return result -> {
        };
    }

    /**
     * The token is stored before the caller's onSuccess runs, so calls made from that callback
     * already see it. An empty body stores null, and a failure leaves the earlier token in place.
     */
    public Call<ChatCsrfResponse> callForCSRF(SuccessCallback<ChatCsrfResponse> onSuccess,
            FailureCallback onError) {
        return enqueue(api.csrf(), response -> {
            RetrofitConfig.setCsrfToken(response != null ? response.getToken() : null);
            onSuccess.onSuccess(response);
        }, onError);
    }

    public Call<ChatAuthorizeResponse> authorize(long showcaseId, AuthData authData,
            SuccessCallback<ChatAuthorizeResponse> onSuccess, FailureCallback onError) {
        return enqueue(api.authorize(showcaseId, authData), onSuccess, onError);
    }

    public Call<ChatShowcase> getShowcaseInfo(long showcaseId,
            SuccessCallback<ChatShowcase> onSuccess, FailureCallback onError) {
        return enqueue(api.showcase(showcaseId), onSuccess, onError);
    }

    public Call<ChatWelcomeResponse> welcome(long showcaseId, Map<String, String> parameters,
            SuccessCallback<ChatWelcomeResponse> onSuccess, FailureCallback onError) {
        return enqueue(api.welcome(showcaseId, parameters), onSuccess, onError);
    }

    public Call<ChatWelcomeDataResponse> welcomeData(long showcaseId,
            SuccessCallback<ChatWelcomeDataResponse> onSuccess, FailureCallback onError) {
        return enqueue(api.welcomeData(showcaseId), onSuccess, onError);
    }

    /**
     * onSuccess gets null when the page holds no events.
     */
    public Call<ChatHistoryResponse> getHistoryDialogEvents(long showcaseId, long page,
            SuccessCallback<ChatHistoryResponse> onSuccess, FailureCallback onError) {
        return enqueue(api.history(showcaseId, page), onSuccess, onError);
    }

    /**
     * All events of the conversation, or with sinceMillis only those created after it.
     */
    public Call<ChatDialogEventsResponse> getDialogEvents(long showcaseId, long conversationId,
            Long sinceMillis, SuccessCallback<ChatDialogEventsResponse> onSuccess,
            FailureCallback onError) {
        return enqueue(api.events(showcaseId, conversationId, sinceMillis), onSuccess, onError);
    }

    public Call<ChatConversationAndAccountData> getConversation(long showcaseId,
            long conversationId, SuccessCallback<ChatConversationAndAccountData> onSuccess,
            FailureCallback onError) {
        return enqueue(api.conversation(showcaseId, conversationId), onSuccess, onError);
    }

    public Call<Void> markRead(long showcaseId, long conversationId, long eventId,
            SuccessCallback<Void> onSuccess, FailureCallback onError) {
        return enqueue(api.read(showcaseId, conversationId, eventId), onSuccess, onError);
    }

    public Call<Void> markDelivered(long showcaseId, long conversationId, long eventId,
            SuccessCallback<Void> onSuccess, FailureCallback onError) {
        return enqueue(api.delivered(showcaseId, conversationId, eventId), onSuccess, onError);
    }

    /**
     * Both outcomes are ignored, but the Call is still returned so it can be cancelled.
     */
    public Call<Void> startVisitorTyping(long showcaseId, long conversationId) {
        return enqueue(api.typing(showcaseId, conversationId), ignore(), (e, t) -> {
        });
    }

    public Call<Void> rateChat(long showcaseId, long conversationId, ChatRatingRequest request,
            SuccessCallback<Void> onSuccess, FailureCallback onError) {
        return enqueue(api.rate(showcaseId, conversationId, request), onSuccess, onError);
    }

    public Call<Void> offerRateRequest(long showcaseId, long conversationId,
            SuccessCallback<Void> onSuccess, FailureCallback onError) {
        return enqueue(api.rateRequest(showcaseId, conversationId), onSuccess, onError);
    }

    /**
     * The visitor asks to be handed from the bot to a human operator.
     */
    public Call<Void> routeToOperator(long showcaseId, long conversationId,
            SuccessCallback<Void> onSuccess, FailureCallback onError) {
        return enqueue(api.routeToOperator(showcaseId, conversationId), onSuccess, onError);
    }

    /**
     * The attributes go as one flat JSON object of strings.
     */
    public Call<Void> setAttributes(long showcaseId, Map<String, String> attributes,
            SuccessCallback<Void> onSuccess, FailureCallback onError) {
        return enqueue(api.attributes(showcaseId, attributes), onSuccess, onError);
    }

    /**
     * Goes through enqueueSend, so a refused prechat arrives in onError with code 200 and the
     * server's errors.
     */
    public Call<ChatVisitorWebResponse<ChatConversationStartResult>> submitPrechatAndStartConversation(
            long showcaseId, ChatConversationStartRequest request,
            SuccessCallback<ChatVisitorWebResponse<ChatConversationStartResult>> onSuccess,
            FailureCallback onError) {
        return enqueueSend(api.start(showcaseId, request), onSuccess, onError);
    }

    public Call<ChatVisitorWebResponse<ChatDialogEvent>> newMessage(long showcaseId,
            long conversationId, ChatNewMessageRequest request,
            SuccessCallback<ChatVisitorWebResponse<ChatDialogEvent>> onSuccess,
            FailureCallback onError) {
        return enqueueSend(api.message(showcaseId, conversationId, request), onSuccess, onError);
    }

    public Call<ChatVisitorWebResponse<ChatDialogEvent>> newAttachment(long showcaseId,
            long conversationId, ChatAttachmentRequest request,
            SuccessCallback<ChatVisitorWebResponse<ChatDialogEvent>> onSuccess,
            FailureCallback onError) {
        return enqueueSend(api.attachment(showcaseId, conversationId, request), onSuccess,
                onError);
    }

    public Call<ChatVisitorWebResponse<ChatDialogEvent>> newVoiceMessage(long showcaseId,
            long conversationId, ChatAttachmentRequest request,
            SuccessCallback<ChatVisitorWebResponse<ChatDialogEvent>> onSuccess,
            FailureCallback onError) {
        return enqueueSend(api.voiceMessage(showcaseId, conversationId, request), onSuccess,
                onError);
    }

    /**
     * Uploads the content behind the request's uri; conversationId is 0 before the conversation
     * exists.
     */
    public Call<ChatFile> uploadFile(long showcaseId, long conversationId,
            ChatFileUploadUriRequest request, SuccessCallback<ChatFile> onSuccess,
            FailureCallback onError) {
        // The request object itself is the part's body, sent under the form field "file" with the
        // request's file name.
        return enqueue(api.upload(showcaseId, conversationId,
                MultipartBody.Part.createFormData("file", request.getFileName(), request)),
                onSuccess, onError);
    }

    /**
     * Uses plain enqueue, so the answer's status is not checked and a non-OK answer reaches
     * onSuccess; the same holds for the questionnaire and history email calls below.
     */
    public Call<ChatVisitorWebResponse<List<ChatSuggestion>>> getSuggestion(long showcaseId,
            Long conversationId, String text,
            SuccessCallback<ChatVisitorWebResponse<List<ChatSuggestion>>> onSuccess,
            FailureCallback onError) {
        return enqueue(api.suggestions(showcaseId, conversationId, text), onSuccess, onError);
    }

    public Call<Void> clickMessageButtonCall(long showcaseId, long conversationId,
            ClickEventRequest request, SuccessCallback<Void> onSuccess, FailureCallback onError) {
        return enqueue(api.buttonClick(showcaseId, conversationId, request), onSuccess, onError);
    }

    /**
     * onSuccess gets null when there is no questionnaire.
     */
    public Call<ChatQuestionnaireResponse> getQuestionnaireCall(long showcaseId,
            long conversationId, SuccessCallback<ChatQuestionnaireResponse> onSuccess,
            FailureCallback onError) {
        return enqueue(api.questionnaire(showcaseId, conversationId), onSuccess, onError);
    }

    public Call<ChatVisitorWebResponse<Object>> submitQuestionnaireCall(long showcaseId,
            long conversationId, ChatQuestionnaireSubmitRequest request,
            SuccessCallback<ChatVisitorWebResponse<Object>> onSuccess, FailureCallback onError) {
        return enqueue(api.submitQuestionnaire(showcaseId, conversationId, request), onSuccess,
                onError);
    }

    public Call<ChatVisitorWebResponse<Object>> finishQuestionnaireCall(long showcaseId,
            long conversationId, SuccessCallback<ChatVisitorWebResponse<Object>> onSuccess,
            FailureCallback onError) {
        return enqueue(api.finishQuestionnaire(showcaseId, conversationId), onSuccess, onError);
    }

    public Call<ChatVisitorWebResponse<Object>> sendChatHistory(long showcaseId,
            ChatSaveToEmailRequest request,
            SuccessCallback<ChatVisitorWebResponse<Object>> onSuccess, FailureCallback onError) {
        return enqueue(api.historyEmail(showcaseId, request), onSuccess, onError);
    }

    /**
     * A null conversationId is left out of the query.
     */
    public Call<AsrSettings> getAsrSettingsForGrps(long showcaseId, Long conversationId,
            SuccessCallback<AsrSettings> onSuccess, FailureCallback onError) {
        return enqueue(api.asrSettings(showcaseId, conversationId), onSuccess, onError);
    }

    /**
     * Each video method fills the action segment with a fixed word and sends its own body; offer
     * and candidate send the request object.
     */
    public Call<Void> sendOfferForVideoCall(long showcaseId, long conversationId,
            ChatVideoCallRequest offer) {
        return video(showcaseId, conversationId, "offer", offer);
    }

    public Call<Void> sendCandidateForVideoCall(long showcaseId, long conversationId,
            ChatVideoCallRequest candidate) {
        return video(showcaseId, conversationId, "candidate", candidate);
    }

    public Call<Void> rejectVideoCall(long showcaseId, long conversationId) {
        // Gson writes an empty map as {}, so reject sends an empty JSON object.
        return video(showcaseId, conversationId, "reject", Collections.emptyMap());
    }

    public Call<Void> toggleMicrophoneForVideoCall(long showcaseId, long conversationId,
            String isAudioEnabled) {
        // The flag travels as the string it was given, inside {"enabled": value}; the camera call
        // does the same.
        return video(showcaseId, conversationId, "microphone",
                Collections.singletonMap("enabled", isAudioEnabled));
    }

    public Call<Void> toggleCameraForVideoCall(long showcaseId, long conversationId,
            String isVideoEnabled) {
        return video(showcaseId, conversationId, "camera",
                Collections.singletonMap("enabled", isVideoEnabled));
    }

    /**
     * As with startVisitorTyping, every outcome is ignored.
     */
    private Call<Void> video(long showcaseId, long conversationId, String action, Object body) {
        return enqueue(api.video(showcaseId, conversationId, action, body), ignore(), (e, t) -> {
        });
    }

    /**
     * Cancels every call of this ChatApi that is queued or running; their callbacks are not
     * called.
     */
    public void cancelAllRequests() {
        // The cancelled calls end in enqueue's onFailure, where isCanceled filters them out; calls
        // enqueued afterwards run normally.
        client.dispatcher().cancelAll();
    }
}

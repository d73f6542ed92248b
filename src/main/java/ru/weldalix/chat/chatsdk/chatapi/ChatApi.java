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

    public interface SuccessCallback<T> {
        void onSuccess(T result);
    }

    public interface FailureCallback {
        void onFailure(ErrorResponse errorResponse, Throwable throwable);
    }

    /**
     * The server's error: the HTTP code (200 for an error status in a successful answer) and its
     * text.
     */
    public static class ErrorResponse {
        private Integer code;
        private String error;
        private List<ChatVisitorWebError> errors;

        public ErrorResponse(String error) {
            this.error = error;
        }

        ErrorResponse(Integer code, String error) {
            this.code = code;
            this.error = error;
        }

        static ErrorResponse from(Response<?> response) {
            ErrorResponse result = null;
            try {
                result = GsonConfig.getGson().fromJson(response.errorBody().string(),
                        ErrorResponse.class);
            } catch (Exception ignore) {
            }
            if (result == null || result.error == null) {
                result = new ErrorResponse(response.message());
            }
            result.code = response.code();
            return result;
        }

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

    private interface Api {
        String V = "api/visitor/";
        String C = V + "{s}/conversations/{c}";

        @GET(V + "csrf")
        Call<ChatCsrfResponse> csrf();

        @POST(V + "{s}/authorize")
        Call<ChatAuthorizeResponse> authorize(@Path("s") long s, @Body AuthData authData);

        @POST(V + "{s}/welcome")
        Call<ChatWelcomeResponse> welcome(@Path("s") long s, @Body Map<String, String> params);

        @GET(V + "{s}/showcase")
        Call<ChatShowcase> showcase(@Path("s") long s);

        @GET(V + "{s}/welcome-data")
        Call<ChatWelcomeDataResponse> welcomeData(@Path("s") long s);

        @GET(V + "{s}/history")
        Call<ChatHistoryResponse> history(@Path("s") long s, @Query("page") long page);

        @GET(C + "/events")
        Call<ChatDialogEventsResponse> events(@Path("s") long s, @Path("c") long c,
                @Query("since") Long since);

        @GET(C)
        Call<ChatConversationAndAccountData> conversation(@Path("s") long s, @Path("c") long c);

        @POST(C + "/events/{e}/read")
        Call<Void> read(@Path("s") long s, @Path("c") long c, @Path("e") long e);

        @POST(C + "/events/{e}/delivered")
        Call<Void> delivered(@Path("s") long s, @Path("c") long c, @Path("e") long e);

        @POST(C + "/typing")
        Call<Void> typing(@Path("s") long s, @Path("c") long c);

        @POST(C + "/rate")
        Call<Void> rate(@Path("s") long s, @Path("c") long c, @Body ChatRatingRequest request);

        @POST(C + "/rate-request")
        Call<Void> rateRequest(@Path("s") long s, @Path("c") long c);

        @POST(C + "/route-to-operator")
        Call<Void> routeToOperator(@Path("s") long s, @Path("c") long c);

        @POST(V + "{s}/attributes")
        Call<Void> attributes(@Path("s") long s, @Body Map<String, String> attributes);

        @POST(V + "{s}/conversations")
        Call<ChatVisitorWebResponse<ChatConversationStartResult>> start(@Path("s") long s,
                @Body ChatConversationStartRequest request);

        @POST(C + "/messages")
        Call<ChatVisitorWebResponse<ChatDialogEvent>> message(@Path("s") long s,
                @Path("c") long c, @Body ChatNewMessageRequest request);

        @POST(C + "/attachments")
        Call<ChatVisitorWebResponse<ChatDialogEvent>> attachment(@Path("s") long s,
                @Path("c") long c, @Body ChatAttachmentRequest request);

        @POST(C + "/voice-messages")
        Call<ChatVisitorWebResponse<ChatDialogEvent>> voiceMessage(@Path("s") long s,
                @Path("c") long c, @Body ChatAttachmentRequest request);

        @Multipart
        @POST(C + "/files")
        Call<ChatFile> upload(@Path("s") long s, @Path("c") long c,
                @Part MultipartBody.Part file);

        @GET(V + "{s}/suggestions")
        Call<ChatVisitorWebResponse<List<ChatSuggestion>>> suggestions(@Path("s") long s,
                @Query("conversationId") Long c, @Query("text") String text);

        @POST(C + "/button-click")
        Call<Void> buttonClick(@Path("s") long s, @Path("c") long c,
                @Body ClickEventRequest request);

        @GET(C + "/questionnaire")
        Call<ChatQuestionnaireResponse> questionnaire(@Path("s") long s, @Path("c") long c);

        @POST(C + "/questionnaire")
        Call<ChatVisitorWebResponse<Object>> submitQuestionnaire(@Path("s") long s,
                @Path("c") long c, @Body ChatQuestionnaireSubmitRequest request);

        @POST(C + "/questionnaire/finish")
        Call<ChatVisitorWebResponse<Object>> finishQuestionnaire(@Path("s") long s,
                @Path("c") long c);

        @POST(V + "{s}/history/email")
        Call<ChatVisitorWebResponse<Object>> historyEmail(@Path("s") long s,
                @Body ChatSaveToEmailRequest request);

        @GET(V + "{s}/asr-settings")
        Call<AsrSettings> asrSettings(@Path("s") long s, @Query("conversationId") Long c);

        @POST(C + "/video/{action}")
        Call<Void> video(@Path("s") long s, @Path("c") long c, @Path("action") String action,
                @Body Object body);
    }

    private final OkHttpClient client;
    private final Api api;

    public ChatApi(Context context, Config config) {
        // Own dispatcher, so that cancelAllRequests cancels only this instance's calls; cookies
        // and the CSRF token are shared through RetrofitConfig.
        client = RetrofitConfig.getClient(context).newBuilder().dispatcher(new Dispatcher()).build();
        Handler handler = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl(config.getApiHost() + "/")
                .client(client)
                .callbackExecutor(handler::post)
                .addConverterFactory(GsonConverterFactory.create(GsonConfig.getGson()))
                .build()
                .create(Api.class);
    }

    private static <T> Call<T> enqueue(Call<T> call, SuccessCallback<T> onSuccess,
            FailureCallback onError) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    onSuccess.onSuccess(response.body());
                } else {
                    onError.onFailure(ErrorResponse.from(response), new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if (!call.isCanceled()) {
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
            Call<ChatVisitorWebResponse<T>> call, SuccessCallback<ChatVisitorWebResponse<T>> onSuccess,
            FailureCallback onError) {
        return enqueue(call, response -> {
            if (response != null && response.getStatus() != ChatVisitorWebResponse.Result.OK) {
                List<ChatVisitorWebError> errors = response.getErrors();
                ErrorResponse error = new ErrorResponse(200, errors == null || errors.isEmpty() ? null
                        : errors.get(0).getMessage());
                error.errors = errors;
                onError.onFailure(error, new IllegalStateException(error.getError()));
            } else {
                onSuccess.onSuccess(response);
            }
        }, onError);
    }

    private static <T> SuccessCallback<T> ignore() {
        return result -> {
        };
    }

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

    public Call<Void> setAttributes(long showcaseId, Map<String, String> attributes,
            SuccessCallback<Void> onSuccess, FailureCallback onError) {
        return enqueue(api.attributes(showcaseId, attributes), onSuccess, onError);
    }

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
        return enqueue(api.upload(showcaseId, conversationId,
                MultipartBody.Part.createFormData("file", request.getFileName(), request)),
                onSuccess, onError);
    }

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

    public Call<AsrSettings> getAsrSettingsForGrps(long showcaseId, Long conversationId,
            SuccessCallback<AsrSettings> onSuccess, FailureCallback onError) {
        return enqueue(api.asrSettings(showcaseId, conversationId), onSuccess, onError);
    }

    public Call<Void> sendOfferForVideoCall(long showcaseId, long conversationId,
            ChatVideoCallRequest offer) {
        return video(showcaseId, conversationId, "offer", offer);
    }

    public Call<Void> sendCandidateForVideoCall(long showcaseId, long conversationId,
            ChatVideoCallRequest candidate) {
        return video(showcaseId, conversationId, "candidate", candidate);
    }

    public Call<Void> rejectVideoCall(long showcaseId, long conversationId) {
        return video(showcaseId, conversationId, "reject", Collections.emptyMap());
    }

    public Call<Void> toggleMicrophoneForVideoCall(long showcaseId, long conversationId,
            String isAudioEnabled) {
        return video(showcaseId, conversationId, "microphone",
                Collections.singletonMap("enabled", isAudioEnabled));
    }

    public Call<Void> toggleCameraForVideoCall(long showcaseId, long conversationId,
            String isVideoEnabled) {
        return video(showcaseId, conversationId, "camera",
                Collections.singletonMap("enabled", isVideoEnabled));
    }

    private Call<Void> video(long showcaseId, long conversationId, String action, Object body) {
        return enqueue(api.video(showcaseId, conversationId, action, body), ignore(), (e, t) -> {
        });
    }

    /**
     * Cancels every call of this ChatApi that is queued or running; their callbacks are not
     * called.
     */
    public void cancelAllRequests() {
        client.dispatcher().cancelAll();
    }
}

/*
 * Forwards a button press to the repository, passing onSuccess through unchanged and turning the
 * repository's failure callback into a ChatError for the caller.
 */
package ru.weldalix.chat.chatsdk.interactors

import android.content.Context
import java.lang.ref.WeakReference
import ru.weldalix.chat.chatsdk.datasources.IMessageButtonClickRepository
import ru.weldalix.chat.chatsdk.model.errors.ChatError
import ru.weldalix.chat.chatsdk.model.errors.UnknownError
import ru.weldalix.chat.chatsdk.util.ext.getTypeOfErrorByCode
import ru.weldalix.chat.chatsdk.util.ext.toChatError

internal class MessageButtonClickInteractor(
    context: Context,
    private val messageButtonClickRepository: IMessageButtonClickRepository
): IMessageButtonClickInteractor {

    /**
     * Held weakly; if it has been cleared by the time a failure arrives, onError is never called.
     */
    private val context: WeakReference<Context> = WeakReference(context)

    override fun onMessageButtonClick(showcaseId: Long, conversationId: Long, messageId: Long, buttonKey: String, onSuccess: () -> Unit, onError: (error: ChatError) -> Unit) {
        messageButtonClickRepository.onMessageButtonClick(showcaseId, conversationId, messageId, buttonKey, onSuccess) { response, error ->
            context.get()?.let {
                // A server response is mapped to a typed error by its code and then to a
                // ChatError. Without a response, the exception's message becomes an UnknownError,
                // with a null message when error is null.
                if (response != null) {
                    onError(response.getTypeOfErrorByCode(it).toChatError(it))
                } else {
                    onError(UnknownError(error?.message))
                }
            }
        }
    }
}

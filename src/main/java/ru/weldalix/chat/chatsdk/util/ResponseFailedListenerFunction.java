/*
 * Callback interface with one method that receives a ChatError.
 */
package ru.weldalix.chat.chatsdk.util;

import ru.weldalix.chat.chatsdk.model.errors.ChatError;

public interface ResponseFailedListenerFunction {
    void onFailed(ChatError error);
}

/*
 * Callback interface with one method that takes and returns nothing.
 */
package ru.weldalix.chat.chatsdk.util;

public interface ActionListenerFunction {
    void onAction();
}

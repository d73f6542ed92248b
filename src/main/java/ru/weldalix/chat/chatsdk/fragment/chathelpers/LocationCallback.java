package ru.weldalix.chat.chatsdk.fragment.chathelpers;

/**
 * Told when the device's location could not be got or sent; callers pass a lambda.
 */
public interface LocationCallback {
    void onFailure();
}

package ru.weldalix.chat.chatsdk.controller;

import android.location.Location;

/**
 * Result of one request for the device location.
 */
public interface LocationProviderCallback {

    void onSuccess(Location location);

    void onFailure();
}

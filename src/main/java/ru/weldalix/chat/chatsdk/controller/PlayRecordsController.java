/*
 * Turns load and playback failures from the play list manager into an empty Error posted to a
 * LiveData that observers read through getError. Start and completion callbacks do nothing.
 */
package ru.weldalix.chat.chatsdk.controller;

import androidx.lifecycle.LiveData;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager;
import ru.weldalix.chat.chatsdk.util.SingleLiveEvent;

public class PlayRecordsController implements PlayListItemManager.IPlayListener {

    private final SingleLiveEvent<Error> errorLiveData = new SingleLiveEvent<>();

    public LiveData<Error> getError() {
        return errorLiveData;
    }


    /**
     * Has no fields, so observers learn that a record failed but not which id or why.
     */
    public static final class Error {}

    @Override
    public void onLoadError(long id, Exception ex) {
       errorLiveData.setValue(new Error());
    }

    @Override
    public void onPlayCompleted(long id) {
    }

    @Override
    public void onPlayError(long id, Exception ex) {
        errorLiveData.setValue(new Error());
    }

    @Override
    public void onStartPlay(long id, int duration) {}
}

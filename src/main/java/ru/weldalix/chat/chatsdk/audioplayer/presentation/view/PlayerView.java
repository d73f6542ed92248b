/*
 * Besides the progress values, it keeps a preparing flag and a play-started mode that callers can
 * read back. It takes two nullable hooks: the action for the play control and the listener for
 * dragging the progress.
 */
package ru.weldalix.chat.chatsdk.audioplayer.presentation.view;

import androidx.annotation.Nullable;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.ProgressViewInteractListener;

/**
 * A player's view: play/stop control and progress in milliseconds.
 */
public interface PlayerView {

    void setPreparing(boolean isPreparing);

    boolean isInPlayStartedMode();

    void setInPlayStartedMode(boolean isInPlayStartedMode);

    int getMaxProgress();

    void setMaxProgress(int maxProgress);

    int getProgress();

    void setProgress(int progress);

    void setPlayControllerAction(@Nullable Runnable playControllerAction);

    void setProgressViewInteractListener(@Nullable ProgressViewInteractListener listener);
}

/*
 * Holds an attached file together with its duration in milliseconds and the manager that plays it
 * outside a list. The package-private constructor sets all three fields once.
 */
package ru.weldalix.chat.chatsdk.fragment;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayOutOfListManager;
import ru.weldalix.chat.chatsdk.ui.FileInfo;

public final class AttachedRecord {
    final FileInfo file;
    final int durationMillis;
    final PlayOutOfListManager playManager;

    AttachedRecord(FileInfo file, int durationMillis, PlayOutOfListManager playManager) {
        this.file = file;
        this.playManager = playManager;
        this.durationMillis = durationMillis;
    }
}

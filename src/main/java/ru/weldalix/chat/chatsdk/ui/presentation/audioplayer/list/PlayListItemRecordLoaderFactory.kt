/*
 * Builds a new PlayListItemRecordLoaderImpl for each ChatRecord, sharing the storage, file
 * controller and media source factory given at construction. The loader gets appContext's
 * application context, so it does not hold an activity even if one was passed in.
 */
package ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list

import android.content.Context

import ru.weldalix.chat.chatsdk.audioplayer.MediaSourceFactory
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemRecordLoader
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordsStorage
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.model.event.ChatRecord

/**
 * Creates the loader that fetches a voice record for playing in the list.
 */
class PlayListItemRecordLoaderFactory(
    private val appContext: Context,
    private val voiceRecordsStorage: VoiceRecordsStorage,
    private val fileController: FileController,
    private val mediaSourceFactory: MediaSourceFactory,
) {

    fun createLoader(chatRecord: ChatRecord): PlayListItemRecordLoader =
        PlayListItemRecordLoaderImpl(appContext.applicationContext, voiceRecordsStorage, fileController, mediaSourceFactory, chatRecord)
}

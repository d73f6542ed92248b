package ru.weldalix.chat.chatsdk.audiorecord

import android.content.Context
import java.io.File

/**
 * Where voice records are kept: the visitor's new records and the downloaded ones.
 */
interface VoiceRecordsStorage {
    fun getNewRecordsDir(context: Context): File

    /**
     * A file name, without extension, that no earlier record has.
     */
    fun getNewRecordsFileName(): String

    fun getRecordsDownloadDir(context: Context): File
}

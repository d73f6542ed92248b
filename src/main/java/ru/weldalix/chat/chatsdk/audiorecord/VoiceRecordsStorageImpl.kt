package ru.weldalix.chat.chatsdk.audiorecord

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * New records live in the app's files, downloaded ones in its cache.
 */
class VoiceRecordsStorageImpl : VoiceRecordsStorage {

    override fun getNewRecordsDir(context: Context): File = File(context.filesDir, RECORDS_DIR_NAME)

    override fun getNewRecordsFileName(): String = "record_" + UUID.randomUUID()

    override fun getRecordsDownloadDir(context: Context): File = File(context.cacheDir, RECORDS_DIR_NAME)

    /**
     * Deletes, off the main thread, the record files of both directories older than
     * [MAX_RECORD_AGE_MILLIS].
     */
    fun startBackgroundClear(context: Context) {
        val directories = listOf(getNewRecordsDir(context), getRecordsDownloadDir(context))
        CoroutineScope(Dispatchers.IO).launch {
            val oldestKept = System.currentTimeMillis() - MAX_RECORD_AGE_MILLIS
            directories.forEach { directory ->
                directory.listFiles()?.filter { it.isFile && it.lastModified() < oldestKept }?.forEach { it.delete() }
            }
        }
    }

    companion object {
        private const val RECORDS_DIR_NAME = "voice_records"
        private const val MAX_RECORD_AGE_MILLIS = 24 * 60 * 60 * 1000L
    }
}

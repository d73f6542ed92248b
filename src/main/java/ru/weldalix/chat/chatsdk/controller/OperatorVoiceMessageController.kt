/*
 * Downloads operator voice messages by id through the file controller and plays them one at a time
 * with MediaPlayer, deleting each local file once it is done. Download callbacks, the completion
 * listener and the playback error path all advance the one queue. Each of them starts the next
 * message only when no player exists and the head is ready. A non-null mediaPlayer marks playback
 * in progress. stopPlayback releases the player, deletes the local file of every queued entry and
 * empties the queue.
 */
package ru.weldalix.chat.chatsdk.controller

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.controller.file.ChatDownloadingFile
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.controller.file.FileProgressListener

/**
 * Проигрывает сообщения оператора в порядке поступления
 */
class OperatorVoiceMessageController constructor(private val context: Context,
                                                 private val chatController: ChatController) {

    /**
     * Set only after a player has been fully set up, and cleared on release; the download
     * callbacks check it so that a second player is never started over one that is playing.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Files in arrival order. The head is the message playing or next to play, and it is removed
     * only when playback completes, fails or stops. A failed download leaves at once.
     */
    private val downloadingMessagesQueue: ArrayDeque<ChatDownloadingFile> = ArrayDeque<ChatDownloadingFile>()
    private val fileController: FileController = chatController.fileController

    fun addVoiceMessageId(voiceMessageId: String) {
        val audioFile = createChatFile(voiceMessageId)
        downloadFile(audioFile)
    }

    private fun createChatFile(voiceMessageId: String): ChatFile {
        val file = ChatFile()
        file.filename = voiceMessageId
        // An id that is not a decimal number makes toLong throw, so addVoiceMessageId fails before
        // any download is queued.
        file.id = voiceMessageId.toLong()
        file.length = 0
        file.md5 = ""
        file.mimeType = "audio/wav"
        return file
    }

    private fun downloadFile(chatFile: ChatFile) {
        val downloadingFile = fileController.downloadFile(chatFile, chatController.conversationId)
        // Queued before the listener is attached, so onFinish's head check can find this entry.
        downloadingMessagesQueue.addLast(downloadingFile)
        downloadingFile.progressListener = object : FileProgressListener(downloadingFile) {
            override fun onFinish(chatDownloadingFile: ChatDownloadingFile) {
                // A file that finishes out of order waits. For example, with queue [A, B], if B
                // finishes first nothing plays; when A finishes, A plays, and its completion then
                // plays B, which is already downloaded.
                if (mediaPlayer == null && downloadingMessagesQueue.peekFirst() == chatDownloadingFile) {
                    playNextMessage()
                }
            }

            // A failed download leaves the queue, so a downloaded file behind it plays.
            override fun onError(chatDownloadingFile: ChatDownloadingFile) {
                downloadingMessagesQueue.remove(chatDownloadingFile)
                // The head is checked for isDownloaded because this callback is not the head's own
                // finish.
                if (mediaPlayer == null && downloadingMessagesQueue.peekFirst()?.isDownloaded == true) {
                    playNextMessage()
                }
            }
            override fun onProgress(chatDownloadingFile: ChatDownloadingFile) {}
        }
    }

    /**
     * The player is released first so mediaPlayer is null, then the played head is removed and its
     * file deleted, and only then does the next message start.
     */
    private val onCompletionListener = MediaPlayer.OnCompletionListener {
        releaseMediaPlayer()
        downloadingMessagesQueue.pollFirst()?.let {
            deletePlayedFile(it.localPath)
        }
        playNextMessage()
    }

    private fun playNextMessage() {
        if (downloadingMessagesQueue.isNotEmpty()) {
            // peekFirst is non-null here because the queue was just checked to be non-empty; the
            // head is not removed until it finishes or fails.
            val uri: Uri = Uri.parse(downloadingMessagesQueue.peekFirst().localPath)
            playFileByUri(uri)
        }

    }

    private fun playFileByUri(fileUri: Uri) {
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(context, fileUri)
            // prepareAsync returns at once, and playback begins in this listener once preparation
            // ends.
            mediaPlayer.setOnPreparedListener { mediaPlayer: MediaPlayer ->
                mediaPlayer.start()
            }
            mediaPlayer.setOnCompletionListener(onCompletionListener)
            mediaPlayer.prepareAsync()
            // Reached only if setup threw nothing; on IOException the field stays null, so later
            // callbacks can still start playback.
            this.mediaPlayer = mediaPlayer
        } catch (e: IOException) {
            Log.e(TAG, "IOException while playFileByUri", e)
            mediaPlayer.release()
            // A downloaded file that cannot be played is dropped, so the next one plays. A file
            // still downloading stays at the head and plays when it finishes.
            if (downloadingMessagesQueue.peekFirst()?.isDownloaded == true) {
                downloadingMessagesQueue.pollFirst()?.let { deletePlayedFile(it.localPath) }
                playNextMessage()
            }
        }
    }

    /**
     * Safe to call when idle: with no player and an empty queue it does nothing.
     */
    fun stopPlayback() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            releaseMediaPlayer()
        }
        if (downloadingMessagesQueue.isNotEmpty()) {
            downloadingMessagesQueue.forEach {
                deletePlayedFile(it.localPath)
            }
            downloadingMessagesQueue.clear()
        }
    }

    /**
     * The boolean result of delete is ignored, so a missing file is passed over silently.
     */
    private fun deletePlayedFile(fileLocalPath: String) {
        File(fileLocalPath).delete()
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    companion object {
        private val TAG = "OperatorVoiceMessageController"
    }
}

/*
 * Extends the message row with views for a file attachment: name, description, card wrapper,
 * download and open buttons, progress and error text, and a progress bar. It also keeps a mutable
 * FileProgressListener reference, which is null until something assigns one.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.holder

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.controller.file.FileProgressListener

class MessageWithAttachmentHolder(itemView: View) : MessageHolder(itemView) {

    val messageFileName: TextView = findViewById(R.id.message_file_name)
    val messageFileDescription: TextView = findViewById(R.id.message_file_description)
    val messageFileWrapper: CardView = findViewById(R.id.message_file_wrapper)

    val downloadSection: ViewGroup = findViewById(R.id.message_file_download_section)
    val downloadButton: Button = findViewById(R.id.message_file_download)
    val openButton: Button = findViewById(R.id.message_file_open)
    val fileDownloadProgressStatus: TextView = findViewById(R.id.message_file_download_status)
    val fileError: TextView = findViewById(R.id.message_file_error_status)
    val fileDownloadProgress: ProgressBar = findViewById(R.id.message_file_download_percent)

    /**
     * Set from outside the holder, and the holder itself never reads it.
     */
    var fileProgressListener: FileProgressListener? = null
}

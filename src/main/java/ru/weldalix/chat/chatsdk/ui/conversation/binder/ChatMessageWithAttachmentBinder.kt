/*
 * Binds chat messages that carry a file attachment into list rows, adding file details and
 * download controls on top of the parent message binder. It inflates the operator-side or
 * user-side layout, then fills in the file name, size and upper-case extension. Each row shows one
 * of four download states: not loading, in progress, finished or error. The state comes from the
 * file controller. When a download exists, a progress listener is attached to it and stored on the
 * holder. Each bind removes the holder's earlier listener, so a recycled row stops getting updates
 * meant for another file.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import java.util.Locale
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile
import ru.weldalix.chat.chatsdk.controller.file.ChatDownloadingFile
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.controller.file.FileProgressListener
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithAttachmentHolder
import ru.weldalix.chat.chatsdk.util.Utils

class ChatMessageWithAttachmentBinder(
    activityContext: Activity?,
    config: Config,
    picasso: Picasso,
    fileController: FileController,
    fromOperator: Boolean,
    isTimeStatusInsideBubble: Boolean,
    isOperatorNameInsideBubble: Boolean,
    areMessagesGroupedByDate: Boolean,
    onMessageClick: ((ChatEvent, Float, Float) -> Unit)?,
    getMessageLoaded: ((ChatReplyRequest) -> ChatEvent?)?,
    setReplyMessageFocused: ((ChatReplyRequest) -> Unit)?
) : ChatMessageBinder(
    activityContext,
    config,
    picasso,
    fileController,
    fromOperator,
    isTimeStatusInsideBubble,
    isOperatorNameInsideBubble,
    areMessagesGroupedByDate,
    onMessageClick,
    getMessageLoaded,
    setReplyMessageFocused
) {

    /**
     * Handler() with no argument uses the looper of the thread that creates it. Every listener
     * update is posted here, so the binder must be built on a looper thread, normally the main
     * one.
     */
    private val handler = Handler()

    override fun newViewHolder(parent: ViewGroup): MessageWithAttachmentHolder {
        val layout =
            if (fromOperator) R.layout.nchat_item_chat_message_attachment_from_operator else R.layout.nchat_item_chat_message_attachment_to_operator
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        inflateTimeStatusView(view)
        inflateOperatorNameView(view)
        return MessageWithAttachmentHolder(view)
    }

    override fun bindViewHolder(holder: MessageHolder, item: ChatMessage, position: Int) {
        // The parent binds the common message parts first. The casts assume this binder only
        // receives attachment holders and attachment messages; any other type throws
        // ClassCastException.
        super.bindViewHolder(holder, item, position)
        bindViewHolder(holder as MessageWithAttachmentHolder, item as ChatMessageWithAttachment)
    }

    private fun bindViewHolder(
        holder: MessageWithAttachmentHolder,
        chatMessageWithAttachment: ChatMessageWithAttachment
    ) {
        // Without a file the method returns early and leaves the file section as the reused view
        // last had it.
        val file = chatMessageWithAttachment.file ?: return
        val conversationId = chatMessageWithAttachment.conversationId
        file.getURL(fileController.config, conversationId)

        holder.messageFileWrapper.visibility = View.VISIBLE
        var format: String
        val name = file.filename
        // The last dot wins: "report.final.pdf" gives "PDF", "README" gives "FILE", and a name
        // ending in a dot gives an empty format.
        val index = name.lastIndexOf(".")
        // The extension is shown in upper case, or "FILE" when there is none
        format = if (index != -1) {
            name.substring(index + 1).uppercase(Locale.getDefault())
        } else {
            "FILE"
        }

        holder.messageFileName.text = name
        val s = Utils.humanReadableByteCount(file.length, activityContext.resources)
        // The description is the size text, a space, then the format.
        holder.messageFileDescription.text = "$s $format"

        if (!TextUtils.isEmpty(chatMessageWithAttachment.text)) {
            holder.messageText.visibility = View.VISIBLE
        } else {
            holder.messageText.visibility = View.GONE
        }

        // Holders are reused across rows. Without removing the previous listener, callbacks from
        // an earlier download would keep redrawing this row.
        holder.fileProgressListener?.removeSelf()
        // A non-null result means a download was already started for this file, so the row resumes
        // its progress, finished or error state instead of offering the download button.
        val downloadingFile = fileController.getDownloadingFile(file)
        if (downloadingFile != null) {
            holder.downloadSection.visibility = View.VISIBLE
            showAndSetListener(holder, downloadingFile)
        } else {
            showNotLoading(holder)
        }

        holder.downloadButton.setOnClickListener {
            // Starting a download returns its tracking object. Wiring it to this holder right away
            // makes progress appear without waiting for a rebind.
            val downloadingFile = fileController.downloadFile(file, conversationId)

            showAndSetListener(holder, downloadingFile)
        }

        holder.openButton.setOnClickListener { fileController.openFile(file) }
    }

    private fun showAndSetListener(
        holder: MessageWithAttachmentHolder,
        downloadingFile: ChatDownloadingFile
    ) {
        // The same listener is kept on the holder, so the next bind can remove it, and on the
        // download, so it receives callbacks.
        holder.fileProgressListener = ProgressListener(holder, downloadingFile)
        downloadingFile.progressListener = holder.fileProgressListener

        val downloaded = downloadingFile.isDownloaded
        val error: Boolean = downloadingFile.isError
        if (!downloaded) {
            showProgress(holder, downloadingFile)
        } else {
            showFinish(holder)
        }
        // The error view is applied last so it overrides the progress or finished view, while the
        // status text set just before stays as it was.
        if (error) {
            showError(holder)
        }
    }

    private fun showNotLoading(holder: MessageWithAttachmentHolder) {
        holder.openButton.visibility = View.GONE
        holder.downloadButton.visibility = View.VISIBLE
        holder.fileDownloadProgress.visibility = View.GONE
        holder.fileDownloadProgressStatus.visibility = View.GONE
        holder.fileError.visibility = View.GONE
    }

    private fun showProgress(
        holder: MessageWithAttachmentHolder,
        downloadingFile: ChatDownloadingFile
    ) {
        holder.fileDownloadProgress.visibility = View.VISIBLE
        holder.fileDownloadProgressStatus.visibility = View.VISIBLE
        holder.fileError.visibility = View.GONE
        holder.openButton.visibility = View.GONE
        holder.downloadButton.visibility = View.GONE
        // The percentage is loaded over size times 100, truncated. For example, 512 of 2048 bytes
        // gives 25.
        val progress = ((downloadingFile.loaded.toFloat() / downloadingFile.size) * 100).toInt()
        holder.fileDownloadProgress.progress = progress
        holder.fileDownloadProgressStatus.text =
            activityContext.getString(R.string.nchat_file_downloaded_percent, progress)
    }

    private fun showFinish(holder: MessageWithAttachmentHolder) {
        holder.openButton.visibility = View.VISIBLE
        holder.fileDownloadProgressStatus.visibility = View.VISIBLE
        holder.fileError.visibility = View.GONE
        holder.downloadButton.visibility = View.GONE
        holder.fileDownloadProgress.visibility = View.GONE
        holder.fileDownloadProgressStatus.setText(R.string.nchat_file_downloaded)
    }

    private fun showError(holder: MessageWithAttachmentHolder) {
        // The download button reappears so a new download can be started from the error state.
        holder.downloadButton.visibility = View.VISIBLE
        holder.fileError.visibility = View.VISIBLE
        holder.openButton.visibility = View.GONE
        holder.fileDownloadProgress.visibility = View.GONE
        holder.fileError.setText(R.string.nchat_file_error)
    }

    /**
     * It is an inner class so its callbacks can reach the binder's handler and show methods for
     * the holder it was made for.
     */
    private inner class ProgressListener(
        private val holder: MessageWithAttachmentHolder,
        chatDownloadingFile: ChatDownloadingFile
    ) :
        FileProgressListener(chatDownloadingFile) {

        /**
         * This is set once by removeSelf. It is checked both before posting and inside the posted
         * block, because removal can happen between the two.
         */
        private var removed = false

        override fun removeSelf() {
            super.removeSelf()
            removed = true
        }

        override fun onProgress(chatDownloadingFile: ChatDownloadingFile) {
            // Each callback goes through run, so the view change happens on the handler's thread
            // and is dropped once the listener is removed.
            run { showProgress(holder, chatDownloadingFile) }
        }

        override fun onError(chatDownloadingFile: ChatDownloadingFile) {
            run { showError(holder) }
        }

        override fun onFinish(chatDownloadingFile: ChatDownloadingFile) {
            run { showFinish(holder) }
        }

        // Posts the update through the handler, skipping it if this listener was removed meanwhile
        private fun run(runnable: Runnable) {
            if (removed) {
                return
            }
            handler.post {
                if (removed) {
                    return@post
                }

                runnable.run()
            }
        }
    }
}

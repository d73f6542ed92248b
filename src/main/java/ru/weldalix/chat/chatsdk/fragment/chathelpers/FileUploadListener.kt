package ru.weldalix.chat.chatsdk.fragment.chathelpers

import ru.weldalix.chat.chatsdk.chatapi.dto.request.UploadCallback
import ru.weldalix.chat.chatsdk.ui.FileUploadView

/**
 * Shows the progress, failure and end of a file upload on the upload view, if there is one.
 */
class FileUploadListener(private val view: FileUploadView?) : UploadCallback {

    override fun onProgressUpdate(percentage: Int) {
        view?.showProgress(percentage)
    }

    override fun onError() {
        view?.showError()
    }

    override fun onFinish() {
        view?.showFinished()
    }
}

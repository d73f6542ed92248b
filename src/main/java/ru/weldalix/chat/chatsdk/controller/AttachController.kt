/*
 * Holds the chat input form's attachment state and answers the permission and location checks that
 * attaching needs. Selecting a file and every upload progress, error or finish event call
 * onFormChanged, which notifies the one registered InputFormListener if one is set.
 * FileUploadCallback passes upload events on to fileUploadListener on the main dispatcher, while
 * the form notification runs on the caller's thread.
 */
package ru.weldalix.chat.chatsdk.controller

import android.Manifest
import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.weldalix.chat.chatsdk.chatapi.dto.request.UploadCallback
import ru.weldalix.chat.chatsdk.service.LocationProviderService
import ru.weldalix.chat.chatsdk.ui.FileInfo
import ru.weldalix.chat.chatsdk.util.ResponseFailedListenerFunction
import ru.weldalix.chat.chatsdk.util.Utils

/**
 * Контроллер отправки файлов и местоположения.
 */
abstract class AttachController {

    var locationProviderService: LocationProviderService = LocationProviderService()
    var fileUploadListener: UploadCallback? = null
    var submitFailedListener: ResponseFailedListenerFunction? = null

    var attachedFile: FileInfo? = null
        internal set
    var isUploading = false
        internal set
    private var listener: InputFormListener? = null

    fun setListener(listener: InputFormListener?) {
        this.listener = listener
    }

    internal fun onFormChanged() {
        listener?.onInputFormChanged()
    }

    /**
     * As an inner class it reads fileUploadListener when each event arrives, so replacing that
     * listener later redirects events from a callback already handed out.
     */
    inner class FileUploadCallback : UploadCallback {
        override fun onProgressUpdate(percentage: Int) {
            // A new scope is created for each event, and the listener call is queued on the main
            // thread rather than run inline.
            CoroutineScope(Dispatchers.Main).launch { fileUploadListener?.onProgressUpdate(percentage) }
            onFormChanged()
        }

        override fun onError() {
            CoroutineScope(Dispatchers.Main).launch { fileUploadListener?.onError() }
            onFormChanged()
        }

        override fun onFinish() {
            CoroutineScope(Dispatchers.Main).launch { fileUploadListener?.onFinish() }
            onFormChanged()
        }
    }

    /**
     * Passing null clears the attachment, and the form is notified either way.
     */
    fun selectFile(fileInfo: FileInfo?) {
        attachedFile = fileInfo
        onFormChanged()
    }

    /**
     * A null context returns false without asking the location service.
     */
    fun isLocationEnabled(context: Context?): Boolean {
        return context != null && locationProviderService.isLocationEnabled(context)
    }

    fun isImagePermissionGranted(context: Context?): Boolean {
        // The camera permission is required and, below Android 10, storage-write too, so missing
        // either yields false.
        return Utils.isPermissionGranted(context, Manifest.permission.CAMERA) &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                        Utils.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    fun isAttachPermissionGranted(context: Context?): Boolean {
        return Utils.isPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    interface InputFormListener {
        fun onInputFormChanged()
    }

}

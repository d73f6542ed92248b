/*
 * Looks up an image saved earlier for a url, on disk only and with no network access. The file
 * sits in the pictures external path and is named image_ plus the url's md5 plus .png. onSuccess
 * gets that file, or null when it does not exist, and an IOException goes to onError.
 */
package ru.weldalix.chat.chatsdk.datasources

import android.content.Context
import androidx.annotation.WorkerThread
import ru.weldalix.chat.chatsdk.util.AndroidFileUtils
import ru.weldalix.chat.chatsdk.util.ext.md5
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

internal class ImageViewerLocalDataSource(context: Context) : IImageViewerDataSource {
    private val applicationContextRef = WeakReference(context)

    @WorkerThread
    override fun getImage(url: String, onSuccess: (file: File?) -> Unit, onError: (e: Exception) -> Unit) {
        val context = applicationContextRef.get() ?: return
        try {
            val localFile = getLocalBitmapFile(context, url).let { if (it.exists()) it else null }
            onSuccess(localFile)
        } catch (e: IOException) {
            onError(e)
        }
    }

    @WorkerThread
    private fun getLocalBitmapFile(context: Context, url: String): File {
        return File(AndroidFileUtils.getPicturesExternalPath(context), "image_" + url.md5() + ".png")
    }
}

/*
 * Downloads an image by url with Picasso and saves it as a PNG in the pictures external path,
 * under the same name that ImageViewerLocalDataSource looks up. getImage builds a Target, keeps it
 * in a field and posts the load to the main thread. Picasso's callback then writes the bitmap to
 * disk and hands the file to onSuccess, or passes the failure to onError. Each call replaces the
 * target held from the previous call.
 */
package ru.weldalix.chat.chatsdk.datasources

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.annotation.WorkerThread
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig
import ru.weldalix.chat.chatsdk.util.AndroidFileUtils
import ru.weldalix.chat.chatsdk.util.ext.md5
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference

internal class ImageViewerNetworkDataSource(context: Context) :
    IImageViewerDataSource {

    private val applicationContextRef = WeakReference(context)

    /** We have to hold strong reference to Target, because target loaders are weak held inside Picasso. */
    private var target: Target? = null

    @WorkerThread
    override fun getImage(url: String, onSuccess: (file: File?) -> Unit, onError: (e: Exception) -> Unit) {
        // If the weakly held context has been collected, the method returns without calling either
        // callback.
        val context = applicationContextRef.get() ?: return
        target = object : Target {
            @WorkerThread
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                try {
                    bitmap.let {
                        if (it == null) {
                            // A null bitmap is reported as an error instead of being saved.
                            onError(Exception("Error while loading bitmap. OnBitmapLoading returns null."))
                        } else {
                            onSuccess(getLocalBitmapFile(url, it))
                        }
                    }
                } catch (e: IOException) {
                    onError(e)
                }
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                // Only a non-null exception is forwarded; when it is null, neither callback runs.
                e?.let { onError(it) }
            }
        }

        // The one Picasso of RetrofitConfig serves every call. Picasso loads into a target only on
        // the main thread, so the request starts there, and an exception that starting it throws
        // goes to onError.
        val request = target as Target
        Handler(Looper.getMainLooper()).post {
            try {
                RetrofitConfig.getPicasso(context)
                    .load(url)
                    .into(request)
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    @WorkerThread
    private fun getLocalBitmapFile(url: String, bmp: Bitmap): File {
        // The name is image_ plus the md5 of the url plus .png, so the same url always maps to the
        // same file and a later save overwrites it.
        val f = File(
            AndroidFileUtils.getPicturesExternalPath(applicationContextRef.get()),
            "image_" + url.md5() + ".png"
        )
        val fos = FileOutputStream(f)
        bmp.compress(Bitmap.CompressFormat.PNG, 90, fos)
        fos.close()
        return f
    }
}

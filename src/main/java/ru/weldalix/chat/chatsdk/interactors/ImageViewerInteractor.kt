/*
 * Turns an image URL into a content Uri for viewing. A Uri stored by an earlier call is returned
 * at once. Otherwise the local data source is asked for a file, and only when it yields null is
 * the network data source asked. The file is wrapped through FileProvider, and the resulting Uri
 * is stored for later calls whatever url they pass.
 */
package ru.weldalix.chat.chatsdk.interactors

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.lang.ref.WeakReference
import ru.weldalix.chat.chatsdk.datasources.IImageViewerDataSource
import ru.weldalix.chat.chatsdk.util.Utils

internal class ImageViewerInteractor(
    context: Context,
    private val imageViewerLocalDataSource: IImageViewerDataSource,
    private val imageViewerNetworkDataSource: IImageViewerDataSource
): IImageViewerInteractor {

    /**
     * Held weakly so the interactor does not keep the context alive; once it is cleared, the local
     * callback neither succeeds nor reports an error.
     */
    private val weakContext: WeakReference<Context> = WeakReference(context)
    private var imageUri: Uri? = null

    override fun getImage(url: String, onSuccess: (imageUri: Uri) -> Unit, onError: (error: Exception) -> Unit) {
        imageUri?.let {
            onSuccess(it)
        } ?: imageViewerLocalDataSource.getImage(url, { file ->
            weakContext.get()?.let {
                // FileProvider.getUriForFile throws when the file lies outside the provider's
                // configured paths, and this try turns that exception into onError.
                try {
                    if (file != null) {
                        imageUri = getUriForFile(file)
                        imageUri?.let {uri ->
                            onSuccess(uri)
                        } ?: run {
                            onError(Exception("ImageViewer returns nullable imageUri."))
                        }
                    } else {
                        // Локального файла нет — загружаем изображение из сети
                        imageViewerNetworkDataSource.getImage(
                            url,
                            { networkFile ->
                                networkFile?.let { file ->
                                    imageUri = getUriForFile(file)
                                    imageUri?.let { uri ->
                                        onSuccess(uri)
                                    } ?: run {
                                        onError(Exception("ImageViewer returns nullable imageUri."))
                                    }
                                } ?: run {
                                    onError(Exception("NetworkDataSource returns nullable file."))
                                }
                            }, onError
                        )
                    }
                } catch (exception: Exception) {
                    onError(exception)
                }
            }
        }, onError)
    }

    /**
     * Null when the context has been cleared, which the callers report as an error.
     */
    private fun getUriForFile(file: File): Uri? {
        return weakContext.get()?.let { context ->
            FileProvider.getUriForFile(context, Utils.getFileProviderAuthority(context), file)
        }
    }
}

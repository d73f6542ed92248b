package ru.weldalix.chat.chatsdk.viewmodels

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import ru.weldalix.chat.chatsdk.interactors.IImageViewerInteractor

/**
 * ViewModel для просмотра изображений.
 *
 * @constructor Конструктор
 *
 * @param application Application
 */
internal class ImageViewerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set only by initViewModel, which must run before either method below gets a non-null url;
     * otherwise access throws.
     */
    private lateinit var imageViewerInteractor: IImageViewerInteractor

    /**
     * Replay 1 with DROP_OLDEST: tryEmit never fails, a late subscriber still gets the last uri,
     * and an unread older value is replaced.
     */
    private val imageLoadedFlow = MutableSharedFlow<Uri>(1, 0, BufferOverflow.DROP_OLDEST)
    private val imageErrorFlow =
        MutableSharedFlow<ImageViewerError>(1, 0, BufferOverflow.DROP_OLDEST)
    private val imageSharedFlow = MutableSharedFlow<Uri>(1, 0, BufferOverflow.DROP_OLDEST)
    private val loadingStateFlow = MutableStateFlow(false)
    /**
     * Once true it stays true; repeated clicks set an equal value, which StateFlow does not
     * deliver again.
     */
    private val backButtonStateFlow = MutableStateFlow(false)

    companion object {
        private val TAG = ImageViewerViewModel::class.java.canonicalName
    }

    /**
     * Подписка на сВМ.
     *
     * @return SharedFlow<Uri> Flow для подписки
     */
    fun observeImageLoadedFlow(): SharedFlow<Uri> {
        return imageLoadedFlow
    }

    /**
     * Подписка на сВМ для обработки ошибок.
     *
     * @return SharedFlow<ImageViewerError> Flow для подписки
     */
    fun observeErrorFlow(): SharedFlow<ImageViewerError> {
        return imageErrorFlow
    }

    /**
     * Подписка на сВМ для обработки действия "Поделиться"
     *
     * @return SharedFlow<Uri> Flow для подписки
     */
    fun observeSharedFlow(): SharedFlow<Uri> {
        return imageSharedFlow
    }

    /**
     * Подписка на сВМ для обработки состояния ожидания.
     *
     * @return StateFlow<Boolean> Flow для подписки
     */
    fun observeLoadingFlow(): StateFlow<Boolean> {
        return loadingStateFlow
    }

    /**
     * Подписка на сВМ для обработки клика по кнопке назад.
     *
     * @return StateFlow<Boolean> Flow для подписки
     */
    fun observeBackButtonFlow(): StateFlow<Boolean> {
        return backButtonStateFlow
    }

    /**
     * Метод для инициализации модели вью.
     *
     * @param imageViewerInteractor  интерактор для работы с изображениями
     */
    fun initViewModel(imageViewerInteractor: IImageViewerInteractor) {
        this.imageViewerInteractor = imageViewerInteractor
    }

    /**
     * Функция по скачиванию изображения.
     * @param url ссылка на изображение
     */
    fun startDownloadImage(url: String?) {
        // Raised before the null check, so every branch below must lower it again.
        loadingStateFlow.tryEmit(true)
        if (url != null) {
            imageViewerInteractor.getImage(
                url,
                { uri ->
                    loadingStateFlow.tryEmit(false)
                    // Loading is cleared before the result, so observers see the spinner end
                    // first.
                    imageLoadedFlow.tryEmit(uri)

                },
                { e ->
                    Log.w(TAG, e)
                    loadingStateFlow.tryEmit(false)
                    imageErrorFlow.tryEmit(ImageViewerError.DownloadImageError)
                }
            )
        } else {
            // The interactor is not called for a null url; the failure is reported like a download
            // error.
            val errorMessage = "Trying to start download image with nullable url. Rejected."
            Log.w(TAG, Exception(errorMessage))
            loadingStateFlow.tryEmit(false)
            imageErrorFlow.tryEmit(ImageViewerError.DownloadImageError)
        }
    }

    /**
     * Функция по попытке поделиться изображением
     * @param url ссылка на изображение
     */
    fun shareImage(url: String?) {
        // Unlike download, sharing never changes the loading state.
        if (url != null) {
            imageViewerInteractor.getImage(
                url,
                { uri ->
                    imageSharedFlow.tryEmit(uri)
                },
                { e ->
                    Log.w(TAG, e)
                    // Logged, then reported as ShareImageError so the screen can tell it from a
                    // download failure.
                    imageErrorFlow.tryEmit(ImageViewerError.ShareImageError)
                }
            )
        } else {
            val errorMessage = "Trying to share image with nullable url. Rejected."
            Log.w(TAG, Exception(errorMessage))
            imageErrorFlow.tryEmit(ImageViewerError.ShareImageError)
        }
    }

    fun backButtonClick() {
        backButtonStateFlow.tryEmit(true)
    }
}

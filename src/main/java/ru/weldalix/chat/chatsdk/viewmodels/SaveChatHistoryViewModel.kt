package ru.weldalix.chat.chatsdk.viewmodels

import android.app.Application
import android.util.Log
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.datasources.savechat.SaveChatApiError
import ru.weldalix.chat.chatsdk.datasources.savechat.SaveChatDataSource

/**
 * ЖЦ для экрана отправки истории чата
 *
 * @property saveChatDataSource [SaveChatDataSource]
 * @property showcaseId ID витрины
 */
internal class SaveChatHistoryViewModel(
    application: Application,
    private val showcaseId: Long,
    private val saveChatDataSource: SaveChatDataSource
) : AndroidViewModel(application) {
    companion object {
        private val TAG = SaveChatHistoryViewModel::class.java.canonicalName
    }

    /**
     * Null until init or setConnection runs; onBackPressed turns null into Back.
     */
    private val status = MutableLiveData<SaveChatStatus>()
    private val emailCorrect = MutableLiveData<Boolean>()
    /**
     * Получение состояние экрана
     *
     * @return LiveData<SaveChatStatus>
     */
    fun getStatus(): LiveData<SaveChatStatus> {
        return status
    }

    /**
     * Получение корректности введенной почты
     *
     * @return LiveData<Boolean>
     */
    fun isEmailCorrect(): LiveData<Boolean> {
        return emailCorrect
    }

    /**
     * Метод для инициализации в случае если на экран перехоодят первый раз
     */
    fun init() {
        status.value = SaveChatStatus.Init
    }

    /**
     * Метод вызывает отправку истории чата и обрабатывает ошибки
     *
     * @param email Почта пользователя
     */
    private fun sendHistoryChat(email: String) {
        // Callbacks assign status.value, so they must arrive on the main thread.
        saveChatDataSource.sendChatHistory(showcaseId, email,
            onSuccess = {
                onSuccess()
            },
            onError = {
                when (it) {
                    is SaveChatApiError.FromServerError -> status.value =
                        SaveChatStatus.ServerError(it.errorMessage)
                    // NetworkError is matched by equality as a single object. An unlisted error is
                    // only logged, and status stays Sending.
                    SaveChatApiError.NetworkError -> status.value =
                        SaveChatStatus.Error(R.string.nchat_save_chat_history_network_error_text)
                    is SaveChatApiError.ServerError -> status.value =
                        SaveChatStatus.Error(R.string.nchat_save_chat_history_server_error_text)
                    is SaveChatApiError.GateError -> status.value =
                        SaveChatStatus.Error(R.string.nchat_save_chat_history_gate_error_text)
                    else -> Log.w(TAG, "Неизвестная ошибка $it")
                }
            })
    }

    /**
     * Метод устанавливает статус экрана SUCCESS
     */
    private fun onSuccess() {
        status.value = SaveChatStatus.Success
    }

    /**
     * Метод обрабатывает нажатие на кнопку назад в шапке экрана
     */
    fun onBackPressed() {
        // Only Sending returns to Init; every other state, including null, leaves the screen.
        // Going back does not stop a request already sent, so its result can still replace the
        // status.
        status.value = when(status.value) {
            SaveChatStatus.Init -> SaveChatStatus.Back
            SaveChatStatus.Sending -> SaveChatStatus.Init
            SaveChatStatus.Success -> SaveChatStatus.Back
            is SaveChatStatus.Error -> SaveChatStatus.Back
            is SaveChatStatus.ServerError -> SaveChatStatus.Back
            else -> SaveChatStatus.Back
        }
    }

    /**
     * Метод устанавливает результат кнопки отправить диалог
     *
     * @param email введенная почта
     */
    fun onSendButtonPressed(email: String) {
        // Checked first so emailCorrect reflects this email; an invalid one sends nothing and
        // keeps the status.
        emailCheck(email)
        if (emailCorrect.value == true) {
            status.value = SaveChatStatus.Sending
            sendHistoryChat(email)
        }
    }

    /**
     * Проверка является ли введеная сторка является именно почтой
     *
     * @param email введеная почта
     */
    fun emailCheck(email: String) {
        emailCorrect.value = Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Устанавливает подключения пользователя
     *
     * @param isOffline Проверка на подключение пользователя
     */
    fun setConnection(isOffline: Boolean) {
        // Going online resets to Init from any state, including Sending and Success.
        if (isOffline) {
            status.value = SaveChatStatus.Error(R.string.nchat_save_chat_history_network_error_text)
        } else {
            status.value = SaveChatStatus.Init
        }
    }
}

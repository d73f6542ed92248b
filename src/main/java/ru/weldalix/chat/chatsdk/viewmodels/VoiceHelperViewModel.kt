package ru.weldalix.chat.chatsdk.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordListener
import ru.weldalix.chat.chatsdk.audiorecord.VolumeListener

/**
 * ViewModel для управления состояниями и логикой при работе с голосовым вводом.
 */
class VoiceHelperViewModel(application: Application, private val recordListener: VoiceRecordListener) :
    AndroidViewModel(application) {

    /** Отслеживание громкости голоса пользователя. */
    var volumeListener: VolumeListener? = null

    /**
     * Врем ожидания речи пользователем в миллисекундах.
     * По умолчанию шесть секунд.
     */
    var noInputTimeout: Long? = null

    /** Отслеживание завершения работы системы надо пользователем. */
    internal var recognizeCompleteListener: ((String) -> Unit)? = null

    /** Плашка голосового ввода показывается или скрыта. */
    internal val voiceHelperShowingState = MutableStateFlow(false)

    /** Пользователь записывается или пауза. */
    internal val recordStateFlow = MutableStateFlow(false)

    /** Результаты распознавания голоса. */
    internal val recognizeResultsFlow = MutableStateFlow("")

    /** Ошибка распознавания. */
    private val recognizeErrorFlow =
        MutableSharedFlow<Throwable>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** [Job] для отслеживания таймаута молчания пользователя. */
    private var speechTimeoutJob: Job? = null

    /** [Job] для отслеживания таймаута ожидания речи пользователем. */
    private var noInputTimeoutJob: Job? = null

    /** Наблюдение за состоянием отображения плашки голосового ввода. */
    fun observeVoiceHelperShowingState(): Flow<Boolean> = voiceHelperShowingState

    /** Наблюдение за состоянием записи голоса пользователя. */
    fun observeRecordState(): Flow<Boolean> = recordStateFlow

    /** Наблюдение за резздельтатами распознавания голоса. */
    fun observeRecognizeResults(): Flow<String> = recognizeResultsFlow

    /** Наблюдение за ошибками распознавания. */
    fun observeRecognizeErrors(): Flow<Throwable> = recognizeErrorFlow

    /** Наблюдение за окончанием работы системы. */
    fun observeRecognizeComplete(recognizeCompleteListener: ((String) -> Unit)) {
        // Only one listener is kept; a new one replaces the old.
        this.recognizeCompleteListener = recognizeCompleteListener
    }

    /** Отслеживание начала записи речи пользователя. */
    fun onRecordStart() {
        recordStateFlow.tryEmit(true)
        recordListener.onStartRecording()
        startNoInputTimeoutTimer()
        // A completion pending from the previous recording must not stop this one.
        speechTimeoutJob?.cancel()
    }

    /** Отслеживание окончания записи речи пользователя. */
    fun onRecordStop() {
        noInputTimeoutJob?.cancel()
        speechTimeoutJob?.cancel()
        recordStateFlow.tryEmit(false)
        recordListener.onStopRecording()
    }

    /** Отслеживание ошибки записи речи пользователя. */
    fun onRecordError(exception: Exception) {
        Log.w(TAG, exception)
        noInputTimeoutJob?.cancel()
        speechTimeoutJob?.cancel()
        recordStateFlow.tryEmit(false)
        recordListener.onStopRecording()
    }

    /** Отслеживание новой части текста записи речи пользователя. */
    fun onRecognizeNewText(text: String) {
        // Text arriving while not recording, or blank text, is dropped; real text cancels the
        // no-input timer.
        if (recordStateFlow.value && text.isNotBlank()) {
            noInputTimeoutJob?.cancel()
            // The space is always prepended, so the first chunk gives " hi" from "", and the
            // result is never empty once text arrives.
            recognizeResultsFlow.tryEmit(recognizeResultsFlow.value + " " + text)
        }
    }

    /**
     * Отслеживание окончания работы системы.
     * @param speechTimeout время ожидания ввода пользщователя до отправки сообщения.
     */
    fun onRecognizeComplete(speechTimeout: Int?) {
        // Only the latest completion may fire; a repeated call restarts the delay.
        speechTimeoutJob?.cancel()
        speechTimeoutJob = viewModelScope.launch {
            delay(speechTimeout?.toLong() ?: DEFAULT_SPEECH_TIMEOUT_DELAY)
            // If recording was stopped during the delay, the result is dropped, but it is still
            // cleared below.
            if (recordStateFlow.value) {
                val result = recognizeResultsFlow.value
                if (result.isNotEmpty() && voiceHelperShowingState.value) {
                    recognizeCompleteListener?.invoke(result)
                }
            }
            recognizeResultsFlow.tryEmit("")
            onRecordStop()
        }
    }

    /** Отслеживание ошибки распознавания речи пользователя. */
    fun onRecognizeError(throwable: Throwable) {
        // With replay 1 and DROP_OLDEST, tryEmit always succeeds and late collectors get the last
        // error.
        recognizeErrorFlow.tryEmit(throwable)
        recognizeResultsFlow.tryEmit("")
        // Timers keep running and recordListener is not told to stop here.
        recordStateFlow.tryEmit(false)
    }

    /** Отслеживание нажатия кнопки возврата обратно на клавиатуру. */
    fun onBackToKeyBoardButtonClick() {
        recognizeResultsFlow.tryEmit("")
        voiceHelperShowingState.tryEmit(false)
        onRecordStop()
    }

    /**
     * Отслеживание нажатия кнопки начала показа плашки и запуска голосового ввода.
     * @param startRecognitionImmediately разрешить ли начинать распознавание голоса сразу после нажатия кнопки.
     */
    fun onShowVoiceHelperButtonClick(startRecognitionImmediately: Boolean) {
        voiceHelperShowingState.tryEmit(true)
        if (startRecognitionImmediately) {
            onRecordStart()
        }
    }

    /** Отслеживание нажатия на кнопку пульсации. */
    fun onPulseButtonClick() {
        val result = recognizeResultsFlow.value
        // This delivers even if the panel is hidden, and recording is always stopped.
        if (result.isNotEmpty()) {
            recognizeCompleteListener?.invoke(result)
            recognizeResultsFlow.tryEmit("")
        }
        onRecordStop()
    }

    /** Отслеживание перекрытия плашки голосовогло ввода. */
    fun onOverlapVoiceHelper() {
        // A pending completion job will see recording off and deliver nothing.
        recordStateFlow.tryEmit(false)
        recognizeResultsFlow.tryEmit("")
    }

    /** Запустить [Job] для отслеживания таймаута ожидания речи пользователем. */
    private fun startNoInputTimeoutTimer() {
        noInputTimeoutJob?.cancel()
        noInputTimeoutJob = viewModelScope.launch {
            // Without a volumeListener there is no no-input timeout at all.
            volumeListener ?: return@launch
            var counter = 0L
            while (true) {
                // The counter rises by 100 per quiet check, matching the 100 ms interval, so it
                // tracks quiet milliseconds. With the default 6000 the limit is passed after 61
                // quiet checks, about 6.1 s.
                if (counter > (noInputTimeout ?: DEFAULT_NO_INPUT_TIMEOUT)) {
                    // Recording is stopped only when nothing was recognized; otherwise the timer
                    // just ends.
                    if (recognizeResultsFlow.value.isEmpty()) {
                        // нет ответа
                        onRecordStop()
                    }
                    return@launch
                }
                delay(NO_INPUT_VOLUME_CHECK_INTERVAL)
                // A single check at or above 0.05 ends the loop for good, and it is not restarted
                // until the next onRecordStart.
                if ((volumeListener?.volume ?: return@launch) < NO_INPUT_VOLUME_MINIMUM_PERCENTS) {
                    counter += NO_INPUT_VOLUME_CHECK_INTERVAL
                } else {
                    break
                }
            }
        }
    }

    companion object {

        /** Тэг для логгирования. */
        private var TAG: String = VoiceHelperViewModel::class.java.canonicalName

        /** Задержка после вызова события [onRecognizeComplete] по умолчанию. */
        private const val DEFAULT_SPEECH_TIMEOUT_DELAY = 2000L

        /** Таймаут ожидания пользователем ввода, после которого запись останавливается. */
        private const val DEFAULT_NO_INPUT_TIMEOUT = 6000L

        /** Интервал проверки громкости записи голоса пользователя. */
        private const val NO_INPUT_VOLUME_CHECK_INTERVAL = 100L

        /** Минимальный уровень звука, за которым начинается ожидание ввода пользователем. */
        private const val NO_INPUT_VOLUME_MINIMUM_PERCENTS = 0.05
    }
}

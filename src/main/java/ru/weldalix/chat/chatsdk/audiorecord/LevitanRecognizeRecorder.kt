/*
 * Records 16-bit mono PCM from the microphone at 8000 Hz and streams it in chunks to a recognition
 * service. start opens the AudioRecord and then starts a separate volume recorder. Once that
 * succeeds, the session is marked as recording and ASR settings for the current dialog are
 * fetched; on success the service is prepared and a read loop is launched on the IO dispatcher.
 * cancel clears the flag the loop checks, releases the microphone, stops the volume recorder and
 * tells the service the stream is complete.
 */
package ru.weldalix.chat.chatsdk.audiorecord

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.weldalix.chat.chatsdk.chatapi.service.LevitanStreamingService
import ru.weldalix.chat.chatsdk.datasources.IAsrSettingsDataSource
import ru.weldalix.chat.chatsdk.model.DialogInfo
import ru.weldalix.chat.chatsdk.util.ext.toByteArray

internal class LevitanRecognizeRecorder(
    private val streamingService: LevitanStreamingService,
    private val asrSettingsDataSource: IAsrSettingsDataSource,
    private val volumeListenerRecorder: VoiceRecorder,
    private val dialogInfoUpdater: () -> DialogInfo,
    private val noInputTimeoutListener: ((Int) -> Unit)?
) : VoiceRecorder {

    private var recognizeJob: Job? = null
    // Both are read by the read loop on the IO dispatcher and changed by cancel on another thread.
    @Volatile
    private var recorder: AudioRecord? = null
    @Volatile
    private var recording = false

    @Throws(IOException::class)
    override fun start(onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        // Ends any previous session before the microphone is opened again.
        cancel()
        recorder = AudioRecord(MediaRecorder.AudioSource.MIC,
            RECORDER_SAMPLE_RATE,
            RECORDER_CHANNELS,
            RECORDER_AUDIO_ENCODING,
            512)
        recorder!!.startRecording()

        volumeListenerRecorder.start({
            // Set before the loop is launched, because recognizeAudioData exits at once while this
            // is false.
            recording = true
            cancelRecognizeJob()
            val info = dialogInfoUpdater.invoke()
            // A conversationId of 0 is sent as null.
            asrSettingsDataSource.getAsrSettings(info.showcaseId, if (info.conversationId == 0L) null else info.conversationId, { result ->
                streamingService.prepareRecognitionService(result)
                recognizeJob = CoroutineScope(Dispatchers.IO).launch {
                    recognizeAudioData()
                }
                result.noInputTimeout?.let { noInputTimeoutListener?.invoke(it) }
            }, { response, e ->
                if (e != null) {
                    if (e is Exception) onError(e)
                    else onError(Exception("Error while trying to get AsrSettings: $e"))
                } else {
                    onError(Exception("Error while trying to get AsrSettings: $response"))
                }
            })
            // Called once the settings request is made, whatever its outcome.
            onSuccess.invoke()
        }, {
            // The volume recorder did not start, so the microphone is released again.
            releaseRecorder()
            onError(it)
        })
    }

    override fun cancel() {
        // Only a session that reached the volume recorder's success callback gets past here, so
        // repeated calls send sendCompleted once.
        if (!recording) {
            return
        }

        recording = false
        cancelRecognizeJob()
        releaseRecorder()
        volumeListenerRecorder.cancel()
        streamingService.sendCompleted()
    }

    private fun releaseRecorder() {
        recorder?.let {
            // stop can throw when the recorder is not recording; the exception is ignored so
            // release still runs.
            try {
                it.stop()
            } catch (e: RuntimeException) {
            }
            it.release()
            recorder = null
        }
    }

    private fun cancelRecognizeJob() {
        recognizeJob?.let {
            it.cancel()
            recognizeJob = null
        }
    }

    private fun recognizeAudioData() {
        // Each pass reads into a fresh 2048-sample buffer; a failed send is only logged, and the
        // loop continues until recording is cleared.
        while (recording) {
            val audioBufferData = ShortArray(2048)
            recorder?.read(audioBufferData, 0, 2048)
            try {
                streamingService.sendChunk(audioBufferData.toByteArray())
            } catch (e: IOException) {
                Log.w(TAG, e)
            }
        }
    }

    override val isRecording: Boolean get() {
        return recording
    }

    companion object {
        private const val RECORDER_SAMPLE_RATE = 8000
        private const val RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO
        private const val RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT

        private const val BufferElements2Rec = 4096

        private val TAG = LevitanRecognizeRecorder::class.java.canonicalName

    }

}

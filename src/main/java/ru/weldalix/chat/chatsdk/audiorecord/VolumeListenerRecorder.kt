/*
 * Records microphone audio as AAC in an ADTS stream into the file chosen by the setOutputFile
 * extension, and reports how loud the input is while recording. start builds, prepares and starts
 * a MediaRecorder; cancel stops and releases it; getVolume reads its peak amplitude. The nullable
 * audioRecorder field is the state all three share, and isRecording is only a non-null check on
 * it.
 */
package ru.weldalix.chat.chatsdk.audiorecord

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.IOException
import java.lang.ref.WeakReference
import ru.weldalix.chat.chatsdk.util.ext.setOutputFile

internal class VolumeListenerRecorder(context: Context) : VoiceRecorder, VolumeListener {

    companion object {
        /**
         * Максимальное значение амплитуды, используется для приведения громкости к диапазону 0..1
         */
        private const val RECORDER_ENCODE_MAX_SIZE = Short.MAX_VALUE.toFloat() + 1
    }
    /**
     * Held weakly so that the recorder does not keep the Context from being collected.
     */
    private val contextReference: WeakReference<Context> = WeakReference(context)
    private var audioRecorder: MediaRecorder? = null

    override val isRecording: Boolean get() = audioRecorder != null

    @Throws(IOException::class)
    override fun start(onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        // If the context has already been collected, no recorder is created, isRecording stays
        // false and onError is called.
        contextReference.get()
            ?.let { ctx ->
                @Suppress("DEPRECATION")
                audioRecorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder())
                    .apply {
                        // MediaRecorder needs this order: source, then format, then encoder and
                        // file, then prepare before start.
                        try {
                            setAudioSource(MediaRecorder.AudioSource.MIC)
                            setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                            setOutputFile(ctx)
                            prepare()
                            start()
                        } catch (e: Exception) {
                            // A recorder that failed to start is released and not kept.
                            release()
                            return onError(e)
                        }
                    }
            } ?: return onError(IOException("Context is no longer available"))
        onSuccess()
    }

    override fun cancel() {
        audioRecorder?.let {
            try {
                // stop can throw a RuntimeException, for example when no audio data was captured
                // yet. The exception is swallowed so that release always runs.
                it.stop()
            } catch (_: RuntimeException) {
            }
            it.release()
        }
        // Clearing the field makes isRecording false and makes getVolume return 0.
        audioRecorder = null
    }

    override fun getVolume(): Float = (audioRecorder
        ?.let {
            // Peak amplitude since the last call, scaled to 0..1. For example, 16384 / 32768 =
            // 0.5, and 32767 gives just under 1.
            it.maxAmplitude / RECORDER_ENCODE_MAX_SIZE
        }
        ?: 0f)
}

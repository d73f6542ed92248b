/*
 * Streams audio to a gRPC recognizer and relays its answers. prepareRecognitionService opens the
 * streaming call and sends the config, sendChunk then sends audio, and sendCompleted closes the
 * request side. All three are synchronized on the instance and share the requests stream, so a
 * chunk sent before prepare or after completion is ignored by the null-safe call. Results arrive
 * on a gRPC thread and are reposted to the main looper.
 */
package ru.weldalix.chat.chatsdk.chatapi.service

import android.os.Handler
import android.os.Looper
import com.google.protobuf.ByteString
import io.grpc.ManagedChannel
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.stub.StreamObserver
import ru.weldalix.chat.chatsdk.chatapi.model.AsrSettings
import ru.weldalix.levitan.grpc.v1.RecognitionConfig
import ru.weldalix.levitan.grpc.v1.RecognitionResult
import ru.weldalix.levitan.grpc.v1.RecognizerGrpc
import ru.weldalix.levitan.grpc.v1.StreamingRecognitionRequest

/**
 * gRPC client of the speech-recognition service at [grpcHost] ("host:port", plaintext for localhost).
 * Streams audio chunks; partial results go to [onText], the final or no-input answer to [onComplete] with
 * the no-input timeout of the settings, failures to [onError], all on the main thread.
 */
class LevitanStreamingService(
    private val grpcHost: String,
    private val onText: (String) -> Unit,
    private val onError: (Throwable) -> Unit,
    private val onComplete: (Int?) -> Unit,
) {

    /**
     * Every callback goes through this handler, because stream results arrive on a gRPC executor
     * thread, not the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built on first use and reused by later calls; a target starting with "localhost" gets
     * plaintext, and any other target keeps the builder's default TLS.
     */
    private val channel: ManagedChannel by lazy {
        OkHttpChannelBuilder.forTarget(grpcHost).apply {
            if (grpcHost.startsWith("localhost")) usePlaintext()
        }.build()
    }
    /**
     * Request side of the current call: null before prepare and after sendCompleted.
     */
    private var requests: StreamObserver<StreamingRecognitionRequest>? = null

    @Synchronized
    fun prepareRecognitionService(settings: AsrSettings) {
        // Only settings that are non-null are copied, so unset ones keep the protobuf defaults.
        val config = RecognitionConfig.newBuilder().apply {
            // The vendor string is matched against the enum constant names ignoring case; a name
            // that matches none leaves the vendor unset instead of failing.
            RecognitionConfig.Vendor.values().find { it.name.equals(settings.vendor, true) }?.let { setVendor(it) }
            settings.grammar?.let { setGrammar(it) }
            settings.allowBargeIn?.let { setAllowBargein(it) }
            settings.noInputTimeout?.let { setNoInputTimeout(it) }
            settings.recognitionTimeout?.let { setRecognitionTimeout(it) }
            settings.speechIncompleteTimeout?.let { setSpeechIncompleteTimeout(it) }
            settings.speechCompleteTimeout?.let { setSpeechCompleteTimeout(it) }
        }.build()
        // Starts the bidirectional call; the observer below receives the server's results for this
        // stream.
        requests = RecognizerGrpc.newStub(channel).streamingRecognize(object : StreamObserver<RecognitionResult> {
            override fun onNext(result: RecognitionResult) {
                // A PARTIAL result updates the text; any other status ends recognition and passes
                // on the configured no-input timeout, which is null when the settings have none.
                if (result.recognition == RecognitionResult.RecognitionStatus.PARTIAL) {
                    mainHandler.post { onText(result.text) }
                } else {
                    mainHandler.post { onComplete(settings.noInputTimeout) }
                }
            }

            // Qualified with the outer class so the constructor's onError callback runs, not this
            // observer's own onError.
            override fun onError(t: Throwable) {
                mainHandler.post { this@LevitanStreamingService.onError(t) }
            }

            // The server closing its stream reports nothing further.
            override fun onCompleted() {}
        })
        // The config goes out as the first message of the stream, ahead of any audio from
        // sendChunk.
        requests?.onNext(StreamingRecognitionRequest.newBuilder().setConfig(config).build())
    }

    @Synchronized
    fun sendChunk(bytes: ByteArray) {
        // ByteString.copyFrom copies the bytes, so the caller can reuse its buffer once this
        // returns.
        requests?.onNext(StreamingRecognitionRequest.newBuilder().setAudio(ByteString.copyFrom(bytes)).build())
    }

    @Synchronized
    fun sendCompleted() {
        // Half-closes the call; results can still arrive after this, while later chunks are
        // ignored because requests is cleared.
        requests?.onCompleted()
        requests = null
    }
}

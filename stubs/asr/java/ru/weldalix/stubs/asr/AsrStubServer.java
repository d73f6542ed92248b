package ru.weldalix.stubs.asr;

import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.stub.StreamObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import ru.weldalix.levitan.grpc.v1.RecognitionResult;
import ru.weldalix.levitan.grpc.v1.RecognitionResult.RecognitionStatus;
import ru.weldalix.levitan.grpc.v1.RecognizerGrpc;
import ru.weldalix.levitan.grpc.v1.StreamingRecognitionRequest;

/**
 * Stand-in for the Levitan speech-recognition server (Recognizer.StreamingRecognize over gRPC); it recognises
 * no speech. It reads the SDK's audio (8 kHz, 16-bit little-endian mono PCM) a second at a time: each second that
 * is not silence gets a partial result "слово N", closing the stream gets the final result with all the words,
 * or the no-input answer (status 2) when every second was silence.
 * Run: main [port], or -Dasr.port=...; default 8082.
 */
public final class AsrStubServer extends RecognizerGrpc.RecognizerImplBase {

    static final int BYTES_PER_SECOND = 8000 * 2;
    static final int SILENCE_LEVEL = 500;

    public static Server start(int port) throws IOException {
        return OkHttpServerBuilder.forPort(port, InsecureServerCredentials.create())
                .addService(new AsrStubServer()).build().start();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("asr.port", 8082));
        System.out.println("ASR stand-in listening on localhost:" + server.getPort());
        server.awaitTermination();
    }

    @Override
    public StreamObserver<StreamingRecognitionRequest> streamingRecognize(StreamObserver<RecognitionResult> results) {
        return new StreamObserver<>() {
            private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
            private final List<String> words = new ArrayList<>();

            @Override
            public void onNext(StreamingRecognitionRequest request) {
                audio.writeBytes(request.getAudio().toByteArray());
                while (audio.size() >= BYTES_PER_SECOND) {
                    byte[] bytes = audio.toByteArray();
                    audio.reset();
                    audio.write(bytes, BYTES_PER_SECOND, bytes.length - BYTES_PER_SECOND);
                    if (!isSilence(bytes)) {
                        words.add("слово " + (words.size() + 1));
                        results.onNext(result(RecognitionStatus.PARTIAL, 0, words.get(words.size() - 1)).build());
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
                if (words.isEmpty()) {
                    results.onNext(result(RecognitionStatus.NO_INPUT, 2, "").build());
                } else {
                    RecognitionResult.Builder result = result(RecognitionStatus.SUCCESS, 0, String.join(" ", words));
                    for (String word : words) {
                        result.addUtterances(RecognitionResult.UtteranceResult.newBuilder().setText(word));
                    }
                    results.onNext(result.build());
                }
                results.onCompleted();
            }
        };
    }

    private static RecognitionResult.Builder result(RecognitionStatus recognition, int status, String text) {
        return RecognitionResult.newBuilder().setRecognition(recognition).setStatus(status).setText(text);
    }

    private static boolean isSilence(byte[] bytes) {
        for (int i = 0; i + 1 < BYTES_PER_SECOND; i += 2) {
            if (Math.abs((short) ((bytes[i] & 0xFF) | (bytes[i + 1] << 8))) > SILENCE_LEVEL) {
                return false;
            }
        }
        return true;
    }
}

package ru.weldalix.chat.chatsdk.chatapi.dto.request;

/**
 * Progress of a file upload, called on the uploading thread.
 */
public interface UploadCallback {
    void onProgressUpdate(int percentage);

    void onError();

    void onFinish();
}

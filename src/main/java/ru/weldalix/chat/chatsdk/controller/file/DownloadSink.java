package ru.weldalix.chat.chatsdk.controller.file;

import java.io.OutputStream;

/**
 * Where a download is written; FileController closes the stream it opens.
 */
public interface DownloadSink {

    OutputStream open() throws Exception;
}

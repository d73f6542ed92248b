/*
 * Supplies the audio for one chat voice record to a playlist item, finding the record file on disk
 * or downloading it, and reports progress to a single callback. Play requests go through
 * onPlayFired, which reuses a loaded file URI while the file still exists, else looks for a local
 * copy in the download or new records directory, else downloads the chat file URL. The download
 * runs on an IO thread into a temp file that is renamed to the real name, and the result comes
 * back on the main thread to onSuccessfullyLoaded or onError. The fields loading, recordContent
 * and error hold the state that setCallback replays to a newly set callback.
 */
package ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.weldalix.chat.chatsdk.audioplayer.MediaSourceFactory;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemRecordLoader;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordsStorage;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.controller.file.DownloadSink;
import ru.weldalix.chat.chatsdk.controller.file.FileController;
import ru.weldalix.chat.chatsdk.model.event.ChatRecord;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Содержит в себе всю логику получения записи из интернета.
 */
public final class PlayListItemRecordLoaderImpl implements PlayListItemRecordLoader {
    private static final String FILE_URI_SCHEME = "file";
    private static final String TEMP_FILE_EXTENSION = "tmp";

    private final Context applicationContext;
    private final VoiceRecordsStorage voiceRecordsStorage;
    private final FileController fileController;
    private final MediaSourceFactory mediaSourceFactory;
    private final ChatRecord chatRecord;

    /**
     * loading is true only between starting a download and its result; recordContent and error are
     * never both set, because the success and error handlers each clear the other.
     */
    private boolean loading = false;
    private Callback callback;
    private Uri recordContent;
    private Exception error;

    public PlayListItemRecordLoaderImpl(Context applicationContext, VoiceRecordsStorage voiceRecordsStorage, FileController fileController, MediaSourceFactory mediaSourceFactory, ChatRecord chatRecord) {
        this.applicationContext = applicationContext;
        this.fileController = fileController;
        this.voiceRecordsStorage = voiceRecordsStorage;
        this.mediaSourceFactory = mediaSourceFactory;
        this.chatRecord = chatRecord;
    }

    @Override
    public int getDurationMillis() {
        return chatRecord.getDurationMillis();
    }

    /**
     * Returns false while a download runs, so repeated presses start nothing, and also when
     * content is already loaded or no source exists; returns true when a local copy was found or a
     * download started.
     */
    @Override
    public boolean onPlayFired() {
        if (loading) {
            return false;
        }
        // A loaded file URI counts as missing when its file was removed since loading; a non-file
        // URI is treated as loaded without a check.
        boolean notLoaded = recordContent == null;
        if (shouldCheckFileExists(notLoaded)) {
            File file = asFile(recordContent);
            notLoaded = !file.exists();
        }
        if (notLoaded) {
            notLoaded = startLoadIfRequired();
        }
        return notLoaded;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
        if (callback != null) {
            if (recordContent != null) {
                callback.onSuccess(mediaSourceFactory.create(recordContent));
            } else if (error != null) {
                callback.onError(error);
            } else if (loading) {
                callback.onStartLoad();
            }
            // onIdle ничего не вызываем, это состояние по умолчанию
        }
    }

    @Override
    public void onViewFirstTimeBound() {

    }

    /**
     * A local copy is reported as success synchronously; otherwise the record's chat file is
     * downloaded, and a record with no chat file becomes an error.
     */
    private boolean startLoadIfRequired() {
        File localFile = checkRecordFileExistsLocally();
        if (localFile != null) {
            onSuccessfullyLoaded(localFile);
            return true;
        }

        ChatFile chatFile = chatRecord.getSourceFile();
        if (chatFile != null) {
            return startLoadIfRequired(chatFile);
        }
        onError(new IllegalStateException("Can't load - chat file absent"));
        return false;
    }

    /**
     * Checks in order the record's own source URI when it is a file URI, then the download
     * directory, then the new records directory when it differs.
     */
    private File checkRecordFileExistsLocally() {
        final Uri uri = chatRecord.getSourceUri();
        if (uri != null && isFile(uri)) {
            File file = asFile(uri);
            if (file.exists()) {
                return file;
            }
        }
        final ChatFile chatFile = chatRecord.getSourceFile();
        if (chatFile != null && chatFile.getFilename() != null) {
            // The name must resolve to a direct child of both directories; for example "../x" or
            // "a/b" fails the check and nothing is searched.
            if (!isDirectChild(getRecordsDownloadDir(), chatFile.getFilename())
                    || !isDirectChild(getNewRecordsDir(), chatFile.getFilename())) {
                return null;
            }
            final File outFile = new File(getRecordsDownloadDir(), chatFile.getFilename());
            if (outFile.exists()) {
                return outFile;
            }
            // Skips the second lookup when both directories are the same, since it would check the
            // same path again.
            if (!getNewRecordsDir().equals(getRecordsDownloadDir())) {
                final File newRecordFile = new File(getNewRecordsDir(), chatFile.getFilename());
                if (newRecordFile.exists()) {
                    return newRecordFile;
                }
            }
        }
        return null;
    }

    /**
     * True only for an already loaded file URI, the one case where the file may have disappeared
     * since loading.
     */
    private boolean shouldCheckFileExists(boolean notLoaded) {
        return !notLoaded && recordContent != null && isFile(recordContent);
    }

    private static boolean isFile(Uri uri) {
        return FILE_URI_SCHEME.equals(uri.getScheme());
    }

    private static File asFile(Uri uri) {
        return new File(uri.getPath());
    }

    /**
     * Builds dir/fileName, canonicalizes it to resolve "..", "." and symbolic links, and compares
     * its parent with the canonical dir; any IOException counts as not a child. Example: dir /d
     * with "rec.ogg" gives parent /d and passes.
     */
    private static boolean isDirectChild(File dir, String fileName) {
        try {
            File parent = new File(dir, fileName).getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    private boolean startLoadIfRequired(ChatFile chatFile) {
        final String recordUrl = chatFile.getURL(fileController.getConfig(), chatRecord.getConversationId());
        final String fileName = chatRecord.getSourceFile().getFilename();
        if (fileName == null) {
            onError(new Exception("Record file name absent"));
            return false;
        }
        // Only the download directory is checked here, because the finished file is always written
        // there.
        if (!isDirectChild(getRecordsDownloadDir(), fileName)) {
            onError(new Exception("Invalid record file name"));
            return false;
        }
        // State switches to loading before subscribing, so a callback set during the download
        // receives onStartLoad.
        loading = true;
        error = null;
        recordContent = null;
        if (callback != null) {
            callback.onStartLoad();
        }
        // The subscription is not kept, so the download cannot be cancelled from here and its
        // result updates this loader even after the callback was cleared.
        startLoad(recordUrl, fileName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSuccessfullyLoaded, e -> {
                    // JVM Errors are rethrown instead of being stored; other failures become the
                    // error state.
                    if (e instanceof Error) {
                        throw (Error) e;
                    } else {
                        onError((Exception) e);
                    }
                });
        return true;
    }

    /**
     * Runs on subscribe: the data goes into a temp name first and is renamed at the end, so a
     * partial download never occupies the final name that checkRecordFileExistsLocally looks for.
     */
    private Observable<File> startLoad(String recordUrl, String fileName) {
        return Observable.fromCallable(() -> {
            String tempFileName = replaceExtension(fileName, TEMP_FILE_EXTENSION);
            RecordDownloadSink downloadSink = new RecordDownloadSink(getRecordsDownloadDir(), tempFileName);
            try {
                fileController.download(recordUrl, downloadSink);
            } catch (Throwable e) {
                // resultFile is set only once the sink has opened its file, so a failure before
                // that leaves nothing to delete.
                if (downloadSink.resultFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    downloadSink.resultFile.delete();
                }
                throw e;
            }
            File file = downloadSink.resultFile;
            File renamedFile = new File(getRecordsDownloadDir(), fileName);
            // Temp and final file share a directory, so this is a rename in place; a false result
            // becomes an error and leaves the temp file behind.
            boolean renamed = file.renameTo(renamedFile);
            if (!renamed) {
                throw new Exception("Failed to rename temp file");
            }
            return renamedFile;
        });
    }

    /**
     * Stored as a file URI, which later makes onPlayFired check that the file still exists.
     */
    private void onSuccessfullyLoaded(File file) {
        loading = false;
        error = null;
        final Uri uri = Uri.fromFile(file);
        recordContent = uri;
        if (callback != null) {
            callback.onSuccess(mediaSourceFactory.create(uri));
        }
    }

    /**
     * Clears loaded content, so the next play press tries to load again.
     */
    private void onError(Exception exception) {
        loading = false;
        this.error = exception;
        recordContent = null;
        if (callback != null) {
            callback.onError(exception);
        }
    }

    private File getRecordsDownloadDir() {
        return voiceRecordsStorage.getRecordsDownloadDir(applicationContext);
    }

    private File getNewRecordsDir() {
        return voiceRecordsStorage.getNewRecordsDir(applicationContext);
    }

    /**
     * Replaces everything after the last dot, or appends a dot when there is none. Example:
     * "voice.ogg" gives "voice.tmp", and "voice" also gives "voice.tmp".
     */
    private static String replaceExtension(String fileName, String newExtension) {
        final int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex == -1) {
            return fileName + '.' + newExtension;
        } else {
            return fileName.substring(0, dotIndex + 1) + newExtension;
        }
    }

    /**
     * Download target passed to FileController; it creates its file only when the download opens
     * the stream and records it in resultFile so the caller can rename or delete it.
     */
    private static final class RecordDownloadSink implements DownloadSink {

        private final File recordsDownloadDir;
        private final String fileName;
        File resultFile;

        public RecordDownloadSink(File recordsDownloadDir, String fileName) {
            this.recordsDownloadDir = recordsDownloadDir;
            this.fileName = fileName;
        }

        @Override
        public OutputStream open() throws Exception {
            File file = createFile();
            resultFile = file;
            FileOutputStream outputStream = new FileOutputStream(file);
            return new BufferedOutputStream(outputStream);
        }

        /**
         * Ensures the directory exists and removes a leftover temp file from an earlier attempt,
         * throwing if either step fails.
         */
        private File createFile() throws Exception {
            File recordFilesDir = getRecordsDownloadDir();
            if (!recordFilesDir.exists()) {
                boolean made = recordFilesDir.mkdirs();
                if (!made) {
                    throw new Exception("Failed to create records download directory");
                }
            }
            File file = new File(recordFilesDir, fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (!deleted) {
                    throw new Exception("Failed to create record download file");
                }
            }
            return file;
        }

        private File getRecordsDownloadDir() throws Exception {
            if (!recordsDownloadDir.exists()) {
                boolean made = recordsDownloadDir.mkdirs();
                if (!made) {
                    throw new Exception("Failed to create records directory");
                }
            }
            return recordsDownloadDir;
        }
    }
}

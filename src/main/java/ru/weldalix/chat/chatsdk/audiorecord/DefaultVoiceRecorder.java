/*
 * Records microphone audio as AAC in an MPEG-4 container, into a file whose directory and name
 * come from VoiceRecordsStorage, reusing one MediaRecorder for every recording. The isRecording
 * and recordFile fields are shared state: start sets them, cancel discards the file, and
 * getResultFileInfo stops recording and describes the file. Each of these paths resets the
 * recorder, so start can be called again afterwards. Errors raised by MediaRecorder cancel the
 * current record and reach the error listener as a message.
 */
package ru.weldalix.chat.chatsdk.audiorecord;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.weldalix.chat.chatsdk.ui.FileInfo;

public final class DefaultVoiceRecorder implements VoiceRecorder {

	private static final String RECORD_FILE_EXT = ".aac";
	private static final String RECORD_MIME_TYPE = "audio/aac";

	private final MediaRecorder mediaRecorder = new MediaRecorder();
	private final Context applicationContext;
	private final VoiceRecordsStorage voiceRecordsStorage;

	private boolean isRecording = false;

	private File recordFile;
	private Function1<? super String, Unit> errorListener;

	public DefaultVoiceRecorder(
			final Context applicationContext,
			final VoiceRecordsStorage voiceRecordsStorage
	) {
		this.applicationContext = applicationContext;
		this.voiceRecordsStorage = voiceRecordsStorage;
		// The record is cancelled before the listener hears of the error. The listener field is
		// read when the error arrives, so one set later still applies.
		mediaRecorder.setOnErrorListener((recorder, what, extra) -> {
			cancel();
			if (errorListener != null) {
				final String message = String.format(
						Locale.US, "Error occurred while playing: what=%d, extra=%d", what, extra);
				errorListener.invoke(message);
			}
		});
	}

	@Override
	public void setErrorListener(final Function1<? super String, Unit> errorListener) {
		this.errorListener = errorListener;
	}

	@Override
	public void start(final Function0<Unit> onStarted, final Function1<? super Exception, Unit> onError) {
		// A second start while recording only calls onStarted again and leaves the current record
		// running.
		if (isRecording) {
			onStarted.invoke();
			return;
		}
		try {
			recordFile = prepareFileForNewRecord();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder. setOutputFile(recordFile.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			// A failed setup resets the recorder, deletes the partial file and leaves isRecording
			// false, so start can be retried.
			mediaRecorder.reset();
			if (recordFile != null) {
				recordFile.delete();
			}
			recordFile = null;
			onError.invoke(e);
			return;
		}
		isRecording = true;
		onStarted.invoke();
	}

	@Override
	public boolean isRecording() {
		return isRecording;
	}

	@Override
	public void cancel() {
		if (!isRecording) {
			return;
		}
		// Cleared first, so a repeated cancel, or one made from the error listener, returns early.
		isRecording = false;
		try {
			mediaRecorder.stop();
		} catch (final RuntimeException ignored) {
			// the record is discarded anyway
		}
		mediaRecorder.reset();
		recordFile.delete();
		recordFile = null;
	}

	@Override
	public FileInfo getResultFileInfo() {
		// Returns null when nothing is recording, for example after cancel or a second call.
		if (!isRecording) {
			return null;
		}

		isRecording = false;
		// The field is cleared before stopping, so the recorder ends idle even when stop fails. In
		// that case the file is deleted and the stop exception is rethrown.
		final File recordFile = this.recordFile;
		this.recordFile = null;
		RuntimeException stopException = null;
		try {
			mediaRecorder.stop();
		} catch (final RuntimeException e) {
			stopException = e;
		}
		mediaRecorder.reset();

		if (stopException != null) {
			recordFile.delete();
			throw stopException;
		}

		// The size is read from the file on disk after stop, and the name includes the .aac
		// extension.
		return new FileInfo(
				Uri.fromFile(recordFile),
				recordFile.getName(),
				recordFile.length(),
				RECORD_MIME_TYPE
		);
	}

	private File prepareFileForNewRecord() throws Exception {
		final File recordsDir = getRecordsDir();
		return getFileForNewRecord(recordsDir);
	}

	private File getRecordsDir() throws Exception {
		final File recordsDir = voiceRecordsStorage.getNewRecordsDir(applicationContext);
		// mkdirs is tried only when the directory is missing. If it fails, the exception reaches
		// the catch in start and then onError.
		if (!recordsDir.exists() && !recordsDir.mkdirs()) {
			throw new Exception("Failed to create records directory");
		}
		return recordsDir;
	}

	private File getFileForNewRecord(final File recordsDir) throws Exception {
		final String fileName = voiceRecordsStorage.getNewRecordsFileName() + RECORD_FILE_EXT;
		final File newFile = new File(recordsDir, fileName);
		// An old file with the same name is deleted first. If that deletion fails, start reports
		// an error.
		if (newFile.exists() && !newFile.delete()) {
			throw new Exception("Failed to create record file");
		}
		return newFile;
	}
}

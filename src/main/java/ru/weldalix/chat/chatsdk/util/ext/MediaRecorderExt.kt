/*
 * Sets a MediaRecorder's output target. On API 29 and later every call reuses the same
 * recording.mp3 under filesDir/tmp_media. Below 29 the output is the path "/dev/null".
 */
package ru.weldalix.chat.chatsdk.util.ext

import android.content.Context
import android.media.MediaRecorder
import android.os.Build

import java.io.File

internal fun MediaRecorder.setOutputFile(context: Context) {
    if (Build.VERSION.SDK_INT >= 29) {
        var directory = File(context.filesDir, "tmp_media")
        if (!directory.exists()) {
            // mkdir creates only this one directory level inside filesDir.
            directory.mkdir()
        }

        directory = File(directory, "recording.mp3")

        setOutputFile(directory)
    } else {
        setOutputFile("/dev/null")
    }
}

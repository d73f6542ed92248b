package ru.weldalix.chat.chatsdk.util

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException

internal object AndroidFileUtils {

    /**
     * The app's own Pictures directory (external files, or internal files when there is no external
     * storage), created if missing. The image viewer keeps its downloaded images here.
     */
    @Throws(IOException::class)
    fun getPicturesExternalPath(context: Context?): File {
        context ?: throw IOException("No context for the pictures directory")
        val directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: File(context.filesDir, Environment.DIRECTORY_PICTURES)
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Failed to create directory $directory")
        }
        return directory
    }
}

/*
 * Creates an empty, uniquely named file in an app-private directory and returns a FileProvider
 * content Uri for it, or null if any step fails. The root is the external files directory for
 * rootDirType, falling back to internal filesDir. directoryName is created under that root. The
 * file name prefix is the current time formatted with fileMask.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.weldalix.chat.chatsdk.util.Utils

internal class FilesDatasource(
    private val applicationContext: Context
) : IFilesDatasource {
    override fun createNewFile(
        directoryName: String,
        fileMask: String,
        fileSuffix: String?,
        rootDirType: String?
    ): Uri? =
        createFile(
            applicationContext,
            directoryName,
            fileMask,
            fileSuffix,
            rootDirType
        )?.let { getFileUriFromFileProvider(applicationContext, it) }

    private fun getFileUriFromFileProvider(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, Utils.getFileProviderAuthority(context), file)

    private fun createFile(
        context: Context,
        directoryName: String,
        fileMask: String,
        fileSuffix: String?,
        rootDirType: String?
    ): File? {
        return getRootDirectory(context, rootDirType)?.let { root ->
            createDataDirectory(root, directoryName)?.let { dir ->
                try {
                    val fileName = SimpleDateFormat(fileMask, Locale.getDefault()).format(Date())
                    // createTempFile appends random digits and fileSuffix, or ".tmp" when the
                    // suffix is null, so two calls in the same second still get distinct files.
                    // The prefix must be at least three characters long.
                    File.createTempFile(fileName, fileSuffix, dir)
                } catch (e: IOException) {
                    null
                }
            }
        }
    }

    private fun getRootDirectory(context: Context, dirType: String?): File? {
        return (tryCreateExternalRootDirectory(context, dirType) ?: context.filesDir).let {
            // mkdirs returns false when the directory already exists, so exists() separates that
            // case from a real failure.
            if (it != null && !(it.mkdirs() || it.exists())) {
                null
            } else {
                it
            }
        }
    }

    private fun tryCreateExternalRootDirectory(context: Context, dirType: String?): File? {
        return context.getExternalFilesDir(dirType)
    }

    private fun createDataDirectory(rootDirectory: File?, directoryName: String): File? {
        val path = "$rootDirectory/$directoryName"
        val subDir = File(path)
        return if (!(subDir.mkdirs() || subDir.exists())) {
            null
        } else {
            subDir
        }
    }
}

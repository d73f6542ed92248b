/*
 * Creates a new file from a directory name, file mask, optional suffix and optional root directory
 * type, returning its Uri or null.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments

import android.net.Uri

internal interface IFilesDatasource {
    fun createNewFile(directoryName: String, fileMask: String, fileSuffix: String?, rootDirType: String?): Uri?
}

package ru.weldalix.chat.chatsdk.datasources

import android.net.Uri
import ru.weldalix.chat.chatsdk.ui.FileInfo

/**
 * Null means the uri's metadata could not be queried, or holds no row with a size and a name.
 */
internal interface IFileInfoDatasource {fun getFileInfo(uri: Uri): FileInfo?}

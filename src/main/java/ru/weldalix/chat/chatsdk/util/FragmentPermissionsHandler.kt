package ru.weldalix.chat.chatsdk.util

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

/**
 * Обработчик запроса разрешений. Создает новый Launcher и запрашивает нужные разрешения.
 *
 * @param fragment Компонент, для которого запускается Launcher.
 * @param permissionsList Список требуемых разрешений.
 * @param allGrantedCallback Действия при условии, что все разрешения получены.
 * @param someDeniedCallback Действия при условии, что хоть одно разрешение не получено.
 */
internal class FragmentPermissionsHandler(
    fragment: Fragment,
    private val permissionsList: Array<String>?,
    private val allGrantedCallback: () -> Unit,
    private val someDeniedCallback: () -> Unit
) {

    /**
     * registerForActivityResult must run before the fragment is created, so build this handler
     * during fragment initialization or onCreate.
     */
    private val permissionListener =
        fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
            if (r.all { it.value }) {
                allGrantedCallback()
            } else {
                someDeniedCallback()
            }
        }

    fun requirePermissions() {
        // A null list skips the request and counts as granted; an empty array still launches.
        if (permissionsList == null) {
            allGrantedCallback()
        } else {
            permissionListener.launch(permissionsList)
        }
    }
}

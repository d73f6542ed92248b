package ru.weldalix.chat.chatsdk.fragment.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import ru.weldalix.chat.chatsdk.R

/**
 * Tells the user that location is off. "Settings" posts the fragment result "requestKey" with
 * action 0 under "actionKey", and the caller opens the location settings.
 */
class LocationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.nchat_location_dialog_title)
            .setMessage(R.string.nchat_location_dialog_message)
            .setPositiveButton(R.string.nchat_location_dialog_settings) { _, _ ->
                parentFragmentManager.setFragmentResult(REQUEST_KEY, Bundle().apply { putInt(ACTION_KEY, ACTION_OPEN_SETTINGS) })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

    companion object {
        private const val REQUEST_KEY = "requestKey"
        private const val ACTION_KEY = "actionKey"
        private const val ACTION_OPEN_SETTINGS = 0
    }
}

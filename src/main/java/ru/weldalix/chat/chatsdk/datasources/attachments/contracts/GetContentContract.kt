/*
 * An activity-result contract that opens the system content picker for one MIME type and maps the
 * result to GetContentResult.
 */
package ru.weldalix.chat.chatsdk.datasources.attachments.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import ru.weldalix.chat.chatsdk.datasources.attachments.GetContentCanceled
import ru.weldalix.chat.chatsdk.datasources.attachments.GetContentOk
import ru.weldalix.chat.chatsdk.datasources.attachments.GetContentResult

/**
 * Picks openable content of the given MIME type.
 */
internal class GetContentContract : ActivityResultContract<String, GetContentResult>() {

    override fun createIntent(context: Context, input: String): Intent =
        Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input)

    /**
     * Only RESULT_OK gives GetContentOk, whose Uri is null when the result intent has no data; any
     * other code, including the user backing out, gives GetContentCanceled.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): GetContentResult =
        if (resultCode == Activity.RESULT_OK) GetContentOk(intent?.data) else GetContentCanceled
}

/*
 * A FileUploadView whose init inflates the prechat attachment layout into itself and binds the
 * inherited views: the name, thumbnail, progress bar and remove control.
 */
package ru.weldalix.chat.chatsdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import ru.weldalix.chat.chatsdk.R

class PrechatUploadView : FileUploadView {

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * findViewById returns null for any id that is missing from the inflated layout.
     */
    override fun init() {
        LayoutInflater.from(context).inflate(R.layout.nchat_prechat_attachment, this, true)
        fileName = findViewById(R.id.attachment_file_name)
        imageThumb = findViewById(R.id.attachment_thumb)
        progressBar = findViewById(R.id.attachment_progress)
        removeAttach = findViewById(R.id.remove_attach)
    }
}

/*
 * Chat attachment menu built once at construction from the android:entries array of the
 * ChatMenuItems styleable. Each entry name selects a fixed item layout, which is inflated and
 * appended in entry order. Each item gets a click handler that forwards to the matching listener.
 * Listeners are supplied later through the setters and are looked up only when an item is tapped.
 */
package ru.weldalix.chat.chatsdk.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import ru.weldalix.chat.chatsdk.R

class ChatMenuItemsList : LinearLayout {

    private var menuItemPhotoClickListener: (() -> Unit)? = null
    private var menuItemVideoClickListener: (() -> Unit)? = null
    private var menuItemDocumentClickListener: (() -> Unit)? = null
    private var menuItemLocationClickListener: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs, defStyleAttr)
    }

    /**
     * Needs attrs that carry at least one entry. With null attrs, getMenuItemsList returns an
     * empty list and inflateMenuItems throws.
     */
    fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        inflateMenuItems(this, getMenuItemsList(context, attrs, defStyleAttr))
    }

    private fun inflateMenuItems(chatMenuLayout: LinearLayout, menuItemsList: List<String>) {
        // An empty entries array is rejected rather than producing an empty menu.
        if (menuItemsList.isEmpty()) {
            throw UnsupportedOperationException("Trying to inflate chat menu items with empty list of items. " +
                "To inflate need at least 1 element in android:entries attribute in chat menu items layout style.")
        }
        menuItemsList.forEach { elementId ->
            when (elementId) {
                PHOTO_ITEM_ID -> {
                    // The lambda reads the field when tapped, so a listener set after construction
                    // still takes effect. A null listener does nothing.
                    val photoMenuItem = inflateMenuItem(R.layout.chat_menu_item_photo) {
                        menuItemPhotoClickListener?.invoke()
                    }
                    chatMenuLayout.addView(photoMenuItem)
                }

                VIDEO_ITEM_ID -> {
                    val videoMenuItem = inflateMenuItem(R.layout.chat_menu_item_video) {
                        menuItemVideoClickListener?.invoke()
                    }
                    chatMenuLayout.addView(videoMenuItem)
                }

                DOCUMENT_ITEM_ID -> {
                    val documentMenuItem = inflateMenuItem(R.layout.chat_menu_item_document) {
                        menuItemDocumentClickListener?.invoke()
                    }
                    chatMenuLayout.addView(documentMenuItem)
                }

                LOCATION_ITEM_ID -> {
                    val locationMenuItem = inflateMenuItem(R.layout.chat_menu_item_location) {
                        menuItemLocationClickListener?.invoke()
                    }
                    chatMenuLayout.addView(locationMenuItem)
                }

                else -> throw UnsupportedOperationException("Trying to inflate chat menu item with unknown id: '$elementId'. " +
                    "Allowed items: photo, video, document, location.")
            }
        }
    }

    private fun inflateMenuItem(@LayoutRes layoutId: Int, onClick: () -> Unit): View {
        // With a null root, the item's own layout_ attributes are ignored, so addView gives it
        // this LinearLayout's default LayoutParams.
        val inflatedView = inflate(context, layoutId, null)
        inflatedView.setOnClickListener { onClick() }
        return inflatedView
    }

    private fun getMenuItemsList(context: Context?, attrs: AttributeSet?, defStyle: Int): List<String> {
        val menuItems = mutableListOf<String>()
        // Load attributes
        if (attrs != null) {
            // Values are resolved from the XML attributes, a style set there, or the theme
            // attribute defStyle. defStyleRes is passed as 0.
            val a = context!!.theme.obtainStyledAttributes(
                attrs, R.styleable.ChatMenuItems, defStyle, 0
            )
            try {
                // getTextArray returns null when entries is absent, which leaves the list empty.
                // Each CharSequence is turned into a plain String for matching.
                a.getTextArray(R.styleable.ChatMenuItems_android_entries)?.forEach {
                    menuItems += it.toString()
                }
            } finally {
                // Recycling in finally returns the TypedArray even if reading throws.
                a.recycle()
            }
        }
        return menuItems
    }

    fun setMenuItemPhotoClickListener(menuItemPhotoClickListener: (() -> Unit)?) {
        this.menuItemPhotoClickListener = menuItemPhotoClickListener
    }

    fun setMenuItemVideoClickListener(menuItemVideoClickListener: (() -> Unit)?) {
        this.menuItemVideoClickListener = menuItemVideoClickListener
    }

    fun setMenuItemDocumentClickListener(menuItemDocumentClickListener: (() -> Unit)?) {
        this.menuItemDocumentClickListener = menuItemDocumentClickListener
    }

    fun setMenuItemLocationClickListener(menuItemLocationClickListener: (() -> Unit)?) {
        this.menuItemLocationClickListener = menuItemLocationClickListener
    }

    /**
     * These are the entry names accepted in android:entries, and each maps to one item layout.
     */
    companion object {
        private const val PHOTO_ITEM_ID = "photo"
        private const val VIDEO_ITEM_ID = "video"
        private const val DOCUMENT_ITEM_ID = "document"
        private const val LOCATION_ITEM_ID = "location"
    }
}

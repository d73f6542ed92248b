/*
 * A full-screen overlay menu for choosing an attachment type. init inflates the layout into this
 * view and wires the backdrop, the cancel button and the four attachment items; each handler runs
 * its optional callback and then hides the menu. showMenu slides the panel in and reveals the
 * backdrop as that animation starts. hideMenu plays the exit animation and sets the panel and the
 * root to GONE only when it ends, while the backdrop runs its own animation and goes GONE at the
 * end of that. Callbacks live in nullable fields set through the setters; a null callback makes
 * the tap only hide the menu.
 */
package ru.weldalix.chat.chatsdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.view.ChatMenuItemsList

/**
 * A class that shows the default menu.
 */
class ChatMenu : FrameLayout {
    /**
     * inflate with attachToRoot set to true returns the root, so this holds the ChatMenu itself,
     * and menuIsVisible reads this view's own visibility.
     */
    private lateinit var rootLayout: View

    /**
     * The backdrop behind the panel; tapping it counts as a cancel, the same as the cancel button.
     */
    private lateinit var layoutBackground: FrameLayout

    /**
     * Every constructor calls init, so the lateinit views and listeners are set before showMenu or
     * hideMenu can touch them; without it those calls would throw.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    fun init() {
        val inflater = LayoutInflater.from(context)
        rootLayout = inflater.inflate(R.layout.nchat_item_chat_menu, this, true)
        layoutBackground = findViewById(R.id.nchat_item_chat_menu_background)
        // The cancel callback, if any, runs before hideMenu starts, so it sees the menu still
        // visible.
        layoutBackground.setOnClickListener { v: View? ->
            if (menuCancelListener != null) {
                menuCancelListener!!.invoke()
            }
            hideMenu()
        }
        chatMenuLayout = findViewById(R.id.nchat_item_chat_menu_layout)
        chatMenuItemsList = findViewById(R.id.chat_menu_items_list)
        // All four attachment items follow the same order: callback first, then hide. None of them
        // calls the cancel callback.
        chatMenuItemsList.setMenuItemPhotoClickListener {
            if (menuItemPhotoClickListener != null) {
                menuItemPhotoClickListener!!.invoke()
            }
            hideMenu()
        }
        chatMenuItemsList.setMenuItemVideoClickListener {
            if (menuItemVideoClickListener != null) {
                menuItemVideoClickListener!!.invoke()
            }
            hideMenu()
        }
        chatMenuItemsList.setMenuItemDocumentClickListener {
            if (menuItemDocumentClickListener != null) {
                menuItemDocumentClickListener!!.invoke()
            }
            hideMenu()
        }
        chatMenuItemsList.setMenuItemLocationClickListener {
            if (menuItemLocationClickListener != null) {
                menuItemLocationClickListener!!.invoke()
            }
            hideMenu()
        }
        // The cancel button behaves exactly like a tap on the backdrop.
        cancel = findViewById<Button>(R.id.nchat_item_chat_menu_cancel)
        cancel.setOnClickListener { v: View? ->
            if (menuCancelListener != null) {
                menuCancelListener!!.invoke()
            }
            hideMenu()
        }
    }

    private lateinit var chatMenuLayout: LinearLayout
    private lateinit var cancel: Button

    /**
     * The menu of attachment types: photo, video, document, location
     */
    private lateinit var chatMenuItemsList: ChatMenuItemsList

    /**
     * These stay null until a setter is called; the handlers in init check for null before
     * invoking.
     */
    private var menuItemPhotoClickListener: (() -> Unit)? = null
    private var menuItemVideoClickListener: (() -> Unit)? = null
    private var menuItemDocumentClickListener: (() -> Unit)? = null
    private var menuItemLocationClickListener: (() -> Unit)? = null
    private var menuCancelListener: (() -> Unit)? = null

    /**
     * Displays the chat menu
     */
    fun showMenu() {
        // The panel and the root become VISIBLE at once. The backdrop becomes VISIBLE only when
        // the panel animation actually starts.
        val animation = AnimationUtils.loadAnimation(context, R.anim.pull_in_up)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                layoutBackground.startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.alfa_hide
                    )
                )
                layoutBackground.visibility = VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
        })
        chatMenuLayout.startAnimation(animation)
        chatMenuLayout.visibility = VISIBLE
        rootLayout.visibility = VISIBLE
    }

    /**
     * Checks if the menu is visible or not.
     *
     * @return `true` if menu is visible, `false` if not.
     */
    fun menuIsVisible(): Boolean {
        // This stays true for the whole hide animation, because hideMenu sets the root to GONE
        // only in onAnimationEnd.
        return rootLayout.visibility == VISIBLE
    }

    /**
     * Dismisses the chat menu.
     */
    fun hideMenu() {
        // Nothing is hidden right away. Visibility changes wait for the animation callbacks below,
        // so the menu can still receive taps until they fire.
        val animation = AnimationUtils.loadAnimation(context, R.anim.push_out_down)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                layoutBackground.startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.alfa_show
                    ).apply {
                        this.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) {
                                //not-used
                            }

                            // The backdrop is removed when its own animation ends, which does not
                            // depend on when the panel animation ends.
                            override fun onAnimationEnd(animation: Animation) {
                                layoutBackground.visibility = GONE
                            }

                            override fun onAnimationRepeat(animation: Animation) {
                                //not-used
                            }
                        })
                })

            }

            // Hiding the root here is what makes menuIsVisible return false.
            override fun onAnimationEnd(animation: Animation) {
                chatMenuLayout.visibility = GONE
                rootLayout.visibility = GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        chatMenuLayout.startAnimation(animation)
    }

    /**
     * Each setter replaces any earlier callback; passing null removes it.
     */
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

    fun setMenuCancelListener(menuCancelListener: (() -> Unit)?) {
        this.menuCancelListener = menuCancelListener
    }
}

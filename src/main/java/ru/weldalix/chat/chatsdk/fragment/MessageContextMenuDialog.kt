/*
 * Shows a message context menu as a dialog placed next to the touch point. newInstance packs the
 * touch coordinates and button names into arguments. When the view is created, the window is
 * positioned from those arguments, and after inflation the listed buttons are made visible and
 * wired to menuButtonClickedListener. The menu opens toward the screen half with more room, and
 * the dim behind the window is cleared. Each click reports its MenuButtonType to the listener and
 * then dismisses the dialog.
 */
package ru.weldalix.chat.chatsdk.fragment

import android.app.Dialog
import android.graphics.Point
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import kotlin.math.roundToInt
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.util.Utils

/**
 * Класс, описывающий диалог контекстного меню сообщения (события) в списке.
 */
class MessageContextMenuDialog : DialogFragment() {

    /**
     * Set by the host before any clicks happen; if it is null, a click only dismisses the dialog.
     */
    var menuButtonClickedListener: ((MenuButtonType) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // This can run here because DialogFragment has already built the dialog through
        // onCreateDialog before onCreateView. That lets the window be adjusted before the content
        // is inflated.
        prepareWindowCoordinates()

        return inflater.inflate(R.layout.nchat_fragment_message_context_menu, container, false)
    }

    private fun prepareWindowCoordinates() {
        this.dialog?.let { dialog ->
            dialog.window?.let { window ->

                val width = getScreenWidth(window.windowManager)
                // A touch right of centre makes the menu grow leftward from the touch point
                // instead of running off the right edge.
                val isInflateToTheLeft = isRightSideOfScreen(
                    requireArguments().getFloat(TOUCH_POS_X),
                    width
                )

                window.run {
                    // With END gravity the window's x offset is measured from the right edge. That
                    // is why calculateXPosition subtracts the touch x from the width in that case.
                    setGravity(Gravity.TOP or if (isInflateToTheLeft) Gravity.END else Gravity.START)
                    clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                }

                with(window.attributes) {
                    x = calculateXPosition(
                        requireArguments().getFloat(TOUCH_POS_X),
                        width,
                        isInflateToTheLeft
                    )
                    y = calculateYPosition(requireArguments().getFloat(TOUCH_POS_Y))
                    window.attributes = this
                }
            }
        }
    }

    private fun getScreenWidth(windowManager: WindowManager): Int {
        val displaySize = Point()
        windowManager.defaultDisplay.getSize(displaySize)

        return displaySize.x
    }

    /**
     * width / 2 is integer division: for width 1081 the midpoint is 540, so a touch at 540.5
     * counts as the right side.
     */
    private fun isRightSideOfScreen(touchPosX: Float, width: Int): Boolean = touchPosX > (width / 2)

    private fun calculateXPosition(
        touchPosX: Float,
        width: Int,
        isInflateToTheLeft: Boolean
    ): Int =
        if (isInflateToTheLeft) {
            // Example: with width 1080, touch x 800 gives 280, the distance from the right edge,
            // so the menu's right side lands at the touch. A touch at x 300 instead keeps 300 as
            // the offset from the left edge.
            width.minus(touchPosX).roundToInt()
        } else {
            touchPosX.roundToInt()
        }

    /**
     * Lifts the menu above the touch by DEFAULT_Y_PARALLAX_COUNT_IN_DP converted to pixels. A
     * touch closer to the top than that offset gives a negative y.
     */
    private fun calculateYPosition(touchPosY: Float): Int =
        touchPosY.minus(Utils.dp2px(resources, DEFAULT_Y_PARALLAX_COUNT_IN_DP)).roundToInt()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        setupCallbacks(view)

        showButtons(view, requireArguments().getStringArray(NEED_TO_SHOW_BUTTONS_LIST))
    }

    private fun setupCallbacks(view: View) {
        view.findViewById<View>(R.id.message_reply_button)
            .setOnClickListener {
                menuButtonClickedListener?.invoke(MenuButtonType.REPLY)
                dismiss()
            }

        view.findViewById<View>(R.id.message_copy_button)
            .setOnClickListener {
                menuButtonClickedListener?.invoke(MenuButtonType.COPY)
                dismiss()
            }

        view.findViewById<View>(R.id.message_resend_button)
            .setOnClickListener {
                menuButtonClickedListener?.invoke(MenuButtonType.RESEND)
                dismiss()
            }

        view.findViewById<View>(R.id.message_delete_button)
            .setOnClickListener {
                menuButtonClickedListener?.invoke(MenuButtonType.DELETE)
                dismiss()
            }
    }

    private fun showButtons(view: View, needToShowButtonsList: Array<String>?) {
        // Fails fast with a RuntimeException when the arguments hold no buttons, so an empty menu
        // is never shown.
        if (needToShowButtonsList.isNullOrEmpty()) {
            throw RuntimeException("Trying to inflate context menu dialog with null or empty buttons list.")
        }

        // Names are expected to be enum names written by newInstance; valueOf throws
        // IllegalArgumentException for any other string. Only the listed buttons are set visible
        // here.
        needToShowButtonsList.forEach { listButtonType ->
            when (MenuButtonType.valueOf(listButtonType)) {
                MenuButtonType.REPLY -> view.findViewById<View>(R.id.message_reply_button)
                    .setVisibility(View.VISIBLE)
                MenuButtonType.COPY -> view.findViewById<View>(R.id.message_copy_button)
                    .visibility = View.VISIBLE
                MenuButtonType.RESEND -> view.findViewById<View>(R.id.message_resend_button)
                    .visibility = View.VISIBLE
                MenuButtonType.DELETE -> view.findViewById<View>(R.id.message_delete_button)
                    .visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val typedValue = TypedValue()
        // The dialog theme comes from the nchat_message_context_menu_dialog_theme attribute of the
        // current theme. References are resolved so that resourceId holds the style id.
        requireContext().theme.resolveAttribute(
            R.attr.nchat_message_context_menu_dialog_theme,
            typedValue,
            true
        )

        return Dialog(requireContext(), typedValue.resourceId)
    }

    companion object {

        const val TOUCH_POS_X = "TOUCH_POS_X"
        const val TOUCH_POS_Y = "TOUCH_POS_Y"
        const val NEED_TO_SHOW_BUTTONS_LIST = "NEED_TO_SHOW_BUTTONS_LIST"
        const val DEFAULT_Y_PARALLAX_COUNT_IN_DP = 24.0F

        /**
         * Создаёт новый экземпляр этого диалога.
         *
         * @param touchPosX Позиция Х нажатия на сообщение, для которого вызван контекстное меню.
         * @param touchPosY Позиция Y нажатия на сообщение, для которого вызван контекстное меню.
         * @param needToShowButtonsList Список кнопок, которые нужно показывать в контекстном меню.
         *
         * @return Новый экземпляр диалога для контекстного меню.
         */
        fun newInstance(
            touchPosX: Float,
            touchPosY: Float,
            needToShowButtonsList: List<MenuButtonType>
        ): MessageContextMenuDialog {
            val fragment = MessageContextMenuDialog()
            val args = Bundle()
            args.putFloat(TOUCH_POS_X, touchPosX)
            args.putFloat(TOUCH_POS_Y, touchPosY)

            // Buttons are stored by enum name in a String array, which showButtons turns back into
            // MenuButtonType with valueOf.
            val needToShowButtonsTypesList = mutableListOf<String>()

            needToShowButtonsList.forEach { listButtonType ->
                needToShowButtonsTypesList.add(listButtonType.name)
            }

            args.putStringArray(NEED_TO_SHOW_BUTTONS_LIST, needToShowButtonsTypesList.toTypedArray())
            fragment.arguments = args

            return fragment
        }
    }
}

/*
 * Renders chat messages that carry answer buttons, on top of the shared message binding of
 * ChatMessageBinder. Two theme attributes are read once at construction: a button-count limit and
 * whether buttons are laid out horizontally. newViewHolder builds the row layout, and in
 * horizontal mode it also inflates the stub that holds horizontal buttons. On each bind, the base
 * binding runs first. The holder's button containers are then emptied and refilled with either one
 * Button per entry or a single SearchableSpinner. A button click or a spinner selection passes the
 * message id, text, value and url to buttonClickListener.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView

import com.squareup.picasso.Picasso

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.dto.request.ChatReplyRequest
import ru.weldalix.chat.chatsdk.controller.file.FileController
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageButton
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithButtonsHolder
import ru.weldalix.chat.chatsdk.ui.view.searchablespinner.SearchableSpinner
import ru.weldalix.chat.chatsdk.util.ext.getValueBoolOrError
import ru.weldalix.chat.chatsdk.util.ext.getValueIntOrError

class ChatMessageWithButtonsBinder(
    activityContext: Activity,
    config: Config,
    picasso: Picasso,
    private val buttonClickListener: (Long, String, String, String?) -> Unit,
    fileController: FileController,
    fromOperator: Boolean,
    isTimeStatusInsideBubble: Boolean,
    isOperatorNameInsideBubble: Boolean,
    areMessagesGroupedByDate: Boolean,
    onMessageClick: ((ChatEvent, Float, Float) -> Unit)?,
    getMessageLoaded : ((ChatReplyRequest) -> ChatEvent?)?,
    setReplyMessageFocused: ((ChatReplyRequest) -> Unit)?
) : ChatMessageBinder(
    activityContext, config, picasso, fileController,
    fromOperator, isTimeStatusInsideBubble, isOperatorNameInsideBubble,
    areMessagesGroupedByDate, onMessageClick, getMessageLoaded, setReplyMessageFocused
) {

    private val numberButtonsInDropdownList: Int
    private val buttonsInMessageArrangementHorizontal: Boolean
    private val layoutInflater: LayoutInflater

    init {
        // Read from the activity theme once per binder. With a value of 3, a message with 3
        // buttons shows them directly, while one with 4 gets a dropdown.
        numberButtonsInDropdownList = TypedValue().getValueIntOrError(
            activityContext,
            R.attr.nchat_number_buttons_into_message_dropdown_list
        )
        buttonsInMessageArrangementHorizontal = TypedValue().getValueBoolOrError(
            activityContext,
            R.attr.nchat_horizontal_arrangement_buttons_into_message
        )
        // A single inflater is shared by newViewHolder, the button and spinner inflation, and the
        // spinner adapter.
        layoutInflater = LayoutInflater.from(activityContext)
    }

    override fun newViewHolder(parent: ViewGroup): MessageHolder {
        val view = layoutInflater.inflate(R.layout.nchat_item_chat_message_buttons, parent, false)

        super.inflateTimeStatusView(view)
        super.inflateOperatorNameView(view)

        // The horizontal container is inflated from its ViewStub only in horizontal mode. In
        // vertical mode the holder's horizontalButtonsHolder can be null, and binding checks for
        // that.
        if (buttonsInMessageArrangementHorizontal) {
            inflateHorizontalButtonsHolderView(view)
        }

        return MessageWithButtonsHolder(view)
    }

    override fun bindViewHolder(holder: MessageHolder, item: ChatMessage, position: Int) {
        // The casts assume the holder came from this binder's newViewHolder and the item is a
        // ChatMessageWithButtons. Any other pairing throws ClassCastException.
        super.bindViewHolder(holder, item, position)
        bindViewHolder(
            holder as MessageWithButtonsHolder,
            item as ChatMessageWithButtons
        )
    }

    private fun bindViewHolder(
        holder: MessageWithButtonsHolder,
        chatMessageWithButtons: ChatMessageWithButtons
    ) {
        // Holders are recycled, so buttons left from the previously bound message are removed
        // first. When buttons are disabled, the containers simply stay empty.
        clearHolder(holder)
        if (chatMessageWithButtons.isButtonsEnabled) {
            val buttonList = chatMessageWithButtons.buttonList
            val messageId = chatMessageWithButtons.id

            // Up to the configured limit buttons are shown directly, otherwise as a dropdown list
            if (buttonList.size <= numberButtonsInDropdownList) {
                if (buttonsInMessageArrangementHorizontal) {
                    // If the horizontal container was never inflated, no buttons are added and
                    // binding stops here.
                    val horizontalButtonsHolder = holder.horizontalButtonsHolder ?: return
                    inflateCommonButtons(
                        horizontalButtonsHolder,
                        R.layout.nchat_in_message_horizontal_button,
                        buttonList,
                        messageId
                    )
                } else {
                    inflateCommonButtons(
                        holder.verticalButtonsHolder,
                        R.layout.nchat_in_message_vertical_button,
                        buttonList,
                        messageId
                    )
                }
            } else {
                // The dropdown always goes into the vertical container, whatever the arrangement
                // setting.
                inflateDropdownButtonList(holder.verticalButtonsHolder, buttonList, messageId)
            }
        }
    }

    private fun clearHolder(holder: MessageWithButtonsHolder) {
        holder.verticalButtonsHolder.removeAllViews()
        holder.horizontalButtonsHolder?.removeAllViews()
    }

    private fun inflateHorizontalButtonsHolderView(view: View) {
        view.findViewById<ViewStub>(R.id.horizontal_buttons_holder).inflate()
    }

    private fun inflateCommonButtons(
        holder: ViewGroup,
        buttonLayout: Int,
        buttonList: List<ChatMessageButton>,
        messageId: Long
    ) {
        for (button in buttonList) {
            // Each button is inflated with attachToRoot false, so the holder's layout params
            // apply, and is then added explicitly. Buttons appear in list order.
            val buttonView = inflateButton(holder, buttonLayout)
            setupButton(buttonView, button, messageId)
            holder.addView(buttonView)
        }
    }

    private fun inflateButton(holder: ViewGroup, buttonLayout: Int): Button =
        layoutInflater.inflate(buttonLayout, holder, false) as Button

    private fun setupButton(
        buttonView: Button,
        chatMessageButton: ChatMessageButton,
        messageId: Long
    ) {
        buttonView.text = chatMessageButton.text

        // The lambda captures this button and the message id, so each view reports its own values.
        // The url may be null.
        buttonView.setOnClickListener {
            buttonClickListener.invoke(
                messageId,
                chatMessageButton.text,
                chatMessageButton.value,
                chatMessageButton.url
            )
        }
    }

    private fun inflateDropdownButtonList(
        holder: ViewGroup,
        buttonList: List<ChatMessageButton>,
        messageId: Long
    ) {
        val spinner = inflateDropdownList(holder)
        setupDropdownList(spinner, buttonList, messageId)
        holder.addView(spinner)
    }

    private fun inflateDropdownList(holder: ViewGroup) =
        layoutInflater.inflate(
            R.layout.nchat_item_chat_attribute_searchable_spinner,
            holder,
            false
        ) as SearchableSpinner

    private fun setupDropdownList(
        dropdownListView: SearchableSpinner,
        buttonList: List<ChatMessageButton>,
        messageId: Long
    ) {
        // The title and close-button texts come from string resources of the activity.
        dropdownListView.setTitle(activityContext.getString(R.string.nchat_dropdown_hint))
        dropdownListView.setPositiveButton(activityContext.getString(R.string.nchat_dropdown_close))

        // The adapter is built from button texts in buttonList order, so a spinner position
        // indexes buttonList directly.
        val list = buttonList.map { it.text }

        // The -1 resource id is never read by the overridden getView and getDropDownView, which
        // inflate their own layouts.
        dropdownListView.setAdapter(
            StringSpinnerAdapter(
                layoutInflater,
                activityContext,
                -1,
                list
            )
        )

        dropdownListView.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                // The position maps back to the same button as in the direct layout. The callback
                // receives the same four values a button click would send.
                buttonList[position].run {
                    buttonClickListener.invoke(messageId, text, value, url)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })
    }

    /**
     * Shows plain strings, using one layout for the closed spinner and another for the open list.
     */
    private class StringSpinnerAdapter constructor(
        private val layoutInflater: LayoutInflater,
        context: Context,
        resource: Int,
        values: List<String>
    ) : ArrayAdapter<String>(context, resource, values) {

        /**
         * convertView is ignored, so every call inflates a fresh item view.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view =
                layoutInflater.inflate(R.layout.nchat_prechat_dropdown_item, parent, false)
            view as TextView
            view.text = getItem(position)
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): TextView {
            val view =
                layoutInflater.inflate(R.layout.nchat_prechat_dropdown_selected, parent, false)
            view as TextView
            view.text = getItem(position)
            return view
        }

    }
}

/*
 * Carries out the context-menu choice for one chat event. The dialog reports a MenuButtonType, and
 * this function routes it to the fragment's input controller and input view, to the clipboard, or
 * to ChatController. REPLY and COPY act on whatever event they are given. RESEND and DELETE act
 * only on FakeEvent instances and otherwise do nothing.
 */
package ru.weldalix.chat.chatsdk.fragment

import android.widget.Toast
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.event.ChatDialogEventDirection
import ru.weldalix.chat.chatsdk.controller.ChatController
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.FakeEvent
import ru.weldalix.chat.chatsdk.util.Utils

/**
 * Действие на основании клика по кнопке в MessageContextMenuDialog.
 */
internal class MenuButtonClickAction(
    private val chatEvent: ChatEvent,
    private val chatController: ChatController,
    private val fragment: ChatConversationFragment
) : (MenuButtonType) -> Unit {

    override fun invoke(menuButtonClickedType: MenuButtonType) {

        when (menuButtonClickedType) {

            MenuButtonType.REPLY -> {
                // Events not from the visitor are labelled with the operator account's showName,
                // falling back to the default operator string when there is no account or name.
                // Visitor events always get the default user name.
                val targetReplyName =
                    if (chatEvent.direction != ChatDialogEventDirection.FROM_VISITOR) {
                        chatController.getOperatorAccount()
                            ?.showName
                            ?: fragment.getString(R.string.nchat_reply_operator_default_name)
                    } else {
                        fragment.getString(R.string.nchat_reply_user_default_name)
                    }

                fragment.inputController?.replyId = chatEvent.id

                fragment.inputView?.showReplyView(
                    targetReplyName,
                    chatEvent
                ) ?: return
            }

            MenuButtonType.COPY -> {
                // Without an attached context nothing is copied and no toast appears.
                val context = fragment.context ?: return
                // The cast assumes COPY is only offered for ChatMessage events; any other event
                // type throws ClassCastException here.
                Utils.copyTextToClipboard(
                    context,
                    "ncc-chat message text",
                    (chatEvent as ChatMessage).text
                )

                val copyPasteSuccessMessage = fragment.resources
                    .getString(R.string.nchat_context_menu_success_copy_text)

                Toast.makeText(context, copyPasteSuccessMessage, Toast.LENGTH_SHORT).show()
            }

            MenuButtonType.RESEND -> {
                if (chatEvent is FakeEvent) {
                    chatController.resendMessage(chatEvent, null, null)
                    fragment.scrollToBottom()
                }
            }

            MenuButtonType.DELETE -> {

                if (chatEvent is FakeEvent) {
                    // The failed message is removed from the input controller's resend queue
                    // first. The controller is then told to delete it by guid, so the deleted
                    // event does not remain queued for resending.
                    fragment.inputController?.deleteFailedMessageFromResendQueue(chatEvent)
                    chatController.onMessageSubmitDelete(chatEvent.guid)
                }
            }
            else -> {}
        }
    }
}

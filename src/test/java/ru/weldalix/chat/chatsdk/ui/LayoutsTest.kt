/*
 * Inflates every layout file in the module's layout folder with a context themed by ChatUITheme
 * and checks each against a table of expected views, keyed by view id and the class the view must
 * be an instance of. Shared groups of views (reply preview, input row, player, upload row,
 * questionnaire row, message bubble) are built once and concatenated into the table's entries, so
 * a change to a shared group reaches every layout that includes it. Every failure, including
 * inflation exceptions, is collected rather than thrown, and the single final assertion reports
 * them all at once. A second test opens the chat activity and checks the theme it runs on.
 */
package ru.weldalix.chat.chatsdk.ui

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.material.chip.ChipGroup
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.weldalix.chat.chatsdk.ChatTestBase
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.ui.inputview.PulseButton
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView
import ru.weldalix.chat.chatsdk.ui.internal.ChatAttributeWrapperView
import ru.weldalix.chat.chatsdk.ui.internal.ColorableImageButton
import ru.weldalix.chat.chatsdk.ui.videocall.VideoCallView
import ru.weldalix.chat.chatsdk.ui.view.AttributeEditTextView
import ru.weldalix.chat.chatsdk.ui.view.ChatMenuItemsList
import ru.weldalix.chat.chatsdk.ui.view.FixedDateDivider
import ru.weldalix.chat.chatsdk.ui.view.ScrollToBottomButton
import ru.weldalix.chat.chatsdk.ui.view.like.LikeButton
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectItem
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectView
import ru.weldalix.chat.chatsdk.ui.view.searchablespinner.SearchableSpinner

/** Every layout inflates in an activity on ChatUITheme and holds the ids the code looks up, of the classes it casts to. */
class LayoutsTest : ChatTestBase() {

    /**
     * Marker id meaning "the inflated view itself" rather than a child; check compares against it
     * before calling findViewById. 0 is never a generated resource id, so it cannot clash with a
     * real view id.
     */
    private val root = 0

    /**
     * Views of the quoted-message preview inside a bubble; appended to every message entry through
     * visitorMessage and to the record item, so each bubble layout must carry the full reply
     * preview.
     */
    private val reply = listOf(
        R.id.reply_bubble_layout to View::class.java,
        R.id.nchat_chat_text_reply_view_stab to View::class.java,
        R.id.nchat_chat_image_reply_view_stab to View::class.java,
        R.id.nchat_chat_reply_attachment_view_stab to View::class.java,
        R.id.nchat_chat_reply_message_text to TextView::class.java,
        R.id.nchat_reply_operator_name to TextView::class.java,
        R.id.nchat_chat_reply_image_message_text to TextView::class.java,
        R.id.nchat_reply_image_operator_name to TextView::class.java,
        R.id.reply_attachment_image to ImageView::class.java,
        R.id.reply_image_wrapper to CardView::class.java,
        R.id.reply_attachment_image_progress to ContentLoadingProgressBar::class.java,
        R.id.nchat_chat_reply_attach_message_text to TextView::class.java,
        R.id.nchat_reply_attach_operator_name to TextView::class.java,
    )

    /** MessageHolder's views; the time and status come from the time stubs. */
    private val visitorMessage = listOf(
        R.id.message_holder to View::class.java,
        R.id.message_text to TextView::class.java,
        R.id.inner_nchat_chat_message_time to ViewStub::class.java,
        R.id.outer_nchat_chat_message_time to ViewStub::class.java,
    ) + reply

    /**
     * An operator bubble must hold everything a visitor bubble holds, plus the avatar and the two
     * operator-name stubs whose contents are checked through stubs.
     */
    private val operatorMessage = visitorMessage + listOf(
        R.id.avatar to ImageView::class.java,
        R.id.inner_nchat_chat_operator_name to ViewStub::class.java,
        R.id.outer_nchat_chat_operator_name to ViewStub::class.java,
    )

    /** What each ViewStub's layout must hold once inflated. */
    private val stubs = mapOf(
        R.id.inner_nchat_chat_message_time to listOf(
            R.id.message_timestamp to TextView::class.java, R.id.message_status to ImageView::class.java),
        R.id.outer_nchat_chat_message_time to listOf(
            R.id.message_timestamp to TextView::class.java, R.id.message_status to ImageView::class.java),
        R.id.inner_nchat_chat_operator_name to listOf(R.id.operator_name to TextView::class.java),
        R.id.outer_nchat_chat_operator_name to listOf(R.id.operator_name to TextView::class.java),
        R.id.horizontal_buttons_holder to listOf(R.id.horizontal_buttons_holder_view to ChipGroup::class.java),
    )

    /**
     * Views common to the three input layouts; the voice-message and voice-helper variants add
     * their own views after these.
     */
    private val input = listOf(
        R.id.attach to ImageButton::class.java,
        R.id.input_text to EditText::class.java,
        R.id.send to ImageButton::class.java,
        R.id.reply_message_content to LinearLayout::class.java,
        R.id.nchat_chat_reply_cancel_icon to ImageView::class.java,
        R.id.reply_linear_layout to LinearLayout::class.java,
        R.id.reply_operator_name to TextView::class.java,
        R.id.nchat_chat_reply_message_text to TextView::class.java,
        R.id.nchat_chat_reply_attachment to ImageView::class.java,
        R.id.reply_image_wrapper to CardView::class.java,
        R.id.reply_attachment_image to ImageView::class.java,
        R.id.reply_attachment_image_progress to ContentLoadingProgressBar::class.java,
    )

    /**
     * Playback controls, checked both in the voice input's attached-record panel and in the sent
     * record's list item, so both layouts must keep the same ids and classes.
     */
    private val player = listOf(
        R.id.control_buttons_container to ViewFlipper::class.java,
        R.id.play_time to TextView::class.java,
        R.id.play_progress to SeekBar::class.java,
    )

    /**
     * The same upload row is required in both the prechat attachment layout and the file upload
     * layout.
     */
    private val upload = listOf(
        R.id.attachment_file_name to TextView::class.java,
        R.id.attachment_thumb to ImageView::class.java,
        R.id.attachment_progress to ProgressBar::class.java,
        R.id.remove_attach to View::class.java,
    )

    /**
     * Title and error text that every questionnaire attribute row carries; each row entry adds its
     * own input view with the class the code casts it to.
     */
    private val questionnaireRow = listOf(R.id.title to TextView::class.java, R.id.input_error_text to TextView::class.java)

    /**
     * Layout resource id to the (view id, class) pairs that layout must contain. A layout with no
     * entry here still has to inflate without an exception. For example, the nchat_star_item entry
     * requires the layout's root itself to be a LikeButton, and the record item must hold the
     * player, the reply preview, a timestamp, a status icon and the message holder.
     */
    private val table: Map<Int, List<Pair<Int, Class<*>>>> = mapOf(
        R.layout.nchat_activity_chat to listOf(
            R.id.chat_toolbar to Toolbar::class.java,
            R.id.operator_avatar to ImageView::class.java,
            R.id.operator_name to TextView::class.java,
            R.id.operator_is_typing to TextView::class.java,
            R.id.rating_button to ImageView::class.java,
            R.id.video_call_button to ImageView::class.java,
            R.id.send_chat_history to ImageView::class.java,
            R.id.fragment_holder to FrameLayout::class.java,
        ),
        R.layout.nchat_activity_image_viewer to listOf(
            R.id.image to SubsamplingScaleImageView::class.java,
            R.id.progress_bar to ContentLoadingProgressBar::class.java,
            R.id.error_view to ViewGroup::class.java,
            R.id.reload_image to Button::class.java,
            R.id.share_button to View::class.java,
            R.id.back_button to View::class.java,
        ),
        R.layout.nchat_fragment_main to listOf(
            R.id.fragment_holder to FrameLayout::class.java,
            R.id.error_view to ViewGroup::class.java,
            R.id.reload_prechat to Button::class.java,
            R.id.error_text to TextView::class.java,
            R.id.new_dialog to Button::class.java,
            R.id.progress_bar to ProgressBar::class.java,
            R.id.video_call_view to VideoCallView::class.java,
        ),
        R.layout.nchat_fragment_chat_dialog to listOf(
            R.id.chat_dialog_layout to ConstraintLayout::class.java,
            R.id.file_upload_view to FileUploadView::class.java,
            R.id.route_to_operator to Button::class.java,
            R.id.connection_state to ConnectionStateView::class.java,
            R.id.inline_welcome_view to View::class.java,
            R.id.welcome_text to TextView::class.java,
            R.id.scroll_to_bottom to ScrollToBottomButton::class.java,
            R.id.showcase_blocked_error_layout to ViewGroup::class.java,
            R.id.common_showcase_blocked_text to TextView::class.java,
            R.id.input_layouts to CardView::class.java,
            R.id.suggestions to RecyclerView::class.java,
            R.id.messages_list to RecyclerView::class.java,
            R.id.input_view_holder to FrameLayout::class.java,
            R.id.chat_menu to ChatMenu::class.java,
            R.id.fixed_date_divider to FixedDateDivider::class.java,
        ),
        R.layout.nchat_fragment_prechat to listOf(
            R.id.chat_menu to ChatMenu::class.java,
            R.id.attributes_view to AttributesView::class.java,
            R.id.error_view to ViewGroup::class.java,
            R.id.showcase_blocked_view to ViewGroup::class.java,
            R.id.common_showcase_blocked_text to TextView::class.java,
            R.id.reload_prechat to Button::class.java,
            R.id.prechat_view to ViewGroup::class.java,
            R.id.welcome_text to TextView::class.java,
            R.id.submit_prechat to Button::class.java,
            R.id.file_upload_view to PrechatUploadView::class.java,
        ),
        R.layout.nchat_fragment_offline to listOf(R.id.offline_message to TextView::class.java),
        R.layout.nchat_fragment_questionnaire to listOf(
            R.id.attributes_recycler to RecyclerView::class.java,
            R.id.questionnaire_error_view to ViewGroup::class.java,
            R.id.questionnaire_view to FrameLayout::class.java,
            R.id.questionnaire_progress to ProgressBar::class.java,
            R.id.questionnaire_thanks_view to View::class.java,
            R.id.reload_questionnaire to Button::class.java,
            R.id.questionnaire_title to TextView::class.java,
            R.id.questionnaire_submit to Button::class.java,
            R.id.questionnaire_maybe_later to Button::class.java,
            R.id.thanks_close_button to Button::class.java,
        ),
        R.layout.nchat_fragment_send_history to listOf(
            R.id.save_chat_email_page to ConstraintLayout::class.java,
            R.id.email to EditText::class.java,
            R.id.send_button to Button::class.java,
            R.id.save_chat_progress_bar to ProgressBar::class.java,
            R.id.message_page to ConstraintLayout::class.java,
            R.id.result_message to TextView::class.java,
            R.id.error_text to TextView::class.java,
        ),
        R.layout.nchat_fragment_message_context_menu to listOf(
            R.id.message_reply_button to View::class.java,
            R.id.message_copy_button to View::class.java,
            R.id.message_resend_button to View::class.java,
            R.id.message_delete_button to View::class.java,
        ),
        R.layout.nchat_fragment_rating_dialog to listOf(
            R.id.rate_request_text to TextView::class.java,
            R.id.rate_request_stars_new to LinearLayout::class.java,
            R.id.switcher to ViewSwitcher::class.java,
            R.id.ok_button to Button::class.java,
            R.id.cancel_button to Button::class.java,
        ),
        R.layout.nchat_star_item to listOf(root to LikeButton::class.java),
        R.layout.nchat_input_view_default to input,
        R.layout.nchat_input_view_with_voice_messages to input + listOf(
            R.id.record_button_container to View::class.java,
            R.id.record_button to View::class.java,
            R.id.record_button_background_container to View::class.java,
            R.id.record_time_container to View::class.java,
            R.id.record_time to TextView::class.java,
            R.id.cancel_record_layout to View::class.java,
            R.id.cancel_record_image to ImageView::class.java,
            R.id.attached_record_panel to ViewGroup::class.java,
            R.id.attached_record_player to ViewGroup::class.java,
            R.id.attached_record_delete_button to View::class.java,
        ) + player,
        R.layout.nchat_input_view_with_voice_helper to input + listOf(
            R.id.voice_helper_record_button_container to View::class.java,
            R.id.recognition_start_button to View::class.java,
            R.id.recognition_pulse_button to PulseButton::class.java,
            R.id.back_to_keyboard_input_button to View::class.java,
            R.id.voice_helper_layout to View::class.java,
            R.id.input_text_holder to ViewGroup::class.java,
            R.id.recognition_intermediate_results to TextView::class.java,
        ),
        R.layout.nchat_stop_pinned_voice_recording_popup to listOf(R.id.pin_recording_stop_image to View::class.java),
        R.layout.nchat_item_chat_menu to listOf(
            R.id.nchat_item_chat_menu_background to FrameLayout::class.java,
            R.id.nchat_item_chat_menu_layout to LinearLayout::class.java,
            R.id.chat_menu_items_list to ChatMenuItemsList::class.java,
            R.id.nchat_item_chat_menu_cancel to Button::class.java,
        ),
        R.layout.nchat_fixed_date_divider to listOf(R.id.fixed_date_divider_text to TextView::class.java),
        R.layout.nchat_video_call to listOf(R.id.nchat_video_call_webview to WebView::class.java),
        R.layout.nchat_prechat_attachment to upload,
        R.layout.nchat_file_upload to upload,
        R.layout.nchat_item_chat_message_text_from_operator to operatorMessage,
        R.layout.nchat_item_chat_message_text_to_operator to visitorMessage,
        R.layout.nchat_item_chat_message_image_from_operator to operatorMessage + listOf(
            R.id.message_attachment_image to ImageView::class.java,
            R.id.message_image_wrapper_card_view to CardView::class.java,
            R.id.message_attachment_image_progress to ContentLoadingProgressBar::class.java,
        ),
        R.layout.nchat_item_chat_message_image_to_operator to visitorMessage + listOf(
            R.id.message_attachment_image to ImageView::class.java,
            R.id.message_image_wrapper_card_view to CardView::class.java,
            R.id.message_attachment_image_progress to ContentLoadingProgressBar::class.java,
        ),
        R.layout.nchat_item_chat_message_attachment_from_operator to operatorMessage + listOf(
            R.id.message_file_name to TextView::class.java,
            R.id.message_file_description to TextView::class.java,
            R.id.message_file_wrapper to CardView::class.java,
            R.id.message_file_download_section to ViewGroup::class.java,
            R.id.message_file_download to Button::class.java,
            R.id.message_file_open to Button::class.java,
            R.id.message_file_download_status to TextView::class.java,
            R.id.message_file_error_status to TextView::class.java,
            R.id.message_file_download_percent to ProgressBar::class.java,
        ),
        R.layout.nchat_item_chat_message_attachment_to_operator to visitorMessage + listOf(
            R.id.message_file_name to TextView::class.java,
            R.id.message_file_description to TextView::class.java,
            R.id.message_file_wrapper to CardView::class.java,
            R.id.message_file_download_section to ViewGroup::class.java,
            R.id.message_file_download to Button::class.java,
            R.id.message_file_open to Button::class.java,
            R.id.message_file_download_status to TextView::class.java,
            R.id.message_file_error_status to TextView::class.java,
            R.id.message_file_download_percent to ProgressBar::class.java,
        ),
        R.layout.nchat_item_chat_message_buttons to operatorMessage + listOf(
            R.id.vertical_buttons_holder_view to ViewGroup::class.java,
            R.id.horizontal_buttons_holder to ViewStub::class.java,
        ),
        R.layout.nchat_item_chat_message_details to operatorMessage + listOf(
            R.id.message_details_expand to TextView::class.java,
            R.id.message_details_text to TextView::class.java,
        ),
        R.layout.nchat_item_chat_message_tooltip to operatorMessage,
        R.layout.nchat_item_chat_message_location_response to listOf(
            R.id.message_text to TextView::class.java,
            R.id.location_fetching_wrapper to ViewGroup::class.java,
            R.id.location_fetching_progress to ContentLoadingProgressBar::class.java,
            R.id.inner_nchat_chat_message_time to ViewStub::class.java,
            R.id.outer_nchat_chat_message_time to ViewStub::class.java,
        ),
        R.layout.nchat_item_chat_record to player + reply + listOf(
            R.id.message_timestamp to TextView::class.java,
            R.id.message_status to ImageView::class.java,
            R.id.message_holder to View::class.java,
        ),
        R.layout.nchat_item_chat_date to listOf(
            R.id.date_holder to FrameLayout::class.java, R.id.date_text to TextView::class.java),
        R.layout.nchat_item_chat_conversation_header to listOf(R.id.history_load_progress to View::class.java),
        R.layout.nchat_item_chat_event_offline_mode to listOf(R.id.offline_message to TextView::class.java),
        R.layout.nchat_item_chat_event to listOf(R.id.event_text to TextView::class.java),
        R.layout.nchat_item_chat_error to listOf(R.id.error_text to TextView::class.java),
        R.layout.nchat_item_chat_footer to listOf(R.id.footer_welcome_text to TextView::class.java),
        R.layout.nchat_item_chat_message_suggestion to listOf(
            R.id.message_text to TextView::class.java, R.id.divider to View::class.java),
        R.layout.nchat_in_message_horizontal_button to listOf(root to Button::class.java),
        R.layout.nchat_in_message_vertical_button to listOf(root to Button::class.java),
        R.layout.nchat_item_chat_attribute_searchable_spinner to listOf(root to SearchableSpinner::class.java),
        R.layout.nchat_prechat_dropdown_item to listOf(root to TextView::class.java),
        R.layout.nchat_prechat_dropdown_selected to listOf(root to TextView::class.java),
        R.layout.nchat_multiselect_item to listOf(root to MultiSelectItem::class.java),
        R.layout.nchat_item_chat_attribute_wrapper to listOf(
            root to ChatAttributeWrapperView::class.java,
            R.id.error_text to TextView::class.java,
            R.id.chat_attribute_title to TextView::class.java,
            R.id.error_wrapper to ViewGroup::class.java,
            R.id.input_wrapper to ViewGroup::class.java,
        ),
        R.layout.nchat_item_chat_attribute_string to listOf(root to EditText::class.java),
        R.layout.nchat_item_chat_attribute_phone to listOf(root to EditText::class.java),
        R.layout.nchat_item_chat_attribute_email to listOf(root to EditText::class.java),
        R.layout.nchat_item_chat_attribute_string_selection to listOf(root to Spinner::class.java),
        R.layout.nchat_item_chat_attribute_multiselect to listOf(R.id.multiselect_view to MultiSelectView::class.java),
        R.layout.nchat_item_chat_attribute_textarea to listOf(
            R.id.input to EditText::class.java, R.id.attach_button to ColorableImageButton::class.java),
        R.layout.nchat_questionnaire_attribute_string to questionnaireRow + listOf(R.id.input to EditText::class.java),
        R.layout.nchat_questionnaire_attribute_email to questionnaireRow + listOf(R.id.input to EditText::class.java),
        R.layout.nchat_questionnaire_attribute_phone to
            questionnaireRow + listOf(R.id.input to AttributeEditTextView::class.java),
        R.layout.nchat_questionnaire_attribute_string_multiselect to
            questionnaireRow + listOf(R.id.chat_attribute_select to Spinner::class.java),
        R.layout.nchat_questionnaire_attribute_multiselect to
            questionnaireRow + listOf(R.id.multiselect_view to MultiSelectView::class.java),
        R.layout.nchat_questionnaire_dropdown_item to listOf(root to TextView::class.java),
        R.layout.nchat_questionnaire_dropdown_selected to listOf(root to TextView::class.java),
    )

    /**
     * Layouts inflated attached to the parent; for them the parent FrameLayout is what gets
     * checked. A layout whose root is a merge tag can only be inflated this way and produces no
     * root view of its own.
     */
    private val merged = setOf(R.layout.nchat_video_call, R.layout.nchat_fixed_date_divider, R.layout.nchat_file_upload)


    /**
     * Walks the layout files on disk instead of the table, so a new layout file is at least
     * inflated even before an entry is added for it.
     */
    @Test
    fun everyLayoutInflatesWithTheViewsTheCodeLooksUp() {
        // The activity is built but not taken through its lifecycle; setTheme gives the context
        // ChatUITheme, so theme attributes referenced by the layouts resolve as they do on the
        // chat screens.
        val context = Robolectric.buildActivity(Activity::class.java).get().apply { setTheme(R.style.ChatUITheme) }
        // The inflater takes the themed activity context, so every inflated view sees ChatUITheme.
        val inflater = LayoutInflater.from(context)
        // One line per problem; kept until the end so that one broken layout does not hide
        // failures in the layouts after it.
        val missing = ArrayList<String>()
        // Checks one inflated view tree and recurses into any ViewStub it meets, naming the nested
        // check "layout/stub_id" so a failure points at the stub's contents.
        fun check(layout: String, view: View, expected: List<Pair<Int, Class<*>>>) {
            // Every expected pair is checked independently, so one layout can add several lines to
            // missing.
            for ((id, type) in expected) {
                // findViewById searches the view and all its descendants and returns null when the
                // id is absent.
                val found: View? = if (id == root) view else view.findViewById(id)
                // isInstance is false for null, so an absent id and a view of the wrong class are
                // both reported. An absent id shows as "is null, not TextView"; a wrong class
                // shows as, say, "is ImageView, not LikeButton".
                if (!type.isInstance(found)) {
                    // getResourceEntryName turns the numeric id back into its name from R, which
                    // makes the message readable.
                    missing.add("$layout: ${if (id == root) "root" else context.resources.getResourceEntryName(id)} " +
                        "is ${found?.javaClass?.simpleName}, not ${type.simpleName}")
                } else if (found is ViewStub) {
                    // inflate() replaces the stub in its parent and returns the stub layout's
                    // root. That root is then checked against the stub's entry in stubs; getValue
                    // throws for a stub id with no entry, and the outer catch records that as a
                    // failure of the layout.
                    check("$layout/${context.resources.getResourceEntryName(id)}", found.inflate(), stubs.getValue(id))
                }
            }
        }
        // The path is relative to the working directory, so the test needs the module directory as
        // its working directory; if the folder is missing, list() gives null and !! fails the
        // test. Dropping ".xml" leaves the resource name, e.g. "nchat_item_chat_date".
        val files = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        // Files are visited in whatever order File.list returns them; results do not depend on
        // that order.
        for (name in files) {
            // getIdentifier returns 0 when there is no layout of that name; inflating id 0 then
            // throws, and the catch records it under the file name.
            val id = context.resources.getIdentifier(name, "layout", context.packageName)
            // A fresh parent per layout, so attached layouts do not pile up in one container. For
            // layouts that are not merged it only supplies layout params, because attachToRoot is
            // false.
            val parent = FrameLayout(context)
            try {
                // Merged layouts: the parent, now holding the layout's children, is checked.
                // Others: the layout's own root, detached from the parent, is checked.
                val view = if (id in merged) parent.also { inflater.inflate(id, it, true) } else inflater.inflate(id, parent, false)
                // orEmpty makes a layout without a table entry pass as long as it inflates.
                check(name, view, table[id].orEmpty())
            } catch (e: Exception) {
                // Any exception, whether from inflation, a class that cannot be built, or a stub
                // with no entry, is recorded with the layout's name, and the loop goes on to the
                // next file.
                missing.add("$name: $e")
            }
        }
        // Comparing with the empty string puts the whole list of problems, one per line, into the
        // failure message.
        assertEquals("", missing.joinToString("\n"))
    }

    /**
     * Checks that the chat activity starts on ChatUITheme and that this theme supplies the
     * attribute and the action bar the chat screens rely on.
     */
    @Test
    fun chatActivityOpensOnItsTheme() {
        // get() returns the activity from the controller returned by the base class's openChat.
        val activity = openChat().get()
        // Reads the theme declared for this activity component in the manifest, which must be
        // ChatUITheme itself and not a theme derived from it.
        assertEquals(R.style.ChatUITheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        // resolveAttribute returns true only when the activity's theme defines the attribute; the
        // resolved value is thrown away because only its presence matters.
        assertTrue(activity.theme.resolveAttribute(R.attr.nchat_is_time_status_inside_bubble, TypedValue(), true))
        // The !! fails with a NullPointerException if the activity has no support action bar, and
        // isShowing fails the test if the bar exists but is hidden.
        assertTrue(activity.supportActionBar!!.isShowing)
    }
}

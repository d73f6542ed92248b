/*
 * Shows a bottom sheet where the user enters an email to have the chat history saved, then shows
 * progress, a success message or an error. newInstance packs the showcase id, Config, optional
 * saved email and ConnectionStatus into the arguments. onViewCreated reads them, builds a
 * SaveChatHistoryViewModel over a SaveChatDataSource and ChatApi, and subscribes to its status.
 * Every status goes through render, which switches between the email page and the message page.
 * Text edits, the send button, back presses and offline changes all flow back into the view model,
 * and a success status starts a two-second timer that dismisses the sheet.
 */
package ru.weldalix.chat.chatsdk.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.lang.ref.WeakReference

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.datasources.savechat.SaveChatDataSource
import ru.weldalix.chat.chatsdk.util.ConnectionStatus
import ru.weldalix.chat.chatsdk.util.setIndeterminateTintCompat
import ru.weldalix.chat.chatsdk.viewmodels.SaveChatHistoryViewModel
import ru.weldalix.chat.chatsdk.viewmodels.SaveChatStatus

internal class SaveChatHistoryDialog : BottomSheetDialogFragment() {

    /**
     * Set only when a Success status arrives; cancelled in onDestroyView.
     */
    private var timeoutToSuccessSending: CountDownTimer? = null

    private lateinit var emailPage: ConstraintLayout
    private lateinit var email: EditText
    private lateinit var sendButton: Button

    private lateinit var progressBar: ProgressBar
    private lateinit var messagePage: ConstraintLayout
    private lateinit var resultMessage: TextView
    private lateinit var errorMessage: TextView

    private lateinit var viewModel: SaveChatHistoryViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflating through this wrapper makes the layout resolve its attributes from the
        // ChatSaveChatView style instead of the host activity's theme.
        val contextThemeWrapper = ContextThemeWrapper(requireContext(), R.style.ChatSaveChatView)
        val localInflater = LayoutInflater.from(contextThemeWrapper)
        return localInflater.inflate(
            R.layout.nchat_fragment_send_history,
            container,
            false
        )
    }

    /**
     * Order matters: initView binds the views and sets connectionStatus, initViewModel renders
     * into those views, and initListeners needs both viewModel and connectionStatus.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initViewModel()
        initListeners()
    }

    private fun initView(view: View) {
        emailPage = view.findViewById(R.id.save_chat_email_page)
        email = view.findViewById(R.id.email)
        sendButton = view.findViewById(R.id.send_button)

        progressBar = view.findViewById(R.id.save_chat_progress_bar)
        val progressBarColor = ContextCompat.getColor(
            requireContext(),
            R.color.nchat_save_chat_progress_bar_color
        )
        progressBar.setIndeterminateTintCompat(progressBarColor)
        messagePage = view.findViewById(R.id.message_page)
        resultMessage = view.findViewById(R.id.result_message)
        errorMessage = view.findViewById(R.id.error_text)

        val args = requireArguments()
        // The !! throws if the dialog was created without newInstance; the value lands in the
        // companion field.
        connectionStatus = args.getParcelable(CONNECTION_STATUS)!!

        val savedEmailStr = args.getString(SAVED_EMAIL)
        // A null saved email leaves the field empty.
        savedEmailStr?.let { email.setText(it) }
    }

    private fun initViewModel() {
        val args = requireArguments()
        val showcaseId = args.getLong(SHOWCASE_ID_EXTRA)
        // This key must match the literal used in newInstance.
        val config = args.getParcelable<Config>("CONFIG_EXTRA")!!
        val application = requireActivity().application
        val context = requireContext()
        // The view model is built directly rather than through a ViewModelProvider, so each new
        // view gets a fresh instance.
        viewModel =
            SaveChatHistoryViewModel(
                application,
                showcaseId,
                SaveChatDataSource(
                    WeakReference(context),
                    ChatApi(this.context, config)
                )
            )

        // The observer is tied to the view lifecycle and is attached before init() is called.
        viewModel.getStatus().observe(viewLifecycleOwner) {
            render(it)
        }
        viewModel.init()
    }

    private fun initListeners() {
        viewModel.isEmailCorrect().observe(viewLifecycleOwner) {
            // isActivated only changes the button's drawable state; clicks are still delivered,
            // and the view model decides whether to act on them.
            sendButton.isActivated = it
        }

        sendButton.setOnClickListener {
            viewModel.onSendButtonPressed(email.text.toString())
        }

        email.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Every edit revalidates the whole text, and the result comes back through
                // isEmailCorrect.
                override fun afterTextChanged(s: Editable?) {
                    val text = s.toString()
                    viewModel.emailCheck(text)
                }
            }
        )

        // Collected in the fragment's lifecycleScope; each offline flag is passed straight to the
        // view model.
        connectionStatus.isOffline()
            .onEach {
                viewModel.setConnection(it)
            }
            .launchIn(lifecycleScope)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val typedValue = TypedValue()
        return object : BottomSheetDialog(requireContext(), typedValue.resourceId) {
            // Back does not close the sheet directly: the view model decides, and a Back status
            // makes render call dismiss.
            override fun onBackPressed() {
                viewModel.onBackPressed()
            }
        }
    }

    /**
     * Init shows the email page, Sending shows the spinner page, and Success shows text plus the
     * timer. ServerError carries a String and Error a string resource id. Back dismisses, and any
     * other status changes nothing.
     */
    private fun render(status: SaveChatStatus) = when (status) {
        is SaveChatStatus.Init -> setInitVisibility()
        is SaveChatStatus.Sending -> setMessagePage()
        is SaveChatStatus.Success -> {
            setMessage(
                R.string.nchat_save_chat_history_success_text
            )
            // Because the interval equals the duration, onTick does nothing and onFinish fires
            // once after 2000 ms, closing the sheet.
            timeoutToSuccessSending = object : CountDownTimer(
                SHOW_SUCCESSFUL_MESSAGE_TIMER,
                SHOW_SUCCESSFUL_MESSAGE_TIMER
            ) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    dismiss()
                }
            }
            timeoutToSuccessSending!!.start()
        }
        is SaveChatStatus.ServerError -> showError(status.errorMessage)
        is SaveChatStatus.Error -> showError(status.error)
        is SaveChatStatus.Back -> dismiss()
        else -> {}
    }

    override fun onDestroyView() {
        // The sheet closed or turned before it closed itself: its timer must not dismiss it later.
        timeoutToSuccessSending?.cancel()
        super.onDestroyView()
    }

    /**
     * Used for errors given as a string resource id; it returns to the email page so the user can
     * correct the address and send again.
     */
    private fun showError(error: Int) {
        setInitVisibility()
        errorMessage.isVisible = true
        errorMessage.text = errorMessage.resources.getString(error)
    }

    /**
     * Used for server errors given as text; a null message shows empty text.
     */
    private fun showError(error: String?) {
        setInitVisibility()
        errorMessage.isVisible = true
        errorMessage.text = error
    }

    /**
     * Re-running emailCheck on the current text refreshes the send button's activated state after
     * returning from the message page. The click listener is replaced with one of the same
     * behaviour.
     */
    private fun setInitVisibility() {
        disableAll()
        errorMessage.isVisible = false
        emailPage.isVisible = true
        viewModel.emailCheck(email.text.toString())
        sendButton.setOnClickListener {
            viewModel.onSendButtonPressed(email.text.toString())
        }
    }

    /**
     * Both pages are hidden first, so the caller then shows exactly one.
     */
    private fun disableAll() {
        emailPage.isVisible = false
        messagePage.isVisible = false
    }

    private fun setMessagePage() {
        disableAll()
        messagePage.isVisible = true
        progressBar.isVisible = true
    }

    /**
     * Leaves the message page visible, swapping the spinner for the result text.
     */
    private fun setMessage(message: Int) {
        progressBar.isVisible = false
        resultMessage.isVisible = true
        resultMessage.text = resultMessage.resources.getString(message)
    }

    companion object {
        private const val CONNECTION_STATUS = "CONNECTION_STATUS"
        /**
         * In milliseconds; used as both duration and tick interval.
         */
        private const val SHOW_SUCCESSFUL_MESSAGE_TIMER = 2000L
        private const val SHOWCASE_ID_EXTRA = "SHOWCASE_ID_EXTRA"
        private const val SAVED_EMAIL = "SAVED_EMAIL"
        /**
         * Because this is a companion field, all instances share whatever value the most recent
         * initView stored.
         */
        private lateinit var connectionStatus: ConnectionStatus

        /**
         * Only this factory fills in the arguments that initView and initViewModel require;
         * savedEmail may be null.
         */
        fun newInstance(
            showcaseId: Long,
            config: Config,
            savedEmail: String?,
            connectionStatus: ConnectionStatus
        ) =
            SaveChatHistoryDialog().apply {
                arguments = Bundle().apply {
                    putLong(
                        SHOWCASE_ID_EXTRA,
                        showcaseId
                    )
                    putParcelable(
                        "CONFIG_EXTRA",
                        config
                    )
                    putString(
                        SAVED_EMAIL,
                        savedEmail
                    )
                    putParcelable(
                        CONNECTION_STATUS,
                        connectionStatus
                    )
                }
            }
    }
}

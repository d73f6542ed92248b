/*
 * Shows a questionnaire dialog that loads fields, lets the user fill them in, checks phone and
 * email answers, then submits or cancels and shows a thanks or error state. newInstance packs ids,
 * config and optional preloaded attributes into arguments; onViewCreated reads them in
 * initViewModel, which builds the view model with its interactor and data source chain.
 * initViewModel then subscribes to loading, attribute, error, submit and title streams, which
 * switch visibility between the progress, list, error and thanks views. Button clicks feed the
 * adapter's answers or errors back into the view model, and onDismiss calls the host-supplied
 * onDismissAction.
 */
package ru.weldalix.chat.chatsdk.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.datasources.questionnaire.QuestionnaireAttributesAdapter
import ru.weldalix.chat.chatsdk.datasources.questionnaire.QuestionnaireDataSource
import ru.weldalix.chat.chatsdk.interactors.QuestionnaireInteractor
import ru.weldalix.chat.chatsdk.model.adapter.ChatInitFieldAdapter
import ru.weldalix.chat.chatsdk.ui.conversation.binder.HtmlHelper
import ru.weldalix.chat.chatsdk.ui.questionnaire.QuestionnaireAdapter
import ru.weldalix.chat.chatsdk.util.ErrorConstant
import ru.weldalix.chat.chatsdk.util.ext.trySetMovementMethod
import ru.weldalix.chat.chatsdk.viewmodels.QuestionnaireSubmitType
import ru.weldalix.chat.chatsdk.viewmodels.QuestionnaireViewError
import ru.weldalix.chat.chatsdk.viewmodels.QuestionnaireViewModel

class QuestionnaireDialog : DialogFragment() {

    private lateinit var viewModel: QuestionnaireViewModel

    private lateinit var recyclerView: RecyclerView
    private lateinit var errorView: ViewGroup
    private lateinit var itemsView: FrameLayout
    private lateinit var thanksView: View
    private lateinit var reloadButton: Button
    private lateinit var headerText: TextView

    private lateinit var progressBar: ProgressBar

    private lateinit var questionnaireAdapter: QuestionnaireAdapter
    /**
     * Called unconditionally from onDismiss, so the host must assign it before the dialog can be
     * dismissed; an unassigned lateinit throws when read.
     */
    lateinit var onDismissAction: () -> Unit

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The dialog attaches this view itself, so it is inflated with attachToRoot set to false.
        return inflater.inflate(R.layout.nchat_fragment_questionnaire, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before initViewModel and setupClickListeners because both the observers and the
        // submit click read this adapter.
        questionnaireAdapter = QuestionnaireAdapter(requireContext())
        recyclerView = view.findViewById<RecyclerView>(R.id.attributes_recycler).apply {
            adapter = questionnaireAdapter
            layoutManager = LinearLayoutManager(requireContext())
        }

        errorView = view.findViewById(R.id.questionnaire_error_view)
        itemsView = view.findViewById(R.id.questionnaire_view)
        progressBar = view.findViewById(R.id.questionnaire_progress)
        thanksView = view.findViewById(R.id.questionnaire_thanks_view)
        reloadButton = view.findViewById(R.id.reload_questionnaire)
        headerText = view.findViewById<TextView>(R.id.questionnaire_title).apply {
            // Lets links in the HTML title set by the title observer be clicked.
            trySetMovementMethod(LinkMovementMethod.getInstance())
        }

        // The observers only start delivering once the view lifecycle is started, which is after
        // setupClickListeners has installed the first reload listener.
        initViewModel()
        setupClickListeners(view)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogTheme = TypedValue()
        // With resolveRefs true, resourceId holds the style that the attribute points to, and it
        // becomes the dialog's theme.
        requireContext().theme.resolveAttribute(R.attr.nchat_questionnaire_dialog_theme, dialogTheme, true) // использовать thme для набора стилей диалога
        val dialog = Dialog(requireContext(), dialogTheme.resourceId)
        // Must be requested before the dialog gets any content, which happens later when the
        // fragment attaches its view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissAction()
    }

    private fun setupClickListeners(view: View) {
        view.findViewById<Button>(R.id.questionnaire_submit)?.setOnClickListener {
            // Both checks are stored in variables first so the email check still runs when the
            // phone check fails, which a direct && would skip.
            val isPhoneVerificationValid = questionnaireAdapter.phoneVerification()
            val isEmailValidationValid = questionnaireAdapter.emailValidation()
            val isAllValid = isPhoneVerificationValid &&  isEmailValidationValid

            // On failure the error map is sent instead of the answers, with the false flag telling
            // the view model which one it got.
            val answers =
                if (isAllValid) questionnaireAdapter.currentAnswers
                else questionnaireAdapter.answersErrorsMap

            viewModel.onQuestionnaireConfirm(answers, isAllValid)
        }
        view.findViewById<Button>(R.id.questionnaire_maybe_later)?.setOnClickListener {
            viewModel.onQuestionnaireCancel()
        }
        view.findViewById<Button>(R.id.thanks_close_button)?.setOnClickListener {
            dismiss()
        }
        reloadButton.setOnClickListener {
            // Asks the view model to load again with no preloaded attributes; the attributes
            // observer later replaces this listener.
            viewModel.initViewModel()
        }
    }

    private fun initViewModel() {
        // The pair is only present if newInstance received one, so the cast is to a nullable type;
        // its generic types cannot be checked at runtime.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val questionnaireHeaderAttributes = requireArguments().getSerializable(QUESTIONNAIRE_INFO_EXTRA) as Pair<List<ChatInitField>, ExtraInfo>?
        val showcaseId = requireArguments().getLong(SHOWCASE_ID_EXTRA)
        val conversationId = requireArguments().getLong(CONVERSATION_ID_EXTRA)

        // Same literal key that newInstance writes; the !! throws if the dialog was created
        // without a config.
        @Suppress("DEPRECATION")
        val config = requireArguments().getParcelable<Config>("CONFIG_EXTRA")!!

        // The whole chain, including a new ChatApi, is built again each time the view is created.
        viewModel = QuestionnaireViewModel(
            application = requireActivity().application,
            questionnaireInteractor = QuestionnaireInteractor(
                showcaseId = showcaseId,
                conversationId = conversationId,
                questionnaireDataSource = QuestionnaireDataSource(
                    requireContext(),
                    ChatApi(requireContext(), config)
                ),
                questionnaireAttributesAdapter = QuestionnaireAttributesAdapter(),
            ),
            chatInitFieldAdapter = ChatInitFieldAdapter()
        )

        // Runs on every loading change, both start and end, so the keyboard is hidden either way.
        viewModel.observeLoadingState().observe(viewLifecycleOwner) { loading ->
            // при загрузке чистим список от ошибки, если она есть
            hideKeyboard()
            // At the end of loading only the spinner is hidden; the list, error or thanks view is
            // chosen by the other observers.
            if (loading) {
                errorView.visibility = View.GONE
                itemsView.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
        }

        viewModel.observeQuestionnaireAttributes().observe(viewLifecycleOwner) {
            // при загрузке показываем список атрибутов
            errorView.visibility = View.GONE
            itemsView.visibility = View.VISIBLE
            questionnaireAdapter.submitList(it)
            // Once attributes are shown, reload no longer asks the view model for data; it only
            // switches from the error view back to the already loaded list.
            reloadButton.setOnClickListener {
                errorView.visibility = View.GONE
                itemsView.visibility = View.VISIBLE
            }
        }

        viewModel.observeErrorLiveData().observe(viewLifecycleOwner) {
            when (it) {
                is QuestionnaireViewError.InvalidInputError -> {
                    itemsView.visibility = View.VISIBLE
                    // Known error codes are turned into localized texts before the adapter shows
                    // them next to their fields.
                    questionnaireAdapter.submitErrors(setCustomError(it.errors))
                }

                is QuestionnaireViewError.EmptyQuestionnaireError -> {
                    errorView.visibility = View.GONE
                    itemsView.visibility = View.GONE
                    // A questionnaire with no fields is handled like a finished one and goes
                    // straight to the thanks view.
                    thanksView.visibility = View.VISIBLE
                }

                // при ошибке скрываем список и показываем ошибку
                is QuestionnaireViewError.UnknownError, QuestionnaireViewError.NetworkError -> {
                    itemsView.visibility = View.GONE
                    errorView.visibility = View.VISIBLE
                }
                // A null error value does not change any view.
                null -> {}

            }
        }
        viewModel.observeSubmitLiveData().observe(viewLifecycleOwner) {
            when (it) {
                // при нажатии отправки скрываем список и показываем сообщение об успешной отправке
                is QuestionnaireSubmitType.Confirm -> {
                    errorView.visibility = View.GONE
                    itemsView.visibility = View.GONE
                    thanksView.visibility = View.VISIBLE
                }
                // при нажатии отмены заполнения закрываем фрагмент
                is QuestionnaireSubmitType.Cancel -> {
                    // Dismissing also runs onDismissAction through onDismiss.
                    dismiss()
                }
            }
        }
        viewModel.observeTitle().observe(viewLifecycleOwner) {
            headerText.text = HtmlHelper.linkifyHtml(it)
        }
        // Starts loading with the possibly null preloaded pair; the observers above are already
        // registered to receive the results.
        viewModel.initViewModel(questionnaireHeaderAttributes)
    }

    /**
     * Example: {"phone": INVALID_SIZE_NUMBER, "mail": INVALID_EMAIL_PATTERN, "name": "Required"}
     * returns phone and mail with the two localized strings and name unchanged; the input map is
     * copied and not modified.
     */
    private fun setCustomError(errors: Map<String, String>): Map<String, String>  {
        val result = errors.toMutableMap()
        // Only errors whose text exactly matches INVALID_SIZE_NUMBER or INVALID_EMAIL_PATTERN
        // get a localized message; every other error text passes through unchanged.
        val phoneErrors = result.filter { it.value == ErrorConstant.INVALID_SIZE_NUMBER }
        // filter produces a separate map, so writing into result while iterating is allowed; both
        // branches only overwrite keys that already exist, so they have the same effect.
        phoneErrors.forEach { item ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result.replace(
                    item.key,
                    requireContext().getString(R.string.nchat_phone_error_message)
                )
            } else {
                result[item.key] = requireContext().getString(R.string.nchat_phone_error_message)
            }
        }
        // Filters result after the phone step, so values that were already replaced as phone
        // errors are matched against the email code instead of the original text.
        val emailErrors = result.filter { it.value == ErrorConstant.INVALID_EMAIL_PATTERN }
        emailErrors.forEach { item ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result.replace(
                    item.key,
                    requireContext().getString(R.string.nchat_save_chat_history_wrong_email_text)
                )
            } else {
                result[item.key] =
                    requireContext().getString(R.string.nchat_save_chat_history_wrong_email_text)
            }
        }
        return result
    }

    /**
     * With no context, no input method service or no window token, the nullable calls turn this
     * into a no-op.
     */
    private fun hideKeyboard() {
        val inputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (inputMethodManager?.isActive == true) {
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Argument keys shared by newInstance and initViewModel.
     */
    companion object {
        const val SHOWCASE_ID_EXTRA = "SHOWCASE_ID_EXTRA"
        const val CONVERSATION_ID_EXTRA = "CONVERSATION_ID_EXTRA"
        const val QUESTIONNAIRE_INFO_EXTRA = "QUESTIONNAIRE_INFO_EXTRA"

        fun newInstance(
            showcaseId: Long,
            conversationId: Long,
            config: Config,
            questionnaireAttributes: Pair<List<ChatInitField>, ExtraInfo>? = null
        ) = QuestionnaireDialog().apply {
            // The attributes entry is written only when a pair is given, so initViewModel reads
            // null for it otherwise.
            arguments = Bundle().apply {
                putLong(SHOWCASE_ID_EXTRA, showcaseId)
                putLong(CONVERSATION_ID_EXTRA, conversationId)
                putParcelable("CONFIG_EXTRA", config)
                questionnaireAttributes?.let { putSerializable(QUESTIONNAIRE_INFO_EXTRA, it) }
            }
        }
    }
}

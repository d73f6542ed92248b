/*
 * Shows the pre-chat form: it loads attribute fields from the prechat controller, lets the user
 * fill them in, attach a photo, video, file or location, and submit them. The attachment view
 * model is built in onCreate and the views in onViewCreated. Once the chat service connects,
 * onChatServiceConnected takes the controller from chatController, wires the buttons, the menu and
 * the upload view, and starts collecting attachment results and outer-first-message events. Each
 * resume then connects the attribute view and the controller's load, change, validation and
 * failure callbacks, and onPause removes them again. Flags and flows decide whether the form, the
 * error view or the showcase-blocked view is visible.
 */
package ru.weldalix.chat.chatsdk.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.controller.AttachController
import ru.weldalix.chat.chatsdk.controller.ChatController
import ru.weldalix.chat.chatsdk.controller.PrechatController
import ru.weldalix.chat.chatsdk.datasources.FileInfoDatasource
import ru.weldalix.chat.chatsdk.datasources.HardwareSettingsDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.AttachmentResult
import ru.weldalix.chat.chatsdk.datasources.attachments.FilesAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.FilesDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.PhotoAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.attachments.VideoAttachmentDatasource
import ru.weldalix.chat.chatsdk.datasources.permissions.PermissionsDatasource
import ru.weldalix.chat.chatsdk.di.AttachmentViewModelFactory
import ru.weldalix.chat.chatsdk.fragment.chathelpers.FileUploadListener
import ru.weldalix.chat.chatsdk.fragment.dialog.LocationDialog
import ru.weldalix.chat.chatsdk.model.AttachmentFileConfig
import ru.weldalix.chat.chatsdk.model.AttachmentType
import ru.weldalix.chat.chatsdk.model.ExtraFileSize
import ru.weldalix.chat.chatsdk.model.HardwareCameraProblem
import ru.weldalix.chat.chatsdk.model.NoPermissions
import ru.weldalix.chat.chatsdk.model.OpenFileError
import ru.weldalix.chat.chatsdk.model.UnknownError
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute
import ru.weldalix.chat.chatsdk.ui.ChatMenu
import ru.weldalix.chat.chatsdk.ui.PrechatUploadView
import ru.weldalix.chat.chatsdk.ui.attribute.AttributeController
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType
import ru.weldalix.chat.chatsdk.ui.conversation.binder.HtmlHelper
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView
import ru.weldalix.chat.chatsdk.util.ErrorConstant
import ru.weldalix.chat.chatsdk.util.ErrorMessage
import ru.weldalix.chat.chatsdk.util.FragmentPermissionsHandler
import ru.weldalix.chat.chatsdk.util.ResponseFailedListenerFunction
import ru.weldalix.chat.chatsdk.util.Utils
import ru.weldalix.chat.chatsdk.util.ext.trySetMovementMethod

class PrechatFragment : BaseChatFragment() {

    /**
     * Shown when loading the prechat fails; it holds the reload button, which restarts the
     * controller.
     */
    private lateinit var errorView: ViewGroup
    /**
     * Replaces the form and the error view when the showcase-blocked flow reports Blocked.
     */
    private lateinit var showcaseBlockedView: ViewGroup
    private lateinit var showcaseBlockedTextView: TextView
    private lateinit var reloadPrechat: Button
    private lateinit var welcomeTextView: TextView
    private lateinit var attributesView: AttributesView
    private lateinit var submitPrechatButton: Button
    private lateinit var prechatView: ViewGroup

    /**
     * Nullable, so every use goes through a safe call; it is the menu for photo, video, document
     * and location items.
     */
    private var chatMenu: ChatMenu? = null
    /**
     * Shows the attached file and is hidden whenever the controller has none; its remove button
     * clears the selection.
     */
    private var fileUploadView: PrechatUploadView? = null

    /**
     * Taken from chatController when the service connects and null until then, so listeners and
     * menu actions that go through it do nothing before that.
     */
    private var prechatController: PrechatController? = null

    /**
     * True once onPrechatLoaded has run for the current view; setListeners checks it so that a
     * later resume neither re-shows the form nor registers another loaded listener. Reset in
     * onDestroyView and resetChatFragment.
     */
    private var prechatShown: Boolean = false

    /**
     * Each handler asks for its permissions, then runs its granted action or shows a denial
     * message; all four are built in preparePermissionsHandlers once the view exists.
     */
    private lateinit var geoPermissionsHandler: FragmentPermissionsHandler
    private lateinit var photoCameraPermissionsHandler: FragmentPermissionsHandler
    private lateinit var videoCameraPermissionsHandler: FragmentPermissionsHandler
    private lateinit var readExternalStoragePermissionsHandler: FragmentPermissionsHandler
    /**
     * Created in onCreate through ViewModelProvider, so the same instance is returned while this
     * fragment's ViewModelStore lives.
     */
    private lateinit var attachmentViewModel: AttachmentViewModel
    /**
     * The jobs are kept so that restarting a collection can cancel the previous one instead of
     * running two collectors at once.
     */
    private var attachmentObserveJob: Job? = null
    private var outerFirstMessageJob: Job? = null
    private var showcaseBlockedJob: Job? = null

    /**
     * The view model is created here, before any view exists, because the permission handlers and
     * menu listeners that are set up later call into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        provideAttachmentViewModel(requireContext(), savedInstanceState)
    }

    /**
     * Builds the datasources for photo, video and file picking, permission and hardware checks,
     * and file info, plus one file config for photos and one for videos. All of them go to the
     * factory together with the size limit, this fragment and the saved state. Directory names,
     * the file name mask and the video quality come from theme attributes.
     */
    private fun provideAttachmentViewModel(context: Context, savedInstanceState: Bundle?) {
        // Resolved first because both the video datasource and the factory take the limit.
        val maxFileSize = getMaxFileSize(savedInstanceState)

        val filesDatasource = FilesDatasource(context)
        val photoAttachmentDatasource = PhotoAttachmentDatasource(this)
        val videoAttachmentDatasource = VideoAttachmentDatasource(
            this, maxFileSize, Utils.getIntegerFromTheme(activity, R.attr.nchat_menu_item_video_quality)
        )
        val filesAttachmentDatasource = FilesAttachmentDatasource(this)
        val fileInfoDatasource = FileInfoDatasource(context)
        val permissionDatasource = PermissionsDatasource(context)
        val hardwareSettingsDatasource = HardwareSettingsDatasource(context)

        val chatPhotoDirectoryName = Utils.getStringFromTheme(
            activity, R.attr.ncchat_chat_image_directory_name
        ) as String

        val photoPrefix = Utils.getStringFromTheme(activity, R.attr.ncchat_chat_mask_file_name) as String

        // Photos are written as .jpg files under the shared Pictures directory type, in the themed
        // subdirectory and with the themed name mask.
        val attachmentPhotoConfig = AttachmentFileConfig(
            chatPhotoDirectoryName, photoPrefix, ".jpg", Environment.DIRECTORY_PICTURES
        )

        val chatVideoDirectoryName = Utils.getStringFromTheme(
            activity, R.attr.ncchat_chat_video_directory_name
        ) as String

        val videoPrefix = Utils.getStringFromTheme(activity, R.attr.ncchat_chat_mask_file_name) as String

        // Videos use the .mp4 suffix and the Movies directory type.
        val attachmentVideoConfig = AttachmentFileConfig(
            chatVideoDirectoryName, videoPrefix, ".mp4", Environment.DIRECTORY_MOVIES
        )

        val factory = AttachmentViewModelFactory(
            photoAttachmentDatasource,
            videoAttachmentDatasource,
            filesAttachmentDatasource,
            fileInfoDatasource,
            permissionDatasource,
            hardwareSettingsDatasource,
            filesDatasource,
            attachmentPhotoConfig,
            attachmentVideoConfig,
            maxFileSize,
            this,
            savedInstanceState,
        )

        // ViewModelProvider returns the existing instance if this fragment already has one; the
        // factory is used only when a new one must be created.
        attachmentViewModel = ViewModelProvider(this, factory)[AttachmentViewModel::class.java]
    }

    /**
     * Collects attachment results on the fragment lifecycle scope. A success hands the chosen file
     * info to the controller. Each failure turns into feedback: unknown and open errors show a
     * toast, missing permissions re-run the matching permission request, a missing camera is
     * logged and shown as a toast, and a file that is too large shows the size limit.
     */
    private fun observeAttachmentViewModel() {
        // Called on every service connection, so cancelling the previous job first keeps one
        // collector and a result is handled once.
        attachmentObserveJob?.cancel()
        attachmentObserveJob = attachmentViewModel.observeAttachmentFlow()
            .onEach { it ->
                when (it) {
                    is AttachmentResult.Success -> {
                        prechatController?.selectFile(it.fileInfo)
                    }
                    is AttachmentResult.Failed -> when (it.reason) {
                        is UnknownError -> showToast(getString(R.string.nchat_cant_choose_file))
                        is NoPermissions -> when (it.reason.attachmentType) {
                            AttachmentType.PHOTO -> photoCameraPermissionsHandler.requirePermissions()
                            AttachmentType.VIDEO -> videoCameraPermissionsHandler.requirePermissions()
                            AttachmentType.FILE -> readExternalStoragePermissionsHandler.requirePermissions()
                            else -> Unit
                        }
                        is HardwareCameraProblem -> {
                            Log.e(TAG, "Try open camera but device has not hardware feature camera")
                            showToast(getString(R.string.nchat_open_camera_error_message))
                        }
                        is OpenFileError -> showToast(getString(R.string.nchat_cant_choose_file))
                        is ExtraFileSize -> {
                            // context is null when the fragment is detached as the result arrives;
                            // then no message is shown.
                            context?.let { context ->
                                showExtraFileSizeError(context, it.reason.maxFileSize)
                            }
                        }
                    }
                }
            }
            .launchIn(lifecycleScope)
    }

    /**
     * Prefers the live controller's limit. If there is no controller, or it reports -1, the value
     * saved by onSaveInstanceState is used instead, and -1 when there is no saved state.
     * Bundle.getLong returns 0 for a missing key, so a saved state without the key gives 0. For
     * example, with no controller and a saved 10485760 the result is 10485760.
     */
    private fun getMaxFileSize(savedInstanceState: Bundle?): Long {
        var maxFileSize = chatController?.maxFileSize ?: -1
        if (maxFileSize == -1L) {
            maxFileSize = savedInstanceState?.getLong(ATTACHMENT_MAX_FILE_SIZE) ?: -1
        }

        return maxFileSize
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.nchat_fragment_prechat, container, false)

    /**
     * Only finds the views and builds the permission handlers here; everything that needs the
     * controller is attached in onChatServiceConnected and on resume.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        preparePermissionsHandlers()
    }

    /**
     * Looks up every view of the layout and sets the upload view's remove button and the attach
     * listener of the attribute view.
     */
    private fun initViews() {
        chatMenu = findViewById(R.id.chat_menu)
        attributesView = findViewById(R.id.attributes_view)
        errorView = findViewById(R.id.error_view)
        showcaseBlockedView = findViewById(R.id.showcase_blocked_view)
        showcaseBlockedTextView = findViewById(R.id.common_showcase_blocked_text)
        reloadPrechat = findViewById(R.id.reload_prechat)
        prechatView = findViewById(R.id.prechat_view)
        welcomeTextView = findViewById(R.id.welcome_text)
        submitPrechatButton = findViewById(R.id.submit_prechat)

        // The upload view is optional in the layout; when it is present, its remove button clears
        // the attached file.
        fileUploadView = findViewById<PrechatUploadView>(R.id.file_upload_view)
            ?.apply {
                removeAttachClickListener = View.OnClickListener { removeAttachFile() }
            }

        // Tapping the attach attribute opens the chat menu, hides the keyboard and focuses the
        // root view so that it receives key events. The key listener then makes Back close an open
        // menu first and pass Back to the activity only when no menu is showing. The lambda
        // returns an empty string as its result.
        attributesView.controller.setOnAttachListener {
            chatMenu?.showMenu()
            Utils.hideKeyboard(requireActivity())
            // The root view must be focusable in touch mode, or requestFocus would fail and the
            // key listener would never get Back.
            view?.isFocusableInTouchMode = true
            view?.requestFocus()
            view?.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    if (chatMenu != null && chatMenu!!.menuIsVisible()) {
                        chatMenu!!.hideMenu()
                        return@setOnKeyListener true
                    } else {
                        // After handing Back to the activity, the listener still reaches the false
                        // below, so the event is not reported as consumed.
                        requireActivity().onBackPressed()
                    }
                }
                false
            }
            ""
        }
    }

    /**
     * Connects everything that needs the controller and runs once per service connection. It ends
     * by calling onAttachInputFormChanged, so the upload view matches a file that was attached
     * earlier.
     */
    private fun initListeners() {
        prechatController?.submitFailedListener = ResponseFailedListenerFunction { error ->
            showErrorMessage(error.message)
        }

        submitPrechatButton.setOnClickListener { submitPrechat() }
        reloadPrechat.setOnClickListener { prechatController?.start() }

        // If the controller reports image permission, the photo is requested directly. Otherwise,
        // also when there is no controller, the permission handler runs, and its granted callback
        // requests the photo.
        chatMenu?.setMenuItemPhotoClickListener {
            prechatController.let {
                if (it != null && it.isImagePermissionGranted(requireContext())) {
                    attachmentViewModel.requestForAttachmentPhoto()
                } else {
                    photoCameraPermissionsHandler.requirePermissions()
                }
            }
        }
        chatMenu?.setMenuItemVideoClickListener {
            prechatController.let {
                if (it != null && it.isImagePermissionGranted(requireContext())) {
                    attachmentViewModel.requestForAttachmentVideo()
                } else {
                    videoCameraPermissionsHandler.requirePermissions()
                }
            }
        }
        // Documents are gated by the attach permission check rather than the image one.
        chatMenu?.setMenuItemDocumentClickListener {
            prechatController.let {
                if (it != null && it.isAttachPermissionGranted(requireContext())) {
                    attachmentViewModel.requestForAttachmentFile()
                } else {
                    readExternalStoragePermissionsHandler.requirePermissions()
                }
            }
        }
        // With location services on, permissions are checked and the location is sent; otherwise a
        // dialog is shown that can lead to the system settings. The menu is hidden in both cases.
        chatMenu?.setMenuItemLocationClickListener {
            prechatController.let {
                if (it != null && it.isLocationEnabled(requireContext())) {
                    getPermissionsAndSendLocation()
                } else {
                    setLocationDialog()
                }
            }
            chatMenu?.hideMenu()
        }

        // The listener is given the upload view, which may be null.
        prechatController?.fileUploadListener = FileUploadListener(fileUploadView)
        prechatController?.setListener(object : AttachController.InputFormListener {
            override fun onInputFormChanged() {
                onAttachInputFormChanged()
            }
        })
        onAttachInputFormChanged()
    }

    /**
     * The result listener is registered on childFragmentManager with this fragment as lifecycle
     * owner, and registering again for the same key replaces the earlier listener. An action of 0
     * in the result opens the system location source settings; any other value does nothing.
     */
    private fun setLocationDialog() {
        val dialog = LocationDialog()
        dialog.show(childFragmentManager, null)
        childFragmentManager.setFragmentResultListener("requestKey", this) { _, bundle ->
            val action = bundle.getInt("actionKey")
            if (action == 0) {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }
    }

    /**
     * runOnUiThread runs the visibility and file changes on the main thread, whatever thread the
     * controller's input form callback comes from. requireActivity throws if the fragment is no
     * longer attached.
     */
    private fun onAttachInputFormChanged() {
        requireActivity().runOnUiThread {
            val uploadedFileInfo = prechatController?.attachedFile
            if (uploadedFileInfo != null) {
                fileUploadView?.visibility = View.VISIBLE
                fileUploadView?.setFile(uploadedFileInfo)
            } else {
                fileUploadView?.visibility = View.GONE
            }
        }
    }

    override fun onDestroyView() {
        // A next view shows the form again, and initListeners sets these again when the fragment
        // connects with it.
        prechatShown = false
        prechatController?.apply {
            setListener(null)
            submitFailedListener = null
        }
        super.onDestroyView()
    }

    /**
     * Saves the controller's limit, or -1 without a controller, for getMaxFileSize after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(ATTACHMENT_MAX_FILE_SIZE, chatController?.maxFileSize ?: -1)
    }

    /**
     * Both fine and coarse location must be granted. Otherwise the geo handler requests both, and
     * on grant it runs the same setLocation call. The lambda passed to setLocation shows the error
     * toast.
     */
    private fun getPermissionsAndSendLocation() {
        if (Utils.isPermissionGranted(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            && Utils.isPermissionGranted(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            prechatController?.setLocation(requireContext()) {
                showToast(getString(R.string.nchat_get_location_error_message))
            }
        } else {
            geoPermissionsHandler.requirePermissions()
        }
    }

    /**
     * Formats the limit through humanReadableByteCount into the nchat_max_upload_size template and
     * shows it as an error message, not as a toast.
     */
    private fun showExtraFileSizeError(context: Context, maxFileSize: Long) {
        val sizeAsString = String.format(
            getString(R.string.nchat_max_upload_size),
            Utils.humanReadableByteCount(maxFileSize, context.resources)
        )
        showErrorMessage(sizeAsString)
    }

    /**
     * Runs when the chat service is available. Without chatController the fragment stays unwired.
     */
    override fun onChatServiceConnected() {
        if (chatController != null) {
            // Everything below, and the listeners set in initListeners, read this controller, so
            // it must be assigned before them.
            prechatController = chatController!!.prechatController

            // When an outer first message arrives, the prechat is submitted automatically. This
            // collection is bound to the view lifecycle, so it stops when the view is destroyed,
            // and the one of an earlier connection is cancelled first.
            outerFirstMessageJob?.cancel()
            outerFirstMessageJob = prechatController!!
                .observeOuterFirstMessage()
                .onEach {
                    if (it) {
                        submitPrechat()
                    }
                }.launchIn(viewLifecycleOwner.lifecycleScope)

            initListeners()
            observeAttachmentViewModel()
        }
    }

    /**
     * Called on resume once a controller exists; it re-registers the per-resume callbacks that
     * onPause removed.
     */
    override fun onResumeWithChatController(chatController: ChatController) {
        setListeners()
    }

    override fun onPause() {
        super.onPause()
        // Removes the controller callbacks and the attribute connector so that they do not reach a
        // paused fragment; setListeners adds them again on the next resume.
        clearListeners()
    }

    /**
     * Connects the attribute view and the controller's callbacks, shows the right initial state
     * once per view, and restarts the showcase-blocked collection.
     */
    private fun setListeners() {
        prechatController?.also {
            // The connector writes user input into the controller and reads current values back
            // from it; a null value is dropped instead of being stored.
            attributesView.controller.setAttributeConnector(object : AttributeController.AttributeConnector {
                override fun setAttribute(attribute: ChatAttribute, value: Any?) {
                    if (prechatController != null && value != null) {
                        prechatController!!.setAttributeValue(attribute, value)
                    }
                }

                override fun getAttribute(attribute: ChatAttribute): Any? {
                    return prechatController?.getValueObject(attribute)
                }
            })

            val isLoaded = it.isPrechatLoaded
            val isLoadFailed = it.isPrechatLoadFailed
            // Picks the view's initial state once per view. A loaded prechat shows the form. A
            // failed load shows the error view but still registers the loaded listener, so a later
            // reload can show the form. A prechat that is still loading simply waits for that
            // listener.
            if (!prechatShown) {
                if (isLoaded) {
                    onPrechatLoaded()
                } else {
                    if (isLoadFailed) {
                        onPrechatLoadFailed()
                    }
                    it.setLoadedListener { onPrechatLoaded() }
                }
            }

            // These callbacks are set again on each resume after clearListeners removed them on
            // pause.
            it.setPrechatChangedListener { onPrechatFieldsChanged() }
            it.setPrechatValidationErrorListener { onPrechatValidationError() }
            it.setLoadFailedListener { onPrechatLoadFailed() }
            it.setPrechatSubmitFailureListener { onPrechatSubmitFailed() }

            // This collection runs on the fragment lifecycle scope and is started on every resume,
            // after the one of the last resume is cancelled.
            showcaseBlockedJob?.cancel()
            // None shows the form, Blocked hides the form and the error view and shows the blocked
            // message, and ActiveSessionBlocked leaves the screen unchanged.
            showcaseBlockedJob = it.observePrechatShowcaseBlocked()
                .onEach { type ->
                    when (type) {
                        is ShowcaseBlockedType.None -> onPrechatShowcaseUnblocked()
                        is ShowcaseBlockedType.Blocked -> onPrechatShowcaseBlocked(type.blockedMessage)
                        is ShowcaseBlockedType.ActiveSessionBlocked -> {
                            // Nothing
                        }
                    }
                }
                .launchIn(lifecycleScope)
        }
    }

    /**
     * Counterpart of setListeners: it clears each controller callback set there and the attribute
     * connector, but it does not cancel the showcase collection.
     */
    private fun clearListeners() {
        prechatController?.apply {
            setLoadedListener(null)
            setPrechatChangedListener(null)
            setPrechatValidationErrorListener(null)
            setLoadFailedListener(null)
            setPrechatSubmitFailureListener(null)
        }
        attributesView.controller.setAttributeConnector(null)
    }

    /**
     * Marks the form as shown and swaps the error view for the form. When the showcase has
     * non-empty welcome text, that text is set as linkified HTML with clickable links; otherwise
     * the earlier text stays. The fields are filled last.
     */
    private fun onPrechatLoaded() {
        prechatShown = true
        errorView.visibility = View.GONE
        prechatView.visibility = View.VISIBLE

        // The !! relies on the controller being set; both calls of this method happen inside
        // setListeners, under a non-null prechatController.
        val showcase = prechatController!!.showcase
        if (showcase != null) {
            val text = showcase.welcomeText
            if (!TextUtils.isEmpty(text)) {
                welcomeTextView.text = HtmlHelper.linkifyHtml(text)
                welcomeTextView.trySetMovementMethod(LinkMovementMethod.getInstance())
            }
        }

        onPrechatFieldsChanged()
    }

    /**
     * Raw error codes are first rewritten into user messages, so the attribute view receives
     * readable text for the phone and email errors.
     */
    private fun onPrechatValidationError() {
        defaultPhoneMaskError()
        defaultEmailPatternError()
        val controller = attributesView.controller
        controller.setErrors(prechatController!!.attributeValuesErrors)
    }

    /**
     * Scans the controller's error map for values equal to INVALID_SIZE_NUMBER and, after the
     * scan, writes the phone error string under each matching key. For example, a map of phone to
     * INVALID_SIZE_NUMBER and name to another error ends with phone mapped to the phone message
     * and name unchanged.
     */
    private fun defaultPhoneMaskError() {
        prechatController?.let { prechat ->
            val errorsMap = prechat.attributeValuesErrors
            errorsMap?.let { errorsMap ->
                var phoneErrorsMap: MutableMap<String, String> = LinkedHashMap()
                for ((key, value) in errorsMap) {
                    if (value == ErrorConstant.INVALID_SIZE_NUMBER) {
                        phoneErrorsMap[key] = value
                    }
                }
                for ((key) in phoneErrorsMap) {
                    // replace exists from API 24; older versions use put, which gives the same
                    // result here because every key already exists in the map.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        prechat.attributeValuesErrors!!.replace(
                            key,
                            requireContext().getString(R.string.nchat_phone_error_message)
                        )
                    } else {
                        prechat.attributeValuesErrors!!.put(
                            key,
                            requireContext().getString(R.string.nchat_phone_error_message)
                        )
                    }
                }
            }
        }
    }

    /**
     * Same rewrite as the phone one, for values equal to INVALID_EMAIL_PATTERN, which become the
     * wrong-email text.
     */
    private fun defaultEmailPatternError() {
        prechatController?.let { prechat ->
            val errorsMap = prechat.attributeValuesErrors
            errorsMap?.let { errorsMap ->
                var emailErrorsMap: MutableMap<String, String> = LinkedHashMap()
                for ((key, value) in errorsMap) {
                    if (value == ErrorConstant.INVALID_EMAIL_PATTERN) {
                        emailErrorsMap[key] = value
                    }
                }
                for ((key) in emailErrorsMap) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        prechat.attributeValuesErrors!!.replace(
                            key,
                            requireContext().getString(R.string.nchat_save_chat_history_wrong_email_text)
                        )
                    } else {
                        prechat.attributeValuesErrors!!.put(
                            key,
                            requireContext().getString(R.string.nchat_save_chat_history_wrong_email_text)
                        )
                    }
                }
            }
        }
    }

    /**
     * Shows one generic try-again message, whatever caused the failure.
     */
    private fun onPrechatSubmitFailed() = showErrorMessage(getString(R.string.nchat_error_try_again_later))

    /**
     * Passes the current fields and whether attaching is allowed to the attribute view; without
     * chatController attaching counts as not allowed.
     */
    private fun onPrechatFieldsChanged() {
        val controller = attributesView.controller
        controller.setAttributes(prechatController!!.getCurrentFields(), chatController?.canUseAttach ?: false)
    }

    /**
     * Shows the error view with its reload button in place of the form.
     */
    private fun onPrechatLoadFailed() {
        errorView.visibility = View.VISIBLE
        prechatView.visibility = View.GONE
    }

    /**
     * A null blocked text falls back to the default string resource.
     */
    private fun onPrechatShowcaseBlocked(blockedText: String?) {
        errorView.visibility = View.GONE
        prechatView.visibility = View.GONE
        showcaseBlockedTextView.text = blockedText ?: getDefaultShowcaseBlockedText()
        showcaseBlockedView.visibility = View.VISIBLE
    }

    /**
     * Hides the blocked and error views and shows the form.
     */
    private fun onPrechatShowcaseUnblocked() {
        showcaseBlockedView.visibility = View.GONE
        errorView.visibility = View.GONE
        prechatView.visibility = View.VISIBLE
    }

    private fun getDefaultShowcaseBlockedText() = resources.getString(R.string.nchat_blocked_showcase_default_message)

    /**
     * Clears the displayed errors before submitting, so that only errors from this submission's
     * validation appear.
     */
    private fun submitPrechat() {
        prechatController?.also {
            attributesView.controller.removeErrors()
            it.submitPrechat()
        }
    }

    /**
     * A null message is ignored; requireActivity throws if the fragment is detached.
     */
    private fun showToast(message: CharSequence?) {
        if (message != null) {
            Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Before Android 10, camera capture also asks for write storage; from Android 10 on, only for
     * the camera. From Android 10 on, file reading asks for no permission and passes null. Each
     * granted callback repeats the attachment the user picked, and each denial shows its own error
     * message.
     */
    private fun preparePermissionsHandlers() {
        photoCameraPermissionsHandler = FragmentPermissionsHandler(
            this,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                arrayOf(Manifest.permission.CAMERA)
            } else {
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            },
            { attachmentViewModel.requestForAttachmentPhoto() },
            { showErrorMessage(getString(R.string.nchat_permission_for_photo_denied)) }
        )
        videoCameraPermissionsHandler = FragmentPermissionsHandler(
            this,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                arrayOf(Manifest.permission.CAMERA)
            } else {
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            },
            { attachmentViewModel.requestForAttachmentVideo() },
            { showErrorMessage(getString(R.string.nchat_permission_for_video_denied)) }
        )
        readExternalStoragePermissionsHandler = FragmentPermissionsHandler(
            this,
            // READ_EXTERNAL_STORAGE is not requested on API 29 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                null
            } else {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            },
            { attachmentViewModel.requestForAttachmentFile() },
            { showErrorMessage(getString(R.string.nchat_permission_for_read_files_denied)) }
        )
        geoPermissionsHandler = FragmentPermissionsHandler(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            {
                prechatController?.setLocation(requireContext()) {
                    showToast(getString(R.string.nchat_get_location_error_message))
                }
            },
            { showErrorMessage(getString(R.string.nchat_permission_for_location_denied)) }
        )
    }

    /**
     * A null message is ignored; otherwise ErrorMessage shows it with the fragment's context.
     */
    private fun showErrorMessage(message: String?) {
        if (message != null) {
            ErrorMessage.show(requireContext(), message)
        }
    }

    /**
     * Clears the selected file on the controller, then calls removeSendingPrechat on it.
     */
    private fun removeAttachFile() {
        prechatController?.apply {
            selectFile(null)
            removeSendingPrechat()
        }
    }

    override fun resetChatFragment() {
        super.resetChatFragment()
        // After a reset, the next load or resume shows the form again.
        prechatShown = false
    }

    companion object {
        /**
         * Tag used to find this fragment in a fragment manager.
         */
        const val FRAGMENT_TAG = "prechat_fragment"
        /**
         * Used as the log tag by Log.e.
         */
        private val TAG = PrechatFragment::class.java.canonicalName
        /**
         * Bundle key under which onSaveInstanceState keeps the size limit and getMaxFileSize reads
         * it.
         */
        private const val ATTACHMENT_MAX_FILE_SIZE = "attachment_max_file_size"

        /**
         * Returns a new fragment with an empty arguments bundle.
         */
        fun newInstance(): PrechatFragment {
            val fragment = PrechatFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}

/*
 * An input bar that adds a voice-helper panel next to the text field and hands every voice action
 * to a VoiceHelperViewModel. After the layout is inflated, initViews looks up the views, and the
 * listeners forward clicks to the view model. initViewModel then subscribes to the model's flows,
 * which swap the text holder with the voice panel and the start button with the pulse button.
 * Text, attachment and blocked-input changes all pass through toggleSendOrRecordButton, which
 * animates the send button and slides the record button in or out. If the helper is asked for
 * before a view model exists, the request is stored and replayed once initViewModel runs.
 */
package ru.weldalix.chat.chatsdk.ui.inputview

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import com.squareup.picasso.Picasso
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.audiorecord.VolumeListener
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType
import ru.weldalix.chat.chatsdk.util.Utils
import ru.weldalix.chat.chatsdk.util.ext.ellipsizeTextStart
import ru.weldalix.chat.chatsdk.viewmodels.VoiceHelperViewModel

class InputViewWithVoiceHelper(
    context: Context,
    picasso: Picasso,
    config: Config
) : InputView(context, picasso, config), RecordingView {

    /**
     * Null means no request is pending. Otherwise it holds the startRecognitionImmediately flag
     * passed to showVoiceHelperFromOuterSource before initViewModel ran.
     */
    private var needToShowVoiceHelperAfterInit: Boolean? = null

    private lateinit var switchToRecordButton: View

    private lateinit var recordStartButton: View
    private lateinit var recognitionPulseButton: PulseButton
    private lateinit var keyBoardButton: View

    private lateinit var voiceHelperLayout: View
    private lateinit var inputTextHolder: ViewGroup
    private lateinit var recognitionIntermediateResults: TextView

    private lateinit var swipeRecordButtonsAnimator: SwipeRecordButtonsAnimator

    /**
     * Stays null until initViewModel sets it. Every listener uses a safe call, so clicks that
     * arrive earlier do nothing.
     */
    var viewModel: VoiceHelperViewModel? = null

    override fun inflateLayout(context: Context) {
        LayoutInflater.from(context)
            .inflate(R.layout.nchat_input_view_with_voice_helper, this)
    }

    override fun initViews(context: Context) {
        super.initViews(context)
        switchToRecordButton = findViewById(R.id.voice_helper_record_button_container)
        recordStartButton = findViewById(R.id.recognition_start_button)
        recognitionPulseButton = findViewById(R.id.recognition_pulse_button)
        keyBoardButton = findViewById(R.id.back_to_keyboard_input_button)
        voiceHelperLayout = findViewById(R.id.voice_helper_layout)
        inputTextHolder = findViewById(R.id.input_text_holder)
        recognitionIntermediateResults = findViewById(R.id.recognition_intermediate_results)
        // The animator is given the record button container, and that view is what hideButton and
        // showButton act on.
        swipeRecordButtonsAnimator = SwipeRecordButtonsAnimator(
            switchToRecordButton
        )
    }

    override fun setupViewsListeners() {
        // This override does not call the base listener setup, so the send click is wired here
        // again.
        send.setOnClickListener { onSendButtonClickListener.invoke() }

        switchToRecordButton.setOnClickListener {
            // Passing true is the same flag showVoiceHelperFromOuterSource sends as
            // startRecognitionImmediately.
            viewModel?.onShowVoiceHelperButtonClick(true)
        }

        keyBoardButton.setOnClickListener {
            viewModel?.onBackToKeyBoardButtonClick()
        }

        recordStartButton.setOnClickListener { viewModel?.onRecordStart() }
        recognitionPulseButton.setOnClickListener { viewModel?.onPulseButtonClick() }

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                // Emptiness is one of the states behind the send-or-record choice. For example,
                // deleting the last character sets isEmpty to true, which can bring the record
                // button back.
                toggleSendOrRecordButton {
                    isEmpty = (text.isEmpty())
                }
                onTextChangeListener.invoke(text)
            }
        })

        // This runs on every global layout pass, so the intermediate result is trimmed from its
        // start again whenever the layout changes.
        recognitionIntermediateResults.viewTreeObserver.addOnGlobalLayoutListener {
            recognitionIntermediateResults.ellipsizeTextStart()
        }
    }

    override fun setupShowcaseBlockedObserver(
        lifecycleScope: LifecycleCoroutineScope,
        showcaseBlockedObservable: () -> Flow<ShowcaseBlockedType>
    ) {
        // Precondition: initViewModel must be called before this method, because the collector
        // below uses viewModel!!.
        if (viewModel == null) {
            throw UnsupportedOperationException("Trying to setup showcase blocked observer before initialize view model")
        }
        showcaseBlockedObservable
            .invoke()
            .onEach {
                // Only the Blocked value stops recording. Any other emission is ignored.
                if (it is ShowcaseBlockedType.Blocked) {
                    viewModel!!.onRecordStop()
                }
            }
            .launchIn(lifecycleScope)
    }

    /**
     * Writes go through toggleSendOrRecordButton, as text and attachment changes do. The value is
     * kept in super.isInputBlocked, which reads and needShowSendButton use.
     */
    override var isInputBlocked: Boolean
        get() = super.isInputBlocked
        set(value) = toggleSendOrRecordButton {
            super.isInputBlocked = value
        }

    fun initViewModel(
        viewModel: VoiceHelperViewModel,
        lifecycleScope: LifecycleCoroutineScope,
        recognizeCompleteListener: ((recognizeResults: String) -> Unit)? = null,
        recognizeErrorsListener: ((exception: Throwable) -> Unit)? = null
    ) {
        this.viewModel = viewModel
        // Each flow is collected in the caller's lifecycleScope, so collection stops when that
        // scope ends. Calling initViewModel a second time adds a second set of collectors.
        viewModel.observeRecordState()
            .onEach {
                // True shows the pulsing button while recording. False stops the pulse before
                // hiding it and restores the start button.
                if (it) {
                    recordStartButton.visibility = INVISIBLE
                    recognitionPulseButton.visibility = VISIBLE
                    recognitionPulseButton.startPulsing()
                } else {
                    recognitionPulseButton.stopPulsing()
                    recognitionPulseButton.visibility = INVISIBLE
                    recordStartButton.visibility = VISIBLE
                }
            }
            .launchIn(lifecycleScope)

        viewModel.observeRecognizeResults()
            .onEach {
                recognitionIntermediateResults.text = it
            }
            .launchIn(lifecycleScope)

        viewModel.observeRecognizeErrors()
            .onEach {
                recognizeErrorsListener?.invoke(it)
            }
            .launchIn(lifecycleScope)

        viewModel.observeVoiceHelperShowingState()
            .onEach {
                if (it) {
                    // Utils.hideKeyboard needs an Activity. With any other context, the keyboard
                    // is left as it is.
                    if (context is Activity) {
                        Utils.hideKeyboard(context as Activity)
                    }
                    scrollToBottomCallback.invoke()
                    inputTextHolder.visibility = GONE
                    voiceHelperLayout.visibility = VISIBLE
                } else {
                    inputTextHolder.visibility = VISIBLE
                    voiceHelperLayout.visibility = GONE
                }
            }
            .launchIn(lifecycleScope)

        viewModel.observeRecognizeComplete { resultText ->
            recognizeCompleteListener?.invoke(resultText)
        }

        // Replays the stored request once, then clears it so a later initViewModel call does not
        // repeat it.
        needToShowVoiceHelperAfterInit?.let {
            viewModel.onShowVoiceHelperButtonClick(it)
            needToShowVoiceHelperAfterInit = null
        }
    }

    /**
     * Attachment selection feeds the same send-or-record decision as empty text.
     */
    override fun handleAttachSelected(nowAttachSelected: Boolean) {
        toggleSendOrRecordButton {
            isAttachSelected = nowAttachSelected
        }
    }

    fun setVolumeListenerForPulseAnimation(volumeListener: VolumeListener) {
        recognitionPulseButton.setVolumeListenerForPulseAnimation(volumeListener)
    }

    fun showVoiceHelperFromOuterSource(startRecognitionImmediately: Boolean) {
        // When viewModel is null, the elvis branch stores the flag so initViewModel can replay it.
        viewModel?.onShowVoiceHelperButtonClick(startRecognitionImmediately)
            ?: run { needToShowVoiceHelperAfterInit = startRecognitionImmediately }
    }

    /**
     * The RecordingView callbacks forward to the view model and do nothing before initViewModel.
     */
    override fun onRecordStart() {
        viewModel?.onRecordStart()
    }

    override fun onRecordStop() {
        viewModel?.onRecordStop()
    }

    override fun onRecordError(exception: Exception) {
        viewModel?.onRecordError(exception)
    }

    /**
     * The base class computes the flag and passes it to this callback. animateSendButton gets the
     * flag; when it is true the record button is hidden, and otherwise it is shown.
     */
    private fun toggleSendOrRecordButton(updateState: () -> Unit) =
        super.toggleSendOrRecordButton(updateState) {
            animateSendButton(it)
            if (it) {
                swipeRecordButtonsAnimator.hideButton()
            } else {
                swipeRecordButtonsAnimator.showButton()
            }
        }

    /**
     * Forwards to the view model and does nothing if none is set yet.
     */
    fun onOverlapVoiceHelper() {
        viewModel?.onOverlapVoiceHelper()
    }
}

/*
 * Builds the chat input row as a LinearLayout: it inflates a layout holding an attach button, a
 * text field, a send button and a reply preview panel, then wires their clicks to host-supplied
 * lambdas. Three flags (isEmpty, isAttachSelected, isInputBlocked) decide whether the send button
 * shows. Each change to them goes through toggleSendOrRecordButton, which compares
 * needShowSendButton before and after the update and animates only when the answer flips.
 * showReplyView fills the preview according to the event type. The host must assign every lateinit
 * callback before the user can click or type, because the listeners call them directly.
 */
package ru.weldalix.chat.chatsdk.ui.inputview

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.LifecycleCoroutineScope

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.coroutines.flow.Flow

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.model.event.ChatEvent
import ru.weldalix.chat.chatsdk.model.event.ChatEvent.EventType.MESSAGE
import ru.weldalix.chat.chatsdk.model.event.ChatEvent.EventType.MESSAGE_ATTACHMENT_FILE
import ru.weldalix.chat.chatsdk.model.event.ChatEvent.EventType.MESSAGE_ATTACHMENT_IMAGE
import ru.weldalix.chat.chatsdk.model.event.ChatEvent.EventType.MESSAGE_BUTTONS
import ru.weldalix.chat.chatsdk.model.event.ChatEvent.EventType.MESSAGE_LOCATION_RESPONSE
import ru.weldalix.chat.chatsdk.model.event.ChatEvent.EventType.RECORD
import ru.weldalix.chat.chatsdk.model.event.ChatMessage
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithButtons
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithImage
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType
import ru.weldalix.chat.chatsdk.ui.common.SimpleAnimatorListener
import ru.weldalix.chat.chatsdk.util.Utils

/**
 * Поле ввода сообщений и управление состоянием ввода
 */
@Suppress("TooManyFunctions")
open class InputView(
    context: Context,
    val picasso: Picasso,
    val config: Config
) : LinearLayout(context)
{
    companion object
    {
        // Length in milliseconds of both the show and hide animations of the send button.
        private const val ANIMATION_DURATION = 100L
    }

    /**
     * Кнопка открытия списка внесенных действий
     */
    protected lateinit var attach: ImageButton

    /**
     * Поле ввода сообщения
     */
    protected lateinit var input: EditText

    /**
     * Кнопка отправки сообщения
     */
    protected lateinit var send: ImageButton

    /**
     * Контейнер контента реплая сообщения
     */
    protected lateinit var messageReplyContent: LinearLayout

    /**
     * Крестик отмены реплая сообщения
     */
    protected lateinit var cancelReply: ImageView

    /**
     * Контент реплая
     */
    protected lateinit var replyView: LinearLayout

    /**
     * Имя оператора в реплае
     */
    protected lateinit var operatorName: TextView

    /**
     * Текст в реплае
     */
    protected lateinit var replyText: TextView

    /**
     * Аттач в реплае
     */
    protected lateinit var replyAttachmentView: ImageView

    /**
     * Обёртка для изображения в реплае
     */
    protected lateinit var replyImageWrapper: CardView

    /**
     * Изображение в реплае
     */
    protected lateinit var replyImageView: ImageView

    /**
     * ProgressBar изображения в реплае
     */
    protected lateinit var replyImageProgressBar: ContentLoadingProgressBar

    /**
     * Слушатель клика для кнопки действий
     */
    lateinit var attachClickListener: View.OnClickListener

    /**
     * Слушатель клика для кнопки отправки сообщения
     */
    lateinit var onSendButtonClickListener: () -> Unit

    /**
     * Коллбэк прокрутки к концу списка
     */
    lateinit var scrollToBottomCallback: () -> Unit

    /**
     * Слушатель изменения текста в поле ввода
     */
    lateinit var onTextChangeListener: (String) -> Unit

    /**
     * Слушатель нажатия на отмену реплая сообщения
     */
    lateinit var onCancelReplyClickListener: () -> Unit

    /**
     * Слушатель нажатия на контент реплая
     */
    lateinit var onReplyContentClickListener: () -> Unit

    /**
     * Пустой ли инпут, влияет на вид кнопки отправки/записи голосового сообщения
     */
    protected var isEmpty = true

    /**
     * Выбран ли аттач, влияет на вид кнопки отправки/записи голосового сообщения
     */
    protected var isAttachSelected = false

    /**
     * Заблокирован ли инпут, что влияет на вид кнопки отправки/записи голосового сообщения
     */
    open var isInputBlocked = false
        set(value)
        {
            // Assigning the same value does nothing and never animates. The backing field is
            // written inside the lambda so that toggleSendOrRecordButton can read the old
            // visibility first and the new one after.
            if(value != isInputBlocked)
                toggleSendOrRecordButton({ field = value })
        }

    /**
     * Видна ли кнопка действий
     */
    protected var isAttachVisible = false

    init
    {
        // The order matters: initViews looks up views that inflateLayout added, and
        // setupViewsListeners uses send and input assigned in initViews. Subclass overrides run
        // here, before the subclass's own property initializers.
        inflateLayout(context)
        initViews(context)
        setupViewsListeners()
    }

    /**
     * Инфлейтим разметку модуля
     */
    protected open fun inflateLayout(context: Context)
    {
        // attachToRoot is true, so the layout's views become children of this view and
        // findViewById below can reach them.
        LayoutInflater.from(context).inflate(R.layout.nchat_input_view_default, this, true)
    }

    /**
     * Инициализируем инпут вью
     */
    protected open fun initViews(context: Context)
    {
        attach = findViewById(R.id.attach)
        input = findViewById(R.id.input_text)
        send = findViewById(R.id.send)
        messageReplyContent = findViewById(R.id.reply_message_content)
        cancelReply = findViewById(R.id.nchat_chat_reply_cancel_icon)
        replyView = findViewById(R.id.reply_linear_layout)
        operatorName = findViewById(R.id.reply_operator_name)
        replyText = findViewById(R.id.nchat_chat_reply_message_text)
        replyAttachmentView = findViewById(R.id.nchat_chat_reply_attachment)
        replyImageWrapper = findViewById(R.id.reply_image_wrapper)
        replyImageView = findViewById(R.id.reply_attachment_image)
        replyImageProgressBar = findViewById(R.id.reply_attachment_image_progress)

        // The send button starts transparent, collapsed and GONE, which matches the initial state
        // where needShowSendButton is false (empty, nothing attached, not blocked).
        send.alpha = 0f
        send.scaleX = 0f
        send.visibility = View.GONE
        // Follows whatever visibility the layout XML gives the attach button.
        isAttachVisible = attach.visibility == View.VISIBLE
        // A click that comes before the host assigns attachClickListener throws
        // UninitializedPropertyAccessException. The same holds for the other lambdas below.
        attach.setOnClickListener { attachClickListener.onClick(it) }
        cancelReply.setOnClickListener {
            onCancelReplyClickListener.invoke()
            // Cancelling both notifies the host and hides the panel here, so the host doesn't need
            // to call hideReplyView itself.
            hideReplyView()
        }
        messageReplyContent.setOnClickListener { onReplyContentClickListener() }
        replyAttachmentView.setOnClickListener { onReplyContentClickListener() }
        replyImageView.setOnClickListener { onReplyContentClickListener() }
        // The reply panel stays hidden until showReplyView is called.
        hideReplyView()
    }

    /**
     * Показать реплай
     */
    open fun showReplyView(operatorName: String?, event: ChatEvent)
    {
        // The panel is made visible up front, and the else branch hides it again for event types
        // with no preview.
        replyView.visibility = View.VISIBLE
        // The operator name line is hidden when the name is null or empty.
        setTextReply(this.operatorName, operatorName)
        // Resets the attachment icon and image thumbnail so that extras from a previous reply
        // don't stay on screen for a text-only one.
        clearReplyView()
        when(event.type)
        {
            MESSAGE -> setTextReply(
                textView = replyText,
                text = (event as ChatMessage).text
            )
            MESSAGE_ATTACHMENT_FILE -> {
                val message = event as ChatMessageWithAttachment
                // Falls back from the message text, to the file name, to a default string. For
                // example, text "" with filename "a.pdf" shows "a.pdf", and text null with no file
                // shows the default.
                val replyText =
                    message.text.takeIf { !it.isNullOrEmpty() } ?: message.file?.filename
                    ?: context.getString(R.string.nchat_reply_attach_default_text)
                setTextReply(this.replyText, replyText)
                replyAttachmentView.visibility = View.VISIBLE
            }
            MESSAGE_ATTACHMENT_IMAGE -> {
                // After this statement cast, event is treated as ChatMessageWithImage for the rest
                // of the branch.
                event as ChatMessageWithImage

                val imageText = event.text
                    .takeIf { !it.isNullOrEmpty() }
                    ?: context.getString(R.string.nchat_reply_image_default_text)
                setTextReply(replyText, imageText)
                // This is null when the message has no file, and the code below then hides the
                // spinner without loading anything.
                val imageUrl = event.file?.getURL(config, event.conversationId)
                replyImageWrapper.visibility = View.VISIBLE
                replyImageProgressBar.visibility = View.VISIBLE
                // The spinner stays visible until one of Picasso's callbacks hides it.
                replyImageProgressBar.show()
                // Width and height use the same dp value, giving a square thumbnail that
                // centerCrop fills. Without a file there is nothing to load.
                if (imageUrl == null) replyImageProgressBar.hide() else picasso.load(Uri.parse(imageUrl))
                    .resize(
                        Utils.dp2px(context.resources, 35f).toInt(),
                        Utils.dp2px(context.resources, 35f).toInt()
                    )
                    .centerCrop()
                    .into(replyImageView, object : Callback
                    {
                        // Success and error both hide the spinner, so it never keeps spinning
                        // after a load finishes.
                        override fun onSuccess()
                        {
                            replyImageProgressBar.hide()
                        }

                        override fun onError(e: Exception)
                        {
                            replyImageProgressBar.hide()
                        }
                    })
            }
            MESSAGE_BUTTONS -> {
                event as ChatMessageWithButtons

                // Uses the same fallback as for files: non-empty text first, otherwise a fixed
                // string for button messages.
                val buttonText = event.text
                    .takeIf { !it.isNullOrEmpty() }
                    ?: context.getString(R.string.nchat_reply_buttons_text)
                setTextReply(replyText, buttonText)
            }
            // Location and voice replies show a fixed string, not any content from the event.
            MESSAGE_LOCATION_RESPONSE ->
                setTextReply(
                    textView = replyText,
                    text = context.getString(R.string.nchat_reply_location_text)
                )
            RECORD -> setTextReply(
                textView = replyText,
                text = context.getString(R.string.nchat_reply_voice_message_text)
            )
            else -> replyView.visibility = View.GONE
        }
    }

    private fun setTextReply(textView: TextView, text: String?)
    {
        // A null value becomes an empty string, and the next line then hides the view. For
        // example, null or "" gives GONE, and "Hi" gives VISIBLE with "Hi".
        textView.text = if (text == null) ""
        else text
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Скрываем значения контента реплая
     */
    private fun clearReplyView()
    {
        replyAttachmentView.visibility = View.GONE
        replyImageWrapper.visibility = View.GONE
    }

    /**
     * Скрыть реплай
     */
    open fun hideReplyView()
    {
        // Only the outer container is hidden. The inner text and image keep their contents until
        // the next showReplyView resets them.
        replyView.visibility = View.GONE
    }

    /**
     * Настройка слушателей для нашей вью
     */
    protected open fun setupViewsListeners()
    {
        send.setOnClickListener { onSendButtonClickListener() }
        input.addTextChangedListener(
            object : TextWatcher
            {
                // Runs after every edit, including programmatic setText. Updating isEmpty through
                // the toggle means only the empty/non-empty switch animates. Typing the first
                // character animates, but the second does not. The full text is then passed to the
                // host.
                override fun afterTextChanged(s: Editable)
                {
                    val text = s.toString()
                    val nowEmpty = text.isEmpty()
                    toggleSendOrRecordButton({ isEmpty = nowEmpty })
                    onTextChangeListener.invoke(text)
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                )
                {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
                {
                }
            }
        )
    }

    /**
     * Обработчик выбора/сброса действия
     */
    open fun handleAttachSelected(nowAttachSelected: Boolean)
    {
        // Repeating the current selection state is ignored.
        if (isAttachSelected != nowAttachSelected)
            toggleSendOrRecordButton({ isAttachSelected = nowAttachSelected })
    }

    /**
     * Обновляем состояние и анимируем кнопку отправки, если её видимость изменилась
     */
    protected open fun toggleSendOrRecordButton(
        updateState: () -> Unit,
        animateView: (Boolean) -> Unit = ::animateSendButton
    )
    {
        // Worked example: empty, not blocked, nothing attached gives false. Typing "a" sets
        // isEmpty to false, which gives true, so animateView(true) runs. A later "b" gives true
        // both times, so nothing animates. animateView defaults to animateSendButton, but a caller
        // may pass a different one.
        val wasShown = needShowSendButton()
        updateState()
        val nowShown = needShowSendButton()
        if (wasShown != nowShown) animateView(nowShown)
    }

    /**
     * обработчик блокировки/разблокировки управлением
     */
    open fun setAttachBlocked(attachBlocked: Boolean)
    {
        isAttachVisible = !attachBlocked
        // INVISIBLE (not GONE) keeps the button's space in the row, so the input field does not
        // change width when attaching is blocked.
        attach.visibility = if (isAttachVisible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Текст плейсхолдера в поле ввода сообщения
     */
    open fun setInputPlaceholder(inputText: String?)
    {
        // A null or empty value leaves the current hint unchanged.
        if (!inputText.isNullOrEmpty()) input.hint = inputText
    }

    /**
     * Решаем отображать ли кнопку отправки или голосового сообщения в зависимости от заполненности
     * формы
     */
    protected open fun needShowSendButton(): Boolean =
        !isInputBlocked && (isAttachSelected || !isEmpty)

    /**
     * Обновление текста в поле ввода
     */
    open fun setText(text: String?)
    {
        val currentText = input.text?.toString() ?: ""
        // Skipping identical text avoids firing the TextWatcher, and so onTextChangeListener, for
        // no change. A null argument differs from the "" fallback, so it still reaches setText,
        // which clears the field.
        if (currentText != text) input.setText(text)
    }

    /**
     * Устанавливаем фокус в конец текста, если в поле есть непробельные символы
     */
    open fun setInputFocus()
    {
        val currentText = input.text.toString()

        // The predicate strips characters up to and including the space, so input like "   " or
        // "\n" does not take focus.
        if (currentText.trim { it <= ' ' }.isNotEmpty())
        {
            with(input) {
                setFocusableInTouchMode(true)
                requestFocus()
                // Places the cursor after the last character.
                setSelection(text.length)
            }
        }
    }

    /**
     * Анимация кнопки отправки/записи голосового при изменении состояния формы
     */
    protected open fun animateSendButton(show: Boolean)
    {
        // Stops any ViewPropertyAnimator running on the button before the new set starts.
        send.animate().cancel()

        val set = AnimatorSet().apply {
            if (show)
            {
                playTogether(
                    ObjectAnimator.ofFloat(send, "alpha", 1f),
                    ObjectAnimator.ofFloat(send, "scaleX", 1f)
                )
                addListener(
                    object : SimpleAnimatorListener()
                    {
                        override fun onAnimationStart(animation: Animator)
                        {
                            // The button becomes VISIBLE as soon as fading in begins, so the
                            // growth can be seen. It is set again at the end.
                            send.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animator)
                        {
                            send.visibility = View.VISIBLE
                        }
                    }
                )
            }
            else
            {
                playTogether(
                    ObjectAnimator.ofFloat(send, "alpha", 0f),
                    ObjectAnimator.ofFloat(send, "scaleX", 0f)
                )
                addListener(
                    object : SimpleAnimatorListener()
                    {
                        override fun onAnimationEnd(animation: Animator)
                        {
                            // GONE is applied only after the fade and collapse finish, so the hide
                            // can be seen before the button stops taking up space.
                            send.visibility = View.GONE
                        }
                    }
                )
            }
        }

        // The set's duration applies to both of its alpha and scaleX animators.
        set.duration = ANIMATION_DURATION
        set.start()
    }

    /**
     * Настройка наблюдения за изменением блокировки формы с инпутом
     */
    open fun setupShowcaseBlockedObserver(
        lifecycleScope: LifecycleCoroutineScope,
        showcaseBlockedObservable: () -> Flow<ShowcaseBlockedType>
    )
    { }
}

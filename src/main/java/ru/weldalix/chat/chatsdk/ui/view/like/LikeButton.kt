package ru.weldalix.chat.chatsdk.ui.view.like

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.util.ext.getDrawableFromAttrsOrError

/**
 * Toggle star of the rating bar. A click switches it and tells the listener; setLiked only changes
 * the look. The lit and unlit stars are the theme's rating bar item drawables.
 */
class LikeButton : AppCompatImageView, View.OnClickListener {

    private var liked = false
    private var onLikeListener: OnLikeListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        setOnClickListener(this)
        setLiked(false)
    }

    fun setOnLikeListener(onLikeListener: OnLikeListener?) {
        this.onLikeListener = onLikeListener
    }

    fun isLiked(): Boolean = liked

    fun setLiked(liked: Boolean) {
        this.liked = liked
        val attr = if (liked) R.attr.nchat_rating_bar_item_activated else R.attr.nchat_rating_bar_item_normal
        setImageDrawable(TypedValue().getDrawableFromAttrsOrError(context, attr))
    }

    override fun onClick(v: View) {
        setLiked(!liked)
        if (liked) {
            onLikeListener?.liked(this)
        } else {
            onLikeListener?.disliked(this)
        }
    }
}

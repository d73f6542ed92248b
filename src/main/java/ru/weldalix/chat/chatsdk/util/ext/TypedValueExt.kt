/*
 * Reads theme attributes by filling the receiving TypedValue and then reading it as raw int data,
 * a boolean, a pixel dimension or a drawable. Each function resolves against the passed theme, or
 * the context's theme when none is given. If the attribute does not resolve, it throws
 * UnsupportedOperationException naming that attribute. Every call overwrites the receiver, so a
 * reused instance holds only the last result.
 */
package ru.weldalix.chat.chatsdk.util.ext

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.core.content.ContextCompat

internal fun TypedValue.getValueIntOrError(
    context: Context,
    attributeId: Int,
    theme: Resources.Theme? = null,
): Int {
    val chatTheme: Resources.Theme = theme ?: context.theme
    if (!chatTheme.resolveAttribute(attributeId, this, true)) {
        throw UnsupportedOperationException(
            "Attribute ${context.resources.getResourceName(
                attributeId,
            )} was not set"
        )
    }
    // data is returned raw, so its meaning depends on the attribute's type, for example a color or
    // an integer.
    return data
}

internal fun TypedValue.getValueBoolOrError(
    context: Context,
    attributeId: Int,
    theme: Resources.Theme? = null,
): Boolean {
    val chatTheme: Resources.Theme = theme ?: context.theme
    if (!chatTheme.resolveAttribute(attributeId, this, true)) {
        throw UnsupportedOperationException(
            "Attribute ${context.resources.getResourceName(
                attributeId,
            )} was not set"
        )
    }
    // Any non-zero data counts as true, so a resolved boolean attribute reads as true whenever its
    // stored value is non-zero.
    return data != 0
}

internal fun TypedValue.getDimensionInPixelsFromAttrsOrError(
    context: Context,
    attributeId: Int,
    theme: Resources.Theme? = null,
): Float {
    val chatTheme: Resources.Theme = theme ?: context.theme
    // References are followed, so a dimension resource gives its value. The resolved dimension is
    // converted to pixels using the display metrics.
    if (!chatTheme.resolveAttribute(attributeId, this, true)) {
        throw UnsupportedOperationException(
            "Attribute ${context.resources.getResourceName(
                attributeId,
            )} was not set"
        )
    }
    // The result is a float that is not rounded, so 8dp at density 2.0 gives 16f.
    return getDimension(context.resources.displayMetrics)
}

internal fun TypedValue.getDrawableFromAttrsOrError(
    context: Context,
    attributeId: Int,
    theme: Resources.Theme? = null,
): Drawable? {
    val chatTheme: Resources.Theme = theme ?: context.theme
    if (!chatTheme.resolveAttribute(attributeId, this, true)) {
        throw UnsupportedOperationException(
            "Attribute ${context.resources.getResourceName(
                attributeId,
            )} was not set"
        )
    }
    // resourceId is set when the attribute resolves to a resource. ContextCompat loads the
    // drawable with the context's theme, not the theme passed in.
    return ContextCompat.getDrawable(context, resourceId)
}

/*
 * Turns chat text into a Spanned with clickable links. Newlines become br tags so they survive
 * legacy-mode HTML parsing, then Linkify adds links for every pattern in Linkify.ALL.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import android.text.util.Linkify

import androidx.core.text.HtmlCompat

object HtmlHelper {
    @JvmStatic
    fun linkifyHtml(text: String?): Spanned? {
        // Null input gives null, not an empty span.
        if (text == null) {
            return null
        }

        val htmlText = text.replace("\n", "<br>")
        val html = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val linkifiedHtml: Spannable = SpannableString(html)
        Linkify.addLinks(linkifiedHtml, Linkify.ALL)
        val urls = html.getSpans(0, text.length, URLSpan::class.java)
        // Anchor URLSpans from the parsed HTML are set again on the linkified copy at their
        // original offsets.
        for (span in urls) {
            linkifiedHtml.setSpan(span, html.getSpanStart(span), html.getSpanEnd(span), 0)
        }

        return linkifiedHtml
    }
}

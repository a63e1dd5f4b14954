// A stand-in for com.luseen.autolinklibrary's AutoLinkTextView, which no registry serves, for tests and the start:
// finds mails, @mentions and URLs, colours them and reports clicks with the matched text (a mention's and a URL's
// with the whitespace before it, as the library gives them).
package com.luseen.autolinklibrary

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

fun interface AutoLinkOnClickListener {
    fun onAutoLinkTextClick(autoLinkMode: AutoLinkMode, matchedText: String)
}

class AutoLinkTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private val modes = ArrayList<AutoLinkMode>()
    private val colors = HashMap<AutoLinkMode, Int>()
    private var listener: AutoLinkOnClickListener? = null

    fun addAutoLinkMode(vararg autoLinkModes: AutoLinkMode) { modes.addAll(autoLinkModes) }
    fun setEmailModeColor(color: Int) { colors[AutoLinkMode.MODE_EMAIL] = color }
    fun setMentionModeColor(color: Int) { colors[AutoLinkMode.MODE_MENTION] = color }
    fun setUrlModeColor(color: Int) { colors[AutoLinkMode.MODE_URL] = color }
    fun setAutoLinkOnClickListener(l: AutoLinkOnClickListener) { listener = l }

    fun setAutoLinkText(text: String) {
        val s = SpannableString(text)
        for (mode in modes) {
            val regex = when (mode) {
                AutoLinkMode.MODE_EMAIL -> Patterns.EMAIL_ADDRESS.toRegex()
                AutoLinkMode.MODE_MENTION -> Regex("(?:^|\\s)@[\\w_]+")
                AutoLinkMode.MODE_URL -> Regex("(?:^|\\s)(?:https?://|www\\.)\\S+")
            }
            for (m in regex.findAll(text)) {
                s.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) { listener?.onAutoLinkTextClick(mode, m.value) }
                }, m.range.first, m.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                s.setSpan(ForegroundColorSpan(colors[mode] ?: Color.RED), m.range.first, m.range.last + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        movementMethod = LinkMovementMethod.getInstance()
        setText(s)
    }
}

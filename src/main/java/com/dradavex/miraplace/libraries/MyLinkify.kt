/*
 * Scans a TextView's text with a regex and wraps each accepted match in a clickable span that
 * opens InAppBrowserActivity with that match's URL. The TextView overload copies the text into a
 * SpannableString and passes it to the Spannable overload, which finds the matches. For each
 * match, makeUrl normalises the URL against the scheme prefixes and applyLink attaches the span.
 * The text is written back and LinkMovementMethod installed only when at least one match was
 * accepted.
 */
package com.dradavex.miraplace.libraries

import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import com.dradavex.miraplace.activity.InAppBrowserActivity
import java.util.regex.Matcher
import java.util.regex.Pattern

object MyLinkify {
    /**
     * Passes null schemes, so the prefix list holds only the default scheme.
     */
    fun addLinks(text: TextView, pattern: Pattern, scheme: String?, matchFilter: Linkify.MatchFilter?, transformFilter: Linkify.TransformFilter?, toolbarTitle:String?, html:String?) = addLinks(text, pattern, scheme, null, matchFilter, transformFilter, toolbarTitle, html)

    private fun addLinks(text: TextView, pattern: Pattern, defaultScheme: String?, schemes: Array<String>?, matchFilter: Linkify.MatchFilter?, transformFilter: Linkify.TransformFilter?, toolbarTitle:String?, html:String?) {
        val spannable = SpannableString.valueOf(text.text)
        // The view's text is replaced only when something matched, so text without matches keeps
        // its original object.
        if (addLinks(spannable, pattern, defaultScheme, schemes, matchFilter, transformFilter, toolbarTitle, html)) {
            text.text = spannable
            addLinkMovementMethod(text)
        }
    }

    fun addLinks(spannable: Spannable, pattern: Pattern, defaultScheme: String?, schemes: Array<String>?, matchFilter: Linkify.MatchFilter?, transformFilter: Linkify.TransformFilter?, toolbarTitle:String?, html:String?): Boolean {
        var hasMatches = false

        val schemesCopy: Array<String> = if (schemes == null || schemes.isEmpty()) emptyArray() else schemes
        val prefixes = Array(schemesCopy.size + 1) { "" }
        prefixes[0] = defaultScheme ?: ""
        for (i in schemesCopy.indices) {
            prefixes[i + 1] = schemesCopy[i]
        }
        val text = spannable as CharSequence
        val matcher = pattern.matcher(text)
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            // When no filter is given, every match is accepted.
            val acc = matchFilter?.acceptMatch(text, start, end) ?: true
            if (acc) {
                hasMatches = true
                val url = matcher.group(0)

                // The span covers the raw match range, even though the URL it carries may have
                // been transformed or prefixed.
                applyLink(makeUrl(url, prefixes, matcher, transformFilter), start, end, spannable, toolbarTitle, html)
            }
        }

        return hasMatches
    }

    private fun addLinkMovementMethod(t: TextView) {
        val m = t.movementMethod
        // An existing LinkMovementMethod is kept, and nothing changes when linksClickable is
        // false.
        if (m == null || m !is LinkMovementMethod) {
            if (t.linksClickable) {
                t.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    private fun makeUrl(url: String, prefixes: Array<String>, matcher: Matcher, filter: Linkify.TransformFilter?): String {
        var withoutOpenedBrace = url
        if (filter != null) withoutOpenedBrace = filter.transformUrl(matcher, url)

        var hasPrefix = false

        for (i in prefixes.indices) {

            if (withoutOpenedBrace.regionMatches(0, prefixes[i], 0, prefixes[i].length, true)) {

                hasPrefix = true


                // Fix capitalization if necessary
                if (!withoutOpenedBrace.regionMatches(0, prefixes[i], 0, prefixes[i].length, false)) {
                    withoutOpenedBrace = prefixes[i] + withoutOpenedBrace.substring(prefixes[i].length)
                }

                break
            }
        }

        return if (!hasPrefix && prefixes.isNotEmpty()) {
            prefixes[0] + withoutOpenedBrace
        } else {
            withoutOpenedBrace
        }
    }

    private fun applyLink(url: String, start: Int, end: Int, text: Spannable, toolbarTitle: String?, html: String?) {
        val span = WebViewActivityURLSpan(url, toolbarTitle, html)
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the match stays outside
        // the link.
        text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Replaces URLSpan's default click action by starting InAppBrowserActivity from the clicked
     * view's context, with the span's URL under the "url" extra.
     */
    class WebViewActivityURLSpan(url: String, var toolbarTitle:String?, var html:String?) : URLSpan(url){
        override fun onClick(widget: View) {
            val url = url
            val intent = Intent(widget.context, InAppBrowserActivity::class.java)
            intent.putExtra("url", url)
            widget.context.startActivity(intent)
        }
    }

}

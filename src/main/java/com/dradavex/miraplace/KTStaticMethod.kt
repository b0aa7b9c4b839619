/*
 * Bolds every occurrence of each given phrase and attaches that phrase's click handler to the same
 * range. textsToBold[i] pairs with clickableSpans[i], so the span list must be at least as long as
 * the phrase list.
 */
package com.dradavex.miraplace

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View

class KTStaticMethod {
    companion object{

        fun String.transformAllRegexSpecialCharacterToNormalString() : String {
            // Other regex characters such as "." or "(" keep their regex meaning, so a phrase
            // containing them may match other text or fail to compile.
            return this.replace("?", "\\?", false)
        }

        fun clone(clickableSpan: ClickableSpan): ClickableSpan{
            // A fresh wrapper per match is needed because a Spannable keeps one range per span
            // object, and reusing one span would move it to the last match.
            return object : ClickableSpan(){

                override fun onClick(widget: View) {
                    clickableSpan.onClick(widget)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    clickableSpan.updateDrawState(ds)
                }
            }
        }

        fun makeSectionOfTextBoldAndClickCable(text: String,
                                               textsToBold: List<String>,
                                               clickableSpans: List<ClickableSpan>): SpannableString {
            val spannableText = SpannableString(text)

            // Delegates to the SpannableString overload, which marks up the text in place and
            // returns that same object.
            return makeSectionOfTextBoldAndClickCable(spannableText, textsToBold, clickableSpans)
        }

        fun makeSectionOfTextBoldAndClickCable(spannableText: SpannableString,
                                                       textsToBold: List<String>,
                                               clickableSpans: List<ClickableSpan>): SpannableString {
            val superText = spannableText.toString()

            for(i in textsToBold.indices) {
                val text = textsToBold[i].transformAllRegexSpecialCharacterToNormalString()

                // skip empty or blank patterns
                if(text.isNotEmpty() && text.trim() != "") {
                    val regex = Regex(text)

                    val superTextResults = regex.findAll(superText)

                    for(matchResult in superTextResults) {
                        val startIndex = matchResult.range.first
                        // Match ranges are inclusive and setSpan's end is exclusive, so a match
                        // over indices 4..7 gives a span from 4 to 8.
                        val endIndex = matchResult.range.last + 1
                        spannableText.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, 0)
                        spannableText.setSpan(KTStaticMethod.clone(clickableSpans[i]), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        Log.d("", "")
                    }
                }
            }

            return spannableText
        }
    }

}

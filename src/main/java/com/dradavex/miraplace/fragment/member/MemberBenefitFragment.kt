/*
 * Shows the membership benefit page: a title logo chosen by the current language, a key visual
 * loaded with Glide, and benefit text rendered from HTML. The "isVIP" fragment argument decides
 * whether the VIP or the normal image URL and HTML from MiraApplication.getMembershipText() are
 * used. setTextLang reads the lateinit views assigned in connectViews, so connectViews must run
 * first.
 */
package com.dradavex.miraplace.fragment.member

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.BaseControlToolbarFragment
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.setHtml

class MemberBenefitFragment : BaseControlToolbarFragment() {

    override val layoutResId = R.layout.fragment_member_benefit

    override fun toolbarTitle(): String? {
        return getLanguageString("exclusive_offer_title")
    }

    private lateinit var tvBenefit: TextView
    private lateinit var ivLogo: ImageView
    private lateinit var ivMV: ImageView

    override fun connectViews(rootView: View) {
        tvBenefit = rootView.findViewById(R.id.tv_benefit)
        ivLogo = rootView.findViewById(R.id.iv_logo)
        ivMV = rootView.findViewById(R.id.iv_mainVisual)
    }

    override fun setTextLang() {
        // Only "sc" and "tc" get their own logo; any other language code falls back to the English
        // image.
        if (MiraApplication.currentLanguage == "sc") {
            ivLogo.setImageResource(R.drawable.exclusive_title_sc)
        } else if (MiraApplication.currentLanguage == "tc") {
            ivLogo.setImageResource(R.drawable.exclusive_title_tc)
        } else {
            ivLogo.setImageResource(R.drawable.exclusive_title_en)
        }

        var htmlstring = ""
        // Missing arguments or a missing flag make this comparison false, so the page falls back
        // to the normal benefit.
        if (arguments?.getBoolean("isVIP") == true) {
            Glide.with(context!!).load(MiraApplication.getMembershipText()?.vipBenefitKeyVisualURL)
                .into(ivMV)
            htmlstring =
                MiraApplication.getMembershipText()?.benefitHTML_VIP ?: ""
        } else {
            Glide.with(context!!).load(MiraApplication.getMembershipText()?.benefitKeyVisualURL)
                .into(ivMV)
            htmlstring =
                MiraApplication.getMembershipText()?.benefitHTML_normal ?: ""
        }

        // List tags are removed, and each item becomes a div that starts with a bullet and two
        // spaces. For example, "<ul><li>A</li></ul>" becomes "<div>•  A</div>".
        htmlstring = htmlstring.replace("<ul>", "")
        htmlstring = htmlstring.replace("</ul>", "")
        htmlstring = htmlstring.replace("<li>", "<div>\u2022  ")
        htmlstring = htmlstring.replace("</li>", "</div>")

        tvBenefit.setHtml(htmlstring)
    }
}

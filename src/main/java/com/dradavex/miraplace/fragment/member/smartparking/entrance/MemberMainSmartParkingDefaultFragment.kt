/*
 * Shows the smart parking banner for a member with no reservation. connectViews binds the lateinit
 * views, so it must run before duringCreateView and setTextLang, or reading them throws.
 * duringCreateView hides the spinner and makes the whole banner a tap target that opens the main
 * smart parking screen. setTextLang then fills the title image and labels for the current
 * language.
 */
package com.dradavex.miraplace.fragment.member.smartparking.entrance

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.BaseFragment
import com.dradavex.miraplace.base.BaseTabFragment
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.flurry.Flurry
import com.dradavex.miraplace.fragment.member.smartparking.SmartParkingMainFragment
import com.dradavex.miraplace.widget.ColoredStatusView

class MemberMainSmartParkingDefaultFragment: BaseFragment() {
    override val layoutResId: Int get() = R.layout.layout_member_smart_parking_banner_no_reservation
    private lateinit var ivTitle: ImageView
    private lateinit var tvHourlyVacancyLabel: TextView
    private lateinit var tvVIPVacancyLabel: TextView
    private lateinit var csvHourlyVacancy: ColoredStatusView
    private lateinit var csvVIPVacancy: ColoredStatusView
    private lateinit var pb: ProgressBar
    private lateinit var tvSmartParkingTitle: TextView

    override fun connectViews(rootView: View) {
        ivTitle = rootView.findViewById(R.id.iv_smartParking_label)
        tvHourlyVacancyLabel = rootView.findViewById(R.id.tv_smart_parking_banner_hourly_vacancy_label)
        tvVIPVacancyLabel = rootView.findViewById(R.id.tv_smart_parking_banner_vip_vacancy_label)
        csvHourlyVacancy = rootView.findViewById(R.id.csv_smart_parking_banner_hourly_vacancy)
        csvVIPVacancy = rootView.findViewById(R.id.csv_smart_parking_banner_vip_vacancy)
        pb = rootView.findViewById(R.id.pb_smart_parking_banner_loading)
        tvSmartParkingTitle = rootView.findViewById(R.id.tv_smartParking_title)
    }

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        // Nothing in this fragment loads data, so the spinner is hidden at once and never shown
        // again here.
        pb.visibility = View.GONE
        // A tap logs the click and then pushes the main smart parking screen. If the parent is not
        // a BaseTabFragment, the as? cast yields null and only the log happens.
        rootView.setOnClickListener {
            Flurry.logClickEvent(
                "e-PARKING my account banner",
                "No reservation"
            )
            (parentFragment as? BaseTabFragment)?.pushFragment(SmartParkingMainFragment())
        }
    }

    override fun setTextLang() {
        // Only "en" gets the English label image; every other language code, including an
        // unexpected one, falls back to the zh image.
        when (MiraApplication.currentLanguage) {
            "en" -> Glide.with(this)
                .load(R.drawable.e_parking_label_en)
                .into(ivTitle)
            else -> Glide.with(this)
                .load(R.drawable.e_parking_label_zh)
                .into(ivTitle)
        }
        // Labels are looked up by key through getLanguageString, so calling setTextLang again
        // refreshes them for a changed language.
        tvHourlyVacancyLabel.text = getLanguageString("smart_parking_hourly_vacancy_label")
        tvVIPVacancyLabel.text = getLanguageString("parking_reservation_reservation_vip_vacancy_label")
        tvSmartParkingTitle.text = getLanguageString("notification_channel_e_parking")
    }
}

/*
 * Shows a countdown banner for the current parking reservation and keeps it current. setupContent
 * reads the reservation from MiraApplication, shows its remaining time before arrival, and drives
 * a CountingTimer that rewrites that text on each tick. The same path runs again whenever a
 * "parking_reservation_updated" local broadcast arrives. The timer's callback is paused and
 * resumed with the fragment's pause and resume, and the timer is stopped when the view is
 * destroyed. Tapping the banner opens reservation details in the parent tab.
 */
package com.dradavex.miraplace.fragment.member.smartparking.entrance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.BaseFragment
import com.dradavex.miraplace.base.BaseTabFragment
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.registerLocalBraodcast
import com.dradavex.miraplace.extensions.toDurationStringSeparatedByColon
import com.dradavex.miraplace.extensions.unregisterLocalBroadcast
import com.dradavex.miraplace.flurry.Flurry
import com.dradavex.miraplace.fragment.member.smartparking.reservation.ParkingReservationDetailFragment
import com.dradavex.miraplace.libraries.CountingTimer
import com.dradavex.miraplace.model.ParkingReservation
import com.dradavex.miraplace.widget.ArrowView

class MemberMainSmartParkingOutLotFragment : BaseFragment() {

    private lateinit var ivTitle: ImageView
    private lateinit var tvArriveInLabel: TextView
    private lateinit var tvArriveIn: TextView
    private lateinit var tvLearnMore: TextView
    private lateinit var avArrow: ArrowView

    /**
     * One timer instance is shared by setupContent, the lifecycle callbacks and teardown, and it
     * is reconfigured on every setupContent call.
     */
    private val countDownTimer = CountingTimer()

    override fun connectViews(rootView: View) {
        ivTitle = rootView.findViewById(R.id.iv_smartParking_label)
        tvArriveInLabel = rootView.findViewById(R.id.tv_smart_parking_banner_arrive_in_label)
        tvArriveIn = rootView.findViewById(R.id.tv_smart_parking_banner_arrive_in)
        tvLearnMore = rootView.findViewById(R.id.tv_smart_parking_banner_learn_more)
        avArrow = rootView.findViewById(R.id.av_smart_parking_banner_learn_more_arrow)
    }

    override val layoutResId: Int = R.layout.layout_member_smart_parking_banner_out_lot

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {

        // Navigation happens only when the parent is a BaseTabFragment; with any other parent the
        // click is logged but nothing opens.
        rootView.setOnClickListener {
            // Log Event
            Flurry.logClickEvent("e-PARKING my account banner", "Reservation countdown")
            (parentFragment as? BaseTabFragment)?.pushFragment(ParkingReservationDetailFragment.newInstance(false))
        }

        setupContent(MiraApplication.getParkingReservation())
        // The receiver is registered after the first setupContent, so later reservation updates
        // re-run the same setup.
        registerLocalBraodcast(broadcastReceiver, "parking_reservation_updated")
    }

    override fun onDestroyView() {
        // Unregistering before stopping keeps a late broadcast from restarting the timer after
        // teardown.
        unregisterLocalBroadcast(broadcastReceiver)
        countDownTimer.stop()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        countDownTimer.resumeCallback()
    }

    override fun onPause() {
        countDownTimer.pauseCallback()
        super.onPause()
    }

    override fun setTextLang() {
        // Any language other than "en" falls back to the zh label.
        if (MiraApplication.currentLanguage == "en") {
            Glide.with(this).load(R.drawable.e_parking_label_en).into(ivTitle)
        } else {
            Glide.with(this).load(R.drawable.e_parking_label_zh).into(ivTitle)
        }

        tvArriveInLabel.text = this.getLanguageString("smart_parking_arrive_in")
        tvLearnMore.text = this.getLanguageString("learn_more")

    }

    /**
     * The reservation is re-read from the application, so the intent's contents are ignored.
     */
    val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            setupContent(MiraApplication.getParkingReservation())
        }
    }

    private fun setupContent(parkingReservation: ParkingReservation?) {
        // Stopping first discards the previous tick and onTimesUp handlers; with a null
        // reservation the timer stays stopped and tvArriveIn keeps its old text.
        countDownTimer.stop()

        parkingReservation?.also { parkingRes ->
            val remainingTime = parkingRes.remainingTimeBeforeArrival
            // The text is set now so it shows before the first tick.
            tvArriveIn.text = remainingTime.toDurationStringSeparatedByColon(true, true)
            countDownTimer.setup(remainingTime, onTick = { timeLeft ->
                tvArriveIn.text = timeLeft.toDurationStringSeparatedByColon(true, true)
            })

            countDownTimer.onTimesUp = {
                MiraApplication.instance.refreshParkingReservationRecord()
            }
            countDownTimer.start()
        }

    }
}

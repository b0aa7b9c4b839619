/*
 * Shows the banner for a member whose reservation is already in the lot: a running parking
 * duration, a progress ring and an optional VIP free parking row. setupContent reads the stored
 * reservation, sets up the duration timer and redraws the time text and ring on each tick. It runs
 * once when the view is created and again on every "parking_reservation_updated" local broadcast,
 * the second time without animation. The timer is paused and resumed with the fragment and
 * stopped, with the receiver unregistered, when the view is destroyed. Tapping the banner opens
 * the bill screen.
 */
package com.dradavex.miraplace.fragment.member.smartparking.entrance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.api.ApiResultClass
import com.dradavex.miraplace.base.BaseFragment
import com.dradavex.miraplace.base.BaseTabFragment
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.registerLocalBraodcast
import com.dradavex.miraplace.extensions.toDurationStringSeparatedByColon
import com.dradavex.miraplace.extensions.unregisterLocalBroadcast
import com.dradavex.miraplace.flurry.Flurry
import com.dradavex.miraplace.fragment.member.smartparking.bill.MyBillFragment
import com.dradavex.miraplace.libraries.CountingTimer
import com.dradavex.miraplace.model.ParkingReservation
import com.dradavex.miraplace.widget.CircularProgressBar

class MemberMainSmartParkingInLotFragment: BaseFragment() {
    override val layoutResId: Int get() = R.layout.layout_member_smart_parking_banner_in_lot
    private lateinit var ivTitle: ImageView
    private lateinit var cpbParkingDuration: CircularProgressBar
    private lateinit var tvDurationLabel: TextView
    private lateinit var tvDuration: TextView
    private lateinit var llVIPFreeParking: LinearLayout
    private lateinit var tvVIPFreeParking: TextView
    private lateinit var tvFreeParking: TextView

    /**
     * One timer is reused for the fragment's life; every setupContent call stops it before setting
     * it up again.
     */
    private val durationTimer = CountingTimer(false)
    val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The receiver rereads the reservation from MiraApplication rather than from the
            // intent and passes animate as false.
            setupContent(MiraApplication.getParkingReservation(), false)
        }
    }

    override fun connectViews(rootView: View) {
        ivTitle = rootView.findViewById(R.id.iv_smartParking_label)
        cpbParkingDuration = rootView.findViewById(R.id.cpb_smart_parking_banner_parking_duration)
        tvDurationLabel = rootView.findViewById(R.id.tv_smart_parking_banner_parking_duration_label)
        tvDuration = rootView.findViewById(R.id.tv_smart_parking_banner_parking_duration)
        llVIPFreeParking = rootView.findViewById(R.id.ll_free_parking)
        tvVIPFreeParking = rootView.findViewById(R.id.tv_promotion)
        tvFreeParking = rootView.findViewById(R.id.tv_free_parking)
    }

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        rootView.setOnClickListener {
            Flurry.logClickEvent(
                "e-PARKING my account banner",
                "Parking duration"
            )
            (parentFragment as? BaseTabFragment)?.pushFragment(MyBillFragment())
        }
        // The first render uses the stored reservation with animation; the receiver is registered
        // only after that, so later renders come from broadcasts.
        setupContent(MiraApplication.getParkingReservation())
        registerLocalBraodcast(broadcastReceiver, "parking_reservation_updated")
    }

    override fun setTextLang() {
        when (MiraApplication.currentLanguage) {
            "en" -> Glide.with(this)
                .load(R.drawable.e_parking_label_en)
                .into(ivTitle)
            else -> Glide.with(this)
                .load(R.drawable.e_parking_label_zh)
                .into(ivTitle)
        }
        tvDurationLabel.text = getLanguageString("smart_parking_parking_duration_label")
        // This text is null when no VIP parking info is stored. Whether its row shows is decided
        // separately in setupContent.
        tvVIPFreeParking.text = MiraApplication.getVIPParkingInfo()?.promotionShort
        tvFreeParking.text = getLanguageString("free_parking")
    }

    override fun onDestroyView() {
        // Undoes the registration made in duringCreateView, so a broadcast after this point no
        // longer calls setupContent on views of a destroyed layout.
        unregisterLocalBroadcast(broadcastReceiver)
        durationTimer.stop()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Timer callbacks follow the fragment: resumed here and paused in onPause before the
        // superclass call.
        durationTimer.resumeCallback()
    }

    override fun onPause() {
        durationTimer.pauseCallback()
        super.onPause()
    }

    /**
     * If the reservation or its parkingDuration is null, the timer stays stopped and the duration
     * text and ring keep their last values. The coupon row is still updated.
     */
    private fun setupContent(parkingReservation: ParkingReservation?, animate: Boolean = true) {
        durationTimer.stop()

        // Setup VIP promotion coupon
        val applyCoupon = ApiDataManager.getMemberData()?.isVIP == true &&
                MiraApplication.getVIPParkingInfo()?.result == true

        // Both conditions use == true, so a null member or null VIP parking info counts as false
        // and hides the row without a request.
        if (applyCoupon) {
            // If getSmartParkCoupon returns null, nothing is subscribed and the row keeps its
            // previous visibility. Otherwise the row shows only for a non-null, eligible coupon.
            APIManager.getSmartParkCoupon(requireContext(), true, false)?.subscribe(APIResponseObserver<ApiResultClass.MiraGiftCouponListResultDataListItem?>(this) {
                it?.let { coupon ->
                    llVIPFreeParking.visibility = if (coupon.isEligible) View.VISIBLE else View.INVISIBLE
                } ?: run {
                    // INVISIBLE rather than GONE keeps the row's space, so the banner layout does
                    // not shift.
                    llVIPFreeParking.visibility = View.INVISIBLE
                }

            })
        } else {
            llVIPFreeParking.visibility = View.INVISIBLE
        }

        // Setup parking duration timer
        parkingReservation?.parkingDuration?.let { initialDuration ->
            tvDuration.text = initialDuration.toDurationStringSeparatedByColon(true, true)
            // The ring value comes from the reservation's parkingDurationProgressPerHour, not from
            // the duration text.
            cpbParkingDuration.setProgress(parkingReservation.parkingDurationProgressPerHour, animate, true)
            // Each tick gets the new duration for the text. The ring rereads
            // parkingDurationProgressPerHour from the reservation captured here, without
            // animation.
            durationTimer.setup(initialDuration) { duration ->
                tvDuration.text = duration.toDurationStringSeparatedByColon(true, true)
                cpbParkingDuration.setProgress(parkingReservation.parkingDurationProgressPerHour, false, false)
            }
            // start is called only after setup, and only when there is a duration to count from.
            durationTimer.start()
        }
    }
}

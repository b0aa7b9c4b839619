/*
 * Lets the user extend an active smart-parking reservation by a chosen number of hours, showing
 * the added fee and a countdown of the time left to extend. On creation it loads the current
 * reservation from the application, starts the countdown and requests the fee for one hour. The
 * plus and minus buttons request the fee for the next hour count, and the hours and fee change
 * only when that request succeeds. A "parking_reservation_updated" local broadcast reloads the
 * reservation and restarts the countdown. Submit checks the terms box, then opens payment when the
 * fee is positive or asks to confirm a zero-amount payment.
 */
package com.dradavex.miraplace.fragment.member.smartparking.reservation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dradavex.miraplace.Configure
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.linkifyToWebViewActivity
import com.dradavex.miraplace.extensions.registerLocalBraodcast
import com.dradavex.miraplace.extensions.toAlertDialog
import com.dradavex.miraplace.extensions.toDurationStringSeparatedByColon
import com.dradavex.miraplace.extensions.trimDecimalPlaces
import com.dradavex.miraplace.extensions.unregisterLocalBroadcast
import com.dradavex.miraplace.libraries.CountingTimer
import com.dradavex.miraplace.model.ParkingReservation
import com.dradavex.miraplace.widget.MiraCheckBox

class ParkingExtendReservationFragment:BaseAutoLogoutTabFragment() {
    private var parkingReservation:ParkingReservation = ParkingReservation()
    private lateinit var ivAddBtn:ImageView
    private lateinit var ivMinusBtn:ImageView
    private lateinit var tvCarPlate:TextView
    private lateinit var tvExtendHours: TextView
    private lateinit var tvFee:TextView
    private lateinit var tvRemainingTime:TextView
    private lateinit var tvExtendTimeLabel:TextView
    private lateinit var checkboxTnc:MiraCheckBox
    private lateinit var tvTnc:TextView
    /**
     * Read once when the fragment is constructed and used as the upper bound for extHours.
     */
    private val maxHours = MiraApplication.getParkingTimerInfo().maxHour
    private var extHours = 1
        set(value) {
            field = value
            ivAddBtn.isEnabled = value < maxHours
            ivAddBtn.alpha =  if (value < maxHours)  1f else 0.5f
            ivMinusBtn.isEnabled = value > 1
            ivMinusBtn.alpha = if (value <= 1) 0.5f else 1f
            tvExtendHours.text = getLanguageString("extend_reservation_hours", value)
        }
    private var fee = .0
        set(value) {
            field = value
            // The fee is shown as its Double string passed through trimDecimalPlaces.
            tvFee.text = getLanguageString("additional_reservation_fee", value.toString().trimDecimalPlaces())
        }

    private val countDownTimer = CountingTimer()
    private fun setParkingReservation(value:ParkingReservation){
        this.parkingReservation = value
        // An empty reservation is stored, but the remaining-time text is left unchanged and the
        // countdown is not set up or started.
        if (parkingReservation.isEmpty) return
        tvRemainingTime.text = parkingReservation.extendRemainingTime.toDurationStringSeparatedByColon(true, true)
        // Each tick shows the time left to extend, as the timer counts it down.
        countDownTimer.setup(parkingReservation.extendRemainingTime) {
            tvRemainingTime.text = it.toDurationStringSeparatedByColon(true, true)
        }
        // When the countdown ends, the message comes from the static parking info, then the
        // language string, then an empty string. Dismissing the dialog pops this fragment.
        countDownTimer.onTimesUp = {
            context?.let {context->
                val msg = MiraApplication.getSmartParkingStaticInfo()?.extendReservationExpired ?: getLanguageString("extend_reservation_expired") ?: ""
                val builder = BaseAlertDialog.Builder(context,msg)
                        .cancelExecuteDismiss()
                showDialogOnlyWhenResumed(builder
                        .setPositiveButtonText(getLanguageString("ok")?:"OK")
                        .setDismissAction {
                            popThisFragment()
                        }
                        .build())
            }
        }

        countDownTimer.start()
    }

    override val layoutResId: Int = R.layout.fragment_parking_extend_reservation

    override fun connectViews(rootView: View) {
        // Clears the go-to-extend-reservation preference flag each time the views are connected.
        Preferences.setGoToExtendReservation(context, false)
        tvCarPlate = rootView.findViewById(R.id.tv_smart_parking_carplate_label)
        tvExtendTimeLabel = rootView.findViewById(R.id.tv_smart_parking_extend_label)
        tvRemainingTime = rootView.findViewById(R.id.tv_smart_parking_extend_remaining_time)
        tvFee = rootView.findViewById(R.id.tv_extend_reservation_fee)
        tvExtendHours = rootView.findViewById(R.id.tv_extend_reservation_hour)
        ivAddBtn = rootView.findViewById(R.id.iv_entend_hour_add)
        ivMinusBtn = rootView.findViewById(R.id.iv_entend_hour_minus)
        checkboxTnc = rootView.findViewById(R.id.checkbox_parking_extend_reservation_tnc)
        tvTnc = rootView.findViewById(R.id.tv_parking_extend_reservation_tnc)
        // These assignments go through the setters, so they set the initial button states, hour
        // label and fee text right after the views are found.
        extHours = 1
        fee = .0
    }

    override fun setTextLang() {
        tvCarPlate.text = getLanguageString("parking_reservation_detail_car_plate_number", parkingReservation.carPlate?:"")
        tvExtendTimeLabel.text = getLanguageString("extend_reservation_until")
        tvTnc.text = getLanguageString("parking_reservation_tnc_full")
        // Turns the "tnc" text inside the terms label into a link to the smart-parking terms URL.
        tvTnc.linkifyToWebViewActivity(getLanguageString("tnc")!!, Configure.getSmartParkingTncUrl(), true)

    }

    override fun toolbarTitle(): String? {
        return getLanguageString("extend_smart_park_reservation")
    }

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.duringCreateView(rootView, savedInstanceState)
        MiraApplication.instance.refreshParkingReservationRecord()
        setParkingReservation(MiraApplication.getParkingReservation())
        updateToolbarLeftButton(true, R.drawable.btn_back) {
            popThisFragment()
        }
        updateToolbarRightText(true,getLanguageString("submit")?:"", R.color.accent) {
            onPayBtnClick()
        }
        registerLocalBraodcast(parkingReservationUpdateReceiver, "parking_reservation_updated")
        // When the reservation is in gate, no click listeners are attached, so the hour count
        // cannot be changed from this screen.
        if (!parkingReservation.isInGate){
            ivAddBtn.setOnClickListener {
                getNewExtendFee(extHours+1)
            }
            ivMinusBtn.setOnClickListener {
                getNewExtendFee(extHours-1)
            }
        }

        // The first fee request, for the initial one hour.
        getNewExtendFee(extHours)

    }

    override fun onDestroyView() {
        // The timer is stopped and the receiver unregistered before the view goes away, because
        // both callbacks write to this fragment's views.
        countDownTimer.stop()
        unregisterLocalBroadcast(parkingReservationUpdateReceiver)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Pairs with pauseCallback in onPause, so timer callbacks are turned on and off with the
        // fragment's resumed state.
        countDownTimer.resumeCallback()
    }

    override fun onPause() {
        countDownTimer.pauseCallback()
        super.onPause()
    }

    private val parkingReservationUpdateReceiver = object :BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            // Reloads the reservation from the application, which sets up and starts the same
            // countdown timer again with the new remaining time.
            setParkingReservation(MiraApplication.getParkingReservation())
        }
    }

    /**
     * Neither extHours nor fee changes until the response arrives, so a failed request leaves both
     * as they were. For example, at 2 hours tapping add asks for 3, and on success extHours
     * becomes 3 and fee becomes the returned amount, or 0 if none is returned.
     */
    private fun getNewExtendFee(hour:Int){
        APIManager.getExtendReservationFee(requireContext(), parkingReservation.reserveId, hour).subscribe(APIResponseObserver(this) {
            extHours = hour
            fee = it ?: .0
        })
    }

    /**
     * An empty string means the terms box is checked; otherwise the localized error text is
     * returned.
     */
    private fun validateTnc():String = if (!checkboxTnc.isChecked) getLanguageString("parking_reservation_tnc_not_checked_error")?:"" else ""

    private fun onPayBtnClick(){
        val errorMsg = validateTnc()

        if (errorMsg.isNotEmpty()){
            errorMsg.toAlertDialog(context!!)?.show()
        }else if (fee > .0){
            pushFragment(ParkingReservationPaymentFragment.newInstance(parkingReservation, extHours, fee), true, true)
        }else{
            showPaymentConfirmation()
        }
    }

    private fun showPaymentConfirmation(){
        context?.let { context->
            BaseAlertDialog.Builder(context, getLanguageString("extend_reservation_confirm_payment") ?: "")
                    .setPositiveButtonText(getLanguageString("ok")?:"OK")
                    .setNegativeButtonText(getLanguageString("cancel")?:"Cancel")
                    .setPositiveAction {
                        ProgressDialogSingleton.show(activity)
                        // Pays with an empty first argument and the amount "0.0" for the chosen
                        // hours, then pops two fragments on success.
                        APIManager.payUsingCreditCard(context, "", "0.0", parkingReservation.reserveId?:"", parkingReservation.carPlate?:"", extHours)
                                .subscribe(APIResponseObserver(this) {
                                    popAllFragments(2)
                                })
                    }
                    .build().show()
        }

    }
}

/*
 * Shows the member's smart-parking reservation as a live countdown and offers to extend it. Before
 * isInGate it counts down to the latest arrival time; after, it counts down to the latest unlock
 * time. duringCreateView loads the reservation from MiraApplication into setParkingReservation and
 * registers receivers, so a "parking_reservation_updated" broadcast redraws the screen and
 * re-queries extension status, while Bluetooth state changes drive the permission prompts. One
 * CountingTimer is rebuilt on each update, paused and resumed with the fragment, and stopped in
 * onDestroyView. The "isConfirmation" argument picks a confirmation screen that closes the
 * activity or a summary screen that pops itself from the tab stack.
 */
package com.dradavex.miraplace.fragment.member.smartparking.reservation

import com.dradavex.miraplace.Constants
import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dradavex.miraplace.BLEManager
import com.dradavex.miraplace.MyLocalBroadcastManager
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment
import com.dradavex.miraplace.extensions.checkPermission
import com.dradavex.miraplace.extensions.checkPermissions
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.isBluetoothGranted
import com.dradavex.miraplace.extensions.isFineLocationGranted
import com.dradavex.miraplace.extensions.registerLocalBraodcast
import com.dradavex.miraplace.extensions.toDateWithFormat
import com.dradavex.miraplace.extensions.toDurationStringSeparatedByColon
import com.dradavex.miraplace.extensions.unregisterLocalBroadcast
import com.dradavex.miraplace.flurry.Flurry
import com.dradavex.miraplace.libraries.CountingTimer
import com.dradavex.miraplace.model.ParkingReservation
import com.dradavex.miraplace.widget.SpinningDirectionView

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class ParkingReservationDetailFragment : BaseAutoLogoutTabFragment() {

    override val layoutResId: Int = R.layout.fragment_parking_reservation_detail

    private lateinit var tvTitle: TextView
    private lateinit var tvCarPlate: TextView
    private lateinit var tvParkingLot: TextView
    private lateinit var tvRemainingTimeLabel: TextView
    private lateinit var tvRemainingTime: TextView
    private lateinit var tvDeadline: TextView
    private lateinit var tvBottomMessage: TextView
    private lateinit var sdvSpinningArrow: SpinningDirectionView
    /**
     * Keeps askOpenBluetooth from firing the enable request again; only the STATE_ON branch of
     * blueToothStatusBroadcastReceiver sets it back to false.
     */
    private var isShowinmgBTAlert = false

    private lateinit var extendView: LinearLayout
    private lateinit var extendBtnView: ConstraintLayout
    private lateinit var tvExtendBefore: TextView
    private lateinit var tvExtendTitle: TextView
    private lateinit var confirmExtendView: LinearLayout
    private lateinit var confirmExtendBtnView: ConstraintLayout
    private lateinit var tvConfirmExtendTitle: TextView
    private lateinit var pb: ProgressBar
    /**
     * Read by the countdown tick in setParkingReservation, so the expiry check and dialog only run
     * while an extend row is showing.
     */
    private var isExtendEnabled = false
    /**
     * True on the summary screen and false on the confirmation screen; set in duringCreateView
     * before getExtendReservation first calls setExtendEnabled, which uses it to pick a row.
     */
    private var isSummary: Boolean = false

    /**
     * At most one of the two extend rows is shown. With value true, isSummary true and not in
     * gate, the row opening ParkingExtendReservationFragment shows. With value true and isSummary
     * false, the confirmation row shows. With value false, both are hidden.
     */
    private fun setExtendEnabled(value: Boolean) {
        isExtendEnabled = value

        if (value && isSummary && !parkingReservation.isInGate) {
            val msg = MiraApplication.getSmartParkingStaticInfo()?.extendReservationNotes ?: ""
            tvExtendBefore.text = msg

            // The click listener is attached again on each enabling call; this replaces the
            // previous one rather than stacking.
            extendBtnView.setOnClickListener {
                Flurry.logClickEvent("e-PARKING landing", "Extend Reservation")
                pushFragment(ParkingExtendReservationFragment(), true, true)
            }
            extendView.visibility = View.VISIBLE

        } else {
            extendView.visibility = View.GONE
        }

        if (value && !isSummary) {
            // Stores a flag and closes the activity; duringCreateView reads this flag later and
            // opens the extension screen directly.
            confirmExtendBtnView.setOnClickListener {
                Preferences.setGoToExtendReservation(context, true)
                activity?.finish()
            }
            confirmExtendView.visibility = View.VISIBLE
        } else {
            confirmExtendView.visibility = View.GONE
        }
    }

    companion object {
        /**
         * The flag is stored in arguments, which survive recreation. When arguments are missing,
         * getBoolean yields null, which is not true, so every check treats the screen as a
         * summary.
         */
        fun newInstance(isConfirmation: Boolean): ParkingReservationDetailFragment {
            val fragment = ParkingReservationDetailFragment()
            val args = Bundle().apply {
                putBoolean("isConfirmation", isConfirmation)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Starts as an empty reservation until duringCreateView passes in the one held by
     * MiraApplication; setTextLang reads it.
     */
    private var parkingReservation = ParkingReservation()

    /**
     * One timer is reused for every reservation update, so setParkingReservation stops it before
     * setting new callbacks.
     */
    private val countDownTimer = CountingTimer()

    @SuppressLint("SetTextI18n")
    private fun setParkingReservation(parkingReservation: ParkingReservation) {
        this.parkingReservation = parkingReservation

        // Stopping first keeps the previous reservation's tick and onTimesUp callbacks from
        // running against the new data.
        countDownTimer.stop()

        // set Resevation
        tvParkingLot.text = getLanguageString(
            "parking_reservation_parking_lot",
            parkingReservation.spaceName ?: "",
            parkingReservation.floor ?: ""
        )
        tvCarPlate.text = getLanguageString(
            "parking_reservation_detail_car_plate_number",
            parkingReservation.carPlate ?: ""
        )

        // The texts above are set even for an empty reservation; the screen then closes, finishing
        // the activity in confirmation mode or popping this fragment otherwise, with no timer
        // started.
        if (parkingReservation.isEmpty) {
            if (arguments?.getBoolean("isConfirmation") == true) {
                activity?.finish()
            } else {
                popThisFragment()
            }
            return
        }

        if (!parkingReservation.isInGate) {
            // show valid in message and count down
            val smartParkingStaticInfo = MiraApplication.getSmartParkingStaticInfo()
            // Server-provided static info wins over the local language string for both the label
            // and the deadline text.
            tvRemainingTimeLabel.text = smartParkingStaticInfo?.reservationRemainingMessage
                ?: getLanguageString("parking_reservation_detail_valid_in")

            tvDeadline.text =
                smartParkingStaticInfo?.getReservationExpireInMessageWithTime(parkingReservation.latestArrivalTime)
                    ?: getLanguageString(
                        "parking_reservation_detail_arrive_before",
                        parkingReservation.latestArrivalTime ?: ""
                    )
            tvBottomMessage.text = getLanguageString("parking_reservation_detail_route")
            tvBottomMessage.setOnClickListener {
                // The route tap tries the maps app first; when no activity resolves for that
                // package, it falls back to a plain VIEW intent on a web map page.
                val gmmIntentUri =
                    Uri.parse("google.navigation:q=Example Plaza,Example City&mode=d&avoid=f")

                val mapsIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapsIntent.setPackage("com.google.android.apps.maps")

                if (mapsIntent.resolveActivity(context!!.packageManager) != null) {
                    startActivity(mapsIntent)
                } else {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.google.com.hk/maps/place/Example+Plaza")
                        )
                    )
                }
            }

            // The text is set once here, so the field shows the starting duration before the
            // timer's first tick.
            val remainingDurationMillis = parkingReservation.remainingTimeBeforeArrival
            // set and show the time
            tvRemainingTime.text =
                remainingDurationMillis.toDurationStringSeparatedByColon(true, true)

            countDownTimer.setup(remainingDurationMillis) {

                tvRemainingTime.text =
                    it.toDurationStringSeparatedByColon(true, true)

                // Runs on every tick. Once the extension time is used up while the extend rows
                // show, they are hidden and the expired-extension dialog is shown (once).
                if(isExtendEnabled && this.parkingReservation.extendRemainingTime <= 0){
                    setExtendEnabled(false)

                    context?.let {
                        val msg = MiraApplication.getSmartParkingStaticInfo()?.extendReservationExpired
                            ?: getLanguageString("extend_reservation_expired") ?: ""

                        showDialogOnlyWhenResumed(BaseAlertDialog.Builder(it, msg)
                                .cancelExecuteDismiss()
                                .setPositiveButtonText(getLanguageString("ok") ?: "OK")
                                .build()

                        )
                    }
                }

            }

            // On expiry a dialog is shown, and dismissing it closes the screen the same way as an
            // empty reservation. It uses context?.let, so nothing happens once the fragment is
            // detached.
            countDownTimer.onTimesUp = {
                context?.let {
                    showDialogOnlyWhenResumed(BaseAlertDialog.Builder(
                        it, getLanguageString(
                            "smart_parking_reservation_expire_message"
                        ) ?: ""
                    )
                        .cancelExecuteDismiss()
                        .setPositiveButtonText(getLanguageString("ok") ?: "OK")
                        .setDismissAction {
                            if (arguments?.getBoolean("isConfirmation") == true) {
                                activity?.finish()
                            } else {
                                popThisFragment()
                            }
                        }
                        .build())
                }
            }

            countDownTimer.start()

        } else {
            // show unlock screen message and count down
            val smartParkingStaticInfo = MiraApplication.getSmartParkingStaticInfo()
            // In gate, parkBeforeMessage replaces reservationRemainingMessage, but the fallback
            // language key stays the same.
            tvRemainingTimeLabel.text = smartParkingStaticInfo?.parkBeforeMessage
                ?: getLanguageString("parking_reservation_detail_valid_in")
            // A null latestUnlockTime gives an empty string, and that empty string is still passed
            // to the message builders.
            val latestUnlockTimeStr =
                parkingReservation.latestUnlockTime?.toDateWithFormat("HH:mm:ss") ?: ""
            tvDeadline.text =
                smartParkingStaticInfo?.getReleaseAfterMessageWithTime(latestUnlockTimeStr)
                    ?: getLanguageString(
                        "parking_reservation_detail_in_lot_deadline", latestUnlockTimeStr
                    )
            tvBottomMessage.text = getLanguageString("parking_reservation_detail_unlock_now")

            tvRemainingTime.text = parkingReservation.remainingUnLockTime
                .toDurationStringSeparatedByColon(true, true)

            // In gate the tick only updates the text; there is no extend check, because
            // getExtendReservation keeps extend disabled in this state.
            countDownTimer.setup(parkingReservation.remainingUnLockTime) {
                tvRemainingTime.text =
                    it.toDurationStringSeparatedByColon(true, true)
            }

            countDownTimer.onTimesUp = {
                context?.let {
                    showDialogOnlyWhenResumed(BaseAlertDialog.Builder(
                        it, getLanguageString(
                            "smart_parking_reservation_expire_message"
                        ) ?: ""
                    )
                        .cancelExecuteDismiss()
                        .setPositiveButtonText(getLanguageString("ok") ?: "OK")
                        .setDismissAction {
                            if (arguments?.getBoolean("isConfirmation") == true) {
                                activity?.finish()
                            } else {
                                popThisFragment()
                            }

                        }
                        .build())
                }
            }

            countDownTimer.start()

            // The empty listener replaces any route listener set while the reservation was not yet
            // in gate, so tapping the bottom message does nothing here.
            tvBottomMessage.setOnClickListener {
            }
        }
    }

    private val parkingReservationUpdateReceiver = object : BroadcastReceiver() {
        // Redraws first and then re-queries extension status, so getExtendReservation sees the new
        // isInGate and extendRemainingTime.
        override fun onReceive(context: Context?, intent: Intent?) {
            setParkingReservation(MiraApplication.getParkingReservation())
            getExtendReservation()
        }
    }

    /**
     * A null or false result does nothing. Otherwise Bluetooth being off triggers the enable
     * request, and the scan and connect permissions are asked for only when they are not yet
     * granted.
     */
    override fun onLocationPermissionResult(isPermit: Boolean?) {
        if (isPermit == true) {
            // A non-zero result from bluetoothState leads to askOpenBluetooth. The Bluetooth
            // permissions are then requested after location has been granted.
            if (BLEManager.bluetoothState() != BLEManager.BLUETOOTH_ON) {
                askOpenBluetooth()
            }

            // If activity is null the comparison is null == false, which is false, so no request
            // is made.
            if (activity?.let { it.isBluetoothGranted() } == false) {
                checkPermissions(
                    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                    Constants.BLUETOOTH_PERMISSION_CODE
                )
            }
        }
    }

    override fun connectViews(rootView: View) {
        // ivBg and ivLogo are declared lower down, next to duringCreateView; as lateinit fields
        // they are assigned here first.
        ivBg = rootView.findViewById(R.id.iv_parking_reservation_detail_bg)
        ivLogo = rootView.findViewById(R.id.iv_parking_reservation_detail_logo)
        tvTitle = rootView.findViewById(R.id.tv_parking_reservation_detail_title)
        tvCarPlate = rootView.findViewById(R.id.tv_parking_reservation_detail_car_plate_number)
        tvParkingLot = rootView.findViewById(R.id.tv_parking_reservation_detail_parking_lot)
        tvRemainingTimeLabel = rootView.findViewById(R.id.tv_parking_reservation_detail_valid_in_label)
        tvRemainingTime = rootView.findViewById(R.id.tv_parking_reservation_detail_valid_in)
        tvDeadline = rootView.findViewById(R.id.tv_parking_reservation_detail_arrive_before)
        tvBottomMessage = rootView.findViewById(R.id.tv_parking_reservation_bottom_message)
        sdvSpinningArrow = rootView.findViewById(R.id.sdv_parking_reservation_detail_spinning_arrow)

        // to be extend view
        extendView = rootView.findViewById(R.id.ll_parking_reservation_extend_reservation)
        tvExtendBefore = rootView.findViewById(R.id.tv_extend_before)
        tvExtendTitle = rootView.findViewById(R.id.tv_extend_title)
        extendBtnView = rootView.findViewById(R.id.cl_extendView)
        confirmExtendView = rootView.findViewById(R.id.ll_confirmation_extend_reservation)
        tvConfirmExtendTitle = rootView.findViewById(R.id.tv_confirm_extend_title)
        confirmExtendBtnView = rootView.findViewById(R.id.cl_confirm_extendView)
        pb = rootView.findViewById(R.id.pb)
    }

    /**
     * Repeats the label logic of setParkingReservation for the current isInGate, so a language
     * change shows the same server-or-local choice.
     */
    override fun setTextLang() {
        tvTitle.text = getLanguageString("parking_reservation_detail_title")
        tvCarPlate.text = getLanguageString(
            "parking_reservation_detail_car_plate_number",
            parkingReservation.carPlate ?: ""
        )
        tvParkingLot.text = getLanguageString(
            "parking_reservation_parking_lot",
            parkingReservation.spaceName ?: "",
            parkingReservation.floor ?: ""
        )
        val staticInfo = MiraApplication.getSmartParkingStaticInfo()
        tvRemainingTimeLabel.text = (if (parkingReservation.isInGate) staticInfo?.parkBeforeMessage
            else staticInfo?.reservationRemainingMessage)
            ?: getLanguageString("parking_reservation_detail_valid_in")
        tvExtendTitle.text = getLanguageString("extend_smart_park_reservation_add")
        tvConfirmExtendTitle.text = getLanguageString("extend_smart_park_reservation_add")
    }

    override fun toolbarTitle(): String? {
        // For example, newInstance(true) gives the confirmation title, and missing arguments give
        // the summary title.
        return if (arguments?.getBoolean("isConfirmation") == true) {
            getLanguageString("toolbar_parking_reservation_detail_confirmation")
        } else {
            getLanguageString("toolbar_parking_reservation_detail_summary")
        }
    }

    private lateinit var ivBg: ImageView
    private lateinit var ivLogo: ImageView
    @SuppressLint("CheckResult")
    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.duringCreateView(rootView, savedInstanceState)

        // Loads the background with 8dp rounded corners and no margin; the Kotlin apply block
        // calls into(ivBg), which starts the load.
        Glide.with(this)
            .load(R.drawable.parking_reservation_detail_bg)
            .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(8.dp(), 0)))
            .apply { into(ivBg) }

        // parking reservation
        MiraApplication.instance.refreshParkingReservationRecord()
        // The screen is drawn at once from the record held now; any later
        // "parking_reservation_updated" broadcast redraws it through the receiver registered next.
        setParkingReservation(MiraApplication.getParkingReservation())
        registerLocalBraodcast(parkingReservationUpdateReceiver, "parking_reservation_updated")

        // In confirmation mode the left button is hidden with a no-op action, and "done" on the
        // right finishes the activity. In summary mode back pops this fragment and the right
        // button dials the phone number from static info, doing nothing when there is none.
        if (arguments?.getBoolean("isConfirmation") == true) {
            // not summary
            updateToolbarLeftButton(false, R.drawable.btn_back) {
                // do nothing
            }
            updateToolbarRightText(
                true,
                getLanguageString("done"),
                R.color.accent
            ) {
                activity?.finish()
            }
            isSummary = false
        } else {
            //summary
            isSummary = true
            var toolbarTitle = getLanguageString("toolbar_parking_reservation_detail_summary")
            updateToolbarLeftButton(true, R.drawable.btn_back) {
                popThisFragment()
            }
            updateToolbarRightButton(
                true, R.drawable.parking_reservation_phone
            ) {
                MiraApplication.getSmartParkingStaticInfo()?.phoneNumber?.let { phoneNumber ->
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
                }
            }
        }

        // Setup BLE action, watch BLE action
        if (parkingReservation.isEmpty || parkingReservation.isReserved) {
            val isLocationGranted = activity?.let { it.isFineLocationGranted() } ?: false
            val isBlueToothGranted = activity?.let { it.isBluetoothGranted() } ?: false

            if (BLEManager.bluetoothState() != BLEManager.BLUETOOTH_ON) {
                askOpenBluetooth()
            } else {
                if (isLocationGranted.not()) {
                    checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Constants.LOCATION_PERMISSION_CODE)
                } else if (isBlueToothGranted.not()) {
                    // ask for bluetooth
                    checkPermissions(
                        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                        Constants.BLUETOOTH_PERMISSION_CODE
                    )
                }
            }
        }

        // A system broadcast: registered on the context (the local manager never delivers it).
        MyLocalBroadcastManager.getInstance(requireContext())
            .registerReceiverExported(
                blueToothStatusBroadcastReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )

        // Called after isSummary is set, so the first setExtendEnabled call picks the right row.
        getExtendReservation()

        // When the confirmation screen's extend button has set this flag, the summary screen opens
        // the extension fragment straight away.
        if (Preferences.getGoToExtendReservation(getContext())) {
            Flurry.logClickEvent("e-PARKING landing", "Extend Reservation")
            pushFragment(ParkingExtendReservationFragment(), true, true)
        }
    }

    @SuppressLint("CheckResult")
    private fun getExtendReservation() {
        // Status is only requested before gate-in. Extend is enabled only when the API says true
        // and time remains; for example, true with an extendRemainingTime of 0 still disables it.
        if (!parkingReservation.isInGate) {
            APIManager.getSmartParkExtendReservationStatus(MiraApplication.instance)
                .subscribe(
                    APIResponseObserver(this, pb) { response: Boolean ->
                        setExtendEnabled(response && parkingReservation.extendRemainingTime > 0)
                    }
                )
        } else {
            setExtendEnabled(false)
        }
    }

    override fun onDestroyView() {
        // Stopping the timer first keeps tick callbacks from writing to views that are being
        // destroyed.
        countDownTimer.stop()
        unregisterLocalBroadcast(parkingReservationUpdateReceiver)
        unregisterLocalBroadcast(blueToothStatusBroadcastReceiver)

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The timer's callbacks and the arrow animation follow the resume and pause pair, so they
        // run only while the fragment is in the foreground.
        countDownTimer.resumeCallback()

        sdvSpinningArrow.startSpinning()
    }

    override fun onPause() {
        countDownTimer.pauseCallback()
        sdvSpinningArrow.pauseSpinning()

        super.onPause()
    }

    override fun leftButtonRes() = 0

    fun askOpenBluetooth() {
        // The flag is set before the state check, so a call while Bluetooth is not fully off still
        // blocks later calls until STATE_ON arrives.
        if (isShowinmgBTAlert) return
        isShowinmgBTAlert = true
        // The system asks the member to turn Bluetooth on, which gate-in detection needs.
        if (BLEManager.bluetoothState() == BLEManager.BLUETOOTH_OFF) {
            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }

    private val blueToothStatusBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent gives a null state, and a missing extra gives ERROR; neither matches a
            // branch, so the broadcast is ignored.
            val state = intent?.getIntExtra(
                BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR
            )

            when (state) {
                BluetoothAdapter.STATE_OFF -> {
                    askOpenBluetooth()
                }
                BluetoothAdapter.STATE_ON -> {
                    isShowinmgBTAlert = false
                    // Prompting is skipped only for a reservation that is non-empty, not reserved
                    // and not using touch-free parking; every other case asks for each permission
                    // still missing.
                    if (!MiraApplication.getParkingReservation().isEmpty &&
                        !MiraApplication.getParkingReservation().isReserved &&
                        !Preferences.getIsParkUsingTouchFree(context)) {
                        // Do nothing
                    } else {
                        if (activity?.let { it.isFineLocationGranted() } == false) {
                            checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Constants.LOCATION_PERMISSION_CODE)
                        }
                        if (activity?.let { it.isBluetoothGranted() } == false) {
                            checkPermissions(
                                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                                Constants.BLUETOOTH_PERMISSION_CODE
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds the member's smart-parking landing screen by binding its cards to cached app data and to
 * API results that arrive asynchronously. Lifecycle hooks drive the flow: view setup registers
 * local broadcast receivers and draws the reservation card, onStart and onResume fetch vacancy,
 * user, coupon and news data, and onPause and onDestroyView pause or release animations, timers
 * and receivers. setupParkingReservation draws the reservation state and runs again on every
 * "parking_reservation_updated" broadcast. Receivers also chain a fine-location permission check
 * into a Bluetooth enable request, and a touch-free gate-out broadcast opens a payment dialog for
 * the last entered car plate.
 */
package com.dradavex.miraplace.fragment.member.smartparking

import com.dradavex.miraplace.Constants
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dradavex.miraplace.BLEManager
import com.dradavex.miraplace.Configure
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.MyLocalBroadcastManager
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.R
import com.dradavex.miraplace.activity.InAppBrowserActivity
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.api.ApiResultClass
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.checkPermission
import com.dradavex.miraplace.extensions.getColorCompat
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.isFineLocationGranted
import com.dradavex.miraplace.extensions.registerLocalBraodcast
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.setInvisible
import com.dradavex.miraplace.extensions.setVisible
import com.dradavex.miraplace.extensions.toAlertDialog
import com.dradavex.miraplace.extensions.toDurationStringSeparatedByColon
import com.dradavex.miraplace.extensions.unregisterLocalBroadcast
import com.dradavex.miraplace.isNullOrFalse
import com.dradavex.miraplace.flurry.Flurry
import com.dradavex.miraplace.fragment.member.smartparking.bill.MyBillFragment
import com.dradavex.miraplace.fragment.member.smartparking.carvault.CarVaultFragment
import com.dradavex.miraplace.fragment.member.smartparking.fastpark.FastParkBannerFragment
import com.dradavex.miraplace.fragment.member.smartparking.payment.PaymentsFragment
import com.dradavex.miraplace.fragment.member.smartparking.reservation.ParkingReservationActivity
import com.dradavex.miraplace.fragment.member.smartparking.reservation.ParkingReservationDetailFragment
import com.dradavex.miraplace.fragment.member.smartparking.touchfree.ParkingTouchFreeActivity
import com.dradavex.miraplace.fragment.member.smartparking.touchfree.ParkingTouchFreePaymentFragment
import com.dradavex.miraplace.libraries.CountingTimer
import com.dradavex.miraplace.model.CRSUserDataResponse
import com.dradavex.miraplace.model.Car
import com.dradavex.miraplace.model.CreditCardResponseContent
import com.dradavex.miraplace.model.ParkingReservation
import com.dradavex.miraplace.widget.ArrowView
import com.dradavex.miraplace.widget.ColoredStatusView
import com.dradavex.miraplace.widget.ColoredTouchFreeStatusView
import com.dradavex.miraplace.widget.SpinningCarView

class SmartParkingMainFragment: BaseAutoLogoutTabFragment() {

    override val layoutResId: Int = R.layout.fragment_smart_parking

    private lateinit var bgAnimationView: SmartParkingMainBgAnimationView
    private lateinit var tvWelcome: TextView
    private lateinit var cvNewMessage: ViewGroup
    private lateinit var tvNewMessage: TextView
    private lateinit var tvDownload: TextView
    private lateinit var tvReservedLabel: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvHourlyVacancyLabel: TextView
    private lateinit var csvHourlyVacancy: ColoredStatusView
    private lateinit var tvVIPFreeParking: TextView
    private lateinit var cvTouchFree: ViewGroup
    private lateinit var tvTouchFreeTitle: TextView
    private lateinit var csvTouchFreeStatus: ColoredTouchFreeStatusView
    private lateinit var tvTouchFreeDesp: TextView
    private lateinit var ivTouchFreeGate: ImageView
    private lateinit var tvParkingReservationTitle: TextView
    private lateinit var cvParkingReservation: ViewGroup
    private lateinit var llNotReservedContainer: ViewGroup
    private lateinit var llCarInfoContainer: ViewGroup
    private lateinit var tvArriveBefore: TextView
    private lateinit var tvParkingDurationLabel: TextView
    private lateinit var tvVIPVacancyLabel: TextView
    private lateinit var csvVIPVacancy: ColoredStatusView
    private lateinit var tvCarId: TextView
    private lateinit var tvBookNow: TextView
    private lateinit var avBookNow: ArrowView
    private lateinit var scvSpinningCar: SpinningCarView
    private lateinit var tvParkingLot: TextView
    private lateinit var tvLearnMore: TextView
    private lateinit var avMoreArrow: ArrowView
    private lateinit var cvCheckBill: ViewGroup
    private lateinit var tvCheckBill: TextView
    private lateinit var cvFindMyCar: ViewGroup
    private lateinit var tvFindMyCar: TextView
    private lateinit var cvMyCarVault: ViewGroup
    private lateinit var tvMyCarVault: TextView
    private lateinit var tvMyCarVaultCount: TextView
    private lateinit var cvMyPayment: ViewGroup
    private lateinit var tvMyPayment: TextView
    private lateinit var tvMyPaymentCount: TextView
    private lateinit var cvRoute: ViewGroup
    private lateinit var tvRoute: TextView
    private lateinit var cvTutorial: ViewGroup
    private lateinit var tvTutorial: TextView
    private lateinit var cvTnc: ViewGroup
    private lateinit var tvTnc: TextView
    private lateinit var cvFastPark: ViewGroup
    private lateinit var llTrafficNews: LinearLayout
    private lateinit var tvTrafficNewsTitle: TextView
    private lateinit var tvTrafficNewsContent: TextView
    private lateinit var tvTrafficNewsViewMore: TextView
    private lateinit var debugPlanBView: View
    private lateinit var debugGateOutView: View
    private lateinit var debugBluetooth: View
    /**
     * Lives on the fragment instance rather than the view, so the automatic tutorial opens at most
     * once even when duringCreateView runs again for a re-created view.
     */
    private var hasShownTutorial = false

    /**
     * Started by the Find My Car card. It is stopped both by the "parking_find_my_car_dismiss"
     * broadcast and in onDestroyView, so a scan does not outlive the view.
     */
    private val findMyCarBeaconScanner = FindMyCarBeaconScanner()

    /**
     * Continues the permission-then-Bluetooth chain. Only an explicit true moves on to the
     * Bluetooth prompt, so a null or false result leaves Bluetooth alone.
     */
    override fun onLocationPermissionResult(isGranted: Boolean?) {
        if (isGranted == true) {
            askOpenBluetooth()
        }
    }

    /**
     * Set when the Bluetooth request is shown, and later calls to askOpenBluetooth return early.
     * It is cleared when Bluetooth turns on.
     */
    private var isShowinmgBTAlert: Boolean = false

    /**
     * Prompts only when BLEManager reports BLUETOOTH_OFF; any other state, including an unknown
     * one, does nothing and leaves the flag clear. The STATE_OFF branch of
     * blueToothStatusBroadcastReceiver calls this again, so turning Bluetooth off after it was on
     * brings the prompt back.
     */
    fun askOpenBluetooth() {
        if (isShowinmgBTAlert) {
            return
        }
        // The system asks the member to turn Bluetooth on, which gate-in detection needs.
        if (BLEManager.bluetoothState() == BLEManager.BLUETOOTH_OFF) {
            isShowinmgBTAlert = true
            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }

    /**
     * Shows the progress dialog and looks up the parking record for the plate. In the success
     * callback it dismisses the dialog and opens the touch-free payment dialog, full width and not
     * cancelable, keyed by the record id, or by an empty id when the record has none.
     */
    private fun getParkingRecordAndShowTouchFreePaymentView(carPlate: String) {
        ProgressDialogSingleton.show(activity)
        APIManager.getPGSParkingRecordByCarPlate(carPlate)
            .subscribe(
                APIResponseObserver(this) {
                    ProgressDialogSingleton.dismiss(activity)
                    val paymentFragment = ParkingTouchFreePaymentFragment.Builder(Constants.DIALOG_TOUCH_FREE_PAYMENT, it.id ?: "").fillWidth()
                        .unCancelable()
                        .build()

                    paymentFragment.show(requireActivity().supportFragmentManager, "Touch_free_payment")
                }
            )
    }

    /**
     * Runs on every "parking_reservation_updated" local broadcast. It redraws the reservation card
     * from the cached reservation, then re-checks what gate detection needs.
     */
    private val parkingReservationUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            setupParkingReservation(MiraApplication.getParkingReservation())
            // Relays an unlock timeout as a separate broadcast, but only while this screen is
            // resumed and the member is not parking with touch-free. A timeout that arrives while
            // the screen is paused is therefore not relayed.
            if (MiraApplication.getParkingReservation().isUnlockTimedOut && isResumed && !Preferences.getIsParkUsingTouchFree(context)) {
                MyLocalBroadcastManager.getInstance(MiraApplication.instance).sendBroadcast(Intent("parking_reservation_unlock_timed_out"))
            }

            // With no reservation, a reserved one, or touch-free parking, gate detection is
            // needed. Without fine location the permission is requested first, and Bluetooth is
            // asked for later through onLocationPermissionResult. With the permission already
            // granted, it goes straight to the Bluetooth prompt.
            if (MiraApplication.getParkingReservation().isEmpty || MiraApplication.getParkingReservation().isReserved || Preferences.getIsParkUsingTouchFree(context)) {
                val isGranted = activity?.isFineLocationGranted() ?: false
                BLEManager.bluetoothState()

                if (!isGranted) {
                    checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Constants.LOCATION_PERMISSION_CODE)
                } else if (this@SmartParkingMainFragment.context != null) {
                    askOpenBluetooth()
                }
            }
        }
    }

    /**
     * Ends a Find My Car attempt by hiding the progress dialog and stopping the beacon scan.
     */
    private val parkingFindMyCarDismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            ProgressDialogSingleton.dismiss(activity)
            findMyCarBeaconScanner.stopScanning()
        }
    }

    private val scanningStartBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            debugBluetooth.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
    }

    private val scanningStopBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            debugBluetooth.setBackgroundColor(Color.parseColor("#7E7E7E"))
        }
    }

    /**
     * Listens for the system ACTION_STATE_CHANGED broadcast. ERROR is the default when the extra
     * is missing, and it matches neither branch.
     */
    private val blueToothStatusBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)

            if (state == BluetoothAdapter.STATE_ON) {
                // Bluetooth is on, so the prompt is no longer pending. Location is then checked
                // for the same three reservation cases as the update receiver, because detection
                // also needs the permission.
                isShowinmgBTAlert = false
                if (MiraApplication.getParkingReservation().isEmpty || MiraApplication.getParkingReservation().isReserved || Preferences.getIsParkUsingTouchFree(context)) {
                    if (activity?.isFineLocationGranted() == false) {
                        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Constants.LOCATION_PERMISSION_CODE)
                    }
                }
            } else if (state == BluetoothAdapter.STATE_OFF) {
                askOpenBluetooth()
            }
        }
    }

    /**
     * Reads the plate saved at gate-in and starts the record lookup and payment dialog. The
     * preference must be written before this broadcast arrives, or the lookup uses whatever value
     * is stored.
     */
    private val touchFreeGateOutBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            getParkingRecordAndShowTouchFreePaymentView(Preferences.getLastEnteredCarPlateNumber(context!!))
        }
    }

    /**
     * Binds every view field and attaches click handlers. It also reads the register-device result
     * to decide whether a server message is shown and whether two parking cards are hidden. Every
     * lateinit field used later must be assigned here, or reading it throws.
     */
    override fun connectViews(rootView: View) {
        bgAnimationView = rootView.findViewById(R.id.cl_smart_parking_main_bg)
        tvWelcome = rootView.findViewById(R.id.tv_smart_parking_welcome_message)
        cvNewMessage = rootView.findViewById(R.id.cv_smart_parking_new_message)
        tvNewMessage = rootView.findViewById(R.id.tv_smart_parking_new_message)
        tvDownload = rootView.findViewById(R.id.tv_smart_parking_download)
        tvReservedLabel = rootView.findViewById(R.id.tv_smart_parking_reserved_label)
        tvTime = rootView.findViewById(R.id.tv_smart_parking_reserved_remaining_time)
        tvHourlyVacancyLabel = rootView.findViewById(R.id.tv_smart_parking_hourly_vacancy_label)
        csvHourlyVacancy = rootView.findViewById(R.id.csv_smart_parking_hourly_vacancy)
        tvVIPFreeParking = rootView.findViewById(R.id.tv_vip_free_parking)
        cvTouchFree = rootView.findViewById(R.id.cv_smart_parking_touch_free)
        tvTouchFreeTitle = rootView.findViewById(R.id.tv_smart_parkiing_touch_free_title)
        csvTouchFreeStatus = rootView.findViewById(R.id.csv_touch_free_status)
        tvTouchFreeDesp = rootView.findViewById(R.id.tv_smart_parkiing_touch_free_content)
        ivTouchFreeGate = rootView.findViewById(R.id.iv_smart_parking_touch_free_gate)
        tvParkingReservationTitle = rootView.findViewById(R.id.tv_parking_reservation_label)
        cvParkingReservation = rootView.findViewById(R.id.cv_smart_parking_parking_reservation)
        llNotReservedContainer = rootView.findViewById(R.id.ll_parking_reservation_start_reservation)
        llCarInfoContainer = rootView.findViewById(R.id.ll_parking_reservation_car_info_container)
        tvArriveBefore = rootView.findViewById(R.id.tv_parking_reservation_arrive_before)
        tvParkingDurationLabel = rootView.findViewById(R.id.tv_smart_parking_parking_duration_label)
        tvVIPVacancyLabel = rootView.findViewById(R.id.tv_parking_reservation_vip_vacancy_label)
        csvVIPVacancy = rootView.findViewById(R.id.csv_parking_reservation_vip_vacancy)
        tvCarId = rootView.findViewById(R.id.tv_parking_reservation_car_id)
        tvBookNow = rootView.findViewById(R.id.tv_parking_reservation_book_now)
        avBookNow = rootView.findViewById(R.id.av_parking_reservation_book_now)
        scvSpinningCar = rootView.findViewById(R.id.scv_parking_reservation_banner_car)
        tvParkingLot = rootView.findViewById(R.id.tv_parking_reservation_parking_lot)
        tvLearnMore = rootView.findViewById(R.id.tv_smart_parking_learn_more)
        avMoreArrow = rootView.findViewById(R.id.av_smart_parking_learn_more_arrow)
        cvCheckBill = rootView.findViewById(R.id.cv_smart_parking_check_bill)
        cvCheckBill.setOnClickListener {
            Flurry.logClickEvent("e-PARKING landing", "My Bill")
            pushFragment(MyBillFragment())
        }
        tvCheckBill = rootView.findViewById(R.id.tv_smart_parking_check_bill)
        cvFindMyCar = rootView.findViewById(R.id.cv_smart_parking_find_my_car)
        cvFindMyCar.setOnClickListener {
            Flurry.logClickEvent("e-PARKING landing", "Find My Car")
            findMyCarBeaconScanner.findMyCar(activity)
        }
        tvFindMyCar = rootView.findViewById(R.id.tv_smart_parking_find_my_car)
        cvMyCarVault = rootView.findViewById(R.id.cv_smart_parking_my_car_vault)
        cvMyCarVault.setOnClickListener {
            Flurry.logClickEvent("e-PARKING landing", "My Car Vault")
            pushFragment(CarVaultFragment())
        }
        tvMyCarVault = rootView.findViewById(R.id.tv_smart_parking_my_car_vault)
        tvMyCarVault.setGone(false)
        tvMyCarVaultCount = rootView.findViewById(R.id.tv_smart_parking_my_car_vault_count)
        cvMyPayment = rootView.findViewById(R.id.cv_smart_parking_my_payment)
        cvMyPayment.setOnClickListener {
            Flurry.logClickEvent("e-PARKING landing", "My Payment")
            pushFragment(PaymentsFragment())
        }
        tvMyPayment = rootView.findViewById(R.id.tv_smart_parking_my_payment)
        tvMyPaymentCount = rootView.findViewById(R.id.tv_smart_parking_my_payment_count)
        cvRoute = rootView.findViewById(R.id.cv_smart_parking_route)
        cvRoute.setOnClickListener {
            Flurry.logClickEvent("e-PARKING landing", "Directions to Example Plaza")
            // Tries the maps app's navigation intent first. If no activity can handle it, the code
            // falls back to opening a web maps page through ACTION_VIEW.
            val gmmIntentUri = Uri.parse("google.navigation:q=Example Plaza,Hong Kong&mode=d&avoid=f")
            val mapIntent = Intent( Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            if (mapIntent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(mapIntent)
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com.hk/maps/place/Example+Plaza/@22.0000000,114.0000000,16.57z")))
            }
        }
        tvRoute = rootView.findViewById(R.id.tv_smart_parking_route)
        cvTutorial = rootView.findViewById(R.id.cv_smart_parking_tutorial)
        cvTutorial.setOnClickListener {
            Flurry.logClickEvent("e-PARKING landing", "Walkthrough")
            startActivity(Intent(requireContext(), SmartParkingTutorialActivity::class.java))
        }
        tvTutorial = rootView.findViewById(R.id.tv_smart_parking_tutorial)
        cvTnc = rootView.findViewById(R.id.cv_smart_parking_tnc)
        cvTnc.setOnClickListener {
            Flurry.logClickEvent("e-PARKING landing", "Terms & Conditions")
            val intent = Intent(activity, InAppBrowserActivity::class.java)
            intent.putExtra("url", Configure.smartParkingTncUrl)
            startActivity(intent)
        }
        tvTnc = rootView.findViewById(R.id.tv_smart_parking_tnc)
        cvFastPark = rootView.findViewById(R.id.cv_smart_parking_fast_park)
        llTrafficNews = rootView.findViewById(R.id.ll_traffic_news)
        tvTrafficNewsTitle = rootView.findViewById(R.id.tv_traffic_news_title)
        tvTrafficNewsContent = rootView.findViewById(R.id.tv_traffic_news_content)
        tvTrafficNewsViewMore = rootView.findViewById(R.id.tv_traffic_news_view_more)

        debugPlanBView = rootView.findViewById(R.id.debug_plan_b)
        debugPlanBView.setOnClickListener {
        }
        debugGateOutView = rootView.findViewById(R.id.debug_gate_out)
        debugGateOutView.setOnClickListener {
        }

        debugBluetooth = rootView.findViewById(R.id.debug_bt)

        // A non-empty parkingText is shown as HTML with tappable links, which is why
        // LinkMovementMethod is set. It also hides the download prompt, so that prompt stays
        // visible only when there is no server message.
        if (!ApiDataManager.getRegisterDeviceResult().parkingText.isNullOrEmpty()) {
            tvNewMessage.setText(ApiDataManager.getRegisterDeviceResult().parkingText)
            tvNewMessage.setVisible()

            cvNewMessage.setVisible()

            tvNewMessage.setText(Html.fromHtml(ApiDataManager.getRegisterDeviceResult().parkingText, Html.FROM_HTML_MODE_LEGACY))
            tvNewMessage.setMovementMethod(LinkMovementMethod.getInstance())
            tvNewMessage.setVisible()

            tvDownload.setGone(true)
        }

        // Only the exact string "0" hides the cards; null, empty or any other value keeps them.
        // The flag is read by duringCreateView and setupParkingReservation, so it has to be set
        // before they run.
        if (!ApiDataManager.getRegisterDeviceResult().showParkingButton.isNullOrEmpty() && ApiDataManager.getRegisterDeviceResult().showParkingButton == "0") {
            hideTwoParkingButton = true
        }
    }

    override fun toolbarTitle() = getLanguageString("smart_parking")

    /**
     * Fills every label from the language table. It also restarts the typed-out welcome animation
     * with the member's first name, using the server's greeting text when static info is present.
     */
    override fun setTextLang() {
        startWelcomeMessageAnimation(MiraApplication.getSmartParkingStaticInfo()?.getGreetingWithName(ApiDataManager.getMemberInfo()?.result?.data?.firstname))
        tvReservedLabel.text = MiraApplication.getSmartParkingStaticInfo()?.reservationRemainingMessage ?: getLanguageString("parking_reservation_time_out_label")
        tvHourlyVacancyLabel.text = getLanguageString("smart_parking_hourly_vacancy_label")
        tvParkingReservationTitle.text = getLanguageString("toolbar_parking_reservation")
        tvVIPVacancyLabel.text = getLanguageString("parking_reservation_reservation_vip_vacancy_label")
        tvBookNow.text = getLanguageString("parking_reservation_reservation_book_now")
        tvTouchFreeTitle.text = getLanguageString("touch_free_title")
        tvTouchFreeDesp.text = getLanguageString("touch_free_notes")
        tvCheckBill.text = getLanguageString("parking_reservation_check_bill_label")
        tvFindMyCar.text = getLanguageString("parking_reservation_find_my_car_label")
        tvMyCarVault.text = getLanguageString("parking_reservation_my_car_vault_label")
        tvMyPayment.text = getLanguageString("parking_reservation_my_payment_label")
        tvRoute.text = getLanguageString("parking_reservation_detail_route")
        tvTutorial.text = getLanguageString("smart_parking_tutorial_label")
        tvTnc.text = getLanguageString("smart_parking_tnc_label")
        tvParkingDurationLabel.text = getLanguageString("smart_parking_menu_parking_duration_label")
        tvLearnMore.text = getLanguageString("learn_more")
        tvTrafficNewsTitle.text = getLanguageString("smart_parking_traffic_news_label")
        tvTrafficNewsViewMore.text = getLanguageString("view_more")

        // Resets the touch-free indicator and gate image to off. setUserInfo switches them to the
        // real state once getCRSUserInfo returns, so a language refresh briefly shows off.
        csvTouchFreeStatus.setOFF()
        ivTouchFreeGate.setImageResource(R.drawable.touch_free_gate_off)

        // Sets only the promotion text; whether the line is visible is decided separately by
        // getVIPParkingCoupon.
        tvVIPFreeParking.text = MiraApplication.getVIPParkingInfo()?.promotion
    }

    private fun debugScannedGateIn() {}

    private fun debugScannedGateOut() {}

    override fun rightButtonRes() = R.drawable.parking_reservation_phone

    /**
     * Opens the dialer pre-filled with the car park's number. ACTION_DIAL needs no call
     * permission, and when static info or its phone number is null the tap does nothing.
     */
    override fun rightButtonClick() {
        MiraApplication.getSmartParkingStaticInfo()?.phoneNumber?.apply {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$this")))
        }
    }

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.duringCreateView(rootView, savedInstanceState)

        // When the server hides the two parking cards, Check Bill and Car Vault are gone no matter
        // what. Otherwise Check Bill follows the member's active status and Car Vault follows
        // login.
        if(hideTwoParkingButton) {
           cvCheckBill.setGone(true)
           cvMyCarVault.setGone(true)
        }
        else {
            cvCheckBill.setGone(ApiDataManager.getMemberInfo()?.result?.data?.isStatusActive.isNullOrFalse())
            cvMyCarVault.setGone(!Preferences.getLoggedIn(requireContext()))

        }

        // The number is fetched only for logged-in members. Until the response arrives
        // octopusNumber stays null, so a reservation-card tap opens Car Vault instead of the
        // reservation form.
        if(Preferences.getLoggedIn(requireContext())) {
            getOctopusNumber()
        }

        // Draws the card from the cached reservation before the receivers are registered, so the
        // first draw does not wait for a broadcast. Each receiver registered below is unregistered
        // in onDestroyView; add or remove them in pairs.
        setupParkingReservation(MiraApplication.getParkingReservation())
        registerLocalBraodcast(parkingReservationUpdateReceiver, "parking_reservation_updated")
        registerLocalBraodcast(parkingFindMyCarDismissReceiver, "parking_find_my_car_dismiss")
        registerLocalBraodcast(scanningStartBroadcastReceiver, "scanning_start")
        registerLocalBraodcast(scanningStopBroadcastReceiver, "scanning_stop")

        // Opens the tutorial automatically unless the member opted out. hasShownTutorial stops it
        // from opening again for this fragment instance.
        if (!Preferences.getDontShowSmartParkingTutorial(requireContext()) && !hasShownTutorial) {
            hasShownTutorial = true
            startActivity(Intent(requireContext(), SmartParkingTutorialActivity::class.java))
        }
        // Uses a different registration call than the other receivers, with a filter for the
        // system Bluetooth state action.
        MyLocalBroadcastManager.getInstance(MiraApplication.instance).registerReceiverExported(blueToothStatusBroadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        registerLocalBraodcast(touchFreeGateOutBroadcastReceiver, "parking_touch_free_gate_out")

        llTrafficNews.setGone(true)

        // Cards are requested only when the member data says the status is active. For other
        // members the payment count keeps its layout state.
        if(ApiDataManager.getMemberInfo()?.result?.data?.isStatusActive == true) {
            getExistingCards()
        }

        getVIPParkingCoupon()

        // Sets the starting debug color from the shared scanner. Without it, the view would keep
        // its layout color until the first scanning broadcast.
        debugBluetooth.setBackgroundColor(Color.parseColor(if (SmartParkBeaconScanner.getInstance().isScanning) "#FFFFFF" else "#717D7D"))
    }

    /**
     * Stops the scan and both timers so no callback writes to views that are going away, then
     * unregisters every receiver added in duringCreateView.
     */
    override fun onDestroyView() {
        findMyCarBeaconScanner.stopScanning()
        countDownTimer.stop()
        countUpTimer.stop()
        unregisterLocalBroadcast(parkingReservationUpdateReceiver)
        unregisterLocalBroadcast(parkingFindMyCarDismissReceiver)
        // The Bluetooth receiver was registered with registerReceiverExported but is removed here
        // with the extension. The try block keeps an exception from this call from skipping the
        // remaining unregister calls and super.onDestroyView.
        try {
            unregisterLocalBroadcast(blueToothStatusBroadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        unregisterLocalBroadcast(touchFreeGateOutBroadcastReceiver)
        unregisterLocalBroadcast(scanningStartBroadcastReceiver)
        unregisterLocalBroadcast(scanningStopBroadcastReceiver)
        super.onDestroyView()

    }

    /**
     * Refreshes data each time the fragment becomes visible: VIP info, vacancy and touch-free
     * status for everyone, and the member's cars and touch-free state only when logged in.
     */
    override fun onStart() {
        super.onStart()
        MiraApplication.instance.updateVIPParkingInfo()
        getVacancy()
        getTouchFreeStatus()
        if (Preferences.getLoggedIn(requireContext())) {
            getCRSUserInfo()
        }
    }

    /**
     * Resumes the timer callbacks paused in onPause and restarts the animations. It then refetches
     * the fast-park coupon, traffic news and the reservation record, so the screen catches up
     * after returning from other screens.
     */
    override fun onResume() {
        super.onResume()
        countDownTimer.resumeCallback()
        countUpTimer.resumeCallback()
        bgAnimationView.startAnimation()
        scvSpinningCar.startSpinning()

        getFastParkCoupon()
        // While the go-to-extend preference is set, every resume pushes the reservation detail
        // screen. Whatever clears that preference controls how often this fires.
        if (Preferences.getGoToExtendReservation(context)) {
            pushFragment(ParkingReservationDetailFragment.newInstance(false))
        }
        if (Preferences.getLoggedIn(requireContext())) {
            getTrafficNews()
        }
        if (Preferences.getLoggedIn(requireContext())) {
            MiraApplication.instance.refreshParkingReservationRecord()
        }
    }

    /**
     * Mirrors onResume: it pauses the same animations and timer callbacks before calling super.
     */
    override fun onPause() {
        bgAnimationView.pauseAnimation()
        countDownTimer.pauseCallback()
        countUpTimer.pauseCallback()
        scvSpinningCar.pauseSpinning()
        super.onPause()
    }

    private var octopusNumber: String? = null

    /**
     * The flag passed to APIResponseObserver is false here, as in several other background fetches
     * below.
     */
    private fun getVacancy() {
        APIManager.getCarParkVacancy().subscribe(APIResponseObserver(this, false) {
            if (it.isHourlyVacancyAvailable()) csvHourlyVacancy.setAvailable() else csvHourlyVacancy.setFull()
            // A null VIP slot count is shown as 0, so with no data the status is drawn as 0
            // available.
            csvVIPVacancy.updateStatus(it.availableVipSlot ?: 0, (it.availableVipSlot ?: 0).toString(), false, true)
        })
    }

    private fun getCRSUserInfo() {
        APIManager.getUserInfo(requireContext()).subscribe(APIResponseObserver(this, false) { setUserInfo(it) })
    }

    /**
     * Keeps the user info, then shows the cars and the touch-free state.
     */
    private fun setUserInfo(userInfo: CRSUserDataResponse?) {
        this.userInfo = userInfo

        setCars(userInfo?.carList as List<Car>)

        if (userInfo?.isTouchFreeEnabled == true) {
            csvTouchFreeStatus.setON()
        } else {
            csvTouchFreeStatus.setOFF()
        }

        // A locked account overrides the ON/OFF state set just above with suspended. The gate
        // image still follows isTouchFreeEnabled only, so a locked but enabled member sees the
        // "on" gate image.
        if(userInfo?.isTouchFreeLocked == true) {
            csvTouchFreeStatus.setSuspended()
        }

        ivTouchFreeGate.setImageResource(if (userInfo?.isTouchFreeEnabled == true) R.drawable.touch_free_gate_on else R.drawable.touch_free_gate_off)
    }

    /**
     * Keeps the list for later redraws. setupParkingReservation reads it to decide whether the car
     * info row is shown for an active member with no reservation.
     */
    private fun setCars(cars: List<Car>) {
        this.cars = cars

        if (cars.isEmpty()) {
            llCarInfoContainer.setGone(true)
        } else {
            llCarInfoContainer.setGone(false)
            // Shows the plate that sorts first as a string. For example, with "XY12" and "AB34" it
            // shows "AB34", and the count below shows 2.
            tvCarId.text = this.cars.sortedBy { it.carPlate }.get(0).carPlate
        }

        tvMyCarVaultCount.text = this.cars.size.toString()
    }

    /**
     * Makes the payment count visible and shows the number of cards; an empty list shows "0".
     */
    private fun setCards(cards: List<CreditCardResponseContent>) {
        this.cards = cards

        tvMyPaymentCount.setGone(false)
        tvMyPaymentCount.text = this.cards.size.toString()
    }

    /**
     * Redraws the reservation card for one of four states: logged out, active member with no
     * reservation, active member reserved but not yet at the gate, and active member through the
     * gate. A logged-in member who is not active gets a fifth layout. Each branch sets its own
     * visibility and click handler, so adding a view to one branch usually means setting it in all
     * of them.
     */
    private fun setupParkingReservation(it: ParkingReservation) {
        // Stops both timers first, because this method runs again on every update broadcast and a
        // timer from the previous state would keep writing into tvTime.
        countDownTimer.stop()
        countUpTimer.stop()

        // A logged-out visitor sees the booking prompt and vacancy but no car or bill cards, and
        // tapping the reservation card does nothing.
        if(!Preferences.getLoggedIn(requireContext())) {
            llNotReservedContainer.setVisible()
            llCarInfoContainer.setGone(true)
            tvBookNow.setVisible()
            avBookNow.setVisible()

            tvVIPVacancyLabel.setGone(false)
            csvVIPVacancy.setGone(false)
            tvArriveBefore.setGone(true)

            tvParkingLot.setGone(true)
            tvLearnMore.setGone(true)
            avMoreArrow.setGone(true)

            cvMyCarVault.setGone(true)
            cvRoute.setGone(false)
            cvFastPark.setGone(false)
            cvCheckBill.setGone(true)
            cvParkingReservation.setOnClickListener {
            }
        }
        else if (ApiDataManager.getMemberData()?.isStatusActive == true) {
            // An active member with no reservation sees the booking prompt, and the car row shows
            // only if cars are known.
            if (it.isEmpty) {
                llNotReservedContainer.setVisible()
                llCarInfoContainer.setGone(cars.isEmpty())
                tvBookNow.setVisible()
                avBookNow.setVisible()

                tvVIPVacancyLabel.setGone(false)
                csvVIPVacancy.setGone(false)
                tvArriveBefore.setGone(true)

                tvParkingLot.setGone(true)
                tvLearnMore.setGone(true)
                avMoreArrow.setGone(true)

                cvMyCarVault.setGone(hideTwoParkingButton)
                cvRoute.setGone(false)
                cvFastPark.setGone(false)
                cvCheckBill.setGone(hideTwoParkingButton)
                cvParkingReservation.setOnClickListener {
                    Flurry.logClickEvent("e-PARKING landing", "Reserve now")
                    // With a known Octopus number the tap opens the reservation form. Car Vault opens
                    // when the number is null or blank.
                    if (octopusNumber == null || octopusNumber.isNullOrBlank()) {
                        pushFragment(CarVaultFragment())
                    } else {
                        startActivity(Intent(requireContext(), ParkingReservationActivity::class.java))
                    }
                }
            } else if (!it.isInGate) {
                tvParkingReservationTitle.text = getLanguageString("parking_reservation_label")
                llNotReservedContainer.setInvisible(true)
                tvVIPVacancyLabel.setGone(true)
                csvVIPVacancy.setGone(true)
                llCarInfoContainer.setGone(true)
                tvBookNow.setGone(true)

                tvArriveBefore.setGone(false)
                tvParkingLot.setGone(false)
                tvLearnMore.setGone(false)
                avMoreArrow.setGone(false)
                tvTime.setTextColor(getColorCompat(R.color.mira_black))

                cvMyCarVault.setGone(hideTwoParkingButton)
                cvRoute.setGone(false)
                cvFastPark.setGone(true)
                cvCheckBill.setGone(hideTwoParkingButton)

                // Sets the text at once, so tvTime does not show the previous state's value until
                // the first tick.
                tvTime.text = it.remainingTimeBeforeArrival.toDurationStringSeparatedByColon(true, true)
                countDownTimer.setup(it.remainingTimeBeforeArrival, onTick = {
                    tvTime.text = it.toDurationStringSeparatedByColon(true, true)
                })
                // When the arrival window runs out, the expiry message is shown only if the screen
                // is resumed, and the record is refreshed either way.
                countDownTimer.onTimesUp = {
                    val content = getLanguageString("smart_parking_reservation_expire_message")
                    showDialogOnlyWhenResumed(content?.toAlertDialog(context))
                    MiraApplication.instance.refreshParkingReservationRecord()
                }
                countDownTimer.start()

                val arriveBeforeTime = it.latestArrivalTime
                if (arriveBeforeTime != null) {
                    // Prefers the server's expiry message with the time filled in and falls back
                    // to the localized template. When latestArrivalTime is null, tvArriveBefore
                    // keeps its old text.
                    tvArriveBefore.text = MiraApplication.getSmartParkingStaticInfo()?.getReservationExpireInMessageWithTime(arriveBeforeTime) ?: getLanguageString("parking_reservation_detail_arrive_before", arriveBeforeTime)
                }
                // Missing space name or floor become empty strings, so the template still formats.
                tvParkingLot.text = getLanguageString("parking_reservation_parking_lot_line_broken", it.spaceName ?: "", it.floor ?: "")
                cvParkingReservation.setOnClickListener {
                    Flurry.logClickEvent("e-PARKING landing", "My Reservation (Reservation countdown)")
                    pushFragment(ParkingReservationDetailFragment.newInstance(false))
                }
            } else if (it.isInGate) {
                tvParkingReservationTitle.text = getLanguageString("parking_reservation_label")
                tvArriveBefore.setInvisible(true)
                tvTime.setTextColor(getColorCompat(R.color.accent))

                cvMyCarVault.setGone(hideTwoParkingButton)
                cvRoute.setGone(true)
                cvFastPark.setGone(true)
                cvCheckBill.setGone(hideTwoParkingButton)

                cvParkingReservation.setOnClickListener {
                    Flurry.logClickEvent("e-PARKING landing", "My Reservation (Reservation unlock)")
                    pushFragment(ParkingReservationDetailFragment.newInstance(false))
                }

                // With no parking duration, no count-up timer starts and tvTime keeps whatever
                // text it had.
                val duration = it.parkingDuration
                if (duration != null) {
                    tvTime.text = duration.toDurationStringSeparatedByColon(true, true)
                    countUpTimer.setup(duration, onTick = {
                        tvTime.text = it.toDurationStringSeparatedByColon(true, true)
                    })
                    countUpTimer.start()
                }
            }
        } else {
            // Logged in but not active: the booking prompt is shown. A tap opens Car Vault only
            // when octopusNumber is missing; otherwise the tap does nothing.
            llNotReservedContainer.setVisible()
            llCarInfoContainer.setGone(true)
            tvBookNow.setVisible()
            avBookNow.setVisible()

            tvVIPVacancyLabel.setGone(false)
            csvVIPVacancy.setGone(false)
            tvArriveBefore.setGone(true)

            tvParkingLot.setGone(true)
            tvLearnMore.setGone(true)
            avMoreArrow.setGone(true)

            cvMyCarVault.setGone(hideTwoParkingButton)
            cvRoute.setGone(false)
            cvFastPark.setGone(false)
            cvCheckBill.setGone(true)

            cvParkingReservation.setOnClickListener {
                if (octopusNumber == null || octopusNumber.isNullOrBlank()) {
                    pushFragment(CarVaultFragment())
                }
            }
        }

        // Set after the branch so the touch-free card opens its activity in every state.
        cvTouchFree.setOnClickListener {
            Flurry.logClickEvent("e-PARKING landing", "Touch Free")
            startActivity(Intent(requireContext(), ParkingTouchFreeActivity::class.java))
        }
    }

    /**
     * Filled by setCars, setCards and setUserInfo from API callbacks. They start empty or null
     * until those responses arrive.
     */
    private var cars: List<Car> = emptyList()
    private var cards: List<CreditCardResponseContent> = emptyList()
    private var userInfo: CRSUserDataResponse? = null

    private fun getExistingCards() {
        APIManager.getCreditCards(requireContext())
            .subscribe(APIResponseObserver(this@SmartParkingMainFragment) { setCards(it) })
    }

    /**
     * Shows the news collapsed to three lines and hides the whole section when the text is empty.
     * The view-more handler is set again on each call, replacing the previous one.
     */
    private fun getTrafficNews() {
        APIManager.getTrafficNews(requireContext()).subscribe(APIResponseObserver(this) {
            tvTrafficNewsContent.text = it
            tvTrafficNewsViewMore.visibility = if (it.isEmpty()) View.INVISIBLE else View.VISIBLE
            tvTrafficNewsContent.maxLines = 3
            llTrafficNews.requestLayout()
            llTrafficNews.setGone(it.isEmpty())
        })

        // Switches between three lines and unlimited lines, using maxLines == 3 as the collapsed
        // marker. Expanding hides the view-more link, and collapsing restores its label.
        tvTrafficNewsViewMore.setOnClickListener {
            if (tvTrafficNewsContent.maxLines == 3) {
                tvTrafficNewsContent.maxLines = Int.MAX_VALUE
                tvTrafficNewsViewMore.visibility = View.INVISIBLE
            } else {
                tvTrafficNewsContent.maxLines = 3
                tvTrafficNewsViewMore.text = getLanguageString("view_more")
            }
            tvTrafficNewsContent.requestLayout()
        }
    }

    /**
     * These fields type the welcome text out one character every 50 ms on the main thread handler.
     * startWelcomeMessageAnimation resets them, and the runnable below steps through them.
     */
    private val welcomeTextAnimationHandler = Handler()
    private var welcomeText: String = ""
    private var welcomeTextStringBuilder: StringBuilder = StringBuilder()
    private var welcomeTextAnimationIndex = 0
    /**
     * Each run shows the current prefix and then appends one more character. For "Hi", the first
     * run shows "" and adds H, the second shows "H" and adds i, and the third shows "Hi", matches
     * and stops, so n characters take n+1 runs. An empty text stops on the first run. A detached
     * fragment stops the chain because nothing is re-posted.
     */
    private val welcomeTextAnimationRunnable = object: Runnable {
        override fun run() {
            if (context != null) {
                tvWelcome.text = welcomeTextStringBuilder.toString()
                if (welcomeTextStringBuilder.toString() == welcomeText) return
                welcomeTextStringBuilder.append(welcomeText[welcomeTextAnimationIndex])
                welcomeTextAnimationHandler.postDelayed(this, 50)
                welcomeTextAnimationIndex ++
            }
        }
    }

    /**
     * A null greeting returns before removing callbacks, so any running animation continues.
     * Otherwise the pending run is cancelled and the state reset, so a restart never mixes two
     * texts.
     */
    private fun startWelcomeMessageAnimation(welcomeText: String?) {
        if (welcomeText == null) return
        welcomeTextAnimationHandler.removeCallbacks(welcomeTextAnimationRunnable)
        this@SmartParkingMainFragment.welcomeText = welcomeText
        welcomeTextAnimationIndex = 0
        welcomeTextStringBuilder = StringBuilder()
        welcomeTextAnimationHandler.postDelayed(welcomeTextAnimationRunnable, 50)
    }

    private fun getFastParkCoupon() {
        // The old coupon is cleared before the coupon and then the status are fetched again, so a
        // stale coupon is not kept.
        FastParkBannerFragment.fastParkCoupon = null
        APIManager.getFastParkCoupon(requireContext()).subscribe(APIResponseObserver(this@SmartParkingMainFragment, false) {
            FastParkBannerFragment.fastParkCoupon = it
            getFastParkStatus()
        })
    }

    /**
     * countDownTimer drives the arrival countdown and countUpTimer drives the parking-duration
     * count. Both are stopped in setupParkingReservation and onDestroyView and paused and resumed
     * with the fragment.
     */
    private val countDownTimer = CountingTimer()
    private val countUpTimer = CountingTimer(false)

    private fun getTouchFreeStatus() {
        APIManager.getSmartParkTouchFreeStatus(requireContext()).subscribe(APIResponseObserver(this) { })
    }

    /**
     * The VIP line is hidden unless both the VIP parking info and the member's VIP flag pass the
     * isNullOrFalse check. If they pass, the coupon decides: it shows only when eligible, and a
     * null coupon hides it.
     */
    private fun getVIPParkingCoupon() {
        if (MiraApplication.getVIPParkingInfo()?.result.isNullOrFalse() || ApiDataManager.getMemberInfo()?.result?.data?.isVIP.isNullOrFalse()) {
            tvVIPFreeParking.visibility = View.GONE
        } else {
            APIManager.getSmartParkCoupon(requireContext(), true, false)?.subscribe(
                APIResponseObserver(this@SmartParkingMainFragment, false) {
                    if (it == null) {
                        tvVIPFreeParking.visibility = View.GONE
                    } else {
                        tvVIPFreeParking.visibility = if (it.isEligible) View.VISIBLE else View.GONE
                    }
                })
        }
    }

    /**
     * Set once in connectViews from the server's showParkingButton value and read wherever Check
     * Bill and Car Vault visibility is set.
     */
    private var hideTwoParkingButton = false

    /**
     * Called only after the coupon arrives, so the banner is built with the fresh coupon.
     */
    private fun getFastParkStatus() {
        APIManager.getFastParkStatus(requireContext(), ApiDataManager.getMemberInfo()?.result?.data?.memberID ?: "").subscribe(APIResponseObserver(this@SmartParkingMainFragment) {
            // Skips the banner when the screen is no longer resumed. A fragment transaction
            // committed after state is saved throws IllegalStateException.
            if (!isResumed) return@APIResponseObserver
            setupFastParkCoupon(it)
        })
    }

    /**
     * The replace call swaps out any banner already in the container, so repeated resumes do not
     * stack banners. A false status hides the container instead.
     */
    private fun setupFastParkCoupon(fastParkStatusResult: ApiResultClass.FastParkStatusResult) {
        if (fastParkStatusResult.fast_park_status) {
            cvFastPark.setVisible()
            childFragmentManager.beginTransaction()
                .replace(R.id.cv_smart_parking_fast_park, FastParkBannerFragment.newInstance(fastParkStatusResult))
                .commit()
        } else {
            cvFastPark.setGone(true)
        }
    }

    /**
     * Stores the member's number for the reservation-card taps. A null or blank value sends those
     * taps to Car Vault.
     */
    private fun getOctopusNumber() {
        APIManager.getOctopusNumber(requireContext())?.subscribe(
            APIResponseObserver(this@SmartParkingMainFragment, false) {
                octopusNumber = it
            })
    }
}

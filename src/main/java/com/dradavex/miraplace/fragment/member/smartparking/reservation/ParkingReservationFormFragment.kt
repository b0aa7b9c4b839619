/*
 * Runs the parking reservation form. It first checks the VIP time window from static info and the
 * vacancy API, and only an active member with a free slot sees the car, special-needs, mobile and
 * terms sections and a working toolbar submit button. Car details come from the member's saved
 * cars, shown in a ViewPager through CarAdapter, or from brand and model pickers returned in
 * onActivityResult. The setters of selectedExistingCar and specialNeeds redraw the special-need
 * checkboxes and the fee text each time they change. Submit gathers every validator message into
 * one alert, or else saves a new car if needed and books an unpaid reservation, then either opens
 * payment or confirms a zero-fee booking with a zero payment.
 */
package com.dradavex.miraplace.fragment.member.smartparking.reservation

import com.dradavex.miraplace.Constants
import java.util.Locale
import java.util.Date
import java.text.SimpleDateFormat
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.dradavex.miraplace.Configure
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.base.BaseAutoLogoutFragment
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.addUnique
import com.dradavex.miraplace.extensions.contains
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.inflate
import com.dradavex.miraplace.extensions.linkifyToWebViewActivity
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.setInvisible
import com.dradavex.miraplace.extensions.setVisible
import com.dradavex.miraplace.extensions.toAlertDialog
import com.dradavex.miraplace.extensions.trimDecimalPlaces
import com.dradavex.miraplace.fragment.member.smartparking.carvault.EditCarActivity
import com.dradavex.miraplace.fragment.member.smartparking.carvault.SelectCarActivity
import com.dradavex.miraplace.model.Car
import com.dradavex.miraplace.model.CarBrand
import com.dradavex.miraplace.model.CarModel
import com.dradavex.miraplace.model.ParkingReservation
import com.dradavex.miraplace.model.SpecialNeed
import com.dradavex.miraplace.widget.ColoredStatusView
import com.dradavex.miraplace.widget.MiraCheckBox
import com.rd.PageIndicatorView

/**
 * Views are lateinit and assigned in connectViews, so any method that touches them must run after
 * it.
 */
class ParkingReservationFormFragment : BaseAutoLogoutFragment() {

    override val layoutResId = R.layout.fragment_new_parking_reservation

    private lateinit var scrollView: ScrollView
    private lateinit var ivBanner: ImageView
    private lateinit var tvNoVacancy: TextView
    private lateinit var tvVacancyLabel: TextView
    private lateinit var csvVacancy: ColoredStatusView
    private lateinit var tvIntroduction: TextView
    private lateinit var tvInactiveMember: TextView
    private lateinit var tvReservationFee: TextView
    private lateinit var llNewCar: LinearLayout
    private lateinit var tvCarBrandLabel: TextView
    private lateinit var etCarBrand: EditText
    private lateinit var etCarBrandOther: EditText
    private lateinit var tvCarModelLabel: TextView
    private lateinit var etCarModel: EditText
    private lateinit var etCarModelOther: EditText
    private lateinit var tvCarPlateNumberLabel: TextView
    private lateinit var etCarPlateNumber: EditText
    private lateinit var llSavedCars: LinearLayout
    private lateinit var vpSavedCars: ViewPager
    private lateinit var pivSavedCars: PageIndicatorView
    private lateinit var tvAddNewCar: TextView
    private lateinit var llMobileInput: LinearLayout
    private lateinit var tvMobileLabel: TextView
    private lateinit var etMobileInput: EditText
    private lateinit var tvSpecialNeedsLabel: TextView
    private lateinit var llSpecialNeedsContainer: LinearLayout
    private lateinit var checkboxTnc: MiraCheckBox
    private lateinit var tvTnc: TextView
    private lateinit var pb: ProgressBar

    /**
     * Nullable so onDestroyView can drop it. getExistingCars creates a fresh one on each call.
     */
    private var carAdapter: CarAdapter? = null
    /**
     * Set only from SelectCarActivity results and cleared by getExistingCars. When no saved car is
     * chosen, the validators require both this and selectedCarModel to be non-null before submit
     * can use them with !!.
     */
    private var selectedCarBrand: CarBrand? = null
    private var selectedCarModel: CarModel? = null

    /**
     * Base VIP charge from the vacancy response. It stays 0.0 until then, and a null vipSlotCharge
     * also gives 0.0.
     */
    private var reservationFee = 0.0
    /**
     * Non-null means a saved car is in use, and every car-field validator then passes at once. The
     * setter redraws the needs because the car's eVType decides which charger needs are offered.
     */
    private var selectedExistingCar: Car? = null
        set(value) {
            field = value
            refreshSpecialNeeds()
            refreshReservationFee()
        }
    /**
     * Filled by getSpecialNeeds with duplicate ids removed. The setter rebuilds the checkbox rows
     * and the fee text.
     */
    private var specialNeeds: List<SpecialNeed> = ArrayList()
        set(value) {
            field = value
            refreshSpecialNeeds()
            refreshReservationFee()
        }
    /**
     * Checked needs, sent with reserveUnpaid and added to the fee. Entries are unique by id; they
     * leave on uncheck, or when refreshSpecialNeeds hides their charger type.
     */
    private val selectedSpecialNeeds = arrayListOf<SpecialNeed>()

    override fun toolbarTitle() = getLanguageString("toolbar_parking_reservation")

    override fun connectViews(rootView: View) {
        scrollView = rootView.findViewById(R.id.sv_parking_reservation_form)
        ivBanner = rootView.findViewById(R.id.iv_parking_reservation_form_banner)
        tvNoVacancy = rootView.findViewById(R.id.tv_parking_reservation_form_no_vacancy)
        tvVacancyLabel = rootView.findViewById(R.id.tv_parking_reservation_form_vip_vacancy_label)
        csvVacancy = rootView.findViewById(R.id.csv_parking_reservation_form_vip_vacancy)
        tvIntroduction = rootView.findViewById(R.id.tv_parking_reservation_form_introduction)
        tvInactiveMember = rootView.findViewById(R.id.tv_parking_reservation_form_inactive)
        tvReservationFee = rootView.findViewById(R.id.tv_parking_reservation_form_reservation_fee)
        llNewCar = rootView.findViewById(R.id.ll_parking_reservation_form_car_input)
        tvCarBrandLabel = rootView.findViewById(R.id.tv_car_info_car_brand_label)
        etCarBrand = rootView.findViewById(R.id.et_car_info_input_brand)
        etCarBrandOther = rootView.findViewById(R.id.et_car_info_input_brand_other)
        tvCarModelLabel = rootView.findViewById(R.id.tv_car_info_car_model_label)
        etCarModel = rootView.findViewById(R.id.et_car_info_input_model)
        etCarModelOther = rootView.findViewById(R.id.et_car_info_input_model_other)
        tvCarPlateNumberLabel = rootView.findViewById(R.id.tv_car_info_car_plate_number_label)
        etCarPlateNumber = rootView.findViewById(R.id.et_car_info_input_plate_number)
        llSavedCars = rootView.findViewById(R.id.ll_parking_reservation_has_saved_car_section)
        vpSavedCars = rootView.findViewById(R.id.vp_parking_reservation_saved_cars)
        pivSavedCars = rootView.findViewById(R.id.piv_parking_reservation_saved_cars)
        tvAddNewCar = rootView.findViewById(R.id.tv_parking_reservation_add_new_car)
        llMobileInput = rootView.findViewById(R.id.ll_parking_reservation_mobile_input)
        tvMobileLabel = rootView.findViewById(R.id.tv_parking_reservation_mobile_input_label)
        etMobileInput = rootView.findViewById(R.id.et_parking_reservation_mobile_input)
        tvSpecialNeedsLabel = rootView.findViewById(R.id.tv_parking_reservation_special_needs)
        llSpecialNeedsContainer = rootView.findViewById(R.id.ll_parking_reservation_form_special_needs)
        checkboxTnc = rootView.findViewById(R.id.checkbox_parking_reservation_tnc)
        tvTnc = rootView.findViewById(R.id.tv_parking_reservation_tnc)
        pb = rootView.findViewById(R.id.pb_parking_reservation_form)

        // The brand and model pickers share request code REQUEST_SELECT_CAR and are handled by one branch in
        // `onActivityResult`.
        etCarBrand.setOnClickListener {
            startActivityForResult(
                Intent(context!!, SelectCarActivity::class.java),
                Constants.REQUEST_SELECT_CAR
            )
        }
        // The chosen brand goes along as "car_brand" only when one is set; otherwise the intent
        // carries no extra.
        etCarModel.setOnClickListener {
            val intent = Intent(context!!, SelectCarActivity::class.java)
            selectedCarBrand?.let { intent.putExtra("car_brand", it) }
            startActivityForResult(intent, Constants.REQUEST_SELECT_CAR)
        }
        // A saved car comes back under REQUEST_EDIT_CAR, which reloads the saved-car list and
        // tries to preselect it by plate.
        tvAddNewCar.setOnClickListener {
            startActivityForResult(
                Intent(context!!, EditCarActivity::class.java),
                Constants.REQUEST_EDIT_CAR
            )
        }

        /* keep the plate number in upper case */
        etCarPlateNumber.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // setText fires onTextChanged again, but the text is then already upper case, so
                // this check ends the loop. Example: typing "ab12" becomes "AB12". The cursor is
                // moved to the end because setText resets the selection.
                if (s?.toString() != s?.toString()?.toUpperCase()) {
                    etCarPlateNumber.setText(s?.toString()?.toUpperCase())
                    etCarPlateNumber.setSelection(etCarPlateNumber.text.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.duringCreateView(rootView, savedInstanceState)

        // Starts the vacancy request. Its handler may reveal sections that the lines below hide as
        // the starting state.
        getVacancy()

        /* initial view should be hidden by default until vacancy and inactive is checked */
        tvInactiveMember.setInvisible(true)
        llNewCar.setGone(true)
        llSavedCars.setGone(true)
        tvSpecialNeedsLabel.setGone(true)
        llSpecialNeedsContainer.setGone(true)
        checkboxTnc.setGone(true)
        tvTnc.setGone(true)
        tvReservationFee.setGone(true)
        // The progress bar stays visible until the vacancy result picks a view.
        pb.setGone(false)
        // The submit action stays disabled and blank until enableThisPageSinceThereIsVacancy
        // installs it for an active member.
        updateToolbarRightText(false, "", R.color.primary, null)
    }

    override fun onDestroyView() {
        // The adapter's click listener captures this fragment's EditTexts, so the reference is
        // dropped together with the view.
        carAdapter = null
        super.onDestroyView()
    }

    override fun setTextLang() {
        Glide.with(this).load(MiraApplication.getSmartParkingStaticInfo()?.reservationTopBanner).into(ivBanner)
        tvVacancyLabel.text = getLanguageString("parking_reservation_reservation_vip_vacancy_label")
        tvIntroduction.text = MiraApplication.getSmartParkingStaticInfo()?.reservationFormIntro
        tvInactiveMember.text = MiraApplication.getSmartParkingStaticInfo()?.reservationFormNotActivatedText
        // Shows only the base fee. refreshReservationFee later adds the selected needs.
        tvReservationFee.text = getLanguageString("parking_reservation_fees", reservationFee.toString().trimDecimalPlaces())
        tvCarBrandLabel.text = getLanguageString("car_brand_label")
        etCarBrandOther.hint = getLanguageString("car_brand_other_hint")
        tvCarModelLabel.text = getLanguageString("car_model_label")
        etCarModelOther.hint = getLanguageString("car_model_other_hint")
        tvCarPlateNumberLabel.text = getLanguageString("car_plate_number_label")
        etCarPlateNumber.hint = getLanguageString("car_plate_hint")
        tvAddNewCar.text = getLanguageString("add_new_car")
        tvMobileLabel.text = getLanguageString("fast_park_phone")
        tvSpecialNeedsLabel.text = getLanguageString("parking_reservation_special_needs_label")
        tvTnc.text = getLanguageString("parking_reservation_tnc_full")
        // The !! throws if the "tnc" language key returns null.
        tvTnc.linkifyToWebViewActivity(getLanguageString("tnc")!!, Configure.smartParkingTncUrl, true)
    }

    /**
     * Missing or blank schedule times stop the flow before any API call, and the exit dialog
     * closes the host activity.
     */
    private fun getVacancy() {
        val startTime = MiraApplication.getSmartParkingStaticInfo()?.vipNonEvStartTime
        val endTime = MiraApplication.getSmartParkingStaticInfo()?.vipNonEvEndTime
        if (startTime.isNullOrBlank() || endTime.isNullOrBlank()) {
            showForceUserToExitDialog(getLanguageString("error_message"))
            return
        }

        APIManager.getCarParkVacancy()
            .subscribe(APIResponseObserver(this) {
                // The window is checked only once the vacancy response arrives. Outside the window
                // the no-vacancy view shows whatever the slot count is, and csvVacancy is left
                // unchanged.
                if (isValidTime(startTime, endTime, getString(R.string.current_time_format))) {
                    // A null slot count is treated as 0, which takes the no-vacancy branch.
                    val vipVacancy = it.availableVipSlot ?: 0
                    csvVacancy.updateStatus(vipVacancy, vipVacancy.toString(), false, true)
                    if (vipVacancy > 0) {
                        // The fee must be set before the page is enabled, because enabling loads
                        // the special needs, whose setter redraws the fee from this value.
                        // Example: vipSlotCharge 50.0 gives a base fee of 50.0.
                        reservationFee = it.vipSlotCharge ?: 0.0
                        enableThisPageSinceThereIsVacancy()
                    } else {
                        showNoVacancyView()
                    }
                } else {
                    showNoVacancyView()
                }
            })
    }

    private fun showNoVacancyView() {
        tvNoVacancy.text = MiraApplication.getSmartParkingStaticInfo()?.crsErrorNoVacancy
        tvNoVacancy.setVisible()
        // Hidden for an active member and shown otherwise, including when member data is null.
        tvInactiveMember.setInvisible(ApiDataManager.getMemberData()?.isStatusActive == true) /* only possible if not active */
    }

    private fun getSpecialNeeds() {
        APIManager.getReservationFormInfo()
            .subscribe(APIResponseObserver(this) {
                // A null list becomes empty. distinctBy keeps the first entry for each id, and the
                // assignment runs the setter's redraw.
                specialNeeds = it.specialNeeds.orEmpty().distinctBy { data -> data.id }
            })
    }

    /**
     * Hides both car sections and clears the picker selections, then shows the new-car input if
     * the member has no cars, or the saved-car pager if they do. selectedExistingCar is not
     * cleared here.
     */
    private fun getExistingCars(selectCarPlateNumber: String? = null) {
        llNewCar.setGone(true)
        llSavedCars.setGone(true)

        selectedCarBrand = null
        selectedCarModel = null

        carAdapter = CarAdapter(requireContext(), emptyList())

        APIManager.getUserInfo(requireContext())
            .subscribe(APIResponseObserver(this) {
                // A null car list is handled like an empty one, which leads to the new-car input.
                val carList = it.carList ?: emptyList()
                if (carList.isEmpty()) {
                    llNewCar.setVisible()
                } else {
                    carAdapter?.itemList = carList
                    // Choosing a car in the pager sets selectedExistingCar, and its setter redraws
                    // the needs and the fee for that car's eVType.
                    carAdapter?.carClickListener = { car, _ ->
                        selectedExistingCar = car
                        etCarBrand.setText(car.carBrandString)
                        etCarModel.setText(car.carModel?.carModel)
                        etCarPlateNumber.setText(car.carPlate)
                        refreshCarBrandAndCarModelInputs()
                    }
                    vpSavedCars.adapter = carAdapter
                    llSavedCars.setVisible()

                    // Matching compares each plate with the trimmed plate returned by
                    // EditCarActivity and is case-sensitive. Example: " AB12 " matches "AB12", but
                    // "ab12" does not.
                    if (!selectCarPlateNumber.isNullOrBlank() && carList.contains { it.carPlate == selectCarPlateNumber.trim() }) {
                        val selectCar = carList.first { it.carPlate == selectCarPlateNumber.trim() }
                        selectedExistingCar = selectCar
                        etCarBrand.setText(selectCar.carBrandString)
                        etCarModel.setText(selectCar.carModel?.carModel)
                        etCarPlateNumber.setText(selectCar.carPlate)
                        refreshCarBrandAndCarModelInputs()
                        val selectedId = selectCar.carPlate
                        if (selectedId != null) {
                            // The adapter is told which car to highlight by its plate.
                            carAdapter?.selectCar(selectedId)
                        }
                    } else {
                        llSavedCars.setVisible()
                        // The list is not empty in this branch, so firstOrNull always yields a car
                        // here.
                        selectedExistingCar = carList.firstOrNull() /* select the first car by default */
                    }
                }
            })
    }

    /**
     * The picker extras are applied only when present, so a result that carries only a model keeps
     * the brand chosen earlier.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            Constants.REQUEST_SELECT_CAR -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.getParcelableExtra<CarBrand>("car_brand")?.let { selectedCarBrand = it }
                    data?.getParcelableExtra<CarModel>("car_model")?.let { selectedCarModel = it }

                    // The needs are redrawn because the newly picked model's eVType may show or
                    // hide charger needs.
                    refreshSpecialNeeds()
                    refreshReservationFee()

                    refreshCarBrandAndCarModelInputs()
                }
            }
            Constants.REQUEST_EDIT_CAR -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing plate extra passes null, so no car is preselected and the first
                    // car is used.
                    getExistingCars(data?.getStringExtra("car_plate_number"))
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Brand and model text come only from the picker selections, and null gives empty text. Each
     * "other" input shows only when its flag is exactly true.
     */
    private fun refreshCarBrandAndCarModelInputs() {
        etCarBrand.setText(selectedCarBrand?.carBrand)
        etCarModel.setText(selectedCarModel?.carModel)

        etCarBrandOther.setGone(selectedCarBrand?.isOtherCarBrand != true)
        etCarModelOther.setGone(selectedCarModel?.isOtherModel != true)
    }

    /**
     * Each validator returns "" when valid, or else a message. If the language key is missing the
     * message is "", so that check never blocks.
     */
    private fun validateCarBrandInput() = when {
        selectedExistingCar != null -> "" /* select user's current car, no validation is needed */
        selectedCarBrand == null -> getLanguageString("parking_reservation_car_brand_input_error") ?: ""
        else -> ""
    }

    private fun validateCarModelInput() = when {
        selectedExistingCar != null -> "" /* select user's current car, no validation is needed */
        selectedCarModel == null -> getLanguageString("parking_reservation_car_model_input_error") ?: ""
        else -> ""
    }

    /**
     * Free-text brand is needed only when the picked brand is flagged as other. The check is
     * isEmpty, so spaces alone pass.
     */
    private fun validateOtherCarBrandInput() = when {
        selectedExistingCar != null -> "" /* select user's current car, no validation is needed */
        selectedCarBrand?.isOtherCarBrand != true -> ""
        else -> {
            when {
                etCarBrandOther.text.isEmpty() -> getLanguageString("parking_reservation_car_brand_other_input_error") ?: ""
                else -> ""
            }
        }
    }

    private fun validateOtherCarModelInput() = when {
        selectedExistingCar != null -> "" /* select user's current car, no validation is needed */
        selectedCarModel?.isOtherModel != true -> ""
        else -> {
            when {
                etCarModelOther.text.isEmpty() -> getLanguageString("parking_reservation_car_model_other_input_error") ?: ""
                else -> ""
            }
        }
    }

    /**
     * Checks emptiness only. The text watcher above already keeps the plate in upper case.
     */
    private fun validateCarPlateNumber() = when {
        selectedExistingCar != null -> "" /* select user's current car, no validation is needed */
        else -> {
            when {
                etCarPlateNumber.text.isEmpty() -> getLanguageString("parking_reservation_car_plate_input_error") ?: ""
                else -> ""
            }
        }
    }

    private fun validateTnc() = when {
        !checkboxTnc.isChecked -> getLanguageString("parking_reservation_tnc_not_checked_error") ?: ""
        else -> ""
    }

    /**
     * The section is visible only when the member has no mobile number on record
     * (setupMobileInputSection).
     */
    private fun validateMobileInput() = when {
        llMobileInput.visibility != View.VISIBLE -> "" /* user has input his mobile number, no validation is required */
        else -> {
            when {
                // Length bounds are inclusive and the characters are not checked. Example:
                // "1234567" (7) fails, "12345678" passes and "123456789012" (12) fails.
                etMobileInput.text.toString().length !in 8..11 -> getLanguageString("alert_signup_invalid_mobile") ?: ""
                else -> ""
            }
        }
    }

    /**
     * Each validator is called once to test it and again to append its message. Messages appear in
     * the order brand, other brand, model, other model, plate, terms, mobile, one per line.
     */
    private fun showErrorOrSubmit() {
        val errorStringBuilder = StringBuilder()

        if (validateCarBrandInput().isNotBlank()) {
            errorStringBuilder.append(validateCarBrandInput()).append("\n")
        }

        if (validateOtherCarBrandInput().isNotBlank()) {
            errorStringBuilder.append(validateOtherCarBrandInput()).append("\n")
        }

        if (validateCarModelInput().isNotBlank()) {
            errorStringBuilder.append(validateCarModelInput()).append("\n")
        }

        if (validateOtherCarModelInput().isNotBlank()) {
            errorStringBuilder.append(validateOtherCarModelInput()).append("\n")
        }

        if (validateCarPlateNumber().isNotBlank()) {
            errorStringBuilder.append(validateCarPlateNumber()).append("\n")
        }

        if (validateTnc().isNotBlank()) {
            errorStringBuilder.append(validateTnc()).append("\n")
        }

        if (validateMobileInput().isNotBlank()) {
            errorStringBuilder.append(validateMobileInput()).append("\n")
        }

        // Any message shows an alert and nothing is sent. Only an empty builder reaches submit.
        if (errorStringBuilder.toString().isNotBlank()) {
            errorStringBuilder.toString().toAlertDialog(context!!)?.show()
        } else {
            submit()
        }
    }

    private fun submit() { /* all validation is passed, we can now proceed with reservation */
        // With no saved car, validation has made sure that brand and model were picked, so the !!
        // calls below hold. The plate is uppercased for the reservation once addCar succeeds.
        if (selectedExistingCar == null) {
            /* save the NEW car as the member's car first, then reserve with it */
            ProgressDialogSingleton.show(activity)
            APIManager.addCar(context!!, etCarPlateNumber.text.toString(), selectedCarBrand!!, selectedCarModel!!, true,
                etCarBrandOther.text.toString(), etCarModelOther.text.toString())
                .subscribe(APIResponseObserver(this) { reserve(etCarPlateNumber.text.toString().uppercase()) })
        } else {
            /* send reserve using EXISTING car */
            reserve(selectedExistingCar!!.carPlate ?: "")
        }

        // The mobile update starts right away and does not wait for the car or reservation
        // requests.
        if (etMobileInput.text.toString().isNotBlank()) {
            updateMobileNumber(etMobileInput.text.toString())
        }
    }

    private fun updateMobileNumber(newMobile: String) {
        // A missing member record sends an empty member number.
        APIManager.updateCRSMemberMobile(
            ApiDataManager.getMemberData()?.memberno ?: "",
            newMobile,
            context!!
        ).subscribe(APIResponseObserver(this) {
            // The success dialog does nothing when dismissed.
            showSuccessDialog(
                { },
                message = getLanguageString("account_update_mobile_success")
            )
        })
    }

    private fun reserve(carPlate: String) {
        // Written as a negation, this also treats a NaN fee as free. The fee is the base fee plus
        // the chosen special needs, as shown in the form.
        if (!(reservationFee + selectedSpecialNeeds.sumOf { it.charge ?: 0.0 } > 0.0)) {
            /* free reservation */
            showFreeBookingConfirmation(carPlate)
        } else {
            // A fee above zero books an unpaid reservation and then opens the payment screen for
            // it. Example: base 50.0 plus a 10.0 need gives 60.0, so payment is taken.
            reserveUnpaid(carPlate) { pushFragment(ParkingReservationPaymentFragment.newInstance(it)) }
        }
    }

    /** Books the bay and confirms it at once with a zero payment; the detail shows it as confirmed. */
    private fun showFreeBookingConfirmation(carPlate: String) {
        // A null reserveId is passed on as "".
        reserveUnpaid(carPlate) { payWithZeroAmount(it.reserveId ?: "", carPlate) }
    }

    /** Holds a bay for the car (unpaid, with the payment countdown running) for this activity to pay or cancel. */
    private fun reserveUnpaid(carPlate: String, onReserved: (ParkingReservation) -> Unit) {
        ProgressDialogSingleton.show(activity)
        APIManager.reserveUnpaid(context!!, carPlate, selectedSpecialNeeds)
            .subscribe(APIResponseObserver<ParkingReservation>(this) {
                (activity as? ParkingReservationActivity)?.currentReservationId = it.reserveId
                onReserved(it)
            })
    }

    private fun payWithZeroAmount(reservationId: String, carPlate: String) {
        // The progress dialog appears after a 50 ms delay on the Handler of the current thread's
        // looper, while the payment request starts at once.
        val handler = Handler()
        handler.postDelayed({ ProgressDialogSingleton.show(activity) }, 50)
        // The payment call is made with an empty card field and an amount of "0", for a booking
        // whose total is not above zero.
        APIManager.payUsingCreditCard(context!!, "", "0", reservationId, carPlate)
            .subscribe(APIResponseObserver<ParkingReservation>(this) {
                // Clearing this flag on the host activity marks the booking as settled.
                if (activity is ParkingReservationActivity) {
                    (activity as ParkingReservationActivity).needToCancelReservation = false
                }
                /* reset draft reservation */
                MiraApplication.instance.stopParkingReservationCountdown()
                // The paid reservation returned by the API is stored app-wide before the detail
                // screen opens.
                MiraApplication.setParkingReservation(it)

                pushFragment(ParkingReservationDetailFragment.newInstance(true), false, false)
            })
    }

    /**
     * Runs only when a VIP slot is free inside the window. The member's status decides between the
     * full form and the inactive notice.
     */
    private fun enableThisPageSinceThereIsVacancy() {
        if (ApiDataManager.getMemberData()?.isStatusActive == true) {
            tvInactiveMember.setInvisible(true)
            tvSpecialNeedsLabel.setGone(false)
            llSpecialNeedsContainer.setGone(false)
            checkboxTnc.setGone(false)
            tvTnc.setGone(false)
            tvReservationFee.setGone(false)
            pb.setGone(true)
            // Which car section to show is left to getExistingCars once the user info arrives.
            getExistingCars()
            getSpecialNeeds()
            // Hides the mobile input when the member already has a number on record.
            setupMobileInputSection()

            updateToolbarRightText(true, getLanguageString("submit"), R.color.accent) {
                showErrorOrSubmit()
            }
        } else {
            /* member is no longer active */
            tvInactiveMember.setVisible()
            llNewCar.setGone(true)
            llSavedCars.setGone(true)
            tvSpecialNeedsLabel.setGone(true)
            llSpecialNeedsContainer.setGone(true)
            checkboxTnc.setGone(true)
            tvTnc.setGone(true)
            tvReservationFee.setGone(true)
            pb.setGone(true)
            updateToolbarRightText(false, "", R.color.primary, null)
        }
        // Runs in both branches, because a free slot was found.
        tvNoVacancy.setGone(true)
    }

    /**
     * Rebuilds every row on each call. The charger filter applies only when neither the saved
     * car's model nor the picked model has eVType "T". Then needs flagged isTeslaCharger are
     * skipped, and needs flagged isCLPCharger are skipped unless either model has eVType "C".
     * Example: model "C" hides only the isTeslaCharger needs, model "T" shows all needs, and no
     * model hides both kinds.
     */
    private fun refreshSpecialNeeds() {
        llSpecialNeedsContainer.removeAllViews()

        specialNeeds.forEach {
            if (selectedExistingCar?.carModel?.eVType != "T" && selectedCarModel?.eVType != "T") {
                /* hide tesla's charger if one is not using tesla car */
                if (it.isTeslaCharger) {
                    // A hidden charger need is also dropped from the selection, so the fee refresh
                    // that follows no longer counts it.
                    selectedSpecialNeeds.removeAll { need -> need.isTeslaCharger }
                    return@forEach
                }
                /* hide CLP's charger if one is not using CLP car */
                if (selectedExistingCar?.carModel?.eVType != "C" && selectedCarModel?.eVType != "C" && it.isCLPCharger) {
                    selectedSpecialNeeds.removeAll { need -> need.isCLPCharger }
                    return@forEach
                }
            }
            /* we can add it to the view */
            generateSpecialNeedView(it).also { specialNeedView ->
                specialNeedView.findViewById<MiraCheckBox>(R.id.checkbox_special_need).isChecked = selectedSpecialNeeds.contains { need -> need.id == it.id }
                llSpecialNeedsContainer.addView(specialNeedView)
            }
        }
    }

    /**
     * Inflated without attaching; refreshSpecialNeeds adds the row. The checkbox tag carries the
     * SpecialNeed that the listener reads.
     */
    private fun generateSpecialNeedView(specialNeed: SpecialNeed) = context!!.inflate(R.layout.item_special_need, llSpecialNeedsContainer, false).also {
        (it.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 8.dp()

        val specialNeedCheckbox = it.findViewById<MiraCheckBox>(R.id.checkbox_special_need)
        specialNeedCheckbox.tag = specialNeed
        val specialNeedTextView = it.findViewById<TextView>(R.id.tv_special_need)
        val specialNeedChargeTextView = it.findViewById<TextView>(R.id.tv_special_need_charge)
        specialNeedCheckbox.setOnCheckedChangeListener { checkbox, isChecked ->
            if (isChecked) {
                selectedSpecialNeeds.addUnique(checkbox.tag as SpecialNeed) {
                    (checkbox.tag as SpecialNeed).id == it.id
                }
            } else {
                // Unchecking removes the need by equality with the tagged object, while checking
                // compares ids.
                selectedSpecialNeeds.remove(checkbox.tag)
            }

            refreshReservationFee()
        }
        specialNeedTextView.text = specialNeed.description
        specialNeedChargeTextView.text = ("+$" + specialNeed.charge).trimDecimalPlaces()
        // The charge label is hidden only when the charge is exactly 0.0.
        specialNeedChargeTextView.setGone(specialNeed.charge == 0.0)
    }

    /**
     * Total equals base fee plus the charge of each selected need, with null counted as 0.0.
     * Example: 50.0 with needs of 10.0 and 5.5 gives 65.5.
     */
    private fun refreshReservationFee() {
        tvReservationFee.text = getLanguageString(
            "parking_reservation_fees",
            (selectedSpecialNeeds.fold(0.0) { acc, specialNeed -> acc + (specialNeed.charge ?: 0.0) } + reservationFee)
                .toString()
                .trimDecimalPlaces()
        )
    }

    /** Whether now (clock time in [format]) lies within start..end, a window that may pass midnight. */
    private fun isValidTime(start: String, end: String, format: String): Boolean {
        val formatter = SimpleDateFormat(format, Locale.US)
        val now = formatter.format(Date())
        // Times are compared as formatted strings, so the order is right only for fixed-width,
        // zero-padded output. Example: start "22:00" and end "06:00" wrap past midnight; "23:15"
        // and "05:00" pass, "12:00" fails.
        return if (start <= end) now in start..end else now >= start || now <= end
    }

    private fun showSuccessDialog(onDismiss: () -> Unit, message: String?) {
        BaseAlertDialog.Builder(context!!, message ?: "")
            .setDismissAction(onDismiss)
            .build()
            .show()
    }

    /**
     * Dismissing the dialog finishes the host activity, leaving the form.
     */
    private fun showForceUserToExitDialog(msg: String?) {
        BaseAlertDialog.Builder(context!!, msg ?: "")
            .setPositiveButtonText(getLanguageString("ok") ?: "OK")
            .cancelExecuteDismiss()
            .setDismissAction { activity?.finish() }
            .build()
            .show()
    }

    private fun setupMobileInputSection() {
        // Member data that is null or has a blank mobile shows the input, and the validator then
        // requires 8 to 11 characters.
        if (!ApiDataManager.getMemberData()?.mobile.isNullOrBlank()) {
            llMobileInput.setGone(true)
        } else {
            llMobileInput.setVisible()
        }
    }
}

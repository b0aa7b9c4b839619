/*
 * Lets the user add a new car or amend an existing one. onCreate picks the mode once, based on
 * whether a "car_plate_number" extra is present. Brand and model come back from SelectCarActivity
 * through onActivityResult into selectedCarBrand and selectedCarModel.
 * refreshCarBrandAndCarModelInputs then copies them into the fields and toggles the free-text
 * "other" inputs. The toolbar's right button runs showErrorsOrSubmit, which either lists every
 * missing field in one alert or calls submit to pick addCar or updateCar. A successful add, update
 * or delete ends in finishWithCarPlate.
 */
package com.dradavex.miraplace.fragment.member.smartparking.carvault

import com.dradavex.miraplace.Constants
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ViewCompat

import com.bumptech.glide.Glide
import com.dradavex.miraplace.Language
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.base.BaseToolbarActivity
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.getColorCompat
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.toAlertDialog
import com.dradavex.miraplace.model.CarBrand
import com.dradavex.miraplace.model.CarModel
import com.dradavex.miraplace.utils.Utility
import com.dradavex.miraplace.widget.MiraCheckBox

class EditCarActivity : BaseToolbarActivity() {
    override val contentRes: Int = R.layout.activity_edit_car

    override fun leftButtonClick() {
        finish()
    }

    override fun rightButtonClick() {
        showErrorsOrSubmit()
    }

    /**
     * A null existingCarPlateNumber means add mode, so the label is "add"; any plate means amend
     * mode and "done". setTextLang and onCreate choose the same keys by the same test.
     */
    override fun rightButtonText(): String? = getLanguageString(when (existingCarPlateNumber) {
        null -> "add"
        else -> "done"
    })

    override fun backgroundDrawable(): Int = R.drawable.bg_1

    override fun leftButtonRes(): Int = R.drawable.btn_close

    override fun toolbarTitle(): String? = getLanguageString(when (existingCarPlateNumber) {
        null -> "edit_car_toolbar_add"
        else -> "edit_car_toolbar_amend"
    })

    /**
     * Reads the lateinit views, so it needs onCreate's findViewById calls to have run first;
     * touching an unbound lateinit view throws.
     */
    override fun setTextLang() {
        // The safe call yields a null URL when no static smart-parking info is available.
        Glide.with(this).load(MiraApplication.getSmartParkingStaticInfo()?.editCarTopBanner).into(ivBanner)
        tvCarBrandLabel.text = getLanguageString("car_brand_label")
        etCarBrandOther.hint = getLanguageString("car_brand_other_hint")
        tvCarModelLabel.text = getLanguageString("car_model_label")
        etCarModelOther.hint = getLanguageString("car_model_other_hint")
        tvCarPlateNumberLabel.text = getLanguageString("car_plate_number_label")
        tvDefaultCar.text = getLanguageString("edit_car_default_car")
        tvDeleteCar.text = getLanguageString("edit_car_delete_car")

        tvRightText.text = getLanguageString(when (existingCarPlateNumber) {
            null -> "add"
            else -> "done"
        })
    }

    override var toolbarHasLogo = false
    private lateinit var scrollView: ScrollView
    private lateinit var ivBanner: ImageView
    private lateinit var tvCarBrandLabel: TextView
    private lateinit var etCarBrand: EditText
    private lateinit var etCarBrandOther: EditText
    private lateinit var tvCarModelLabel: TextView
    private lateinit var etCarModel: EditText
    private lateinit var etCarModelOther: EditText
    private lateinit var tvCarPlateNumberLabel: TextView
    private lateinit var etCarPlateNumber: AppCompatEditText
    private lateinit var checkboxDefaultCar: MiraCheckBox
    private lateinit var tvDefaultCar: TextView
    private lateinit var tvDeleteCar: TextView
    /**
     * Set once in onCreate from the intent; null means add mode. It drives the title, the button
     * text, whether the plate is editable, whether delete is visible, and which API submit calls.
     */
    private var existingCarPlateNumber: String? = null
    /**
     * Starts from the intent's preset extras and is replaced by picker results. Null means nothing
     * chosen yet, which validation reports as missing.
     */
    private var selectedCarBrand: CarBrand? = null
    private var selectedCarModel: CarModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        scrollView = findViewById(R.id.sv_edit_car)
        ivBanner = findViewById(R.id.iv_edit_car_banner)
        tvCarBrandLabel = findViewById(R.id.tv_car_info_car_brand_label)
        etCarBrand = findViewById(R.id.et_car_info_input_brand)
        etCarBrandOther = findViewById(R.id.et_car_info_input_brand_other)
        tvCarModelLabel = findViewById(R.id.tv_car_info_car_model_label)
        etCarModel = findViewById(R.id.et_car_info_input_model)
        etCarModelOther = findViewById(R.id.et_car_info_input_model_other)
        tvCarPlateNumberLabel = findViewById(R.id.tv_car_info_car_plate_number_label)
        etCarPlateNumber = findViewById(R.id.et_car_info_input_plate_number)
        checkboxDefaultCar = findViewById(R.id.checkbox_edit_car_default_car)
        tvDefaultCar = findViewById(R.id.tv_edit_car_default_car)
        tvDeleteCar = findViewById(R.id.tv_edit_car_delete_car)

        // Brand and model pickers share request code REQUEST_SELECT_CAR, and onActivityResult tells them apart
        // only by which extras come back.
        etCarBrand.setOnClickListener {
            val intent = Intent(this, SelectCarActivity::class.java)
            startActivityForResult(intent, Constants.REQUEST_SELECT_CAR)
        }

        etCarModel.setOnClickListener {
            val intent = Intent(this, SelectCarActivity::class.java)
            // The brand is passed to the picker only when it has a non-empty id; otherwise the
            // picker opens with no brand extra.
            if (!selectedCarBrand?.id.isNullOrEmpty()) {
                intent.putExtra("car_brand", selectedCarBrand)
            }
            startActivityForResult(intent, Constants.REQUEST_SELECT_CAR)
        }

        tvDeleteCar.setOnClickListener {
            // Deletion is refused while touch-free parking is on and this car's plate is the one
            // last entered. In that case the alert is shown instead of the confirmation dialog.
            val isTouchPointOn = Preferences.getIsParkUsingTouchFree(context!!)
            if (isTouchPointOn && Preferences.getLastEnteredCarPlateNumber(context!!) == existingCarPlateNumber) {
                Utility.showAlert(
                    context!!,
                    null,
                    getLanguageString("delete_car_touch_free_is_on_error_message"),
                    Language.getString("confirm", context),
                    null,
                    null,
                    null,
                    true
                )
                return@setOnClickListener
            }
            // The confirmation dialog calls deleteThisCar only on the positive button; "Yes" is
            // the fallback when the language string is missing.
            BaseAlertDialog.Builder(this, getLanguageString("edit_car_delete_car_dialog") ?: "")
                .hasNegativeButton()
                .setPositiveButtonText(getLanguageString("yes") ?: "Yes")
                .setPositiveAction { deleteThisCar() }
                .build()
                .show()
        }

        existingCarPlateNumber = intent.getStringExtra("car_plate_number")
        if (existingCarPlateNumber != null) {
            etCarPlateNumber.setTextColor(getColorCompat(R.color.primary))
            etCarPlateNumber.setText(existingCarPlateNumber)
        }
        // The plate is editable only in add mode; in amend mode updateCar is keyed by
        // existingCarPlateNumber, not by the field text.
        etCarPlateNumber.isEnabled = existingCarPlateNumber == null
        // The delete link is hidden in add mode and shown only when amending a stored car.
        tvDeleteCar.setGone(existingCarPlateNumber == null)

        when (existingCarPlateNumber) {
            null -> {
                updateToolbarTitle(getLanguageString("edit_car_toolbar_add"))
                updateRightText(true, getLanguageString("add"), R.color.accent) { showErrorsOrSubmit() }
            }
            else -> {
                // A transparent tint removes the underline from the read-only plate field.
                ViewCompat.setBackgroundTintList(etCarPlateNumber, ColorStateList.valueOf(getColorCompat(R.color.transparent)))
                updateToolbarTitle(getLanguageString("edit_car_toolbar_amend"))
                updateRightText(true, getLanguageString("done"), R.color.accent) { showErrorsOrSubmit() }
            }
        }

        // Added after the amend-mode setText above, so that preset plate is not passed through
        // this watcher.
        etCarPlateNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // no - op
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // no - op
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // setText below fires this watcher again. Returning once the text is already
                // upper-case stops the loop: typing "ab1" sets "AB1", the re-entry finds the text
                // equal to its upper-case form, and returns.
                if (s?.toString() == s?.toString()?.toUpperCase()) {
                    return
                }

                etCarPlateNumber.setText(s?.toString()?.toUpperCase())
                // Replacing the text moves the cursor, so it is put back at the end to let typing
                // continue.
                etCarPlateNumber.setSelection(etCarPlateNumber.text?.length ?: 0)
            }
        })

        // Preset brand for amend mode; its "other" field is shown only when the brand is flagged
        // as other.
        intent.getParcelableExtra<CarBrand>("car_brand")?.let {
            selectedCarBrand = it
            if (it.isOtherCarBrand) {
                etCarBrandOther.setGone(false)
            }
            etCarBrand.setText(selectedCarBrand?.carBrand)
        }
        intent.getParcelableExtra<CarModel>("car_model")?.let {
            selectedCarModel = it
            if (it.isOtherModel) {
                etCarModelOther.setGone(false)
            }
            etCarModel.setText(selectedCarModel?.carModel)
        }

        // Defaults to unchecked when the caller sends no flag.
        checkboxDefaultCar.isChecked = intent.getBooleanExtra("is_default_car", false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code is left to the base class.
        if (requestCode == Constants.REQUEST_SELECT_CAR) {
            if (resultCode == Activity.RESULT_OK) {
                // Each extra is applied only if present, so a result carrying just one of brand or
                // model leaves the other selection unchanged.
                data?.getParcelableExtra<CarBrand>("car_brand")?.let {
                    selectedCarBrand = it
                }
                data?.getParcelableExtra<CarModel>("car_model")?.let {
                    selectedCarModel = it
                }
                refreshCarBrandAndCarModelInputs()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * setGone(true) hides a view; comparing with "!= true" also hides the "other" inputs when
     * nothing is selected.
     */
    private fun refreshCarBrandAndCarModelInputs() {
        etCarBrand.setText(selectedCarBrand?.carBrand)
        etCarModel.setText(selectedCarModel?.carModel)
        etCarBrandOther.setGone(selectedCarBrand?.isOtherCarBrand != true)
        etCarModelOther.setGone(selectedCarModel?.isOtherModel != true)
    }

    /**
     * Each validator returns the label of the missing field, or "" when the input is fine;
     * showErrorsOrSubmit treats any non-blank result as an error line.
     */
    private fun validateCarBrandInput(): String {
        return when (selectedCarBrand) {
            null -> getLanguageString("car_brand_label") ?: ""
            else -> ""
        }
    }

    private fun validateCarModelInput(): String {
        return when (selectedCarModel) {
            null -> getLanguageString("car_model_label") ?: ""
            else -> ""
        }
    }

    /**
     * The free-text brand is required only when the selected brand is flagged as other.
     */
    private fun validateOtherCarBrandInput(): String {
        return when {
            selectedCarBrand?.isOtherCarBrand == true -> {
                when {
                    etCarBrandOther.text.isNullOrEmpty() -> getLanguageString("car_brand_label") ?: ""
                    else -> ""
                }
            }
           else -> ""
        }
    }

    private fun validateOtherCarModelInput(): String {
        return when {
            selectedCarModel?.isOtherModel == true -> {
                when {
                    etCarModelOther.text.isNullOrEmpty() -> getLanguageString("car_model_label") ?: ""
                    else -> ""
                }
            }
            else -> ""
        }
    }

    /**
     * In amend mode the field is prefilled with the stored plate, so this check passes there.
     */
    private fun validateCarPlateNumber(): String {
        return when {
            etCarPlateNumber.text.isNullOrEmpty() -> getLanguageString("car_plate_number_label") ?: ""
            else -> ""
        }
    }

    /**
     * Validators only read state, so calling each twice (test, then append) gives the same text.
     * Lines are added in the order brand, other brand, model, other model, plate. For example,
     * with no brand and an empty plate, errors is the brand label, a newline, the plate label and
     * a newline, and that is shown under the missing-fields intro.
     */
    private fun showErrorsOrSubmit() {
        val errors = StringBuilder()

        if (!validateCarBrandInput().isBlank()) errors.append(validateCarBrandInput()).append("\n")
        if (!validateOtherCarBrandInput().isBlank()) errors.append(validateOtherCarBrandInput()).append("\n")
        if (!validateCarModelInput().isBlank()) errors.append(validateCarModelInput()).append("\n")
        if (!validateOtherCarModelInput().isBlank()) errors.append(validateOtherCarModelInput()).append("\n")
        if (!validateCarPlateNumber().isBlank()) errors.append(validateCarPlateNumber()).append("\n")

        if (!errors.toString().isBlank()) {
            val message = "${getLanguageString("alert_signup_missing_fields_detail")}\n$errors"
            message.toAlertDialog(this)?.show()
        } else {
            submit()
        }
    }

    /**
     * The !! on brand and model relies on showErrorsOrSubmit having rejected null selections
     * first; calling submit without that check throws.
     */
    private fun submit() {
        when {
            existingCarPlateNumber == null -> {
                // add
                ProgressDialogSingleton.show(this)
                // The plate is taken from the field, which the watcher keeps upper-case. Both
                // "other" texts are sent whatever their visibility.
                APIManager.addCar(this, etCarPlateNumber.text.toString(), selectedCarBrand!!, selectedCarModel!!, checkboxDefaultCar.isChecked,
                    etCarBrandOther.text.toString(), etCarModelOther.text.toString()).subscribe(APIResponseObserver(this) { finishWithCarPlate() })
            }
            else -> {
                // amend
                ProgressDialogSingleton.show(this)
                // Amend sends the plate received in the intent, since the field is read-only here.
                APIManager.updateCar(this, existingCarPlateNumber!!, selectedCarBrand!!, selectedCarModel!!, checkboxDefaultCar.isChecked,
                    etCarBrandOther.text.toString(), etCarModelOther.text.toString()).subscribe(APIResponseObserver(this) { finishWithCarPlate() })
            }
        }
    }

    /** Tells the caller (car vault, reservation form) which plate was saved, so it can reload and select it. */
    private fun finishWithCarPlate() {
        // In amend and delete flows the field still holds the plate as received, set before the
        // watcher was attached, so uppercase() makes the returned plate upper-case in every mode.
        setResult(Activity.RESULT_OK, Intent().putExtra("car_plate_number", etCarPlateNumber.text.toString().uppercase()))
        finish()
    }

    /**
     * Falls back to "" when no plate was given, though the delete link that leads here is visible
     * only in amend mode.
     */
    internal fun deleteThisCar() {
        ProgressDialogSingleton.show(this)
        APIManager.deleteCar(this, existingCarPlateNumber ?: "").subscribe(APIResponseObserver(this) { finishWithCarPlate() })
    }
}

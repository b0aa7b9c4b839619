/*
 * Shows a member's saved cars and an editable octopus number, loading both through APIManager when
 * the view is created. connectViews must bind the views before duringCreateView runs, because the
 * octopusNumber setter and the listeners write to them. The car list is rebuilt from scratch each
 * time getCars returns. It is fetched again when EditCarActivity, launched to add or edit a car,
 * finishes with RESULT_OK. The octopus field stays disabled until the current number loads and
 * while an update is in flight. Pressing done, next or Enter sends a changed value through
 * updateOctopusCard.
 */
package com.dradavex.miraplace.fragment.member.smartparking.carvault

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.inflate
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.model.Car
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class CarVaultFragment : BaseAutoLogoutTabFragment() {

    override val layoutResId: Int = R.layout.fragment_my_car_vault

    private lateinit var ivBanner: ImageView

    private lateinit var tvOctopusRemark: TextView
    private lateinit var ivOctopusInputBg: ImageView
    private lateinit var tvOctopusInputLabel: TextView
    lateinit var etOctopusInput: EditText
    private lateinit var llCars: LinearLayout
    private lateinit var tvAddCar: TextView
    private lateinit var tvRemark: TextView

    private lateinit var pbCars: ProgressBar
    private lateinit var pbOctopus: ProgressBar

    /**
     * Holds the last number confirmed by the server. The setter also writes it into
     * etOctopusInput, so it must not be assigned before connectViews has run.
     */
    var octopusNumber: String? = null
        set(value) {
            field = value
            etOctopusInput.setText(value)
        }

    override fun toolbarTitle(): String? = getLanguageString("toolbar_my_car_vault")

    override fun connectViews(rootView: View) {
        with(rootView) {
            ivBanner = findViewById(R.id.iv_my_car_vault_banner)

            tvOctopusRemark = findViewById(R.id.tv_car_vault_octopus_remark)
            ivOctopusInputBg = findViewById(R.id.iv_octopus_input_bg)
            tvOctopusInputLabel = findViewById(R.id.tv_octopus_input_label)
            etOctopusInput = findViewById(R.id.et_octopus_number)
            llCars = findViewById(R.id.ll_my_car_vault)
            tvAddCar = findViewById(R.id.tv_my_car_vault_add_new_car)
            tvRemark = findViewById(R.id.tv_car_vault_remark)

            pbCars = findViewById(R.id.pb_my_car_vault)
            pbOctopus = findViewById(R.id.pb_octopus)
        }
    }

    /**
     * The banner and remark come from the smart parking static info. If that info is null, the
     * remark text is set to null and shows empty.
     */
    override fun setTextLang() {
        Glide.with(this)
            .load(MiraApplication.getSmartParkingStaticInfo()?.editCarTopBanner)
            .into(ivBanner)

        updateToolbarTitle(getLanguageString("toolbar_my_car_vault"))

        tvOctopusRemark.text = getLanguageString("add_octopus_remark")
        tvOctopusInputLabel.text = getLanguageString("octopus_number_label")
        tvAddCar.text = getLanguageString("add_new_car")
        tvRemark.text = MiraApplication.getSmartParkingStaticInfo()?.carVaultRemark
    }

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.duringCreateView(rootView, savedInstanceState)

        // Rounds the corners of the input background by 8 dp, with no margin.
        Glide.with(this).load(R.drawable.octopus_input_bg).apply(RequestOptions.bitmapTransform(
            RoundedCornersTransformation(8.dp(), 0)
        )).into(ivOctopusInputBg)

        tvAddCar.setOnClickListener {
            startActivityForResult(Intent(requireContext(), EditCarActivity::class.java), VIEW_CAR_INFO_TO_ADD)
        }

        // The input is enabled only once the stored number arrives, so the user cannot edit it
        // before octopusNumber is known.
        APIManager.getOctopusNumber(requireContext())?.subscribe(APIResponseObserver(this, pbOctopus) { number ->
            octopusNumber = number
            etOctopusInput.isEnabled = true
        })
        setupOctopusInputListening()
        getCars()
    }

    private fun getCars() {
        APIManager.getCars(requireContext()).subscribe(APIResponseObserver(this, pbCars) { setupCars(it) })
    }

    /**
     * Add and edit launches refresh the list only on RESULT_OK, so a cancelled edit leaves the
     * current rows in place. Other request codes go to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            VIEW_CAR_INFO_TO_ADD, VIEW_CAR_INFO_TO_EDIT -> {
                if (resultCode == Activity.RESULT_OK) getCars()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupCars(carList: List<Car>) {
        // Clears the old rows first, so a refetch replaces the list rather than appending
        // duplicates.
        llCars.removeAllViews()
        for (car in carList) {
            llCars.addView(generateCarView(car))
        }
    }

    private fun generateCarView(car: Car): View {
        // The row is inflated with llCars as its parent but not attached. It therefore gets the
        // container's layout params before setupCars adds it.
        return requireContext().inflate(R.layout.item_saved_car, llCars, false).apply {
            val cvSavedCar = findViewById<CardView>(R.id.cv_saved_car)
            val tvDefaultCar = findViewById<TextView>(R.id.tv_saved_car_default)
            val tvSavedCarNumber = findViewById<TextView>(R.id.tv_saved_car_number)
            val tvSavedCarName = findViewById<TextView>(R.id.tv_saved_car_name)

            tvDefaultCar.text = getLanguageString("my_car_vault_default_car")
            if (car.isDefaultCar) {
                cvSavedCar.setBackgroundResource(R.drawable.car_plate_background_active)
                tvDefaultCar.setGone(false)
            } else {
                cvSavedCar.setBackgroundResource(R.drawable.car_plate_background_inactive)
                tvDefaultCar.setGone(true)
            }
            tvSavedCarNumber.text = car.carPlate
            tvSavedCarName.text = car.carName

            // The as? cast leaves the margin untouched if the params are not margin params.
            with(layoutParams as? ViewGroup.MarginLayoutParams) {
                this?.bottomMargin = 4.dp()
            }
            cvSavedCar.setOnClickListener {
                // Passes the plate, brand, model and default flag to the editor. The car name is
                // shown but not sent.
                startActivityForResult(Intent(requireContext(), EditCarActivity::class.java).apply {
                    putExtra("car_plate_number", car.carPlate)
                    putExtra("car_brand", car.carBrand)
                    putExtra("car_model", car.carModel)
                    putExtra("is_default_car", car.isDefaultCar)
                }, VIEW_CAR_INFO_TO_EDIT)
            }
        }
    }

    private fun setupOctopusInputListening() {
        etOctopusInput.setOnEditorActionListener { _, actionId, keyEvent ->
            // Only react to key-down events (or IME actions without an event)
            if (keyEvent != null && keyEvent.action != KeyEvent.ACTION_DOWN) return@setOnEditorActionListener false
            // A null event with any action, an IME done or next action, or an Enter key event gets
            // through. Any other key event returns false and is left unhandled.
            if (actionId != EditorInfo.IME_ACTION_DONE
                && keyEvent != null
                && actionId != EditorInfo.IME_ACTION_NEXT
                && keyEvent.keyCode != KeyEvent.KEYCODE_ENTER
            ) return@setOnEditorActionListener false
            val newOctopusNumber = etOctopusInput.text.toString()
            // Only a changed value is sent. Typing the same number again does nothing, but the
            // action is still consumed.
            if (newOctopusNumber != octopusNumber) {
                // A null or blank stored number means the card is created rather than updated. For
                // example, a null stored number with "12345678" typed gives isCreate true.
                updateOctopusCard(octopusNumber.isNullOrBlank(), newOctopusNumber)
            }
            true
        }
    }

    fun updateOctopusCard(isCreate: Boolean, number: String) {
        // The field stays disabled for the length of the request, and both success and onError
        // re-enable it. Only success stores the new number, which also rewrites the field text.
        etOctopusInput.isEnabled = false
        APIManager.updateOctopusNumber(isCreate, requireContext(), number)?.subscribe(object: APIResponseObserver<Boolean>(this, pbOctopus, onNext = {
            etOctopusInput.isEnabled = true
            octopusNumber = number
        }) {
            override fun onError(e: Throwable) {
                super.onError(e)
                etOctopusInput.isEnabled = true
            }
        })
    }

    companion object {
        /**
         * These request codes route EditCarActivity results in onActivityResult.
         */
        private const val VIEW_CAR_INFO_TO_ADD = 1002
        private const val VIEW_CAR_INFO_TO_EDIT = 1003
    }
}

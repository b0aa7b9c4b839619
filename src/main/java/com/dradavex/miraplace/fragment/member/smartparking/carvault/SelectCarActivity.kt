/*
 * Hosts the car brand and model selection fragments and returns the chosen brand and model to its
 * caller as result extras. When started with a "car_brand" extra, it opens model selection for
 * that brand directly. Otherwise it starts with brand selection.
 */
package com.dradavex.miraplace.fragment.member.smartparking.carvault

import android.app.Activity
import android.content.Intent
import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.FragmentContainerActivity
import com.dradavex.miraplace.model.CarBrand
import com.dradavex.miraplace.model.CarModel

class SelectCarActivity : FragmentContainerActivity() {
    override fun backgroundDrawable(): Int = R.drawable.bg_1
    override val contentRes = R.layout.activity_fragment_container_only
    override val toolbarHasLogo: Boolean = false

    override fun toolbarTitle(): String? = null

    override fun leftButtonClick() {
        onBackPressed()
    }

    override fun rightButtonClick() {
        // Nothing happens
    }

    override fun setTextLang() {
        // Nothing happens
    }

    override fun createBaseFragment() {
        val carBrand = intent.getParcelableExtra<CarBrand>("car_brand")
        if (carBrand == null) {
            startFragment(SelectCarBrandFragment(), false, false)
        } else {
            // The brand is recorded here so that finishWithCarInfo still returns it when the brand
            // screen is skipped.
            selectedCarBrand = carBrand
            startFragment(SelectCarModelFragment.newInstance(carBrand), false, false)
        }
    }

    var selectedCarBrand: CarBrand? = null
    var selectedCarModel: CarModel? = null

    fun finishWithCarInfo() {
        // Both extras are put as they stand, so either may be null if nothing set it before this
        // call.
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra("car_brand", selectedCarBrand)
            putExtra("car_model", selectedCarModel)
        })
        finish()
    }
}

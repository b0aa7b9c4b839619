/*
 * Shows a vertical list of car brands loaded from the API and lets the user pick one. The adapter
 * is built once, when the first brand list arrives, and it outlives the view, so a recreated view
 * reattaches it and the fetch runs again to refresh its items. A tapped brand is stored on the
 * hosting SelectCarActivity and then opens SelectCarModelFragment for that brand. The activity's
 * earlier brand choice is passed to the adapter when the adapter is built.
 */
package com.dradavex.miraplace.fragment.member.smartparking.carvault

import android.os.Bundle
import android.view.View
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.base.BaseControlToolbarFragment
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.extensions.getColorCompat
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.libraries.VerticalSpacingItemDecoration
import com.dradavex.miraplace.model.CarBrand
import com.dradavex.miraplace.widget.RecyclerViewSuite

class SelectCarBrandFragment : BaseControlToolbarFragment() {

    override val layoutResId: Int
        get() = R.layout.layout_recyclerview_only

    private lateinit var recyclerViewSuite: RecyclerViewSuite
    /**
     * Null until the first response, so every use goes through a null check or follows the point
     * where it is assigned.
     */
    private var adapter: CarBrandAdapter? = null

    override fun connectViews(rootView: View) {
        recyclerViewSuite = rootView.findViewById(R.id.rv_the_only_recyclerview)
    }

    override fun setTextLang() {
        updateToolbarTitle(getLanguageString("toolbar_car_brand"))
    }

    override fun toolbarTitle(): String? = getLanguageString("toolbar_car_brand")

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        recyclerViewSuite.recyclerView.apply {
            setPadding(0, 24.dp(), 0, 0)
            addItemDecoration(VerticalSpacingItemDecoration(1.dp(), this@SelectCarBrandFragment.getColorCompat(R.color.list_divider), true, true))
        }
        // On first creation the adapter is still null and this is skipped; after view recreation
        // it attaches the kept adapter so the old list shows while the fetch below runs.
        adapter?.let { recyclerViewSuite.setupLinearVertically(context!!, it) }
        getCarBrands()
    }

    private fun getCarBrands() {
        APIManager.getCarBrands().subscribe(APIResponseObserver(this) { setupCarBrands(it) })
    }

    private fun setupCarBrands(carBrands: List<CarBrand>) {
        // When the host is not a SelectCarActivity, null is passed as the starting selection and
        // clicks store nothing.
        if (adapter == null) {
            adapter = CarBrandAdapter(
                context!!,
                carBrands,
                (activity as? SelectCarActivity)?.selectedCarBrand
            ).also {
                it.onItemClickListener = View.OnClickListener {
                    (activity as? SelectCarActivity)?.selectedCarBrand = adapter?.selectedCarBrand
                    goToSelectCarModel(adapter?.selectedCarBrand)
                }
            }
            recyclerViewSuite.setupLinearVertically(context!!, adapter!!)
        } else {
            // Later responses only replace the items, so the listener and the starting selection
            // from construction stay in place.
            adapter?.itemList = carBrands
        }
    }

    private fun goToSelectCarModel(carBrand: CarBrand?) {
        // A null selection pushes nothing, so the tap has no effect.
        carBrand?.let {
            pushFragment(SelectCarModelFragment.newInstance(it), true)
        }
    }
}

/*
 * Lists the models of the brand passed in under the argument key "carBrand", fetched by that
 * brand's id. Like the brand screen, the adapter is built on the first response, reattached when
 * the view is recreated, and given new items on later responses. Tapping a model stores it on the
 * hosting SelectCarActivity and calls finishWithCarInfo there. If no brand id is supplied, the
 * fragment pops itself and loads nothing.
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
import com.dradavex.miraplace.libraries.VerticalSpacingItemDecoration
import com.dradavex.miraplace.model.CarBrand
import com.dradavex.miraplace.model.CarModel
import com.dradavex.miraplace.widget.RecyclerViewSuite

class SelectCarModelFragment : BaseControlToolbarFragment() {

    override val layoutResId: Int
        get() = R.layout.layout_recyclerview_only

    private lateinit var recyclerViewSuite: RecyclerViewSuite
    private var adapter: CarModelAdapter? = null

    override fun connectViews(rootView: View) {
        recyclerViewSuite = rootView.findViewById(R.id.rv_the_only_recyclerview)
    }

    /**
     * The title is the brand's own name, or null when the arguments hold no brand.
     */
    override fun toolbarTitle(): String? = arguments?.getParcelable<CarBrand>("carBrand")?.carBrand

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        recyclerViewSuite.recyclerView.apply {
            setPadding(0, 24.dp(), 0, 0)
            addItemDecoration(VerticalSpacingItemDecoration(1.dp(), this@SelectCarModelFragment.getColorCompat(R.color.list_divider), true, true))
        }
        adapter?.let { recyclerViewSuite.setupLinearVertically(context!!, it) }

        // getCarModel returns Unit, which is never null, so popThisFragment runs only when the
        // arguments, the brand or its id is missing.
        arguments?.getParcelable<CarBrand>("carBrand")?.id?.let { getCarModel(it) } ?: popThisFragment()
        // The title is set again once the view exists; this step is skipped when the brand has no
        // name.
        arguments?.getParcelable<CarBrand>("carBrand")?.carBrand?.let { updateToolbarTitle(it) }
    }

    private fun getCarModel(carBrandId: String) {
        APIManager.getCarModels(carBrandId).subscribe(APIResponseObserver(this) { setupCarModels(it) })
    }

    private fun setupCarModels(carModels: List<CarModel>) {
        // The first response seeds the adapter with the activity's earlier model choice, or null
        // when the host is not a SelectCarActivity.
        if (adapter == null) {
            adapter = CarModelAdapter(
                context!!,
                carModels,
                (activity as? SelectCarActivity)?.selectedCarModel
            ).also {
                // A tap records the model and ends the activity; if the host is not a
                // SelectCarActivity, neither step happens.
                it.onItemClickListener = View.OnClickListener {
                    (activity as? SelectCarActivity)?.selectedCarModel = adapter?.selectedCarModel
                    (activity as? SelectCarActivity)?.finishWithCarInfo()
                }
            }
            recyclerViewSuite.setupLinearVertically(context!!, adapter!!)
        } else {
            // Later responses swap only the items, keeping the listener and the starting
            // selection.
            adapter?.itemList = carModels
        }
    }

    /**
     * Left empty because the title comes from the brand name, not from a language string.
     */
    override fun setTextLang() {
    }

    companion object {
        /**
         * The Parcelable key here must match the "carBrand" key read in toolbarTitle and
         * duringCreateView, or the screen pops at once.
         */
        fun newInstance(carBrand: CarBrand) = SelectCarModelFragment().apply {
            arguments = Bundle().apply { putParcelable("carBrand", carBrand) }
        }
    }
}

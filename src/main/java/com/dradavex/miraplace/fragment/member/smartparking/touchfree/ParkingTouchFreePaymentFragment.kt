/*
 * Shows a dialog that fetches smart-parking payment info for one epanNo and displays the car
 * plate, entry and exit times, duration, fee, redeemed free hours and payment status. The epanNo
 * travels in the fragment arguments, set by newInstance or Builder. onFinishCreateView reads it
 * and calls getContent, whose success or error callback stores the result through setContent,
 * which redraws the views via updateContent. updateContent also runs on each onResume, where null
 * content renders placeholders. Tapping the content refreshes reservation records and dismisses
 * the dialog, while the API subscription lives in compositeDisposable until onDestroy.
 */
package com.dradavex.miraplace.fragment.member.smartparking.touchfree

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.base.BaseSimpleDialogFragment
import com.dradavex.miraplace.extensions.disposedBy
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.setVisible
import com.dradavex.miraplace.extensions.toDurationStringSeparatedByColon
import com.dradavex.miraplace.extensions.trimDecimalPlaces
import com.dradavex.miraplace.model.GetSmartParkPaymentInfoContent
import com.dradavex.miraplace.widget.SpinningCarView
import io.reactivex.disposables.CompositeDisposable

class ParkingTouchFreePaymentFragment : BaseSimpleDialogFragment() {
    companion object {
        /**
         * Stores epanNo under the "epanNo" key, the same key Builder writes and onFinishCreateView
         * reads, so all three must change together.
         */
        fun newInstance(epanNo: String): ParkingTouchFreePaymentFragment {
            val fragment: ParkingTouchFreePaymentFragment = ParkingTouchFreePaymentFragment()
            val args = Bundle()
            args.putSerializable("epanNo", epanNo)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var contentView: ConstraintLayout

    private lateinit var tvEntryTitle: TextView

    private lateinit var tvExitTitle: TextView
    private lateinit var tvDurationTitle: TextView
    private lateinit var tvFeeTitle: TextView
    private lateinit var scvSpinningCar: SpinningCarView
    private lateinit var tvCarPlate: TextView
    private lateinit var tvEntryTime: TextView
    private lateinit var tvExitTime: TextView
    private lateinit var tvRedeemHour: TextView
    private lateinit var tvDayParking: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvFee: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvDesp: TextView
    private lateinit var pb: ProgressBar

    /**
     * Stays null before the request returns and after a failed request, and both cases render the
     * same placeholders.
     */
    private var content : GetSmartParkPaymentInfoContent? = null

    /**
     * Assigning and redrawing together keeps the views in step with content; setting the field
     * directly would leave the screen stale until the next onResume.
     */
    private fun setContent(value: GetSmartParkPaymentInfoContent?) {
        content = value
        updateContent()
    }

    private val compositeDisposable = CompositeDisposable()

    /**
     * The car spins only between onResume and onPause, and updateContent re-renders whatever
     * content is held, which is placeholders until the request returns.
     */
    override fun onResume() {
        super.onResume()
        scvSpinningCar.startSpinning()
        updateContent()
    }

    override fun onPause() {
        scvSpinningCar.pauseSpinning()
        super.onPause()
    }

    override fun onDestroy() {
        // Disposes a still-pending request so its callbacks cannot touch views after the fragment
        // is destroyed.
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun inflateDialogContent(
        rootView: View,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ) {
        super.inflateDialogContent(rootView, container, savedInstanceState)
        // Inflated with attachToRoot false and then added to container by hand after all views are
        // bound.
        val dialogContentView: View = LayoutInflater.from(context).inflate(R.layout.fragment_parking_touch_free_payment, container, false)

        contentView = dialogContentView.findViewById(R.id.cl_content)
        tvEntryTitle = dialogContentView.findViewById(R.id.tv_touch_free_entry_time_title)
        tvExitTitle = dialogContentView.findViewById(R.id.tv_touch_free_exit_time_title)
        tvDurationTitle = dialogContentView.findViewById(R.id.tv_duration_label)
        tvFeeTitle = dialogContentView.findViewById(R.id.tv_parking_fee_label)
        scvSpinningCar = dialogContentView.findViewById(R.id.scv_touch_free_payment_car)
        tvCarPlate = dialogContentView.findViewById(R.id.tv_touch_free_payment_carplate)
        tvEntryTime = dialogContentView.findViewById(R.id.tv_touch_free_entry_time)
        tvExitTime = dialogContentView.findViewById(R.id.tv_touch_free_exit_time)
        tvRedeemHour = dialogContentView.findViewById(R.id.tv_redeem_hour_label)
        tvDayParking = dialogContentView.findViewById(R.id.tv_day_park_label)
        tvDuration = dialogContentView.findViewById(R.id.tv_duration)
        tvFee = dialogContentView.findViewById(R.id.tv_accumulated_parking_fee)
        tvStatus = dialogContentView.findViewById(R.id.tv_payment_status)
        tvDesp = dialogContentView.findViewById(R.id.tv_payment_desp)
        pb = dialogContentView.findViewById(R.id.pb)

        container.addView(dialogContentView)

        // Must run after the findViewById calls above, since it writes into the bound title views.
        setTextLang()
    }

    private fun setTextLang() {
        tvEntryTitle.text = getLanguageString("smart_parking_entry_date_time_label")
        tvExitTitle.text = getLanguageString("smart_parking_exit_date_time_label")
        tvDurationTitle.text = getLanguageString("smart_parking_check_bill_parking_duration_label")
        tvFeeTitle.text = getLanguageString("smart_parking_check_bill_one_free_redeemed_hour")
        tvDayParking.text = getLanguageString("day_parking_applied")
        // This pending text is only a starting value; updateContent overwrites it or clears it.
        tvStatus.text = getLanguageString("touch_free_payment_pending")
    }

    override fun onFinishCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.onFinishCreateView(rootView, savedInstanceState)

        // Removes the window background, the container margins and its background, and hides the
        // button panel and spacing, so only this layout is visible.
        dialog?.window!!.setBackgroundDrawableResource(R.color.transparent)
        val flParams : ViewGroup.MarginLayoutParams = flContentContainer.layoutParams as ViewGroup.MarginLayoutParams
        flParams.setMargins(0,0,0,0)
        flContentContainer.layoutParams = flParams
        llBackground.setBackgroundResource(0)

        llButtonPanel.setGone(true)
        vSpacing.setGone(true)
        // Nothing in updateContent shows tvDayParking again, so it stays hidden.
        tvDayParking.setGone(true)

        // Without an epanNo no request is made, and the dialog keeps the placeholders that
        // onResume rendered from null content.
        val epanNo: String? = arguments?.getSerializable("epanNo") as String?
        if (epanNo != null) {
            getContent(epanNo)
        }
    }

    private fun getContent(epanNo: String) {
        // Both callbacks hide the bar before calling setContent, so it never stays visible after
        // the call ends, whether it succeeds or fails.
        pb.setGone(false)
        APIManager.getSmartParkPaymentInfo(
            context!!,
            epanNo
        )
            .subscribe(
                {
                    pb.setGone(true)
                    setContent(it)
                },
                {
                    pb.setGone(true)
                    // A failed request renders the same as having no data: placeholders and empty
                    // status texts.
                    setContent(null)
                }
            )
            .disposedBy(compositeDisposable)
    }

    private fun updateContent() {
        // With no content the plate is formatted with an empty string rather than a placeholder.
        tvCarPlate.text = getLanguageString("parking_reservation_detail_car_plate_number", content?.carPlate ?: "")
        tvEntryTime.text = content?.entryTime ?: "---"
        tvExitTime.text = content?.exitTime ?: "---"

        if (content?.parkingDuration != null) {
            tvDuration.text = content!!.parkingDuration!!.toDurationStringSeparatedByColon(true,true)
        } else {
            tvDuration.text = "---"
        }

        if (content?.amount != null) {
            // The fee is the "hk_dollar" language string followed by the amount's string passed
            // through trimDecimalPlaces.
            tvFee.text = getLanguageString("hk_dollar") + content!!.amount!!.toString().trimDecimalPlaces()
        } else {
            tvFee.text = "---"
        }

        // A missing redeemedHours counts as 0 and hides the line; a value of 2 shows the redeemed
        // text formatted with 2.
        val h = (content?.redeemedHours ?: 0)
        if (h > 0) {
            tvRedeemHour.text = getLanguageString("redeemed_number_of_free_parking", h)
            tvRedeemHour.setGone(false)
        } else {
            tvRedeemHour.setGone(true)
        }

        if (content == null) {
            // Null content also clears the pending text set in setTextLang.
            tvStatus.text = null
            tvDesp.text = null
        } else {
            if (content!!.isSuccess) {
                tvStatus.text = getLanguageString("touch_free_payment_success")
                tvStatus.setTextColor(this.resources.getColor(R.color.mira_green))


            } else {
                tvStatus.text = getLanguageString("touch_free_payment_pending")
                tvStatus.setTextColor(this.resources.getColor(R.color.mira_scarlet))
            }

            // The success description needs both isSuccess and an amount of 0, with null counted
            // as 0; a successful payment with amount 20 still shows the pending description.
            if (content!!.isSuccess && (content?.amount ?: 0) == 0) {
                tvDesp.text = getLanguageString("touch_free_payment_success_desp")
            } else {
                tvDesp.text = getLanguageString("touch_free_payment_pending_desp")
            }
        }

        contentView.setVisible()
        // The listener is set again on every update. A tap refreshes reservation records and then
        // finds this fragment by its tag to dismiss it, allowing state loss so it can close even
        // after the state is saved.
        contentView.setOnClickListener {
            MiraApplication.instance.refreshParkingReservationRecord()
            (fragmentManager?.findFragmentByTag(tag) as ParkingTouchFreePaymentFragment).dismissAllowingStateLoss()
        }
    }

    /**
     * Puts epanNo into the args that the base Builder prepares, and instantiateFragment attaches
     * those args, so onFinishCreateView finds the key as it does with newInstance.
     */
    class Builder(dialogID: Int, private val epanNo: String) : BaseSimpleDialogFragment.Builder(dialogID) {
        override fun setMoreArguments(args: Bundle) {
            args.putSerializable("epanNo", epanNo)
        }

        override fun instantiateFragment(args: Bundle): BaseSimpleDialogFragment {
            val fragment: ParkingTouchFreePaymentFragment = ParkingTouchFreePaymentFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

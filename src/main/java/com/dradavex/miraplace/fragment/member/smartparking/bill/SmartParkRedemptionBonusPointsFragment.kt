/*
 * Shows a screen where a member spends bonus points on free parking hours for the parking bill
 * passed in its arguments. On each resume it loads the list of parking coupon options into a
 * RecyclerView; tapping an option fetches that coupon's detail, fills in the text sections, and
 * works out how many hours the member's points allow. The hour count, the points needed and the
 * redeem button all hang off the shared fields giftCoupon, maxHours and numberOfHours. The redeem
 * button asks for confirmation, then sends the coupon id, hour count and bill id, and on success
 * pops the fragment.
 */
package com.dradavex.miraplace.fragment.member.smartparking.bill

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dradavex.miraplace.Configure
import com.dradavex.miraplace.Language
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.activity.MemberExpiryPopUpActivity
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.api.ApiResultClass
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.fragment.member.RedemptionOptionsAdapter
import com.dradavex.miraplace.model.PGSParkingRecord
import com.dradavex.miraplace.utils.Utility
import com.dradavex.miraplace.widget.SpinningCarView

/**
 * The fragment's views are bound in connectViews, so every lateinit view field below is usable
 * only after that call, including inside the maxHours setter.
 */
class SmartParkRedemptionBonusPointsFragment : BaseAutoLogoutTabFragment() {
    lateinit var carView: SpinningCarView
    private lateinit var svMain: ScrollView
    private lateinit var tvLabelMyPoint: TextView
    private lateinit var llTop: LinearLayout
    private lateinit var tvMyPoint: TextView
    private lateinit var tvMemberExpiryDate: TextView
    private lateinit var tvRedeemHour: TextView
    private lateinit var tvUnit: TextView
    private lateinit var tvPointsRequired: TextView
    private lateinit var tvLabelHowToUse: TextView
    private lateinit var tvHowToUse: TextView
    private lateinit var tvLabelRedeemMethod: TextView
    private lateinit var tvRedeemMethod: TextView
    private lateinit var tvLabelTnC: TextView
    private lateinit var tvTnC: TextView
    private lateinit var ivAdd: ImageView
    private lateinit var ivMinus: ImageView
    private lateinit var tvOutOfStock: TextView
    private lateinit var rvOptions: RecyclerView
    private lateinit var pb: ProgressBar
    private lateinit var llBulkItems: LinearLayout
    private lateinit var topLine: ImageView
    private lateinit var bottomLine: ImageView
    private lateinit var tvRedeem: TextView
    lateinit var llContent: LinearLayout

    // Debug switch that forces the redeem button to appear
    private var forceRedeemAppearForTest = false

    /**
     * The hour count currently chosen, kept between 0 and maxHours by setNumberOfHours and the
     * plus and minus click guards.
     */
    private var numberOfHours = 0
    /**
     * The coupon being redeemed. Its redemptionPoint drives the points shown, and its currentStock
     * and isEligible decide whether the redeem button appears.
     */
    private var giftCoupon: ApiResultClass.MiraGiftCouponListResultDataListItem? = null
    var maxHours = 0
        set(value) {
            field = value
            setNumberOfHours(if (maxHours > 0) 1 else 0)
            ivAdd.setGone(value <= 1)
            ivMinus.setGone(value <= 1)
        }
    /**
     * The upper limit on hours that the detail loaders apply through minOf. It caps maxHours at 1
     * whatever the member's balance.
     */
    val predefinedMaxHours = 1

    /**
     * Reads the bill again from the "bill" argument on every access. It is null when the arguments
     * or that key are missing, and redeemFreeParking then does nothing.
     */
    val bill: PGSParkingRecord? get() = arguments?.getSerializable("bill") as PGSParkingRecord?

    fun setGiftCoupon(value: ApiResultClass.MiraGiftCouponListResultDataListItem?) {
        giftCoupon = value
        tvTnC.text = value?.terms
        tvTnC.setGone(value?.terms.isNullOrEmpty())
        tvLabelTnC.setGone(value?.terms.isNullOrEmpty())
        tvHowToUse.text = value?.howtouse
        tvHowToUse.setGone(value?.howtouse.isNullOrEmpty())
        tvLabelHowToUse.setGone(value?.howtouse.isNullOrEmpty())
        tvRedeemMethod.text = value?.redem_method
        tvRedeemMethod.setGone(value?.redem_method.isNullOrEmpty())
        tvLabelRedeemMethod.setGone(value?.redem_method.isNullOrEmpty())
        tvUnit.text = getLanguageString("points_required_hour", giftCoupon?.redemptionPoint ?: 0)
    }

    /**
     * Applies the new count and keeps the controls in step. Plus is enabled and opaque only below
     * maxHours, and minus only above 1. The total is redemptionPoint times hours: for example, 100
     * points per hour at 1 hour shows 100. The unit line is hidden whenever the count is not zero.
     */
    private fun setNumberOfHours(value: Int) {
        numberOfHours = value
        ivAdd.isEnabled = numberOfHours < maxHours
        ivAdd.alpha = if (numberOfHours < maxHours) 1f else 0.5f
        ivMinus.isEnabled = numberOfHours > 1
        ivMinus.alpha = if (numberOfHours > 1) 1f else 0.5f
        tvRedeemHour.text = getLanguageString("free_parking_hour", numberOfHours)
        val point = (giftCoupon?.redemptionPoint ?: 0) * numberOfHours
        tvPointsRequired.text = getLanguageString("points_required", point)
        tvUnit.setGone(numberOfHours != 0)
    }

    /**
     * Refills the static labels and the toolbar title with strings in the current language.
     */
    override fun setTextLang() {
        updateToolbarTitle(getLanguageString("redeem_free_parking_title"))
        tvLabelMyPoint.text = Language.getString("gift_my_points", context)
        tvLabelHowToUse.text = Language.getString("gift_how_to_use", context)
        tvLabelRedeemMethod.text = Language.getString("gift_redeem_method", context)
        tvLabelTnC.text = Language.getString("gift_term_of_use", context)
        tvOutOfStock.text = Language.getString("out_of_stock", context)
    }

    override fun toolbarTitle(): String? = getLanguageString("redeem_free_parking_title")

    /**
     * Besides finding the views, this wires the plus and minus icons. Each click is checked
     * against the same bounds setNumberOfHours uses, so a click on a disabled icon cannot move the
     * count out of range.
     */
    override fun connectViews(rootView: View) {
        rvOptions = rootView.findViewById(R.id.rv_options)
        pb = rootView.findViewById(R.id.pb)
        svMain = rootView.findViewById(R.id.sv_main)
        carView = rootView.findViewById(R.id.scv_redeem_free_parking)
        llTop = rootView.findViewById(R.id.ll_gift_top)
        llBulkItems = rootView.findViewById(R.id.ll_bulk_items)
        llContent = rootView.findViewById(R.id.ll_content)
        tvLabelMyPoint = rootView.findViewById(R.id.tv_label_gift_detail_my_points)
        tvMyPoint = rootView.findViewById(R.id.tv_gift_detail_my_points)
        tvMemberExpiryDate = rootView.findViewById(R.id.tv_gift_detail_member_expiry_date)
        tvRedeemHour = rootView.findViewById(R.id.tv_redeem_hour)
        tvPointsRequired = rootView.findViewById(R.id.tv_points_required)
        tvLabelHowToUse = rootView.findViewById(R.id.tv_label_gift_detail_how_to_use)
        tvHowToUse = rootView.findViewById(R.id.tv_gift_detail_how_to_use)
        tvLabelRedeemMethod = rootView.findViewById(R.id.tv_label_gift_detail_redemption_method)
        tvRedeemMethod = rootView.findViewById(R.id.tv_gift_detail_redemption_method)
        tvLabelTnC = rootView.findViewById(R.id.tv_label_gift_detail_terms)
        tvTnC = rootView.findViewById(R.id.tv_gift_detail_terms)
        ivAdd = rootView.findViewById(R.id.iv_add)
        ivMinus = rootView.findViewById(R.id.iv_minus)
        tvOutOfStock = rootView.findViewById(R.id.tv_out_of_stock)
        topLine = rootView.findViewById(R.id.iv_bulk_divide_line_top)
        bottomLine = rootView.findViewById(R.id.iv_bulk_divide_line)
        tvUnit = rootView.findViewById(R.id.tv_unit)

        ivAdd.setOnClickListener {
            if (numberOfHours < maxHours) {
                setNumberOfHours(numberOfHours + 1)
            }
        }

        ivMinus.setOnClickListener {
            if (numberOfHours > 1) {
                setNumberOfHours(numberOfHours - 1)
            }
        }
        rvOptions.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    /**
     * The scroll content stays invisible until setupContent makes it visible at the start of a
     * load.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        svMain.visibility = View.INVISIBLE
    }

    /**
     * The points header is shown only for an active member. Any exception while building the
     * underlined expiry link is swallowed, which leaves that text as it was without stopping the
     * rest of the screen.
     */
    internal fun setupContent() {
        svMain.visibility = View.VISIBLE
        if (ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive) {
            llTop.visibility = View.VISIBLE
            tvMyPoint.text = ApiDataManager.getMemberInfo().result.data.points
            // Set expiry date
            try {
                val expiryDateLink = SpannableString(Language.getString("member_expiry_date_button", context))
                expiryDateLink.setSpan(UnderlineSpan(), 0, expiryDateLink.length, 0)
                tvMemberExpiryDate.text = expiryDateLink
                tvMemberExpiryDate.setOnClickListener {
                    val memberInfo = ApiDataManager.getMemberInfo().result.data
                    val intent = Intent(context, MemberExpiryPopUpActivity::class.java)
                    startActivity(intent)
                }
            } catch (ignored: java.lang.Exception) {}
        } else {
            llTop.visibility = View.GONE
        }
    }

    /**
     * Clearing llBulkItems first means repeated calls, such as on each resume in test mode or
     * after each option tap, replace the button instead of stacking copies.
     */
    internal fun addRedeemButtonToLayout() {
        topLine.visibility = View.VISIBLE
        bottomLine.visibility = View.VISIBLE
        llBulkItems.removeAllViews()

        tvRedeem = TextView(context)

        // The button text is the accent-coloured "redeem now" followed by a red warning in
        // brackets on a new line, and both are appended at the end.
        val redeemNowText = SpannableString(Language.getString("redeem_now", context))
        redeemNowText.setSpan(ForegroundColorSpan(resources.getColor(R.color.accent)), 0, redeemNowText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val notJointlyUsableText = SpannableString("\n(" + Language.getString("cannot_jointly_used", context) + ")")
        notJointlyUsableText.setSpan(ForegroundColorSpan(resources.getColor(R.color.warning_red)), 0, notJointlyUsableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        tvRedeem.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_size_16))
        tvRedeem.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tvRedeem.gravity = Gravity.CENTER_VERTICAL
        tvRedeem.setPadding((10 * Configure.SCREEN_DENSITY).toInt(), 0, (10 * Configure.SCREEN_DENSITY).toInt(), 0)
        tvRedeem.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_next, 0)

        llBulkItems.addView(tvRedeem)

        // Out of stock is true when currentStock is missing or parses to 0, or when the coupon is
        // marked not eligible.
        var outOfStock = (giftCoupon?.currentStock?.toInt() ?: 0) == 0 || giftCoupon?.isEligible == false
        if (forceRedeemAppearForTest) {
            maxHours = 10
            outOfStock = false
        }
        // The button row is also hidden when no hours are affordable, while the out-of-stock
        // notice depends only on stock and eligibility.
        llBulkItems.visibility = if (outOfStock || maxHours == 0) View.GONE else View.VISIBLE
        tvRedeem.setOnClickListener(redeemButtonClickListener)
        tvOutOfStock.visibility = if (outOfStock) View.VISIBLE else View.GONE

        tvRedeem.text = redeemNowText
        tvRedeem.append(notJointlyUsableText)
    }

    /**
     * Options are reloaded on every resume, so coming back to this screen rebuilds the list and
     * its adapter. In test mode the button is also added at once, without waiting for a tap.
     */
    override fun onResume() {
        super.onResume()
        carView.startSpinning()
        getParkingOptions()
        if (forceRedeemAppearForTest) {
            llContent.visibility = View.VISIBLE
            carView.visibility = View.VISIBLE
            addRedeemButtonToLayout()
        }
    }

    /**
     * Hides the keyboard before the view goes away.
     */
    override fun onDestroyView() {
        Utility.hideSoftKeyboard(activity)
        super.onDestroyView()
    }

    /**
     * setupContent runs first so the header reflects member info before the request. The progress
     * dialog is dismissed in the response callback.
     */
    private fun getParkingOptions() {
        setupContent()
        ProgressDialogSingleton.show(activity)
        APIManager.getSmartParkCouponsV2(requireContext(), false, true)?.let {
            it.subscribe(
                APIResponseObserver(this) {
                    ProgressDialogSingleton.dismiss(activity)
                    llContent.visibility = View.VISIBLE
                    carView.visibility = View.VISIBLE
                    val memberPoint = ApiDataManager.getMemberInfo().result.data.getPoints()
                    // A fresh adapter is created per response. Its click handler marks the tapped
                    // id as selected, redraws, and loads that option's detail.
                    val adapter = RedemptionOptionsAdapter()
                    it?.let { data -> adapter.data = data }
                    rvOptions.adapter = adapter
                    adapter.notifyDataSetChanged()
                    adapter.click = { gift, id ->
                        adapter.selectedId = id
                        adapter.notifyDataSetChanged()

                        getOptionDetail(gift)
                    }
                }
            )
        }
    }

    /**
     * Copies the detail's text fields onto the tapped list item and keeps that item as giftCoupon,
     * so stock and eligibility come from the list while the text comes from the detail. The
     * progress dialog is dismissed only when a detail object arrives.
     */
    fun getOptionDetail(gift: ApiResultClass.MiraGiftCouponListResultDataListItem) {
        ProgressDialogSingleton.show(activity)
        APIManager.getSmartParkCouponDetail(requireContext(), gift.id)?.let {
            it.subscribe(
                APIResponseObserver(this) {
                    if (it != null) {
                        ProgressDialogSingleton.dismiss(activity)
                        gift.terms = it.terms
                        gift.howtouse = it.howtouse
                        gift.redem_method = it.redem_method
                        this@SmartParkRedemptionBonusPointsFragment.setGiftCoupon(gift)
                        llContent.visibility = View.VISIBLE
                        carView.visibility = View.VISIBLE
                        val memberPoint = ApiDataManager.getMemberInfo().result.data.getPoints()
                        // Hours are whole points divided by the detail's redemptionPoint, capped
                        // by predefinedMaxHours. For example, 250 points at 100 per hour gives 2,
                        // then minOf(2, 1) = 1. A redemptionPoint of 0 gives 0 and so avoids
                        // dividing by zero.
                        maxHours = minOf(
                            if (it.redemptionPoint > 0) memberPoint / it.redemptionPoint else 0,
                            predefinedMaxHours
                        )
                        // With no affordable hours the button row is hidden instead of being
                        // built.
                        if (maxHours > 0) {
                            addRedeemButtonToLayout()
                        } else {
                            llBulkItems.visibility = View.GONE
                        }
                    }
                }
            )
        }
    }

    /**
     * Chains two requests, a single smart-park coupon and then its detail, and stores the detail
     * object itself as giftCoupon. It leaves llBulkItems unchanged when no hour is affordable.
     */
    private fun getGiftDetail() {
        setupContent()
        ProgressDialogSingleton.show(activity)
        APIManager.getSmartParkCoupon(requireContext(), false, true)?.let {
            it.subscribe(
                APIResponseObserver(this) { gift ->
                    if (gift != null) {
                        APIManager.getSmartParkCouponDetail(requireContext(), gift.id)?.let {
                            it.subscribe(
                                APIResponseObserver(this) {
                                    if (it != null) {
                                        ProgressDialogSingleton.dismiss(activity)
                                        this@SmartParkRedemptionBonusPointsFragment.setGiftCoupon(it)
                                        llContent.visibility = View.VISIBLE
                                        carView.visibility = View.VISIBLE
                                        val memberPoint = ApiDataManager.getMemberInfo().result.data.getPoints()
                                        maxHours = minOf(
                                            if (it.redemptionPoint > 0) memberPoint / it.redemptionPoint else 0,
                                            predefinedMaxHours
                                        )
                                        if (maxHours > 0) {
                                            addRedeemButtonToLayout()
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            )
        }
    }

    /**
     * Sends the chosen coupon id, numberOfHours and the bill id. The fragment is popped only when
     * the response is exactly true.
     */
    fun redeemFreeParking() {
        bill?.id?.let { billId ->
            ProgressDialogSingleton.show(activity)
            APIManager.redeemSmartParkCoupon(requireContext(), giftCoupon?.id, numberOfHours, billId)?.let { it ->
                it.subscribe(
                    APIResponseObserver(this) {
                        ProgressDialogSingleton.dismiss(activity)
                        if (it == true) {
                            popThisFragment()
                        }
                    }
                )
            }
        }
    }

    /**
     * Tapping redeem shows a first confirmation. Confirming it either redeems at once or, for a
     * day-park bill, shows a second warning whose "yes" redeems.
     */
    private val redeemButtonClickListener: View.OnClickListener = View.OnClickListener {
        Utility.hideSoftKeyboard(activity)

        fun redeemBonusPointsParkNow() {
            if (bill?.isDayPark == true)
            {
                // The day-park warning text comes from static parking info, then falls back to a
                // language string, and then to an empty string.
                val msg = MiraApplication.getSmartParkingStaticInfo()?.redeemFreeParkingDayPark ?: getLanguageString("redeem_free_parking_alert_2") ?: ""
                BaseAlertDialog.Builder(requireContext(), msg)
                    .hasNegativeButton()
                    .setPositiveButtonText(getLanguageString("yes") ?: "Yes")
                    .setPositiveAction { redeemFreeParking() }
                    .build().show()
            }
            else
            {
                redeemFreeParking()
            }
        }


        // The confirmation reports the coupon's own parkinghours and totalPoint, not the selected
        // numberOfHours. A missing or blank value becomes 0 for hours and points, and a
        // non-numeric parkinghours string would throw on toInt.
        val totalHour = giftCoupon?.parkinghours?.toInt() ?: 0
        val totalPoint = giftCoupon?.totalPoint ?: 0

        // The %hour and %point placeholders in the confirmation template are replaced literally.
        // For example, "%hour h for %point" with 2 and 200 becomes "2 h for 200".
        val msg = (MiraApplication.getSmartParkingStaticInfo()?.redeemFreeParkingConfirm ?: getLanguageString("redeem_free_parking_alert_1") ?: "")
            .replace("%hour", "$totalHour")
            .replace("%point", "$totalPoint")

        BaseAlertDialog.Builder(requireContext(), msg)
            .hasNegativeButton()
            .setPositiveButtonText(getLanguageString("yes") ?: "Yes")
            .setPositiveAction { redeemBonusPointsParkNow() }
            .build().show()
    }

    override val layoutResId = R.layout.fragment_smart_park_redemption_bonus_points

    companion object {
        /**
         * The bundle is expected to carry the parking record under the "bill" key read by the bill
         * property.
         */
        fun newInstance(bundle: Bundle) = SmartParkRedemptionBonusPointsFragment().apply {
            arguments = bundle
        }
    }
}

/*
 * Shows the member's current parking bills as pages in a pager and offers three ways to redeem
 * free parking for the bill on screen: bonus points, barcode scanning, or a VIP coupon. On every
 * resume, getParkingRecords loads the bills found through the octopus number. When that yields
 * nothing, it falls back to one lookup per registered car plate. setupParkingRecords then rebuilds
 * the pager, and getParkingCoupons decides which redeem rows stay visible. The page listener and
 * all click handlers share bills and currentBillIndex, so setupParkingRecords must have assigned
 * the lateinit bills before any of them runs.
 */
package com.dradavex.miraplace.fragment.member.smartparking.bill

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.dradavex.miraplace.Language
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.api.ApiResultClass
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.base.BaseTabFragment
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.setVisible
import com.dradavex.miraplace.model.Car
import com.dradavex.miraplace.model.PGSParkingRecord
import com.dradavex.miraplace.utils.Utility
import com.rd.PageIndicatorView

import io.reactivex.Observable

class MyBillFragment : BaseTabFragment() {
    override val layoutResId: Int = R.layout.fragment_my_bill

    /**
     * Replaced by a new instance on every setupParkingRecords call.
     */
    private var adapter: MyBillPagerAdapter? = null
    /**
     * Assigned only in setupParkingRecords. It holds only real records and never the placeholder
     * page, so its indices match pager positions only while it is non-empty.
     */
    lateinit var bills: List<PGSParkingRecord>
    private var cars: List<Car> = emptyList()
    private lateinit var viewPager: ViewPager
    private lateinit var pageIndicator: PageIndicatorView

    lateinit var pb: ProgressBar

    private lateinit var llRedeemFreeParking: LinearLayout

    private lateinit var tvRedeemFreeParkingTitle: TextView
    private lateinit var tvRedeemFreeParkingRemarks: TextView
    private lateinit var tvRedeemUsingBonusPoints: TextView
    private lateinit var tvRedeemUsingBarcode: TextView
    private lateinit var tvRedeemVIPFreeParking: TextView

    private lateinit var vRedeemByPointsLine: View
    private lateinit var clRedeemByPoints: ConstraintLayout

    private lateinit var vRedeemByVIPLine: View
    private lateinit var clRedeemByVIP: ConstraintLayout

    /**
     * Changed only through setVipCoupon. A non-null value is required both for the VIP button
     * click and for the automatic redeem prompt in getParkingCoupons.
     */
    private var vipCoupon: ApiResultClass.MiraGiftCouponListResultDataListItem? = null
    private var normalCoupon: ApiResultClass.MiraGiftCouponListResultDataListItem? = null

    /**
     * Set from the status call in getParkingRecords and forced to false when no eligible normal
     * coupon exists. setNormalCoupon reads it, so it must be updated before that call.
     */
    var isRedeemByPointsEnable = false

    /**
     * Index into bills of the page on screen. onPageSelected updates it, and setupParkingRecords
     * resets it to 0.
     */
    private var currentBillIndex: Int = 0

    /**
     * Uses views bound in connectViews, so it must not be called before that. A null value hides
     * the VIP row and its divider line.
     */
    fun setVipCoupon(value: ApiResultClass.MiraGiftCouponListResultDataListItem?) {
        vipCoupon = value
        vRedeemByVIPLine.setGone(value == null)
        clRedeemByVIP.setGone(value == null)
    }

    fun setNormalCoupon(value: ApiResultClass.MiraGiftCouponListResultDataListItem?) {
        normalCoupon = value
        // The points row hides only when the feature is off and no normal coupon exists. For
        // example, enabled = true and value = null gives !true && true = false, so the row stays
        // visible.
        vRedeemByPointsLine.setGone(!isRedeemByPointsEnable && value == null)
        clRedeemByPoints.setGone(!isRedeemByPointsEnable && value == null)
    }

    override fun connectViews(rootView: View) {
        viewPager = rootView.findViewById(R.id.vp_my_bill)
        pageIndicator = rootView.findViewById(R.id.piv_my_bill)
        pb = rootView.findViewById(R.id.pb_my_bill)

        llRedeemFreeParking = rootView.findViewById(R.id.ll_redeem_free_parking)

        tvRedeemFreeParkingTitle = rootView.findViewById(R.id.tv_redeem_free_parking)
        tvRedeemFreeParkingRemarks = rootView.findViewById(R.id.tv_redeem_free_parking_remarks)
        tvRedeemUsingBonusPoints = rootView.findViewById(R.id.tv_use_bonus_points)
        tvRedeemUsingBarcode = rootView.findViewById(R.id.tv_use_barcode)

        vRedeemByPointsLine = rootView.findViewById(R.id.v_redeem_by_points_top_line)
        clRedeemByPoints = rootView.findViewById(R.id.cl_redeem_by_points)

        tvRedeemVIPFreeParking = rootView.findViewById(R.id.tv_use_vip)

        vRedeemByVIPLine = rootView.findViewById(R.id.v_redeem_by_vip_top_line)
        clRedeemByVIP = rootView.findViewById(R.id.cl_redeem_by_vip)
    }

    override fun setTextLang() {
        updateToolbarTitle(getLanguageString("toolbar_check_bill"))

        tvRedeemFreeParkingTitle.text = getLanguageString("redeem_free_parking")
        tvRedeemUsingBonusPoints.text = getLanguageString("use_bonus_points")
        tvRedeemUsingBarcode.text = getLanguageString("use_barcode")

        // Stays null when the VIP parking info has not been loaded.
        tvRedeemVIPFreeParking.text = MiraApplication.getVIPParkingInfo()?.redeemBtn
    }

    override fun toolbarTitle(): String? {
        return getLanguageString("toolbar_check_bill")
    }

    override fun rightButtonClick() {
        // Does nothing if the static info or its phone number is null. ACTION_DIAL opens the
        // dialer with the number filled in, without placing the call.
        MiraApplication.getSmartParkingStaticInfo()?.phoneNumber?.let {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")))
        }
    }

    override fun rightButtonRes(): Int {
        return R.drawable.parking_reservation_phone
    }

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.duringCreateView(rootView, savedInstanceState)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // The guard is needed because with no bills the pager still shows a placeholder page
            // at position 0 that has no entry in bills.
            override fun onPageSelected(position: Int) {
                if (bills.isNotEmpty()) {
                    currentBillIndex = position
                    val bill = bills[position]

                    llRedeemFreeParking.setGone(!bill.canRedeemParking)

                    // A record with a plate number gets the touch-free remark, and one without
                    // gets the non-touch-free remark. Records from getParkingRecordsWithCarPlate
                    // always have the plate set, so they always take the first branch.
                    if (bill.carPlateNumber != null) {
                        tvRedeemFreeParkingRemarks.text =
                            getLanguageString("my_bill_remarks", MiraApplication.getSmartParkingStaticInfo()?.redeemFreeParkingTouchFreeRemark
                                ?: "")
                    } else {
                        tvRedeemFreeParkingRemarks.text =
                            getLanguageString("my_bill_remarks", MiraApplication.getSmartParkingStaticInfo()?.redeemFreeParkingNonTouchFreeRemark
                                ?: "")
                    }
                }
            }
        })

        tvRedeemVIPFreeParking.setOnClickListener {
            // A day-park bill goes through its own confirmation text. Both paths end in
            // redeemVIPFreeParking.
            if (bills.isNotEmpty() && vipCoupon != null) {
                val bill = bills[currentBillIndex]

                if (bill.isDayPark) {
                    askDayParkingRedeem(bill)
                } else {
                    askParkingRedeem(bill)
                }
            }
        }

        tvRedeemUsingBonusPoints.setOnClickListener {
            if (bills.isNotEmpty()) {
                val bill = bills[currentBillIndex]
                val bundle = Bundle()
                // The bill reaches the bonus-points screen serialized under the "bill" key, the
                // same key showBarcodeScanner uses.
                bundle.putSerializable("bill", bill)

                // A day-park bill needs one extra confirmation before the screen is pushed. Other
                // bills open it directly.
                if (bill.isDayPark) {
                    BaseAlertDialog.Builder(requireContext(),
                        getLanguageString("day_parking_alert_message") ?: ""
                    ).hasNegativeButton()
                        .setPositiveButtonText(getLanguageString("yes")
                            ?: "Yes")
                        .setPositiveAction {
                            pushFragment(SmartParkRedemptionBonusPointsFragment.newInstance(
                                bundle),
                                false,
                                true,
                                "SmartParkRedemptionBonusPointsFragment")
                        }.build().show()
                } else {
                    pushFragment(SmartParkRedemptionBonusPointsFragment.newInstance(
                        bundle),
                        false,
                        true,
                        "SmartParkRedemptionBonusPointsFragment")
                }
            }
        }

        tvRedeemUsingBarcode.setOnClickListener {
            if (bills.isNotEmpty()) {
                val bill = bills[currentBillIndex]
                // Every bill needs a first confirmation, and a day-park bill needs a second one
                // before the scanner opens.
                BaseAlertDialog.Builder(requireContext(), getLanguageString("redeem_free_parking_alert_1b") ?: "")
                    .hasNegativeButton()
                    .setPositiveButtonText(getLanguageString("yes")
                        ?: "Yes")
                    .setPositiveAction {
                        if (bill.isDayPark) {
                            // The message falls back in order: the static day-park text, then the
                            // language string, then an empty string.
                            BaseAlertDialog.Builder(requireContext(),
                                MiraApplication.getSmartParkingStaticInfo()?.redeemFreeParkingDayPark
                                    ?: getLanguageString("redeem_free_parking_alert_2")
                                    ?: "")
                                .hasNegativeButton()
                                .setPositiveButtonText(getLanguageString("yes")
                                    ?: "Yes")
                                .setPositiveAction {
                                    showBarcodeScanner(bill)
                                }
                                .build().show()
                        } else {
                            showBarcodeScanner(bill)
                        }
                    }.build().show()
            }
        }
    }

    /**
     * Differs from askParkingRedeem only in the confirmation message. An empty message is shown if
     * the VIP info is missing.
     */
    fun askDayParkingRedeem(bill: PGSParkingRecord) {
        val message = MiraApplication.getVIPParkingInfo()?.confirmRedeemMsgWithDayPark
        BaseAlertDialog.Builder(requireContext(), message ?: "")
            .hasNegativeButton()
            .setPositiveButtonText(getLanguageString("yes")
                ?: "Yes")
            .setPositiveAction {
                redeemVIPFreeParking(bill)
            }
            .build().show()
    }

    fun askParkingRedeem(bill: PGSParkingRecord) {
        val message = MiraApplication.getVIPParkingInfo()?.confirmRedeemMsg
        BaseAlertDialog.Builder(requireContext(), message ?: "")
            .hasNegativeButton()
            .setPositiveButtonText(getLanguageString("yes")
                ?: "Yes")
            .setPositiveAction {
                redeemVIPFreeParking(bill)
            }
            .build().show()
    }

    private fun redeemVIPFreeParking(bill: PGSParkingRecord) {
        // Returns silently when there is no VIP coupon or the bill has no id.
        vipCoupon?.let { vipCoupon ->
            bill.id?.let { id ->
                val freeParkingMins = MiraApplication.getVIPParkingInfo()?.freeParkingMins ?: 0

                // Whole hours by integer division. For example, 90 minutes gives 1 and 45 gives 0;
                // missing VIP info gives 0.
                APIManager.redeemSmartParkCoupon(
                    requireContext(),
                    vipCoupon.id,
                    freeParkingMins / 60,
                    id
                )?.subscribe(
                    APIResponseObserver(
                        fragment = this,
                        onNext = {
                            if (it == true) {
                                // Reloads bills and coupons only when the response is exactly
                                // true.
                                getParkingRecords()
                            }
                        }
                    )
                )
            }
        }
    }

    fun showBarcodeScanner(bill: PGSParkingRecord) {
        // The bill travels as a serializable extra under "bill".
        val intent = Intent(context, SmartParkRedemptionScannerActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("bill", bill)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows the updated bills after the user returns from the
        // scanner or the bonus-points screen.
        getParkingRecords()
    }

    private fun getParkingRecords() {

        // getParkingCoupons or setupParkingRecords hides this again.
        pb.visibility = View.VISIBLE

        // Collects bills across emissions. It is also read by onError, so bills gathered before a
        // failure are still shown.
        val result: ArrayList<PGSParkingRecord> = arrayListOf()

        val observable = APIManager.getSmartParkRedeemFPByPointStatus(requireContext())
            .flatMap {
                // Stores the status as a side effect; the same value is passed on unchanged.
                isRedeemByPointsEnable = it
                Observable.just(it)
            }.flatMap {
                APIManager.getOctopusNumber(requireContext())
            }.flatMap {
            // An empty octopus number emits the empty list, which makes the success handler fall
            // back to the car-plate lookup.
            if (it.isEmpty()) {
                Observable.just(result)
            } else {
                // A bill with a fee is appended and a copied snapshot is emitted, while a bill
                // without a fee re-emits the list itself unchanged. For example, A (fee), B (no
                // fee), C (fee) emit [A], result, then [A, C].
                APIManager.getPGSParkingRecordWithParkingFee(it)
                    .map { bill ->
                        if (bill.parkingFee != null) {
                            result.add(bill)
                            result.toList()
                        } else {
                            result
                        }
                    }
            }
        }

        observable.subscribe(
            object : APIResponseObserver<List<PGSParkingRecord>>(
                this@MyBillFragment,
                null,
                false,
                { list ->
                    if (list.isEmpty()) {
                        getParkingRecordsWithCarPlates()
                    } else {
                        pb.visibility = View.GONE
                        setupParkingRecords(list)
                        getParkingCoupons()
                    }
                }
            ) {
                // Shows whatever result holds so far, possibly nothing, which gives the
                // placeholder page. It skips the car-plate fallback. setupParkingRecords also
                // hides the progress bar.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    setupParkingRecords(result)
                    getParkingCoupons()
                }
            }
        )
    }

    fun getParkingCoupons() {
        pb.visibility = View.VISIBLE
        APIManager.getSmartParkCoupons(requireContext())?.subscribe(
            object : APIResponseObserver<ArrayList<ApiResultClass.MiraGiftCouponListResultDataListItem>?>(
                this@MyBillFragment,
                null,
                false,
                { coupons ->
                    pb.visibility = View.GONE

                    // VIP candidates must be both VIP and eligible. An empty or null coupon list
                    // gives null.
                    val validVIPCoupons = if (coupons.isNullOrEmpty()) {
                        null
                    } else {
                        coupons.filter {
                            it.isVIP && it.isEligible
                        }
                    }

                    // The VIP row appears only if an eligible VIP coupon exists, the VIP info
                    // result is true, and the member is VIP. The first matching coupon is used.
                    if (validVIPCoupons.isNullOrEmpty() || !(MiraApplication.getVIPParkingInfo()?.result
                            ?: false) || ApiDataManager.getMemberData()?.isVIP != true) {
                        setVipCoupon(null)
                    } else {
                        if (validVIPCoupons.size != 0) {
                            setVipCoupon(validVIPCoupons.first())
                        } else {
                            setVipCoupon(null)
                        }
                    }

                    // A null coupon list yields null here, which the check below treats as empty.
                    val validNormalCoupon = coupons?.filter {
                        !it.isVIP && it.isEligible
                    }

                    if (validNormalCoupon.isNullOrEmpty()) {
                        // Clearing the flag first makes setNormalCoupon(null) hide the points row
                        // even when the status call had enabled points.
                        isRedeemByPointsEnable = false
                        setNormalCoupon(null)
                    } else {
                        setNormalCoupon(validNormalCoupon.first())
                    }

                    // Every shown path calls getParkingCoupons after setupParkingRecords, so bills
                    // is already assigned here.
                    val crBills = if (bills.isEmpty()) {
                        emptyList()
                    } else {
                        bills.filter {
                            it.canRedeemParking
                        }
                    }

                    // The prompt appears on each coupon load, so on every resume while both
                    // conditions hold. It also needs member data and a named message from the VIP
                    // info.
                    if (vipCoupon != null && crBills.isNotEmpty()) {
                        ApiDataManager.getMemberData()?.let { memberData ->
                            MiraApplication.getVIPParkingInfo()?.getAvailableWithName(memberData.firstname)
                                ?.let {
                                    Utility.showAlert(
                                        context,
                                        null,
                                        it,
                                        Language.getString("redeem", context),
                                        Language.getString("cancel", context),
                                        { dialog, _ ->
                                            if (crBills.size == 1) {
                                                val bill = crBills.first()
                                                if (bill.isDayPark) {
                                                    askDayParkingRedeem(bill)
                                                } else {
                                                    askParkingRedeem(bill)
                                                }
                                            } else {
                                                askSelectCarToRedeem(crBills)
                                            }
                                            dialog.dismiss()
                                        },
                                        { dialog, _ ->
                                            dialog.dismiss()
                                        },
                                        false
                                    )
                                }
                        }
                    }
                }
            ) {
                // Clears both coupons. The points row still stays visible if
                // isRedeemByPointsEnable is true.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    setVipCoupon(null)
                    setNormalCoupon(null)
                }
            }
        )
    }

    /**
     * Each entry is labelled with the car plate, else the octopus number, else an empty string, in
     * the same order as crBills. The which check ignores any index outside the list.
     */
    fun askSelectCarToRedeem(crBills: List<PGSParkingRecord>) {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(getLanguageString("ask_select_car_to_redeem"))
        builder.setItems(crBills.map {
            it.carPlateNumber ?: it.octopusNumber ?: ""
        }.toTypedArray()) { dialog, which ->
            if (which < crBills.size) {
                val bill = crBills[which]
                if (bill.isDayPark) {
                    askDayParkingRedeem(bill)
                } else {
                    askParkingRedeem(bill)
                }
            }

            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Looks the bills up by each of the member's car plates (plate and touch-free users), then
     * shows them (or the empty placeholder page) and still loads coupons.
     */
    fun getParkingRecordsWithCarPlates() {
        // Filled by the per-car callbacks and read by show.
        val list = arrayListOf<PGSParkingRecord>()
        val group = DispatchGroup()
        // Hides the progress bar, shows the collected bills (or the placeholder), then loads
        // coupons. It runs directly when getCars fails; otherwise it is handed to group.notify.
        val show = Runnable {
            pb.visibility = View.GONE
            setupParkingRecords(list)
            getParkingCoupons()
        }
        APIManager.getCars(requireContext()).subscribe(APIResponseObserver(this, null, false, onError = { show.run() }) { cars ->
            for (car in cars) {
                group.enter()
                getParkingRecordsWithCarPlate(car.carPlate ?: "") { bill ->
                    bill?.let { list.add(it) }
                    group.leave()
                }
            }
            group.notify(show)
        })
    }

    private fun getParkingRecordsWithCarPlate(carPlate: String, callback: (PGSParkingRecord?) -> Unit) {
        val bills: ArrayList<PGSParkingRecord> = arrayListOf()

        val observable = APIManager.getPGSParkingRecordWithParkingFeeWithCarPlate(carPlate)

        observable.subscribe(object : APIResponseObserver<PGSParkingRecord>(
            this@MyBillFragment,
            null,
            false,
            {
                // Stamping the plate makes the remarks logic pick the touch-free text and lets the
                // car chooser label the bill.
                it.carPlateNumber = carPlate
                // Only a parked car with a fee counts. Every other result reports null so the
                // caller still gets its callback.
                if (it.isCarParked && it.parkingFee != null) {
                    callback.invoke(it)
                } else {
                    callback.invoke(null)
                }
            }
        ) {
            override fun onError(e: Throwable) {
                super.onError(e)
                callback.invoke(null)
            }
        })
    }

    fun setupParkingRecords(records: List<PGSParkingRecord>) {
        pb.setGone(true)
        // Made visible first; it is hidden again at the end if there is only one page.
        pageIndicator.setVisible()

        bills = records
        // The new adapter starts at the first page
        currentBillIndex = 0

        // A copy, so the placeholder page is added for the pager only and never enters bills.
        val tempRecords = records.toMutableList()

        // Placeholder page shown when there are no bills
        if (records.isEmpty()) {
            tempRecords.add(PGSParkingRecord())
        }

        // Both views hide when there are no records. The branch below then decides for the first
        // bill, because the pager opens on page 0.
        llRedeemFreeParking.setGone(records.isEmpty())
        tvRedeemFreeParkingRemarks.setGone(records.isEmpty())
        if (bills.isNotEmpty()) {

            val bill = bills.first()
            llRedeemFreeParking.setGone(!bill.canRedeemParking)

            if (bill.carPlateNumber != null) {
                tvRedeemFreeParkingRemarks.text =
                    getLanguageString("my_bill_remarks", MiraApplication.getSmartParkingStaticInfo()?.redeemFreeParkingTouchFreeRemark
                        ?: "")
            } else {
                tvRedeemFreeParkingRemarks.text =
                    getLanguageString("my_bill_remarks", MiraApplication.getSmartParkingStaticInfo()?.redeemFreeParkingNonTouchFreeRemark
                        ?: "")
            }
        } else {
            llRedeemFreeParking.setGone(true)
            tvRedeemFreeParkingRemarks.text = null
        }

        // A new adapter is built over tempRecords, so the pager always has at least one page.
        adapter = MyBillPagerAdapter(requireContext(), childFragmentManager, tempRecords)
        viewPager.adapter = adapter
        adapter?.notifyDataSetChanged()

        // A single bill or the placeholder alone gives one page, so the indicator is hidden.
        if (tempRecords.size <= 1) {
            pageIndicator.setGone(true)
        }
    }
}

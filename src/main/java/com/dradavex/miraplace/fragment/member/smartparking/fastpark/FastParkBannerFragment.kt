/*
 * Shows a fast-park banner that either counts down a remaining time or shows the shared coupon's
 * name, points and a status message, and opens a detail screen when tapped. The first status comes
 * from the arguments set by newInstance. Later statuses come from polling every five seconds
 * through getFastParkStatus. Both paths go through setupContent, which sets fastParkStatus and
 * currentCountDownTime. onResume starts the countdown and poll runnables, and onPause removes
 * them. The companion fastParkCoupon is shared by all instances and is only read here.
 */
package com.dradavex.miraplace.fragment.member.smartparking.fastpark

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.api.ApiResultClass
import com.dradavex.miraplace.base.BaseFragment
import com.dradavex.miraplace.base.BaseTabFragment
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.toDurationStringSeparatedByColon
import com.dradavex.miraplace.flurry.Flurry
import com.dradavex.miraplace.fragment.member.GiftDetailFragment

class FastParkBannerFragment : BaseFragment() {

    companion object {
        /**
         * Shared by every banner instance. While it is null, polling skips the request and taps do
         * nothing.
         */
        @JvmStatic
        var fastParkCoupon: ApiResultClass.MiraGiftCouponListResultDataListItem? = null
        private const val REFRESH_INTERVAL = 5000L

        fun newInstance(fastParkStatus: ApiResultClass.FastParkStatusResult) : FastParkBannerFragment {
            val fragment = FastParkBannerFragment()
            val bundle = Bundle()
            bundle.putSerializable("fastParkStatus", fastParkStatus)
            fragment.arguments = bundle
            return fragment
        }
    }

    override val layoutResId: Int = R.layout.layout_fast_park_banner
    private var fastParkStatus: ApiResultClass.FastParkStatusResult? = null
    /**
     * Remaining countdown in milliseconds. Zero means no countdown is shown.
     */
    private var currentCountDownTime = 0L

    private val countDownHandler = Handler()
    private val countDownRunnable = object : Runnable {
        override fun run() {
            // Reposting before the early return keeps the tick alive at one per second. From 2500
            // the value goes to 1500, then 500, and then stays at 500 without the text changing.
            countDownHandler.postDelayed(this, 1000L)
            if (currentCountDownTime < 1000L) return
            currentCountDownTime -= 1000L
            updateCountDownText()
        }
    }

    private val refreshHandler = Handler()
    // Polls the status while a coupon exists and the current status still needs refreshing
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshHandler.postDelayed(this, REFRESH_INTERVAL)
            // A null fastPark or a null flag also stops the request; only an explicit false lets
            // it poll.
            if (fastParkCoupon == null || fastParkStatus?.fastPark?.isNoNeedRefreshStatus != false) return
            getFastParkStatus()
        }
    }

    private lateinit var clRoot: ConstraintLayout
    private lateinit var ivCar: ImageView
    private lateinit var tvLabel: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvContent: TextView

    override fun connectViews(rootView: View) {
        clRoot = rootView.findViewById(R.id.cl_fast_park_banner)
        ivCar = rootView.findViewById(R.id.iv_smart_parking_fast_park_car)
        tvLabel = rootView.findViewById(R.id.tv_smart_parking_fast_park_label)
        tvPoints = rootView.findViewById(R.id.tv_smart_parking_fast_park_points)
        tvContent = rootView.findViewById(R.id.tv_smart_parking_fast_park_banner_content)
    }

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        // A missing argument leaves the banner as inflated until the first poll result arrives.
        arguments?.getSerializable("fastParkStatus")?.let {
            setupContent(it as ApiResultClass.FastParkStatusResult)
        }
    }

    override fun setTextLang() {
        tvLabel.text = getLanguageString("fast_park")
    }

    override fun onResume() {
        super.onResume()
        // onPause removes both runnables and a tick posted by setupContent is cleared here,
        // so each resume leaves exactly one of each.
        if (currentCountDownTime > 1000L) {
            countDownHandler.removeCallbacks(countDownRunnable)
            countDownHandler.postDelayed(countDownRunnable, 1000L)
        }
        // The first poll runs one interval after resuming, not immediately.
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL)
    }

    override fun onPause() {
        countDownHandler.removeCallbacks(countDownRunnable)
        refreshHandler.removeCallbacks(refreshRunnable)
        super.onPause()
    }

    private fun getFastParkStatus() {
        // With no cached member info, the request is still sent with an empty member id.
        val memberId = ApiDataManager.getMemberInfo()?.result?.data?.memberID ?: ""
        // Each successful result is passed back through setupContent, so polling can switch the
        // banner between countdown and message states.
        APIManager.getFastParkStatus(context!!, memberId).subscribe(APIResponseObserver(this) { result: ApiResultClass.FastParkStatusResult ->
            setupContent(result)
        })
    }

    private fun setupContent(fastParkStatus: ApiResultClass.FastParkStatusResult) {
        this.fastParkStatus = fastParkStatus
        // Both conditions are required. In the countdown branch the coupon label, points and car
        // image are left as they were.
        if (fastParkStatus.fastPark?.canStartCountDown() == true && fastParkStatus.fastPark?.countDownTime != null) {
            // The status gives the countdown in seconds; the banner counts milliseconds.
            startCountDown(fastParkStatus.fastPark!!.countDownTime!! * 1000L)
            setOnClickListener()
            return
        }

        // Resetting to zero stops onResume from restarting ticks, and makes any tick still posted
        // only reschedule itself.
        currentCountDownTime = 0L
        tvLabel.text = fastParkCoupon?.name
        fastParkCoupon?.redemptionPt?.let {
            tvPoints.text = getLanguageString("bonus_point_value", it)
        }
        // A message hides the car image. When the message contains %d, the coupon's
        // redemptionPoint is formatted into it.
        if (fastParkStatus.fastPark?.message != null) {
            ivCar.setGone(true)
            val message = fastParkStatus.fastPark!!.message
            tvContent.text =
                if (message?.contains("%d") == true)
                    String.format(fastParkStatus.fastPark!!.message!!, fastParkCoupon?.redemptionPoint)
                else
                    message
            // This replaces the points text set just above whenever a message is shown.
            tvPoints.text = getLanguageString("fast_park_status_pending")
        }
        else {
            ivCar.setGone(false)
        }
        setOnClickListener()
    }

    private fun startCountDown(initialMs: Long) {
        // The text is updated at once so the full time shows before the first tick. Removing
        // pending ticks before posting keeps a single tick chain.
        tvPoints.text = getLanguageString("fast_park_status_ready")
        currentCountDownTime = initialMs
        updateCountDownText()
        countDownHandler.removeCallbacks(countDownRunnable)
        countDownHandler.postDelayed(countDownRunnable, 1000L)
    }

    private fun updateCountDownText() {
        tvContent.text = getLanguageString("fast_park_remaining_time", currentCountDownTime.toDurationStringSeparatedByColon(true, true))

    }

    /**
     * The listener is reattached on every setupContent call; the later assignment replaces the
     * earlier one.
     */
    private fun setOnClickListener() {
        clRoot.setOnClickListener {
            if (fastParkCoupon == null) return@setOnClickListener
            Flurry.logClickEvent("Fast Park", "FastParkBanner")
            // Any fastPark object leads to the reserved detail screen, and a missing one leads to
            // the gift detail screen. Both need a BaseTabFragment parent; otherwise the tap does
            // nothing.
            if (fastParkStatus?.fastPark != null) {
                (parentFragment as? BaseTabFragment).apply {
                    this?.pushFragment(ReservedFastParkDetailFragment.newInstance(Bundle().apply {
                        putString("id", fastParkCoupon?.id)
                        putString("title", fastParkCoupon?.name)
                    }))
                } ?: return@setOnClickListener
            }
            else {
                (parentFragment as? BaseTabFragment).apply {
                    this?.pushFragment(GiftDetailFragment.newInstance(Bundle().apply {
                        putString("id", fastParkCoupon?.id)
                        // Both screens receive the coupon's id and name; the gift screen also gets
                        // the "FP" type, the gift flag and the thumbnail URL.
                        putString("type", "FP")
                        putBoolean("isGift", true)
                        putString("image", fastParkCoupon?.thumburl)
                        putString("title", fastParkCoupon?.name)
                    }))
                } ?: return@setOnClickListener
            }
        }
    }
}

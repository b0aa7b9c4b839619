/*
 * Displays one parking record as a card with a front and a back face. The card shows entry time, a
 * running duration, the fee, redeemed hours and day-parking flags, plus a QR code for car-plate
 * records. The record arrives as a parcelable argument set by newInstance; duringCreateView reads
 * it, fills both faces through updateLayout and, for car-plate records only, wires the taps that
 * flip the card. updateLayout restarts durationTimer, which the fragment pauses and resumes with
 * onPause and onResume. A local broadcast, registered when the view is created and unregistered
 * when it is destroyed, stops the find-my-car scan started by the find-my-car controls.
 */
package com.dradavex.miraplace.fragment.member.smartparking.bill

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.BaseActivity
import com.dradavex.miraplace.base.BaseFragment
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.registerLocalBraodcast
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.setInvisible
import com.dradavex.miraplace.extensions.toDurationStringSeparatedByColon
import com.dradavex.miraplace.extensions.trimDecimalPlaces
import com.dradavex.miraplace.extensions.unregisterLocalBroadcast
import com.dradavex.miraplace.fragment.member.smartparking.FindMyCarBeaconScanner
import com.dradavex.miraplace.libraries.CountingTimer
import com.dradavex.miraplace.model.PGSParkingRecord
import com.dradavex.miraplace.utils.Utility
import com.dradavex.miraplace.widget.ArrowView
import com.dradavex.miraplace.widget.CircularProgressBar
import java.util.EnumMap
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/**
 * Requested width and height of the QR code, passed to the encoder in encodeAsBitmap.
 */
val QRCODE_WIDTH = 500

/**
 * Top-level and mutable, so any change recolours every QR code drawn afterwards; set modules use
 * black and unset ones use white.
 */
var white = Color.WHITE
var black = Color.BLACK

class MyBillParkingRecordFragment : BaseFragment() {

    companion object {
        /**
         * Stores the record under "parkingRecord", the key that duringCreateView and flipToBack
         * read back. A fragment created without these arguments shows no record.
         */
        fun newInstance(parkingRecord: PGSParkingRecord): MyBillParkingRecordFragment {
            val fragment = MyBillParkingRecordFragment()
            val bundle = Bundle()
            bundle.putParcelable("parkingRecord", parkingRecord)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var clHasRecord: ViewGroup
    private lateinit var ivQRCode: ImageView
    private lateinit var ivBack: ImageView
    private lateinit var tvNoRecord: TextView
    private lateinit var tvOctopus: TextView
    private lateinit var tvFindMyCar: TextView
    private lateinit var avFindMyCar: ArrowView
    private lateinit var cpbDuration: CircularProgressBar
    private lateinit var ivPin: ImageView
    private lateinit var ivBg: ImageView
    private lateinit var tvDuration: TextView
    private lateinit var tvDurationLabel: TextView
    private lateinit var tvParkingFee: TextView
    private lateinit var tvParkingFeeLabel: TextView
    private lateinit var tvEntryTime: TextView
    private lateinit var tvEntryTimeLabel: TextView
    private lateinit var tvRedeemHours: TextView
    private lateinit var tvDayParking: TextView
    private lateinit var tvDayParkingBack: TextView
    private lateinit var cvFront: FrameLayout
    private lateinit var cvBack: FrameLayout
    private lateinit var ivParkingQRCode: ImageView

    private lateinit var ivBgBack: ImageView
    private lateinit var tvBackNotes: TextView
    private lateinit var tvEntryTimeBack: TextView
    private lateinit var tvEntryTimeLabelBack: TextView
    private lateinit var tvParkingFeeLabelBack: TextView
    private lateinit var tvParkingFeeBack: TextView
    private lateinit var tvRedeemHoursBack: TextView

    /**
     * Guards both flip methods, so a tap during a flip is ignored. Only the listener on the
     * animation that ends the flip clears it.
     */
    private var isDoingFlipAnimation = false
    /**
     * Stored next to the label text. setOctopusNumber and setCarPlateNumber both write the same
     * TextView, so the last call decides what is shown.
     */
    private var octopusNumber = ""
    private var carPlateNumber = ""

    /**
     * Registered in duringCreateView and unregistered in onDestroyView, so it reacts only while
     * the view exists.
     */
    private val parkingFindMyCarDismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // On this broadcast the fragment dismisses the shared progress dialog and stops the
            // find-my-car scan. It does nothing with the intent itself.
            ProgressDialogSingleton.dismiss(activity)
            findMyCarBeaconScanner.stopScanning()
        }
    }

    /**
     * Set up and started in updateLayout, paused and resumed with the fragment, and stopped before
     * each layout update and when the view is destroyed.
     */
    private val durationTimer = CountingTimer(false)
    /**
     * Started by the find-my-car taps and stopped by the dismiss broadcast and by onDestroyView.
     */
    private val findMyCarBeaconScanner = FindMyCarBeaconScanner()

    override val layoutResId: Int = R.layout.fragment_my_bill_parking_record

    /**
     * updateLayout chooses this template only when the record has no car plate number.
     */
    private fun setOctopusNumber(value: String) {
        octopusNumber = value
        tvOctopus.text = getLanguageString("smart_parking_check_bill_octopus_number", value)
    }

    private fun setCarPlateNumber(value: String) {
        carPlateNumber = value
        tvOctopus.text = getLanguageString("touch_free_car_plate_no", value)
    }

    override fun connectViews(rootView: View) {
        cvFront = rootView.findViewById(R.id.fl_card_front)
        cvBack = rootView.findViewById(R.id.fl_card_back)
        ivParkingQRCode = rootView.findViewById(R.id.iv_check_bill_qrcode)
        ivQRCode = rootView.findViewById(R.id.iv_qrcode)
        ivBack = rootView.findViewById(R.id.iv_back)

        ivBg = rootView.findViewById(R.id.iv_check_bill_bg)
        ivBgBack = rootView.findViewById(R.id.iv_check_bill_bg_back)

        tvBackNotes = rootView.findViewById(R.id.tv_check_bill_back_desp)


        clHasRecord = rootView.findViewById(R.id.cl_check_bill_has_record)
        tvOctopus = rootView.findViewById(R.id.tv_check_bill_car_plate_number)
        tvFindMyCar = rootView.findViewById(R.id.tv_check_bill_find_my_car)
        avFindMyCar = rootView.findViewById(R.id.av_check_bill_find_my_car)
        // The text and the arrow both start the same scan with the host activity.
        tvFindMyCar.setOnClickListener { findMyCarBeaconScanner.findMyCar(activity) }
        avFindMyCar.setOnClickListener { findMyCarBeaconScanner.findMyCar(activity) }
        cpbDuration = rootView.findViewById(R.id.cpb_check_bill_parking_duration)
        ivPin = rootView.findViewById(R.id.iv_check_bill_location_pin)
        tvDurationLabel = rootView.findViewById(R.id.tv_check_bill_parking_duration_label)
        tvDuration = rootView.findViewById(R.id.tv_check_bill_parking_duration)
        tvParkingFeeLabel = rootView.findViewById(R.id.tv_check_bill_accumulated_parking_fee_label)
        tvParkingFee = rootView.findViewById(R.id.tv_check_bill_accumulated_parking_fee)
        tvEntryTimeLabel = rootView.findViewById(R.id.tv_check_bill_entry_time_label)
        tvEntryTime = rootView.findViewById(R.id.tv_check_bill_entry_time)
        tvRedeemHours = rootView.findViewById(R.id.tv_check_bill_redeem_hour_label)
        tvDayParking = rootView.findViewById(R.id.tv_check_bill_day_park_label)

        tvParkingFeeLabelBack = rootView.findViewById(R.id.tv_check_bill_accumulated_parking_fee_label_back)
        tvParkingFeeBack = rootView.findViewById(R.id.tv_check_bill_accumulated_parking_fee_back)
        tvEntryTimeLabelBack = rootView.findViewById(R.id.tv_check_bill_entry_time_label_back)
        tvEntryTimeBack = rootView.findViewById(R.id.tv_check_bill_entry_time_back)
        tvRedeemHoursBack = rootView.findViewById(R.id.tv_check_bill_redeem_hour_label_back)
        tvDayParkingBack = rootView.findViewById(R.id.tv_check_bill_day_park_label_back)

        tvNoRecord = rootView.findViewById(R.id.tv_check_bill_no_record)

    }

    override fun setTextLang() {
        tvFindMyCar.text = getLanguageString("smart_parking_check_bill_find_my_car")
        tvDurationLabel.text = getLanguageString("smart_parking_check_bill_parking_duration_label")
        tvEntryTimeLabel.text = getLanguageString("smart_parking_check_bill_entry_time_label")
        tvParkingFeeLabel.text = getLanguageString("smart_parking_check_bill_one_free_redeemed_hour")
        tvEntryTimeLabelBack.text = getLanguageString("smart_parking_check_bill_entry_time_label")
        tvParkingFeeLabelBack.text = getLanguageString("smart_parking_check_bill_one_free_redeemed_hour")
        tvNoRecord.text = getLanguageString("smart_parking_check_bill_no_record")
        tvBackNotes.text = getLanguageString("my_bill_card_back_desp")
        tvDayParking.text = getLanguageString("day_parking_applied")
        tvDayParkingBack.text = getLanguageString("day_parking_applied")


    }

    @SuppressLint("SetTextI18n")
    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {

        // Both faces get the same background with 14.dp() rounded corners, so the front and back
        // match during a flip.
        Glide.with(this)
                .load(R.drawable.parking_duration_bg)
                .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(14.dp(), 0)))
                .into(ivBg)

        Glide.with(this)
                .load(R.drawable.parking_duration_bg)
                .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(14.dp(), 0)))
                .into(ivBgBack)


        // If the argument or the record is missing, both the layout update and the flip listeners
        // are skipped, and the card stays as inflated.
        val parkingRecord = arguments?.getParcelable<PGSParkingRecord>("parkingRecord")
        parkingRecord?.also {
            updateLayout(it)
            // only if it is carpark user can turn to back
            if (it.carPlateNumber != null) {
                // The front QR icon flips the card to the back, and the back arrow flips it to the
                // front. Records without a car plate get neither listener, and updateLayout also
                // hides the QR icon for them.
                ivQRCode.setOnClickListener {
                    flipToBack()
                }

                ivBack.setOnClickListener {
                    flipFromBack()
                }
            }
        }

        // register pgs find my car dismiss broadcast
        registerLocalBraodcast(parkingFindMyCarDismissReceiver, "parking_find_my_car_dismiss")


        (activity as BaseActivity).toggleBrightness(false)
    }

    /**
     * Undoes the setup done in duringCreateView. It stops any scan, unregisters the receiver,
     * stops the timer and calls toggleBrightness(false), all before the base class tears down the
     * view.
     */
    override fun onDestroyView() {
        findMyCarBeaconScanner.stopScanning()

        // unregister pgs find my car dismiss broadcastreceiver
        unregisterLocalBroadcast(parkingFindMyCarDismissReceiver)

        durationTimer.stop()

        (activity as BaseActivity).toggleBrightness(false)

        super.onDestroyView()
    }


    override fun onResume() {
        super.onResume()

        // Paired with pauseCallback in onPause, so timer callbacks run only between onResume and
        // onPause.
        durationTimer.resumeCallback()

    }

    override fun onPause() {

        durationTimer.pauseCallback()

        super.onPause()

    }

    /**
     * Fills both card faces from one record, giving the front and back views the same text and
     * visibility so the flip shows matching data. When isCarParked is false, only the no-record
     * text changes and the other fields keep their earlier values. animate applies only to the
     * first progress update; timer ticks always set the ring without animation.
     */
    @SuppressLint("SetTextI18n")
    private fun updateLayout(parkingRecord: PGSParkingRecord, animate: Boolean = true) {

        // reset and stop the duration timer
        durationTimer.stop()

        // The QR icon is the only way to flip to the back, and it is gone for records without a
        // car plate.
        ivQRCode.setGone(parkingRecord.carPlateNumber == null)

        if (parkingRecord.isCarParked)
        {
            clHasRecord.setInvisible(false)
            tvNoRecord.setInvisible(true)

            // also returns the non-null plate, so the elvis branch runs only when the plate is
            // null. If the octopus number is also missing, the template is shown with an empty
            // value.
            parkingRecord.carPlateNumber?.also {
                setCarPlateNumber(it)
            } ?: setOctopusNumber(parkingRecord.octopusNumber?:"")

            tvEntryTime.text = parkingRecord.entryTime?:""
            // Each back value is copied from its front view after the front is set, so the two
            // always match.
            tvEntryTimeBack.text = tvEntryTime.text

            // With no duration, the text and ring keep their values, and the timer stays stopped
            // from the reset above.
            parkingRecord.parkingDuration?.also {
                tvDuration.text = it.toDurationStringSeparatedByColon(true, true)

                // The first ring position comes from the record; later positions are computed from
                // each tick value.
                cpbDuration.setProgress(parkingRecord.parkingDurationProgressPerHour, animate, true)

                // start timer for parking duration circular progress bar
                durationTimer.setup(it, onTick = {
                    tvDuration.text = it.toDurationStringSeparatedByColon(true, true)

                    cpbDuration.setProgress((it % 3600000L).toFloat() / 3600000, animate = false, force = false)
                })
                // Each tick sets the ring to the tick value's remainder over 3,600,000, divided by
                // 3,600,000. For example, 5,400,000 leaves 1,800,000 and gives 0.5, so the ring
                // refills every 3,600,000.
                durationTimer.start()
            }

            // The currency prefix comes from the language strings, and the fee text passes through
            // trimDecimalPlaces before being copied to the back.
            tvParkingFee.text = "${getLanguageString("hk_dollar")}${parkingRecord.parkingFee?.toString()?.trimDecimalPlaces()}"
            tvParkingFeeBack.text = tvParkingFee.text

            // Day-parking labels on both faces show only when isDayPark is true.
            tvDayParking.setGone(!parkingRecord.isDayPark)
            tvDayParkingBack.setGone(!parkingRecord.isDayPark)

            // Zero or negative redeemed hours hide both labels; otherwise the count is formatted
            // into both.
            if (parkingRecord.redeemedHours > 0) {
                tvRedeemHours.text = getLanguageString("redeemed_number_of_free_parking", parkingRecord.redeemedHours)
                tvRedeemHoursBack.text = tvRedeemHours.text
                tvRedeemHours.setGone(false)
                tvRedeemHoursBack.setGone(false)
            } else {
                tvRedeemHours.setGone(true)
                tvRedeemHoursBack.setGone(true)
            }

            // show qr code only when parking with car
            if (parkingRecord.carPlateNumber != null) {

                // generate qr code string
                val qrCodeStr = parkingRecord.getEncryptedQRCode()?:""

                // The QR image is drawn here and drawn again in flipToBack. If encoding fails, the
                // bitmap is null and the image view is left empty.
                val bitmap = encodeAsBitmap(qrCodeStr)
                ivParkingQRCode.setImageBitmap(bitmap)
            }

        }
        else
        {
            // clHasRecord and tvNoRecord always receive opposite setInvisible flags in the two
            // branches.
            clHasRecord.setInvisible(true)
            tvNoRecord.setInvisible(false)
        }
    }

    /**
     * Encodes str as a QR code with a one-module margin and copies it pixel by pixel into an
     * ARGB_8888 bitmap. Any exception, including WriterException, is caught and printed, so
     * callers get null instead of an exception.
     */
    @Throws(WriterException::class)
    fun encodeAsBitmap(str: String): Bitmap? {
        var bitmap: Bitmap? = null
        val result: BitMatrix
        try {

            val hintsMap = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            hintsMap[EncodeHintType.MARGIN] = 1
            result = MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, QRCODE_WIDTH, QRCODE_WIDTH, hintsMap)
            val w = result.width
            val h = result.height
            // Row-major layout: pixel (x, y) goes to index y * w + x, so with w = 500 the pixel
            // (3, 2) is at index 1003.
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val offset = y * w
                for (x in 0 until w) {
                    pixels[offset + x] = if (result.get(x, y)) black else white
                }
            }
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, 500, 0, 0, w, h)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }


    /**
     * Regenerates the QR code from the argument record, then plays card_flip_left_in on the back
     * face and card_flip_left_out on the front face together. The back face is made visible first
     * so it can be seen turning in. Only the front animation's listener ends the flip, on end or
     * on cancel: it sets the final visibility, clears the guard and leaves toggleBrightness(true)
     * applied.
     */
    private fun flipToBack() {
        if (isDoingFlipAnimation) return
        isDoingFlipAnimation = true

        // generate qr code string
        val parkingRecord = arguments?.getParcelable<PGSParkingRecord>("parkingRecord")
        parkingRecord?.also {

            val qrCodeStr = it.getEncryptedQRCode()?:""

            val bitmap = encodeAsBitmap(qrCodeStr)
            ivParkingQRCode.setImageBitmap(bitmap)
        }

        cvBack.visibility = View.VISIBLE
        val flipOutAnimatorSet = AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in) as AnimatorSet
        flipOutAnimatorSet.setTarget(cvBack)
        flipOutAnimatorSet.start()

        val flipInAnimatorSet = AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_out) as AnimatorSet
        flipInAnimatorSet.setTarget(cvFront)
        flipInAnimatorSet.start()
        flipInAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                isDoingFlipAnimation = false
                cvBack.visibility = View.VISIBLE
                cvFront.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                isDoingFlipAnimation = false
                cvBack.visibility = View.VISIBLE
                cvFront.visibility = View.INVISIBLE
            }
        })

        (activity as BaseActivity).toggleBrightness(true)
    }

    /**
     * Mirrors flipToBack with the right-hand animators: the front face is shown and animated in
     * while the back animates out, and the back animation's listener finishes the flip. It also
     * hides the soft keyboard and calls toggleBrightness(false), reversing the true set by
     * flipToBack.
     */
    private fun flipFromBack() {
        if (isDoingFlipAnimation) return
        Utility.hideSoftKeyboard(activity)

        isDoingFlipAnimation = true
        cvFront.visibility = View.VISIBLE
        val flipInAnimatorSet = AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_in) as AnimatorSet
        flipInAnimatorSet.setTarget(cvFront)
        flipInAnimatorSet.start()

        val flipOutAnimatorSet = AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_out) as AnimatorSet
        flipOutAnimatorSet.setTarget(cvBack)
        flipOutAnimatorSet.start()
        flipOutAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                isDoingFlipAnimation = false
                cvFront.visibility = View.VISIBLE
                cvBack.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                isDoingFlipAnimation = false
                cvFront.visibility = View.VISIBLE
                cvBack.visibility = View.INVISIBLE
            }
        })

        (activity as BaseActivity).toggleBrightness(false)
    }
}

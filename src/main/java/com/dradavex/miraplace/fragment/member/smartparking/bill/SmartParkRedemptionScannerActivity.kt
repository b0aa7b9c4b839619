/*
 * Scans barcodes with the camera and sends each new code, together with the id of the parking
 * record passed in the starting intent under "bill", to redeem it against that record. onResume
 * gates scanning: the camera resumes only for a logged-in, active member with camera permission;
 * otherwise an alert closes the screen or permission is requested. Each new code pauses the
 * camera. The camera stays paused until the server reply either closes the screen or an alert's
 * confirm button resumes it for another scan.
 */
package com.dradavex.miraplace.fragment.member.smartparking.bill

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.zxing.ResultPoint
import com.dradavex.miraplace.Language
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.api.ConnectionManager
import com.dradavex.miraplace.base.BaseActivity
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.isCameraGranted
import com.dradavex.miraplace.model.PGSParkingRecord
import com.dradavex.miraplace.utils.Utility
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView

class SmartParkRedemptionScannerActivity : BaseActivity() {

    override val layoutRes = R.layout.activity_smart_park_redemption_scanner

    private lateinit var pb: ProgressBar
    private lateinit var ivClose: ImageView

    lateinit var cameraView : BarcodeView
    /**
     * Holds the last code handled. The continuous decoder reports the same barcode many times, so
     * a code equal to this one is ignored and only one request goes out per distinct code.
     */
    var lastScanResult = ""

    private var bill: PGSParkingRecord? = null

    override fun setTextLang() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cameraView = findViewById(R.id.bv_scanner)
        pb = findViewById(R.id.pb)
        ivClose = findViewById(R.id.iv_close)

        val bundle = intent.extras
        // The intent must carry a PGSParkingRecord under "bill", and a missing extras bundle
        // throws here. The record's id is later sent as the first argument of the redemption.
        bill = bundle!!.getSerializable("bill") as PGSParkingRecord

        cameraView.decodeContinuous(object: BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                val code = result.text
                if(code != null && code != lastScanResult) {
                    lastScanResult = code
                    bill?.let {
                        // If the record has no id, nothing is sent and the camera keeps decoding.
                        // Otherwise the camera is paused before the request so no further
                        // callbacks arrive while it runs.
                        it.id?.let { epanNo ->
                            cameraView.pause()
                            doRedeemCoupon(epanNo, lastScanResult)
                        }
                    }
                }
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {

            }
        })

        ivClose.setOnClickListener { finish() }
    }

    private var mGravitasLogCouponRedemptionTask: ConnectionManager.GravitasLogCouponRedemptionTask? = null

    private var mRedeemCouponTask: ConnectionManager.RedeemCouponTask? = null

    override fun onDestroy() {
        super.onDestroy()
        mGravitasLogCouponRedemptionTask?.cancel(true)
        mRedeemCouponTask?.cancel(true)
    }

    override fun onResume() {
        super.onResume()

        // Membership is rechecked on every resume, before the camera is touched. Both alert
        // branches return early, which leaves the camera paused from onPause, and their confirm
        // button closes the screen.
        if(ApiDataManager.getMemberInfo() == null) {
            Utility.showAlert(this, null, Language.getString("qrcode_login_required_msg", this), Language.getString("confirm", this), null,
                    { dialog, _ ->
                        dialog.dismiss()
                        this.finish()
                    },
                    null, false)
            return
        }
        else
            if(ApiDataManager.getMemberInfo() != null && !ApiDataManager.getMemberInfo().result.data.isStatusActive()) {
                Utility.showAlert(this, null, Language.getString("qrcode_member_not_activate", this), Language.getString("confirm", this), null,
                        { dialog, _ ->
                            dialog.dismiss()
                            this.finish()
                        },
                        null, false)
                return
            }

        // Without permission the camera stays paused and the permission request is started
        // instead.
        if(isCameraGranted()) {
            cameraView.resume()
        } else {
            askForCameraPermission()
        }
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the resume in onResume so the camera only runs while the screen is in the
        // foreground.
        cameraView.pause()
    }

    private fun doRedeemCoupon(epanNo: String, qrCode: String) {
        // The progress dialog is dismissed first thing in the reply callback, before the result is
        // examined.
        ProgressDialogSingleton.show(this)

        APIManager.updateParkingRecord(epanNo, qrCode)
            .subscribe(APIResponseObserver(this) {
                ProgressDialogSingleton.dismiss(this)
                // A reply of 1 means the redemption succeeded and the screen closes. Any other
                // value shows an alert whose button resumes the camera.
                if(it == 1) {
                    finish()
                } else {
                    var msg = ""
                    // The default text takes the code as an argument, so an unlisted value such as
                    // -5 still gets a message. The when below replaces it for known codes: 0 and
                    // -1 give the invalid text, -2 the used text and -3 the expired text.
                    msg = getLanguageString("redeem_free_parking_barcode_error", it)?: ""
                    when(it) {
                        0, -1 -> {
                            msg = getLanguageString("redeem_free_parking_invalid_barcode")?: ""
                        }
                        -2 -> {
                            msg = getLanguageString("redeem_free_parking_used_barcode")?: ""
                        }
                        -3 -> {
                            msg = getLanguageString("redeem_free_parking_expired_barcode")?: ""
                        }
                    }

                    // "Yes" is used only when no language string is found for the button.
                    BaseAlertDialog.Builder(context, msg).setPositiveButtonText(getLanguageString("yes") ?: "Yes")
                        .setPositiveAction { cameraView.resume() }
                        .build()
                        .show()
                }
            })
    }
}

/*
 * Scans QR codes continuously and sends each newly read code as a redemption request for the
 * coupon item passed in the launching intent. onResume controls the camera. With no member info,
 * or with an inactive member, it shows a non-cancelable alert that finishes the activity.
 * Otherwise it resumes the camera or asks for camera permission. When a redemption completes, any
 * non-empty message appears in a dialog that finishes the activity on dismissal, and a second
 * request logs the outcome.
 */
package com.dradavex.miraplace.activity

import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import com.google.zxing.ResultPoint
import com.dradavex.miraplace.Language
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.api.ApiResultClass
import com.dradavex.miraplace.api.ConnectionManager
import com.dradavex.miraplace.base.BaseActivity
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.extensions.isCameraGranted
import com.dradavex.miraplace.utils.Utility
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView

class QRCodeScannerActivity : BaseActivity() {

    override val layoutRes: Int
        get() = R.layout.activity_qrcode_camera

    private lateinit var cameraView: BarcodeView
    private lateinit var pb: ProgressBar
    /**
     * Set in onCreate from the intent extra. Its id, name and tenant_code feed both the redemption
     * and the logging parameters.
     */
    private var item: ApiResultClass.MiraGiftCouponListResultDataListItem? = null
    /**
     * Holds the last code sent for redemption. Repeated frames of the same code then trigger only
     * one request, while a different code replaces it and triggers a new one.
     */
    var lastScanResult: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cameraView = findViewById(R.id.bv_scanner)
        pb = findViewById(R.id.pb)
        // The launching intent must carry extras. Without them the `!!` throws, and the cast fails
        // if the stored value is not this item type.
        val _item = intent.extras!!.getSerializable("MiraGiftCouponListResultDataListItem") as ApiResultClass.MiraGiftCouponListResultDataListItem
        item = _item
        cameraView.decodeContinuous(object : BarcodeCallback {

            override fun barcodeResult(result: BarcodeResult) {
                if (result.text != null && result.text != lastScanResult) {
                    lastScanResult = result.text;
                    doRedeemCoupon(lastScanResult)
                }
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
            }
        })
    }

    override fun setTextLang() {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending redemption and logging requests when the screen is destroyed.
        mGravitasLogCouponRedemptionTask?.cancel(true)
        mRedeemCouponTask?.cancel(true)
    }

    override fun onResume() {
        super.onResume()

        // The checks run in order: missing member info first, then inactive status, and only then
        // the camera. The camera is never resumed while either alert is shown.
        when {
            ApiDataManager.getMemberInfo() == null -> {
                Utility.showAlert(this,
                        null,
                        Language.getString("qrcode_login_required_msg", this),
                        Language.getString("confirm", this),
                        null,
                        DialogInterface.OnClickListener { p0, p1 -> p0.dismiss();finish() },
                        null,
                        false)
            }
            ApiDataManager.getMemberInfo() != null && !ApiDataManager.getMemberInfo().result.data.isStatusActive() -> {
                Utility.showAlert(this,
                        null,
                        Language.getString("qrcode_member_not_activate", this),
                        Language.getString("confirm", this),
                        null,
                        DialogInterface.OnClickListener { p0, p1 -> p0.dismiss();finish() },
                        null,
                        false)
            }
            this.isCameraGranted() -> cameraView.resume()
            else -> this.askForCameraPermission()
        }
    }

    override fun onPause() {
        super.onPause()
        cameraView.pause()
    }

    private var mRedeemCouponTask: ConnectionManager.RedeemCouponTask? = null

    private fun doRedeemCoupon(code: String) {
        // Cancels a still-pending redemption before starting one for the newly scanned code.
        mRedeemCouponTask?.cancel(true)
        mRedeemCouponTask = object : ConnectionManager.RedeemCouponTask(ApiResultClass.MiraRedeemCouponParams(this, code, item?.id)) {
            override fun onPostExecute(result: ApiResultClass.BaseMiraResult?) {
                super.onPostExecute(result)
                // A null result or an empty message shows no dialog. The logging request below
                // still runs in both cases.
                result?.msg?.let {
                    if (it.isNotEmpty())
                        showDialogOnlyWhenResumed(BaseAlertDialog.Builder(this@QRCodeScannerActivity, it)
                                .cancelExecuteDismiss()
                                .setDismissAction { this@QRCodeScannerActivity.finish() }
                                .build())
                }
                doGravitasLogCouponRedemption(result)
            }
        }
        // Passes the progress bar to the task before starting it.
        mRedeemCouponTask?.run { setProgressBar(pb);execute() }
    }

    private var mGravitasLogCouponRedemptionTask: ConnectionManager.GravitasLogCouponRedemptionTask? = null

    private fun doGravitasLogCouponRedemption(result: ApiResultClass.BaseMiraResult?) {
        mGravitasLogCouponRedemptionTask?.cancel(true)
        // The outcome field is "1" only when result.success is true, so a null result or a failure
        // both give "0". The shop name falls back to "" when no shop matches tenant_code.
        val param = ApiResultClass.GravitasCouponRedemptionParams(
                Preferences.getUDID(this),
                ApiDataManager.getMemberInfo().result.data.memberID,
                item?.id,
                item?.name,
                if (ApiDataManager.getShopNames(item?.tenant_code) == null) "" else ApiDataManager.getShopNames(item?.tenant_code)!!.name_en,
                if (result?.success == true) "1" else "0"
        )
        mGravitasLogCouponRedemptionTask = object : ConnectionManager.GravitasLogCouponRedemptionTask(param) {
            override fun onPostExecute(strResult: String?) {
                super.onPostExecute(strResult)
            }
        }
        mGravitasLogCouponRedemptionTask?.execute()
    }

}

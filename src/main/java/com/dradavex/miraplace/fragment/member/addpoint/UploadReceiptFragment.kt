/*
 * Collects the photos a shop requires and submits them. Each tap on an image slot starts
 * CameraActivity; the returned shot is copied into that slot's cache file and shown as a
 * thumbnail, and the submit button is enabled once the receipt, and the bank slip if required, are
 * present. Submitting asks for confirmation, then requestUploadReceipt gets a request ID and key
 * for the shop, which flatMap hands to uploadReceipt with the images. photos lives on the
 * fragment, not the view, so shots already taken survive a recreated view and are shown again.
 */
package com.dradavex.miraplace.fragment.member.addpoint

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.activity.CameraActivity
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.setHtml
import java.io.File

/**
 * Takes the receipt photo (and the bank slip photo when the shop asks for two images) with
 * CameraActivity, then sends them for the shop chosen in SelectShopFragment.
 */
class UploadReceiptFragment : BaseAutoLogoutTabFragment() {
    override val layoutResId = R.layout.fragment_upload_receipt

    private lateinit var pb: ProgressBar
    private lateinit var tvShopName: TextView
    private lateinit var tvRemarks: TextView
    private lateinit var tvImageRemarks: TextView
    private lateinit var ivReceipt: ImageView
    private lateinit var ivBankslip: ImageView
    private lateinit var tvReceipt: TextView
    private lateinit var tvBankslip: TextView
    private lateinit var tvSubmit: TextView

    // One file per slot: CameraActivity writes every shot to the same file, so each is copied.
    private val photos = arrayOfNulls<File>(2)

    /**
     * Bundle.getInt returns 0 for a missing key, and the missing-arguments case also gives 0.
     */
    private val shopId get() = arguments?.getInt("shopId") ?: 0
    // The shop's "imageno": a second image is the bank slip.
    private val needBankslip get() = (arguments?.getInt("imageRequired") ?: 0) > 1

    /**
     * Assigns every lateinit view; reading one before this runs throws
     * UninitializedPropertyAccessException.
     */
    override fun connectViews(rootView: View) {
        pb = rootView.findViewById(R.id.pb)
        tvShopName = rootView.findViewById(R.id.tv_upload_receipt_shop_name)
        tvRemarks = rootView.findViewById(R.id.tv_upload_receipt_remarks)
        tvImageRemarks = rootView.findViewById(R.id.tv_upload_receipt_image_remarks)
        ivReceipt = rootView.findViewById(R.id.iv_upload_receipt_receipt)
        ivBankslip = rootView.findViewById(R.id.iv_upload_receipt_bankslip)
        tvReceipt = rootView.findViewById(R.id.tv_upload_receipt_receipt)
        tvBankslip = rootView.findViewById(R.id.tv_upload_receipt_bankslip)
        tvSubmit = rootView.findViewById(R.id.tv_upload_receipt_submit)
    }

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.duringCreateView(rootView, savedInstanceState)
        // Slot 0 is the receipt and slot 1 the bank slip, matching the photos indices and the
        // request codes below.
        ivReceipt.setOnClickListener { takePhoto(0) }
        ivBankslip.setOnClickListener { takePhoto(1) }
        tvSubmit.setOnClickListener { confirmUpload() }
        ivBankslip.setGone(!needBankslip)
        tvBankslip.setGone(!needBankslip)
        photos.forEachIndexed { i, file -> file?.let { showPhoto(i, it) } }
        updateSubmitButton()
    }

    override fun setTextLang() {
        val membershipText = MiraApplication.getMembershipText()
        tvShopName.text = arguments?.getString("name")
        tvRemarks.setHtml(membershipText?.uploadReceiptRemarks ?: "")
        tvImageRemarks.setHtml(membershipText?.uploadReceiptImageRemarks ?: "")
        tvReceipt.text = getLanguageString("upload_receipt_receipt_photo")
        tvBankslip.text = getLanguageString("upload_receipt_bankslip_photo")
        tvSubmit.text = getLanguageString("submit")
    }

    override fun toolbarTitle(): String? = getLanguageString("upload_receipt_title")

    private fun takePhoto(slot: Int) {
        val intent = Intent(context, CameraActivity::class.java)
        intent.putExtra("isReceipt", slot == 0)
        // Request code 2001 is for the receipt and 2002 for the bank slip; onActivityResult
        // subtracts REQUEST_PHOTO to get the slot back.
        startActivityForResult(intent, REQUEST_PHOTO + slot)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val slot = requestCode - REQUEST_PHOTO
        // Any other request code lands outside 0..1 (e.g. 100 gives -1901), and a cancelled shot
        // is not RESULT_OK; both are ignored.
        if (slot !in photos.indices || resultCode != Activity.RESULT_OK) return
        val shot = data?.getSerializableExtra("filePath") as? File ?: return
        // Overwriting lets a retake replace the slot's earlier copy; copyTo throws if the shot
        // file is gone.
        val file = shot.copyTo(File(requireContext().cacheDir, "receipt_$slot.jpg"), true)
        photos[slot] = file
        // The result can arrive while the view is gone; the file is still kept, and
        // duringCreateView shows it later.
        if (view != null) {
            showPhoto(slot, file)
            updateSubmitButton()
        }
    }

    private fun showPhoto(slot: Int, file: File) {
        // Decodes at a quarter of each side, e.g. a 4000x3000 shot becomes 1000x750, enough for
        // the preview; the full-size file stays in photos.
        val options = BitmapFactory.Options().apply { inSampleSize = 4 }
        (if (slot == 0) ivReceipt else ivBankslip).setImageBitmap(BitmapFactory.decodeFile(file.path, options))
    }

    /**
     * Example: with imageRequired 2 both slots must be filled; with 1 or 0, the receipt alone is
     * enough.
     */
    private fun readyToUpload() = photos[0] != null && (!needBankslip || photos[1] != null)

    private fun updateSubmitButton() {
        tvSubmit.isEnabled = readyToUpload()
        tvSubmit.alpha = if (tvSubmit.isEnabled) 1f else 0.5f
    }

    private fun confirmUpload() {
        // Checked again so no path reaches the dialog without the required photos.
        if (!readyToUpload()) return
        BaseAlertDialog.Builder(requireContext(), MiraApplication.getMembershipText()?.confirmUploadReceipt
                ?: getLanguageString("upload_receipt_confirm") ?: "")
                .hasNegativeButton()
                .setPositiveAction { upload() }
                .build().show()
    }

    private fun upload() {
        // filterNotNull keeps index order, so the receipt comes before the bank slip.
        val images = ArrayList(photos.filterNotNull())
        val bankslip = if (needBankslip) 1 else 0
        // A null requestID or requestKey is sent as 0 or "" rather than stopping the chain.
        APIManager.requestUploadReceipt(requireContext(), shopId)
                .flatMap { APIManager.uploadReceipt(it.requestID ?: 0, it.requestKey ?: "", bankslip, images) }
                .subscribe(APIResponseObserver(this, pb, true) { result ->
                    BaseAlertDialog.Builder(requireContext(), result.name(MiraApplication.currentLanguage) ?: "")
                            .setDismissAction {
                                // An accepted receipt ends the flow: back to the shop list.
                                if (result.accepted == 1) popThisFragment()
                            }
                            .build().show()
                })
    }

    companion object {
        private const val REQUEST_PHOTO = 2001

        @JvmStatic
        fun newInstance(bundle: Bundle?): UploadReceiptFragment {
            val fragment = UploadReceiptFragment()
            // An empty bundle keeps arguments non-null, so the getters fall back to their
            // defaults.
            fragment.arguments = bundle ?: Bundle()
            return fragment
        }
    }
}

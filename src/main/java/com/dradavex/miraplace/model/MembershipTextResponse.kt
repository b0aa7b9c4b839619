/*
 * Gson model for the membership screen's text and images: benefit HTML and key visuals for VIP and
 * normal members, the receipt-upload remarks and confirmation text, and a promotion banner with
 * its position.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and has no default, so callers must handle any key missing from the
 * JSON; property names differ from the JSON keys, so a rename must keep the SerializedName values.
 */
data class MembershipTextResponse(
        @SerializedName("vip_benefit_key_visual")
        var vipBenefitKeyVisualURL: String?,
        @SerializedName("benefit_key_visual")
        var benefitKeyVisualURL: String?,
        @SerializedName("benefits_vip")
        var benefitHTML_VIP: String?,
        @SerializedName("benefits_normal")
        var benefitHTML_normal: String?,
        @SerializedName("gift_vip_only")
        var giftVIPonlyLabel: String?,
        @SerializedName("submit_receipt_shop_remarks")
        var selectShopRemarks: String?,
        @SerializedName("submit_receipt_remarks")
        var uploadReceiptRemarks: String?,
        @SerializedName("confirm_submit_receipt")
        var confirmUploadReceipt: String?,
        @SerializedName("promotion_banner")
        var bannerImageURL: String?,
        @SerializedName("upload_receipt_select_image_remarks")
        var uploadReceiptImageRemarks: String?,
        @SerializedName("promotion_banner_position")
        var bannerPosition: String?
)

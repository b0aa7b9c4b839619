/*
 * Declares the Retrofit calls to the LBMS backend, each posted to the base URL itself. Every JSON
 * call takes a BaseLBMSRequest<Any> body, so any payload type compiles here and the converter
 * decides how it is written. Results come back either as ApiResultClass types or wrapped in
 * BaseLBMSResponse. uploadReceipt is the one multipart call.
 */
package com.dradavex.miraplace.api

import com.dradavex.miraplace.model.BaseLBMSRequest
import com.dradavex.miraplace.model.BaseLBMSResponse
import com.dradavex.miraplace.model.DefaultCardRequest
import com.dradavex.miraplace.model.GetGiftCouponDetailRequest
import com.dradavex.miraplace.model.GetGiftCouponListRequest
import com.dradavex.miraplace.model.LBMSGetOctopusResponse
import com.dradavex.miraplace.model.LBMSGetShopListResponse
import com.dradavex.miraplace.model.LBMSLanguageOnlyRequest
import com.dradavex.miraplace.model.LBMSRequestReceiptUploadRequest
import com.dradavex.miraplace.model.LBMSRequestUploadReceiptResponse
import com.dradavex.miraplace.model.LBMSUploadReceiptResponse
import com.dradavex.miraplace.model.LoginLBMSRequest
import com.dradavex.miraplace.model.OctopusNumberRequest
import com.dradavex.miraplace.model.RedeemParkingCouponRequest
import com.dradavex.miraplace.model.TouchFreeStatusRequest
import com.dradavex.miraplace.model.UpdateMemberProfileRequest

import io.reactivex.Observable

import java.util.ArrayList

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface LBMSAPI {

    @POST("./")
    fun login(
        @Body baseRequest: BaseLBMSRequest<Any>
    ):Observable<ApiResultClass.MiraMemberResult>

    @POST("./")
    fun updateMemberProfile(
        @Body baseRequest: BaseLBMSRequest<Any>
    ):Observable<ApiResultClass.MiraMemberResult>

    /**
     * Detail and list both parse into MiraGiftCouponListResult, so a detail response is read
     * through the list result type.
     */
    @POST("./")
    fun getGiftCouponDetail(
        @Body baseRequest: BaseLBMSRequest<Any>
    ): Observable<ApiResultClass.MiraGiftCouponListResult>

    @POST("./")
    fun getGiftCouponList(
        @Body baseRequest: BaseLBMSRequest<Any>
    ): Observable<ApiResultClass.MiraGiftCouponListResult>

    @POST("./")
    fun updateOctopusNumber(
        @Body baseRequest: BaseLBMSRequest<Any>
    ):Observable<BaseLBMSResponse<Any>>

    @POST("./")
    fun getShopList(
        @Body baseRequest: BaseLBMSRequest<Any>
    ):Observable<BaseLBMSResponse<LBMSGetShopListResponse>>

    @POST("./")
    fun getOctopusNumber(
        @Body baseRequest: BaseLBMSRequest<Any>
    ):Observable<BaseLBMSResponse<LBMSGetOctopusResponse>>

    @POST("./")
    fun redeemParking(
        @Body baseRequest: BaseLBMSRequest<Any>
    ):Observable<BaseLBMSResponse<Any>>

    @POST("./")
    fun requestReceiptUpload(
        @Body baseRequest: BaseLBMSRequest<Any>
    ):Observable<BaseLBMSResponse<LBMSRequestUploadReceiptResponse>>

    /**
     * Each named RequestBody becomes a form-data part called request_id, request_key, filetype or
     * bankslip and keeps its own media type. The files list has no part name, so every
     * MultipartBody.Part in it must already carry its own Content-Disposition header. The parts go
     * out in list order.
     */
    @Multipart
    @POST("./")
    fun uploadReceipt(
        @Part("request_id")id: RequestBody,
        @Part("request_key")key: RequestBody,
        @Part("filetype")fileType: RequestBody,
        @Part("bankslip")slipNumber: RequestBody,
        @Part files: ArrayList<MultipartBody.Part>
    ):Observable<BaseLBMSResponse<LBMSUploadReceiptResponse>>

    /**
     * setDefaultCard and updateTouchFreeStatus both return BaseLBMSResponse<Any>, leaving any data
     * untyped.
     */
    @POST("./")
    fun setDefaultCard(@Body request: BaseLBMSRequest<Any>): Observable<BaseLBMSResponse<Any>>

    @POST("./")
    fun updateTouchFreeStatus(@Body request: BaseLBMSRequest<Any>): Observable<BaseLBMSResponse<Any>>
}

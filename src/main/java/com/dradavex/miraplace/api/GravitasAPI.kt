/*
 * Declares the Retrofit calls to the Gravitas backend. Every call posts to the base URL itself
 * ("./"), so the backend tells requests apart by the cmd value and not by path. Most calls are
 * form-encoded and send each argument as a named field such as uuid, authKey or lang. The last
 * four instead take an EncryptedGravitasRequest as the whole body and leave its encoding to the
 * configured converter. Each call returns an RxJava 2 Observable that issues the request when
 * subscribed.
 */
package com.dradavex.miraplace.api

import com.dradavex.miraplace.model.BaseGravitasResponse
import com.dradavex.miraplace.model.CreditCardPayResponse
import com.dradavex.miraplace.model.DeleteCreditCardResponse
import com.dradavex.miraplace.model.EncryptedGravitasRequest
import com.dradavex.miraplace.model.GetSmartParkPaymentInfoResponse
import com.dradavex.miraplace.model.LoginResponse
import com.dradavex.miraplace.model.MembershipTextResponse
import com.dradavex.miraplace.model.MultipleCreditCardResponse
import com.dradavex.miraplace.model.PGSTokenResponse
import com.dradavex.miraplace.model.SmartParkExtendStatusResponse
import com.dradavex.miraplace.model.SmartParkStatusResponse
import com.dradavex.miraplace.model.SmartParkingStaticInfoResponse
import com.dradavex.miraplace.model.SmartParkingTutorialResponse
import com.dradavex.miraplace.model.TrafficNewsResponse
import com.dradavex.miraplace.model.VIPParkingInfoResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface GravitasAPI {

    /**
     * This form-encoded overload sends tokenID, token and authKey as plain fields, and its
     * deprecation message points to the EncryptedGravitasRequest overload below. The two overloads
     * can coexist because their parameter lists differ.
     */
    @POST("./")
    @FormUrlEncoded
    @Deprecated("Use encrypted version instead")
    fun deleteCreditCard(@Field("cmd") cmd: String, @Field("uuid") uuid: String,
                         @Field("tokenID") tokenID: String, @Field("token") token: String, @Field("authKey") authKey: String): Observable<DeleteCreditCardResponse>

    @POST("./")
    @FormUrlEncoded
    fun getTrafficNews(@Field("cmd") cmd: String, @Field("uuid") uuid: String): Observable<TrafficNewsResponse>

    @POST("./")
    @FormUrlEncoded
    fun getCRSToken(@Field("cmd") cmd: String, @Field("uuid") uuid: String,
                    @Field("authKey") authKey: String): Observable<LoginResponse>

    @POST("./")
    @FormUrlEncoded
    fun login(@Field("cmd") cmd: String, @Field("uuid") uuid: String, @Field("memberID") memberId: String,
              @Field("mobile") mobile: String, @Field("title") salutation: String, @Field("familyName") familyName: String): Observable<LoginResponse>


    /**
     * parkingRecordId is sent as reserveID and crsToken as crsAccessToken. amount and extHours
     * travel as strings, so any number formatting is the caller's job.
     */
    @POST("./")
    @FormUrlEncoded
    fun payThroughCreditCard(
        @Field("cmd") cmd: String, @Field("uuid") uuid: String, @Field("token") token: String,
        @Field("amount") amount: String, @Field("reserveID") parkingRecordId: String, @Field("crsAccessToken") crsToken: String, @Field("authKey") authKey: String,
        @Field("lang") lang: String, @Field("extHours") extHours: String
    ): Observable<CreditCardPayResponse>

    /**
     * This call sends the same fields as payThroughCreditCard, except that paymentType replaces
     * extHours, and it parses into the same CreditCardPayResponse.
     */
    @POST("./")
    @FormUrlEncoded
    fun payThroughGooglePay(
        @Field("cmd") cmd: String, @Field("uuid") uuid: String, @Field("token") token: String,
        @Field("amount") amount: String, @Field("reserveID") parkingRecordId: String, @Field("crsAccessToken") crsToken: String, @Field("authKey") authKey: String,
        @Field("lang") lang: String, @Field("paymentType") paymentType: String
    ): Observable<CreditCardPayResponse>

    @POST("./")
    @FormUrlEncoded
    fun getGeoFencePushNote(@Field("cmd") cmd: String, @Field("uuid") uuid: String, @Field("lang") lang: String): Observable<ApiResultClass.GetLocationPushResult>

    @POST("./")
    @FormUrlEncoded
    fun getVIPParkingInfo(@Field("cmd") cmd: String, @Field("uuid") uuid: String, @Field("lang") lang: String): Observable<VIPParkingInfoResponse>



    @POST("./")
    @FormUrlEncoded
    fun getSmartParkStaticInfo(@Field("cmd") cmd: String, @Field("uuid") uuid: String, @Field("lang") lang: String): Observable<SmartParkingStaticInfoResponse>

    @POST("./")
    @FormUrlEncoded
    fun getSmartParkingTutorialImages(@Field("cmd") cmd: String, @Field("uuid") uuid: String): Observable<SmartParkingTutorialResponse>

    @POST("./")
    @FormUrlEncoded
    fun getSmartParkTouchFreePaymentInfo(@Field("cmd") cmd: String, @Field("uuid") uuid: String, @Field("epanNo") epanNo: String): Observable<GetSmartParkPaymentInfoResponse>
    @POST("./")
    @FormUrlEncoded
    fun getSmartParkingStatus(@Field("cmd") cmd: String, @Field("uuid") uuid: String): Observable<SmartParkStatusResponse>
    @POST("./")
    @FormUrlEncoded
    fun getSmartParkingExtendReservationStatus(@Field("cmd") cmd: String, @Field("uuid") uuid: String): Observable<SmartParkExtendStatusResponse>
    /**
     * This call and getSmartParkingStatus both parse into SmartParkStatusResponse and take the
     * same fields, so only the cmd the caller passes tells them apart.
     */
    @POST("./")
    @FormUrlEncoded
    fun getSmartParkRedeemFPByPointStatus(@Field("cmd") cmd: String, @Field("uuid") uuid: String): Observable<SmartParkStatusResponse>


    /**
     * The field name here is member_id with an underscore, unlike memberID in login, so the two
     * names are not interchangeable.
     */
    @POST("./")
    @FormUrlEncoded
    fun getFastParkStatus(@Field("cmd") cmd: String, @Field("uuid") uuid: String, @Field("member_id") memberId: String, @Field("lang") lang: String): Observable<ApiResultClass.FastParkStatusResult>

    /**
     * Only the cmd field is sent; no uuid or authKey goes with this request.
     */
    @POST("./")
    @FormUrlEncoded
    fun getPGSToken(
        @Field("cmd") cmd: String
    ):Observable<PGSTokenResponse>

    @FormUrlEncoded
    @POST("./")
    fun getCreditCards(
        @Field("cmd") cmd: String,
        @Field("uuid") uuid: String,
        @Field("authKey") authKey: String
    ): Observable<MultipleCreditCardResponse>

    /**
     * request and response are typed Any, so Retrofit turns each into a field through its string
     * converter, which by default is toString(). The reply is parsed as LoginResponse, the same
     * type login and getCRSToken use.
     */
    @FormUrlEncoded
    @POST("./")
    fun logError(
        @Field("cmd") cmd: String,
        @Field("type") type: String,
        @Field("request") input: Any,
        @Field("response") response: Any
    ): Observable<LoginResponse>

    @FormUrlEncoded
    @POST("./")
    fun getMembershipText(
        @Field("cmd") cmd: String,
        @Field("uuid") uuid: String,
        @Field("lang") language: String
    ): Observable<MembershipTextResponse>

    @POST("./")
    fun smartParkPay(@Body request: EncryptedGravitasRequest): Observable<CreditCardPayResponse>

    @POST("./")
    fun deleteCreditCard(@Body request: EncryptedGravitasRequest): Observable<DeleteCreditCardResponse>

    /**
     * updateCreditCard and addCreditCard share BaseGravitasResponse<Any>, so any payload inside it
     * is left untyped for the caller to inspect.
     */
    @POST("./")
    fun updateCreditCard(@Body request: EncryptedGravitasRequest): Observable<BaseGravitasResponse<Any>>

    @POST("./")
    fun addCreditCard(@Body request: EncryptedGravitasRequest): Observable<BaseGravitasResponse<Any>>

}

/*
 * A Retrofit interface for the CRS backend, where every call is a form-encoded POST to app.php
 * with the page chosen by a query parameter. Every endpoint sends the access token as a form field
 * and returns Call<BaseCRSResponse<Any>>, so callers must interpret the payload themselves. Most
 * calls also send a lan field for the response language. Nullable parameters are left out of the
 * form body, since Retrofit ignores null @Field values.
 */
package com.dradavex.miraplace.api

import com.dradavex.miraplace.model.BaseCRSResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface CRSAPI {

    /**
     * Returns the user data for the token's account.
     */
    @FormUrlEncoded
    @POST("app.php?page=user_data_list")
    fun getUserData(@Field("access_token") token: String,
                    @Field("lan") lan: String): Call<BaseCRSResponse<Any>>

    @FormUrlEncoded
    @POST("app.php?page=get_CarBrand")
    fun getCarBrands(@Field("access_token") token: String,
                     @Field("lan") lan: String): Call<BaseCRSResponse<Any>>

    /**
     * The brandID value picks which brand's models are returned.
     */
    @FormUrlEncoded
    @POST("app.php?page=get_CarModel")
    fun getCarModels(@Field("access_token") token: String,
                     @Field("CarBrandID") brandID: String,
                     @Field("lan") lan: String): Call<BaseCRSResponse<Any>>

    @FormUrlEncoded
    @POST("app.php?page=get_SpecialNeeds")
    fun getReservationFormInfo(@Field("access_token") token: String,
                               @Field("lan") lan: String): Call<BaseCRSResponse<Any>>

    @FormUrlEncoded
    @POST("app.php?page=isAvailableSpace")
    fun getCarParkVacancy(@Field("access_token") token: String,
                          @Field("lan") lan: String): Call<BaseCRSResponse<Any>>

    /**
     * When lan is null, the lan field is omitted from the request.
     */
    @FormUrlEncoded
    @POST("app.php?page=user_valid_reserve_record")
    fun getReservation(@Field("access_token") token: String,
                       @Field("lan") lan: String?): Call<BaseCRSResponse<Any>>

    /**
     * Sends only the token and no lan field.
     */
    @FormUrlEncoded
    @POST("app.php?page=get_backendBeacon")
    fun getInnerParkingBeacons(@Field("access_token") token: String): Call<BaseCRSResponse<Any>>

    /**
     * Callers that leave out op send "update"; a null title or familyName is left out of the form
     * rather than sent empty.
     */
    @FormUrlEncoded
    @POST("app.php?page=MIRA_member")
    fun updateMember(
        @Field("access_token") token: String,
        @Field("memberID") memberID: String,
        @Field("op") op: String = "update",
        @Field("mobile") mobile: String,
        @Field("title") title: String?,
        @Field("familyName") familyName: String?,
        @Field("lan") lan: String
    ): Call<BaseCRSResponse<Any>>

    @FormUrlEncoded
    @POST("app.php?page=LPR_check_enter")
    fun checkHasCarEntered(
            @Field("access_token") token: String,
            @Field("lan") lan: String): Call<BaseCRSResponse<Any>>

    /**
     * The same check as checkHasCarEntered, but against the LPR_check_enter_backend page.
     */
    @FormUrlEncoded
    @POST("app.php?page=LPR_check_enter_backend")
    fun checkHasCarEnteredInnerParking(
            @Field("access_token") token: String,
            @Field("lan") lan: String): Call<BaseCRSResponse<Any>>

    /**
     * The one carPlate field carries whatever string the caller builds, and no lan is sent.
     */
    @FormUrlEncoded
    @POST("app.php?page=LPR_enter")
    fun enterCar(@Field("access_token") token: String,
                 @Field("carPlate") carPlates: String): Call<BaseCRSResponse<Any>>

    /**
     * specialNeedIDs travels in one specialNeed field, so the caller joins several IDs into a
     * single string.
     */
    @FormUrlEncoded
    @POST("app.php?page=reserve_set")
    fun reserveUnpaid(@Field("access_token") token: String,
                      @Field("carPlate") carPlates: String,
                      @Field("specialNeed") specialNeedIDs: String,
                      @Field("lan") lan: String): Call<BaseCRSResponse<Any>>

    /**
     * A null reserveID drops the reserve_id field from the request.
     */
    @FormUrlEncoded
    @POST("app.php?page=reserve_cancel")
    fun reserveCancel(@Field("access_token") token: String,
                      @Field("reserve_id") reserveID: String?,
                      @Field("lan") lan: String): Call<BaseCRSResponse<Any>>

    /**
     * Sends the epanNo and enter_time strings exactly as the caller formats them, with no lan
     * field.
     */
    @FormUrlEncoded
    @POST("app.php?page=LPR_update_epanNo")
    fun updateEpanNo(@Field("access_token") token: String,
                     @Field("reserve_id") reserveID: String?,
                     @Field("epanNo") epanNo: String,
                     @Field("enter_time") enterTime: String): Call<BaseCRSResponse<Any>>

    @FormUrlEncoded
    @POST("app.php?page=reserve_get_timer")
    fun getExtendReservationTimerInfo(@Field("access_token") token: String): Call<BaseCRSResponse<Any>>

    /**
     * The extension length goes as the string extHours, such as "2" for two hours.
     */
    @FormUrlEncoded
    @POST("app.php?page=reserve_get_extendFee")
    fun getExtendReservationFee(@Field("access_token") token: String,
                                @Field("reserve_id") reserveID: String?,
                                @Field("extHours") hour: String): Call<BaseCRSResponse<Any>>

    /**
     * A single endpoint for car changes, where op selects the operation; isCarInDB and
     * isDefaultCar are sent as strings and every field is required.
     */
    @FormUrlEncoded
    @POST("app.php?page=user_car_set")
    fun crudCar(
            @Field("access_token") token: String,
            @Field("op") op: String,
            @Field("isCarInDB") isCarInDB: String,
            @Field("carPlate") carPlate: String,
            @Field("carBrand") carBrandID: String,
            @Field("carModel") carModelID: String,
            @Field("isDefaultCar") isDefaultCar: String,
            @Field("lan") lan: String): Call<BaseCRSResponse<Any>>
}

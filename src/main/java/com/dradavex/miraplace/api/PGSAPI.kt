/*
 * Declares the Retrofit calls to the PGS parking service. Unlike the other backends here, it
 * routes by path, with each path ending in a slash, and authenticates with an Authorization
 * header. Every call sends a request body and lets the caller override Content-Type, which
 * defaults to application/json.
 */
package com.dradavex.miraplace.api

import com.dradavex.miraplace.model.PGSParkingPaymentRecordResponse
import com.dradavex.miraplace.model.PGSParkingRecordResponse
import com.dradavex.miraplace.model.PGSStatusResponse
import com.dradavex.miraplace.model.ParkingPaymentRecordRequest
import com.dradavex.miraplace.model.ParkingRecordRequest
import com.dradavex.miraplace.model.UpdateParkingPaymentRequest
import com.dradavex.miraplace.model.UpdateTouchFreeParkingRecordRequest

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface PGSAPI {

    /**
     * The Content-Type default applies only to Kotlin callers that leave the argument out, and
     * passing null makes Retrofit skip that header. token goes into Authorization unchanged, so
     * any scheme prefix must already be part of it.
     */
    @POST("getMemberParkingRecord/")
    fun getParkingRecord(
        @Header("Content-Type") contentType: String? = "application/json",
        @Header("Authorization") token: String, @Body parkingRecordRequest: ParkingRecordRequest
    ): Observable<PGSParkingRecordResponse>

    @POST("updateParkingPayment/")
    fun updateParkingPayment(
        @Header("Content-Type") contentType: String? = "application/json",
        @Header("Authorization") token: String, @Body updateParkingPaymentRequest: UpdateParkingPaymentRequest
    ): Observable<PGSStatusResponse>

    @POST("updateTouchFreeBookingParkingRecord/")
    fun updateTouchFreeParkingRecord(
        @Header("Content-Type") contentType: String? = "application/json",
        @Header("Authorization") token: String, @Body updateTouchFreeParkingRecord: UpdateTouchFreeParkingRecordRequest
    ): Observable<PGSStatusResponse>

    @POST("getParkingPayment/")
    fun getParkingPaymentRecord(
        @Header("Content-Type") contentType: String? = "application/json",
        @Header("Authorization") token: String, @Body request: ParkingPaymentRecordRequest
    ): Observable<PGSParkingPaymentRecordResponse?>
}

/*
 * Wraps every network call the app makes to its backends behind one singleton that returns RxJava
 * 2 Observables. Two OkHttp clients back five Retrofit services, which are built once when the
 * object is first used: a default client, and a longer-timeout one for receipt uploads. Most
 * public methods read the device UDID, auth key, CRS token and current language from Preferences
 * and MiraApplication. They call a service, unwrap the response envelope into a domain value or
 * throw an exception, then apply RetryWithDelay, run on the io scheduler and deliver on the main
 * thread. CRS calls depend on a CRS token that loginGravitas and getCRSToken store in Preferences,
 * and PGS calls first fetch a bearer token through getPGSToken.
 */
package com.dradavex.miraplace.api

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.BuildConfig
import com.dradavex.miraplace.Configure
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.MyLocalBroadcastManager
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.api.ApiResultClass.MiraGiftCouponListResultDataListItem
import com.dradavex.miraplace.api.ApiResultClass.MiraMemberData
import com.dradavex.miraplace.api.ApiResultClass.MiraShopListResultDataListItem
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.isNullOrEmpty
import com.dradavex.miraplace.libraries.RetryWithDelay
import com.dradavex.miraplace.model.*
import com.ihsanbal.logging.Level
import com.ihsanbal.logging.LoggingInterceptor
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object APIManager {

    /**
     * The count and interval constants are passed as the two arguments of RetryWithDelay. The
     * DEFAULT pair is used by most chains here, while the PGS chains pair PGS_RETRY_COUNT with
     * DEFAULT_RETRY_INTERVAL.
     */
    private val DEFAULT_RETRY_COUNT = 2
    private val PGS_RETRY_COUNT = 1
    private val REGISTER_DEVICE_RETRY_COUNT = Int.MAX_VALUE
    private val REGISTER_DEVICE_RETRY_INTERVAL = 5000
    private val DEFAULT_RETRY_INTERVAL = 2000
    /**
     * Timeouts are in milliseconds because the builders pass TimeUnit.MILLISECONDS. 30000 gives 30
     * s each for connect, read and write on the default client, and UPLOAD_TIMEOUT gives 75 s on
     * the upload client.
     */
    private val DEFAULT_TIMEOUT = 30000
    private val UPLOAD_TIMEOUT = 75000


    private val loggingInterceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
    // Request bodies carry passwords and card numbers, so they are only logged in debug builds
    private val newLoggingInterceptor = LoggingInterceptor.Builder()
            .setLevel(if (BuildConfig.DEBUG) Level.BODY else Level.NONE)
            .log(Log.VERBOSE)
            .build()
    /**
     * Shared by the Gravitas, CRS, LBMS and PGS services. No response cache is configured, so
     * every request goes to the network, and the body logger is the only interceptor added.
     */
    private val httpClient = OkHttpClient.Builder()
            .addInterceptor(newLoggingInterceptor)
            .connectTimeout(DEFAULT_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(DEFAULT_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(DEFAULT_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .cache(null)
            .build()

    /**
     * Same setup as httpClient but with the 75 s timeouts. Only lbmsReceiptUploadApi uses it, so
     * multipart receipt uploads get more time than ordinary calls.
     */
    private val uploadHttpClient = OkHttpClient.Builder()
            .addInterceptor(newLoggingInterceptor)
            .connectTimeout(UPLOAD_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(UPLOAD_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(UPLOAD_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .cache(null)
            .build()

    /**
     * One call adapter serves all five services. Created with create(), it runs each call
     * synchronously on the thread that subscribes. For those calls, subscribeOn(Schedulers.io())
     * in the chains below decides which thread performs the request.
     */
    private val rxJavaFactory = RxJava2CallAdapterFactory.create()


    /**
     * All five services are built in the object's initializer, so the Configure URLs are read
     * once, on first use of APIManager. Retrofit needs a base URL ending in a slash, so one is
     * appended to the Gravitas URL; the other URLs are used as Configure returns them. The Gson
     * converter turns untyped content into generic maps, which the type mappers at the end
     * re-parse into concrete classes.
     */
    private val gravitasApi =
            Retrofit.Builder()
                    .baseUrl(Configure.getGravitasApi() + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(rxJavaFactory).client(httpClient)
                    .build().create(GravitasAPI::class.java)

    /**
     * Every crsApi method used here returns a Retrofit Call rather than an Observable, and
     * CRSObservableRequest wraps it.
     */
    private val crsApi =
            Retrofit.Builder()
                    .baseUrl(Configure.getCRSApiEndPoint())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(rxJavaFactory).client(httpClient)
                    .build().create(CRSAPI::class.java)

    private val lbmsApi =
            Retrofit.Builder()
                    .baseUrl(Configure.getMiramarApi())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(rxJavaFactory).client(httpClient)
                    .build().create(LBMSAPI::class.java)

    /**
     * Same LBMSAPI interface as lbmsApi, but on the receipt upload base URL and with the
     * long-timeout client. Only uploadReceipt goes through it.
     */
    private val lbmsReceiptUploadApi =
            Retrofit.Builder()
                    .baseUrl(Configure.getMiramarReceipUploadApi())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(rxJavaFactory).client(uploadHttpClient)
                    .build().create(LBMSAPI::class.java)

    /**
     * The PGS calls below pass null as their first argument and a "Bearer " header built from the
     * getPGSToken result.
     */
    private val pgsApi =
            Retrofit.Builder()
                    .baseUrl(Configure.getPGSApiEndPoint())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(rxJavaFactory).client(httpClient)
                    .build().create(PGSAPI::class.java)


    /**
     * Logs the device into Gravitas with a member's ID, mobile, salutation and family name, and
     * emits true on success. The response flag decides the branch. On success, any returned access
     * token is saved as the CRS token that later CRS calls read through Preferences.getCRSToken;
     * on failure, the server message becomes an APIException. The map runs before observeOn, so
     * the Preferences write happens on the io thread.
     */
    fun loginGravitas(context: Context, memberID: String, mobile: String, salutation: String, familyName: String): Observable<Boolean> {
        val udid = Preferences.getUDID(context)

        return gravitasApi.login("login", udid, memberID, mobile, salutation, familyName)
                .map {
                    when (it.isSuccess) {
                        true -> {
                            // A null token leaves the stored CRS token untouched, yet true is
                            // still emitted.
                            it.accessToken?.let {
                                Preferences.setCRSToken(context, it)
                            }
                            true
                        }
                        false -> {
                            throw APIException(it.message)
                        }
                    }


                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())


    }

    /**
     * Passes the raw Gravitas response through without checking its flag, so callers have to
     * inspect the result themselves.
     */
    fun getGeoFencePushNote(context: Context): Observable<ApiResultClass.GetLocationPushResult> {

        val udid = Preferences.getUDID(context)
        val language = MiraApplication.currentLanguage
        return gravitasApi.getGeoFencePushNote("onGeoFencingInRange", udid, language)
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())


    }

    /**
     * Besides emitting the status, this keeps it on MiraApplication.instance. The write happens on
     * the io thread, before the value reaches the main thread.
     */
    fun getFastParkStatus(context: Context, memberID: String): Observable<ApiResultClass.FastParkStatusResult> {

        val udid = Preferences.getUDID(context)
        val language = MiraApplication.currentLanguage
        return gravitasApi.getFastParkStatus("getFastParkStatus", udid, memberID, language)
                .map {
                    MiraApplication.instance.setFastParkStatusResult(it)
                    it
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())


    }

    /**
     * Emits the saved payment cards. A success with null content fails with NullResponseException
     * rather than emitting an empty list. Null entries inside the list are dropped, so a list of
     * [card, null] comes out as [card].
     */
    fun getCreditCards(context: Context): Observable<List<CreditCardResponseContent>> {
        val udid = Preferences.getUDID(context)
        val key = Preferences.getAuthKey(context)
        return gravitasApi.getCreditCards("getSmartParkCardInfo", udid, key)
                .map {
                    when (it.isSuccess) {
                        true -> {
                            val content = it.content ?: throw NullResponseException()
                            content.filterNotNull()
                        }
                        false -> {
                            throw APIException(it.message)
                        }
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Adds a card through an encrypted Gravitas request. If encryptToGravitasRequest returns null,
     * the IllegalArgumentException is thrown by this method itself, before any Observable exists.
     * It therefore reaches the caller directly and never an onError handler.
     */
    fun addCreditCard(context: Context, cardNumber: String, expiryMonth: String, expiryYear: String, isDefault: Boolean): Observable<CreditCardResponseContent> {
        val udid = Preferences.getUDID(context)
        // isDefault travels as text: true gives "Default" and false gives "Not". updateCreditCard
        // uses the same mapping.
        val defaultStatus = if (isDefault) "Default" else "Not"
        val key = Preferences.getAuthKey(context)
        val language = MiraApplication.currentLanguage
        val request = AddCreditCardRequest("smartParkCreateToken", udid, cardNumber, null, expiryMonth, expiryYear, defaultStatus, key, language).encryptToGravitasRequest(context)
                ?: throw IllegalArgumentException("Failed to create encrypted request")
        // GravitasTypeMapper turns the loosely parsed content into CreditCardResponseContent and
        // already throws APIException when the flag is false. The next map then requires non-null
        // content, so an empty success fails with NullResponseException.
        return gravitasApi.addCreditCard(request)
                .map(GravitasTypeMapper<CreditCardResponseContent>(object : TypeToken<CreditCardResponseContent>() {}))
                .map {
                    when (it.isSuccess) {
                        true -> {
                            it.content ?: throw NullResponseException()
                        }
                        false -> {
                            throw APIException(it.message)
                        }
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Updates a stored card. Along with the token pair and the new expiry, it sends the old expiry
     * month and year and the card type. Failure handling matches addCreditCard, including the
     * synchronous IllegalArgumentException when encryption yields null.
     */
    fun updateCreditCard(context: Context, tokenID: String, token: String, expiryMonth: String,
                         expiryYear: String, oldExpiryMonth: String, oldExpiryYear: String, isDefault: Boolean, cardType: String): Observable<CreditCardResponseContent> {
        val udid = Preferences.getUDID(context)
        val defaultStatus = if (isDefault) "Default" else "Not"
        val key = Preferences.getAuthKey(context)
        val language = MiraApplication.currentLanguage
        val request = UpdateCreditCardRequest("smartParkUpdateToken", udid, tokenID, token, null, expiryMonth,
                expiryYear, oldExpiryMonth, oldExpiryYear, defaultStatus, cardType, key, language).encryptToGravitasRequest(context)
                ?: throw IllegalArgumentException("Failed to create encrypted request")
        return gravitasApi.updateCreditCard(request)
                .map(GravitasTypeMapper<CreditCardResponseContent>(object : TypeToken<CreditCardResponseContent>() {}))
                .map {
                    when (it.isSuccess) {
                        true -> {
                            it.content ?: throw NullResponseException()
                        }
                        false -> {
                            throw APIException(it.message)
                        }
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Deletes a card by its token ID and token and emits true. Only the response flag is read, not
     * its content, and a false flag becomes an APIException carrying the server message.
     */
    fun deleteCreditCard(context: Context, tokenID: String, token: String): Observable<Boolean> {
        val udid = Preferences.getUDID(context)
        val key = Preferences.getAuthKey(context)
        val language = MiraApplication.currentLanguage
        val request = DeleteCreditCardRequest("smartParkDeleteToken", udid, tokenID, token, key, language).encryptToGravitasRequest(context)
                ?: throw IllegalArgumentException("Failed to create encrypted request")
        return gravitasApi.deleteCreditCard(request)
                .map {
                    when (it.isSuccess) {
                        true -> true
                        false -> {
                            throw APIException(it.message)
                        }
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Static text fetch with a much larger retry budget than the default: RetryWithDelay(100,
     * 5000) instead of (2, 2000). The response is passed through unchanged by the identity map.
     * getMembershipText and getVIPParkingInfo below follow the same pattern with their own
     * commands.
     */
    fun getSmartParkingStaticInfo(context: Context, language: String): Observable<SmartParkingStaticInfoResponse> {
        val udid = Preferences.getUDID(context)
        return gravitasApi.getSmartParkStaticInfo("getSmartParkText", udid, language)
                .map { it }
                .retryWhen(RetryWithDelay(100, 5000))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getMembershipText(context: Context, language: String): Observable<MembershipTextResponse> {
        val udid = Preferences.getUDID(context)
        return gravitasApi.getMembershipText("getMembershipText", udid, language)
            .map { it }
            .retryWhen(RetryWithDelay(100, 5000))
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getVIPParkingInfo(context: Context, language: String): Observable<VIPParkingInfoResponse> {
        val udid = Preferences.getUDID(context)
        return gravitasApi.getVIPParkingInfo("getVIPParkingInfo", udid, language)
            .map { it }
            .retryWhen(RetryWithDelay(100, 5000))
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Emits the tutorial images with null entries removed. No success flag is checked, so the list
     * alone decides the outcome, and a null image list fails with NullResponseException.
     */
    fun getSmartParkingTutorialImages(context: Context): Observable<List<SmartParkingTutorial>> {
        val udid = Preferences.getUDID(context)

        return gravitasApi.getSmartParkingTutorialImages("smartParkTutorial", udid)
                .map {

                    val imageList = it.tutorialImages
                    imageList?.filterNotNull() ?: throw NullResponseException()


                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())


    }


    /**
     * Pays for a parking reservation with a stored card token through Gravitas, whose reply
     * carries a CRS-style response inside its content. The chain has no retryWhen, so a failed
     * payment is reported once and not sent again by this method.
     */
    fun payUsingCreditCard(context: Context, creditCardToken: String, amount: String, reservationID: String, carPlate: String, extHours: Int? = null): Observable<ParkingReservation> {
        val udid = Preferences.getUDID(context)
        val key = Preferences.getAuthKey(context)
        val crsToken = Preferences.getCRSToken(context)
        // A null extHours is sent as "0", and 3 is sent as "3".
        val extHoursStr = extHours?.toString() ?: "0"
        val language = MiraApplication.currentLanguage
        // The two empty strings fill the fields where payUsingGooglePay puts its wallet token and
        // "GooglePay". The card token fills the slot that stays empty there.
        val request = SmartParkPayRequest("smartParkPay", udid, creditCardToken, key, crsToken, "", "", reservationID, carPlate, amount, extHoursStr, language)
                .encryptToGravitasRequest(context) ?: throw IllegalArgumentException("Failed to create encrypted request")
        return gravitasApi.smartParkPay(request)
                .map {
                    // Both levels must agree: the Gravitas result must be 1 and the nested content
                    // must report success. mapToCRSType then re-types the nested content as
                    // ReserveGarageResponse, and a parse failure there surfaces as
                    // TypeMappingException.
                    when (it.result == 1 && it.content?.isSuccess == true) {
                        true -> {
                            it.content ?: throw NullResponseException()
                            mapToCRSType(it.content!!, object : TypeToken<ReserveGarageResponse>() {})
                        }
                        false -> {
                            throw APIException(it.message)
                        }
                    }

                }
                .map {
                    // A reply without reserve data fails with NullResponseException instead of
                    // emitting an empty reservation.
                    val reserveData = it.response?.reserveData
                    reserveData ?: throw NullResponseException()
                }
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Same flow as payUsingCreditCard, but the card token is left empty and the Google Pay token
     * is sent with the payment type "GooglePay". It also has no retry, so the payment is attempted
     * once per subscription.
     */
    fun payUsingGooglePay(context: Context, payToken: String, amount: String, reservationID: String, carPlate: String, extHours: Int? = null): Observable<ParkingReservation> {
        val udid = Preferences.getUDID(context)
        val key = Preferences.getAuthKey(context)
        val crsToken = Preferences.getCRSToken(context)
        val extHoursStr = extHours?.toString() ?: "0"
        val language = MiraApplication.currentLanguage
        val request = SmartParkPayRequest("smartParkPay", udid, "", key, crsToken, payToken, "GooglePay", reservationID, carPlate, amount, extHoursStr, language)
                .encryptToGravitasRequest(context) ?: throw IllegalArgumentException("Failed to create encrypted request")
        return gravitasApi.smartParkPay(request)
                .map {
                    when (it.result == 1 && it.content?.isSuccess == true) {
                        true -> {
                            it.content ?: throw NullResponseException()
                            mapToCRSType(it.content!!, object : TypeToken<ReserveGarageResponse>() {})
                        }
                        false -> {
                            throw APIException(it.message)
                        }
                    }

                }
                .map {
                    val reserveData = it.response?.reserveData
                    reserveData ?: throw NullResponseException()
                }
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Emits true only when the result field equals the string "1"; any other value, including a
     * missing one, gives false.
     */
    fun getSmartParkStatus(context: Context): Observable<Boolean> {
        val udid = Preferences.getUDID(context)
        return gravitasApi.getSmartParkingStatus("getSmartParkStatus", udid)
                .map { it.result == "1" }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sends the same command to the same endpoint as getSmartParkStatus and applies the same "1"
     * test, so both emit the same value for the same response.
     */
    fun getSmartParkTouchFreeStatus(context: Context): Observable<Boolean> {
        val udid = Preferences.getUDID(context)
        return gravitasApi.getSmartParkingStatus("getSmartParkStatus", udid)
                .map {
                    it?.result == "1"
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Here the result is compared with the number 1, not the string "1" as in getSmartParkStatus.
     */
    fun getSmartParkExtendReservationStatus(context: Context): Observable<Boolean> {
        val udid = Preferences.getUDID(context)
        return gravitasApi.getSmartParkingExtendReservationStatus("getSmartParkExtendStatus", udid)
                .map { it.result == 1 }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Emits the traffic news text only when the response list has at least one entry. Elvis binds
     * tighter than the comparison, so a null list counts as size 0 and yields "". A non-empty list
     * with null contents also yields "".
     */
    fun getTrafficNews(context: Context): Observable<String> {
        val udid = Preferences.getUDID(context)
        return gravitasApi.getTrafficNews("getTrafficNews", udid)
                .map {
                    if (it.list?.size ?: 0 > 0) it.contents ?: "" else ""
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Fetches the PGS bearer token without any device or member data. Every PGS method here calls
     * it first and prefixes the emitted value with "Bearer ". A response without content or token
     * fails with NullResponseException.
     */
    fun getPGSToken(): Observable<String> {

        return gravitasApi.getPGSToken("getPGSToken")
                .map { it.content?.accessToken ?: throw NullResponseException() }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sends a request and response pair to the Gravitas error log under the platform name
     * "Android" and emits the server's success flag. CRSTypeMapper calls it fire-and-forget for
     * failed or gate-related CRS replies.
     */
    fun logCRSError(request: Any, response: Any): Observable<Boolean> {
        return gravitasApi.logError("logError", "Android", request, response)
                .map { it.isSuccess }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Emits payment info for the given epanNo. Only null content is treated as an error, and no
     * success flag is checked.
     */
    fun getSmartParkPaymentInfo(context: Context, epanNo: String): Observable<GetSmartParkPaymentInfoContent> {
        val udid = Preferences.getUDID(context)
        return gravitasApi.getSmartParkTouchFreePaymentInfo("getSmartParkTouchFreePaymentInfo", udid, epanNo)
                .map {
                    it.content ?: throw NullResponseException()
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Same "1" string test as getSmartParkStatus, applied to the redeem-by-point status.
     */
    fun getSmartParkRedeemFPByPointStatus(context: Context): Observable<Boolean> {
        val udid = Preferences.getUDID(context)
        return gravitasApi.getSmartParkRedeemFPByPointStatus("getSmartParkRedeemFPByPointStatus", udid)
                .map { it.result == "1" }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Fetches a fresh CRS token from Gravitas using the UDID and auth key. On success, the token
     * is saved to Preferences and a local broadcast with action "broadcast_crs_token_update" tells
     * listeners it changed. On failure, CRSTokenException is thrown, carrying no server message.
     * CRSObservableRequest chains this before CRS calls when a logged-in member has no stored
     * token.
     */
    fun getCRSToken(context: Context): Observable<Boolean> {
        val udid = Preferences.getUDID(context)
        val key = Preferences.getAuthKey(context)
        return gravitasApi.getCRSToken("getCRSToken", udid, key)
                .map {
                    when (it.isSuccess) {
                        true -> {
                            Preferences.setCRSToken(context, it.accessToken)
                            MyLocalBroadcastManager.getInstance(context).sendBroadcast(Intent("broadcast_crs_token_update"))
                            true
                        }
                        false -> {
                            throw CRSTokenException()
                        }
                    }


                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }


    /**
     * Logs the member into LBMS with email, password, push token, device name and UUID, and emits
     * the member data. The whole response is kept in ApiDataManager.member before the data is
     * extracted. The member is therefore stored even when the result data turns out null and the
     * call fails with NullResponseException.
     */
    fun loginLMBS(context: Context, email: String, password: String): Observable<MiraMemberData> {
        val params = LoginLBMSRequest().apply {
            this.email = email
            this.password = password
            this.registrationId = Preferences.getPushToken(context)
            this.deviceModel = Configure.SYSTEM_DEVICE_NAME
            this.uuid = Preferences.getUDID(context)
        }
        // Every LBMS call wraps its params in a BaseLBMSRequest together with a command name and
        // the stored auth key.
        val request = BaseLBMSRequest<Any>().apply {
            this.command = "DoMemberLogin"
            this.key = Preferences.getAuthKey(context)
            this.params = params
        }

        return lbmsApi.login(request)
                .map {
                    when (it.success) {
                        true -> {
                            ApiDataManager.member = it
                            it.result?.data ?: throw NullResponseException()
                        }
                        false -> throw APIException(it.msg)
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Emits all gift coupons of category "PC", unfiltered. An empty list fails with
     * EmptyArrayException rather than being emitted.
     */
    fun getSmartParkCoupons(context: Context): Observable<ArrayList<MiraGiftCouponListResultDataListItem>> {


        val params = GetGiftCouponListRequest()
        params.category = "PC"
        val request = BaseLBMSRequest<Any>().apply {
            command = "GetGiftCouponList"
            key = Preferences.getAuthKey(context)
            this.params = params
        }

        return lbmsApi.getGiftCouponList(request)
                .map {
                    if (it.result.data.list.isEmpty()) {
                        throw EmptyArrayException()
                    }
                    it.result.data.list
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Picks the first coupon whose VIP flag matches isVIP and that is eligible. For example, with
     * isVIP false and a list of [VIP eligible, non-VIP eligible], the second coupon is chosen.
     * When isException is true, an empty list or no matching coupon ends in EmptyArrayException.
     */
    fun getSmartParkCoupon(context: Context, isVIP: Boolean, isException: Boolean): Observable<MiraGiftCouponListResultDataListItem?> {


        val params = GetGiftCouponListRequest()
        params.category = "PC"
        val request = BaseLBMSRequest<Any>().apply {
            command = "GetGiftCouponList"
            key = Preferences.getAuthKey(context)
            this.params = params
        }

        return lbmsApi.getGiftCouponList(request)
                .map {
                    val item = if (it.result.data.list?.isEmpty() == true) {
                        when (isException) {
                            true -> throw EmptyArrayException()
                            false -> null
                        }
                    } else {
                        it.result.data.list?.filter {
                            when (isVIP) {
                                true -> it.isVIP && it.isEligible
                                false -> !it.isVIP && it.isEligible
                            }
                        }?.firstOrNull()
                    }
                    // Covers the case where the list was non-empty but the filter matched nothing.
                    if (item == null && isException) throw EmptyArrayException()
                    item
                }

                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * List variant of getSmartParkCoupon that emits every matching coupon. A null list is first
     * treated as empty, and an empty list throws EmptyArrayException only when isException is
     * true. Unlike getSmartParkCoupon, the filter runs after that check. A non-empty list with no
     * matches is therefore emitted as an empty list even when isException is true.
     */
    fun getSmartParkCouponsV2(context: Context, isVIP: Boolean, isException: Boolean): Observable<List<MiraGiftCouponListResultDataListItem>> {


        val params = GetGiftCouponListRequest()
        params.category = "PC"
        val request = BaseLBMSRequest<Any>().apply {
            command = "GetGiftCouponList"
            key = Preferences.getAuthKey(context)
            this.params = params
        }

        return lbmsApi.getGiftCouponList(request)
                .map {
                    it.result.data.list ?: emptyList()
                }
                .map {
                    if (it.isNullOrEmpty() == true) {
                        when (isException) {
                            true -> throw EmptyArrayException()
                            false -> emptyList<MiraGiftCouponListResultDataListItem>()
                        }
                    } else {
                        it
                    }
                }
                .map {
                    it.filter {
                        when (isVIP) {
                            true -> it.isVIP && it.isEligible
                            false -> !it.isVIP && it.isEligible
                        }
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Redeems a parking coupon for the given epanNo. All three arguments may be null and are sent
     * as given. There is no retryWhen, so a failed redemption is not resent, and any success value
     * other than true, including null, throws APIException.
     */
    fun redeemSmartParkCoupon(context: Context, couponID: String?, hour: Int?, epanNo: String?): Observable<Boolean> {

        val params = RedeemParkingCouponRequest()
        params.couponID = couponID
        params.hour = hour
        params.epanNo = epanNo
        val request = BaseLBMSRequest<Any>().apply {
            command = "RedeemParking"
            key = Preferences.getAuthKey(context)
            this.params = params
        }

        return lbmsApi.redeemParking(request)
                .map {
                    when (it.success) {
                        true -> {
                            true
                        }
                        else -> throw APIException(it.msg)
                    }
                }
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Fetches one coupon's detail. An empty list gives EmptyArrayException, while a null list or a
     * null first entry gives NullResponseException.
     */
    fun getSmartParkCouponDetail(context: Context, couponID: String): Observable<MiraGiftCouponListResultDataListItem> {

        val params = GetGiftCouponDetailRequest()
        params.category = "PC"
        params.couponId = couponID
        val request = BaseLBMSRequest<Any>().apply {
            command = "GetGiftCouponDetail"
            key = Preferences.getAuthKey(context)
            this.params = params
        }

        return lbmsApi.getGiftCouponDetail(request)
                .map {
                    if (it.result.data.list?.isEmpty() == true) {
                        throw EmptyArrayException()
                    } else {
                        it.result.data.list?.get(0) ?: throw NullResponseException()
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Same extraction as getSmartParkCouponDetail but over the "FP" category list, emitting only
     * its first coupon.
     */
    fun getFastParkCoupon(context: Context): Observable<MiraGiftCouponListResultDataListItem> {
        val params = GetGiftCouponListRequest()
        params.category = "FP"
        val request = BaseLBMSRequest<Any>().apply {
            command = "GetGiftCouponList"
            key = Preferences.getAuthKey(context)
            this.params = params
        }

        return lbmsApi.getGiftCouponList(request)
                .map {
                    if (it.result.data.list?.isEmpty() == true) {
                        throw EmptyArrayException()
                    } else {
                        it.result.data.list?.get(0) ?: throw NullResponseException()
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Sends the profile changes and, on success, hands the whole response to
     * ApiDataManager.setMemberInfo before emitting the success value. The stored member info is
     * refreshed from the server reply, not from the object that was sent.
     */
    fun updateMemberProfile(context: Context, updateMemberProfileObject: UpdateMemberProfileObject): Observable<Boolean> {
        val params = UpdateMemberProfileRequest()
        params.updateProfileObject = updateMemberProfileObject
        val request = BaseLBMSRequest<Any>().apply {
            command = "UpdateMemberProfile"
            key = Preferences.getAuthKey(context)
            this.params = params
        }

        return lbmsApi.updateMemberProfile(request)
                .map {
                    when (it.success) {
                        true -> {
                            ApiDataManager.setMemberInfo(it)
                            it.success
                        }
                        else -> throw APIException(it.msg)
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getOctopusNumber(context: Context): Observable<String> {


        val request = BaseLBMSRequest<Any>().apply {
            command = "GetOctopus"
            key = Preferences.getAuthKey(context)
            this.params = LBMSLanguageOnlyRequest()
        }

        return lbmsApi.getOctopusNumber(request)
                .map {
                    // Only the language is sent as params. On success, the result is cast to the
                    // nullable LBMSGetOctopusResponse, so a null result, data or ID falls through
                    // to an empty string, and "" means no number came back.
                    when (it.success) {
                        true -> {
                            (it.result as LBMSGetOctopusResponse?)?.data?.octopusId
                                    ?: ""
                        }

                        else -> throw APIException(it.msg)
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * One method serves both creation and update: isCreate picks the command "CreateOctopus" or
     * "UpdateOctopus", and the payload is the same.
     */
    fun updateOctopusNumber(isCreate: Boolean, context: Context, octopusNumber: String): Observable<Boolean> {
        val params = OctopusNumberRequest()
        params.octopusNumber = octopusNumber
        val request = BaseLBMSRequest<Any>().apply {
            command = if (isCreate) "CreateOctopus" else "UpdateOctopus"
            key = Preferences.getAuthKey(context)
            this.params = params
        }

        return lbmsApi.updateOctopusNumber(request)
                .map {
                    when (it.success) {
                        true -> {
                            true
                        }

                        else -> throw APIException(it.msg)
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sets the touch-free status for a member. The flag is sent as "enable" or "disable", and only
     * a success of true emits true.
     */
    fun updateTouchFreeStatus(context: Context, memberNo: String, isEnabled: Boolean): Observable<Boolean> {
        val params = TouchFreeStatusRequest()
        params.memberNo = memberNo
        params.status = if (isEnabled) "enable" else "disable"
        val request = BaseLBMSRequest<Any>().apply {
            command = "SetTouchfree"
            key = Preferences.getAuthKey(context)
            this.params = params
        }

        return lbmsApi.updateTouchFreeStatus(request)
                .map {
                    when (it.success) {
                        true -> {
                            true
                        }

                        else -> throw APIException(it.msg)
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Emits the shop list for the current language. A successful reply without data or list yields
     * an empty ArrayList rather than an error.
     */
    fun getShopList(context: Context): Observable<ArrayList<MiraShopListResultDataListItem>> {
        val request = BaseLBMSRequest<Any>().apply {
            command = "getShopList"
            key = Preferences.getAuthKey(context)
            params = LBMSLanguageOnlyRequest()
        }

        return lbmsApi.getShopList(request)
                .map {
                    when (it.success) {
                        true -> {
                            (it.result as LBMSGetShopListResponse?)?.data?.list
                                    ?: ArrayList()
                        }

                        else -> throw APIException(it.msg)
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Asks LBMS to open a receipt upload for a shop. Both success == true and a non-null result
     * are required. A success whose data is null throws an APIException with no message.
     */
    fun requestUploadReceipt(context: Context, shopID: Int): Observable<RequestUploadReceipt> {
        val params = LBMSRequestReceiptUploadRequest()
        params.shopID = shopID
        val request = BaseLBMSRequest<Any>().apply {
            command = "requestReceiptUpload"
            key = Preferences.getAuthKey(context)
            this.params = params
        }

        return lbmsApi.requestReceiptUpload(request)
                .map {
                    when (it.success == true && it.result != null) {
                        true -> {
                            (it.result as LBMSRequestUploadReceiptResponse).data ?: throw APIException()
                        }

                        else -> throw APIException(it.msg)
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun uploadReceipt(requestID: Int, requestKey: String, bankslip: Int, images: ArrayList<File>): Observable<UploadReceipt> {
        val parts = ArrayList<MultipartBody.Part>()
        images.forEach { file ->
            val requestBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
            val fileBody = MultipartBody.Part.createFormData("receipts[]", file.name, requestBody)
            parts.add(fileBody)
        }
        val requestIDBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), "$requestID")
        val requestKeyBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), "$requestKey")
        val isBankslipBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), "$bankslip")
        val commandBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), "file")

        return lbmsReceiptUploadApi.uploadReceipt(requestIDBody, requestKeyBody, commandBody, isBankslipBody, parts)
                .map {
                    when (it.success == true && it.result != null) {
                        true -> {
                            (it.result as LBMSUploadReceiptResponse).data ?: throw APIException()
                        }

                        else -> throw APIException(it.msg)
                    }
                }

                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Marks a stored card as default by sending its token ID, token, type and expiry with status
     * "Default". The expiry is read through nested nullable fields, so a card missing any level
     * sends a null expiry.
     */
    fun setToDefaultCard(context: Context, card: CreditCardResponseContent): Observable<Boolean> {
        val params = DefaultCardRequest()
        params.tokenID = card.tokenId
        params.token = card.token
        params.type = card.cardType
        params.expiryDate = card.sourceOfFunds?.creditCardProvider?.card?.expiry
        params.status = "Default"
        val request = BaseLBMSRequest<Any>().apply {
            command = "SetTouchfree"
            key = Preferences.getAuthKey(context)
            this.params = params
        }


        return lbmsApi.setDefaultCard(request)
                .map {
                    when (it.success) {
                        true -> {
                            true
                        }

                        else -> throw APIException(it.msg)
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Adapts a Retrofit Call into an Observable that emits one response and completes. enqueue
     * runs the call asynchronously, so subscribeOn only picks the thread that starts it, and the
     * emission comes from Retrofit's callback.
     */
    private fun CRSObservableRequest(command: String, call: Call<BaseCRSResponse<Any>>): Observable<BaseCRSResponse<Any>> {
        return Observable.create<BaseCRSResponse<Any>>(object : ObservableOnSubscribe<BaseCRSResponse<Any>> {
            override fun subscribe(emitter: ObservableEmitter<BaseCRSResponse<Any>>) {
                // A fresh copy of the call is needed every time the observable is (re)subscribed.
                // Disposing cancels it, and an error after that is dropped.
                val request = call.clone()
                emitter.setCancellable { request.cancel() }
                request.enqueue(object : Callback<BaseCRSResponse<Any>> {
                    override fun onResponse(call: Call<BaseCRSResponse<Any>>, response: Response<BaseCRSResponse<Any>>) {
                        // Retrofit gives a null body for HTTP error statuses, so those end as
                        // NullResponseException and the status code is not passed on.
                        val body = response.body()
                        if (body == null) {
                            emitter.tryOnError(NullResponseException())
                            return
                        }
                        // The command name is written onto the body so that CRSTypeMapper can tell
                        // which commands to send to the error log.
                        body.command = command
                        emitter.onNext(body)
                        emitter.onComplete()
                    }

                    // Network failures and conversion errors, such as a body Gson cannot parse,
                    // arrive here and are passed on unchanged.
                    override fun onFailure(call: Call<BaseCRSResponse<Any>>, t: Throwable) {
                        emitter.tryOnError(t)
                    }
                })
            }
        })
    }

    /**
     * When context is null, or no member data is loaded, the token check is skipped and the call
     * is built and goes out at once. When a member is loaded but the stored CRS token is empty,
     * getCRSToken runs first and the request is built and sent only after it succeeds. If the
     * token fetch fails, the request is never sent.
     */
    fun CRSObservableRequest(context: Context?, command: String, call: () -> Call<BaseCRSResponse<Any>>): Observable<BaseCRSResponse<Any>> {
        // A logged-in member without a CRS token fetches one before the request, which is then
        // built with the new token
        if (context != null) {
            if (ApiDataManager.getMemberData() != null) {
                val crsToken = Preferences.getCRSToken(context)
                if (crsToken.isEmpty()) {
                    return getCRSToken(context)
                            .flatMap {
                                CRSObservableRequest(command, call())
                            }
                }
            }
        }
        // call() is invoked once here, when the Observable is assembled. A downstream retry
        // therefore reuses this Call through the clone in the private overload and keeps the CRS
        // token read at this moment.
        return CRSObservableRequest(command, call())
    }

    /**
     * Car brands need no member, so context is null and the token check is skipped. The language
     * is upper-cased with the default locale, so "en" is sent as "EN". CRSTypeMapper re-types the
     * reply as a list, and null entries are dropped.
     */
    fun getCarBrands(): Observable<List<CarBrand>> {
        val language = MiraApplication.currentLanguage
        return CRSObservableRequest(null, "getCarBrands") { crsApi.getCarBrands("YOUR_CRS_API_KEY", language.uppercase(Locale.getDefault())) }
                .map(CRSTypeMapper<List<CarBrand>>(object : TypeToken<List<CarBrand>>() {}))
                .map {
                    it.response!!.filterNotNull()
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Same as getCarBrands, narrowed to one brand's models by carBrandId.
     */
    fun getCarModels(carBrandId: String): Observable<List<CarModel>> {
        val language = MiraApplication.currentLanguage
        return CRSObservableRequest(null, "getCarModels") { crsApi.getCarModels("YOUR_CRS_API_KEY", carBrandId, language.uppercase(Locale.getDefault())) }
                .map(CRSTypeMapper<List<CarModel>>(object : TypeToken<List<CarModel>>() {}))
                .map {
                    it.response!!.filterNotNull()
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A reply with a null response fails with NullResponseException.
     */
    fun getReservationFormInfo(): Observable<ParkingReservationFormInfoResponse> {
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(null, "getReservationFormInfo") { crsApi.getReservationFormInfo("YOUR_CRS_API_KEY", language) }
                .map(CRSTypeMapper<ParkingReservationFormInfoResponse>(object : TypeToken<ParkingReservationFormInfoResponse>() {}))
                .map {
                    it.response ?: throw NullResponseException()
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Fetches car park vacancy without a member token and emits the typed response.
     */
    fun getCarParkVacancy(): Observable<CarParkVacancy> {
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(null, "getCarParkVacancy") { crsApi.getCarParkVacancy("YOUR_CRS_API_KEY", language) }
                .map(CRSTypeMapper<CarParkVacancy>(object : TypeToken<CarParkVacancy>() {}))
                .map {
                    it.response!!
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Passing context lets CRSObservableRequest fetch a CRS token first when a logged-in member
     * has none. The lambda reads the token only when it runs, so it picks up the fresh one. The
     * reply is a list; an empty or null list throws NullResponseException, and otherwise the first
     * user is emitted.
     */
    fun getUserInfo(context: Context): Observable<CRSUserDataResponse> {
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(context, "getUserInfo") { crsApi.getUserData(Preferences.getCRSToken(context), language) }
                .map(CRSTypeMapper<List<CRSUserDataResponse>>(object : TypeToken<List<CRSUserDataResponse>>() {}))
                .map {
                    val list = it.response
                    if (list.isNullOrEmpty()) {
                        throw NullResponseException()
                    }
                    list?.get(0) ?: throw NullResponseException()
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Uses the same user-data endpoint as getUserInfo but under the command name "getCars". It
     * emits the first user's car list with null entries removed, and a null car list fails with
     * NullResponseException.
     */
    fun getCars(context: Context): Observable<List<Car>> {
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(context, "getCars") { crsApi.getUserData(Preferences.getCRSToken(context), language) }
                .map(CRSTypeMapper<List<CRSUserDataResponse>>(object : TypeToken<List<CRSUserDataResponse>>() {}))
                .map {
                    val list = it.response
                    if (list.isNullOrEmpty()) {
                        throw NullResponseException()
                    }
                    val user = list!![0]!!
                    user.carList?.filterNotNull() ?: throw NullResponseException()

                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Adds a car for the member and emits the CRS success flag; a false flag is emitted, not
     * thrown. isPredefined is "yes" only when neither brand nor model is an "other" choice, and
     * otherwise the free-text values replace the chosen ones. For example, an "other" brand with
     * otherCarBrand "Foo" and a listed model "X" sends "no", "Foo" and "X". A missing free text
     * becomes "".
     */
    fun addCar(context: Context, carPlateNumber: String, carBrand: CarBrand, carModel: CarModel, isDefaultCar: Boolean, otherCarBrand: String? = null, otherCarModel: String? = null): Observable<Boolean> {
        val isPredefined = if (!carBrand.isOtherCarBrand && !carModel.isOtherModel) "yes" else "no"
        // Plates are sent upper-cased, so "ab123" becomes "AB123". isDefaultCar travels as "1" or
        // "0".
        val carPlate = carPlateNumber.uppercase(Locale.getDefault())
        val brand = (if (carBrand.isOtherCarBrand) otherCarBrand else carBrand.carBrand) ?: ""
        val model = (if (carModel.isOtherModel) otherCarModel else carModel.carModel) ?: ""
        val isDefault = if (isDefaultCar) "1" else "0"
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(context, "addCar") { crsApi.crudCar(Preferences.getCRSToken(context), "add", isPredefined, carPlate, brand, model, isDefault, language) }
                .map(CRSTypeMapper<CRSMessageResponse>(object : TypeToken<CRSMessageResponse>() {}))
                .map {
                    it.isSuccess
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Identical to addCar except for the "update" action. The upper-cased plate is the only
     * identifier of the car that is sent.
     */
    fun updateCar(context: Context, carPlateNumber: String, carBrand: CarBrand, carModel: CarModel, isDefaultCar: Boolean, otherCarBrand: String? = null, otherCarModel: String? = null): Observable<Boolean> {
        val isPredefined = if (!carBrand.isOtherCarBrand && !carModel.isOtherModel) "yes" else "no"
        val carPlate = carPlateNumber.uppercase(Locale.getDefault())
        val brand = (if (carBrand.isOtherCarBrand) otherCarBrand else carBrand.carBrand) ?: ""
        val model = (if (carModel.isOtherModel) otherCarModel else carModel.carModel) ?: ""
        val isDefault = if (isDefaultCar) "1" else "0"
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(context, "updateCar") { crsApi.crudCar(Preferences.getCRSToken(context), "update", isPredefined, carPlate, brand, model, isDefault, language) }
                .map(CRSTypeMapper<CRSMessageResponse>(object : TypeToken<CRSMessageResponse>() {}))
                .map {
                    it.isSuccess
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Deletes by plate with the "del" action, sending empty strings for the predefined flag,
     * brand, model and default fields. The plate goes out as given, without the upper-casing that
     * addCar and updateCar apply.
     */
    fun deleteCar(context: Context, carPlateNumber: String): Observable<Boolean> {
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(context, "deleteCar") { crsApi.crudCar(Preferences.getCRSToken(context), "del", "", carPlateNumber, "", "", "", language) }
                .map(CRSTypeMapper<CRSMessageResponse>(object : TypeToken<CRSMessageResponse>() {}))
                .map {
                    it.isSuccess
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Reserves a space for the member's car and emits the reservation. Special-need IDs are joined
     * with commas and no trailing comma, so IDs 3 and 7 give "3,7" and an empty list gives "".
     */
    fun reserveUnpaid(context: Context, carPlateNumber: String, specialNeeds: List<SpecialNeed>): Observable<ParkingReservation> {
        val spcSelectedStr = buildString {
            specialNeeds.forEachIndexed { index, specialNeed ->
                append(specialNeed.id)
                if (index != specialNeeds.lastIndex) append(",")
            }
        }
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(context, "reserveUnpaid") { crsApi.reserveUnpaid(Preferences.getCRSToken(context), carPlateNumber, spcSelectedStr, language) }
                .map(CRSTypeMapper<ReserveGarageResponse>(object : TypeToken<ReserveGarageResponse>() {}))
                .map {
                    when (it.isSuccess) {
                        true -> {
                            // reserveTimeOut is a string of minutes converted to milliseconds for
                            // the app countdown: "15" gives 15 * 60 * 1000 = 900000 ms, and a
                            // missing or non-numeric value gives 0. The countdown starts before
                            // the null check below, so it runs even when the reply lacks reserve
                            // data.
                            val timeOut = it.response?.reserveTimeOut?.toIntOrNull() ?: 0
                            MiraApplication.instance.startParkingReservationCountdown((timeOut * 60 * 1000).toLong())
                            it.response?.reserveData ?: throw NullResponseException()
                        }
                        false -> throw APIException(it.message)
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Cancels a reservation and emits the raw success flag. No type mapper runs, so a failed
     * cancel is neither thrown nor sent to the error log.
     */
    fun cancelReservation(context: Context, reservationId: String): Observable<Boolean> {
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(context, "cancelReservation") { crsApi.reserveCancel(Preferences.getCRSToken(context), reservationId, language) }
                .map {
                    it.isSuccess
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Emits the member's current reservation, but only after getSmartParkStatus reports
     * reservations enabled. The flag is stored in MiraApplication.isParkingReservationEnabled
     * either way. When disabled, a ParkingReservationDisabledException carries the localized
     * "parking_reservation_disabled_dialog" text. The outer retryWhen re-runs the status check and
     * the record fetch together.
     */
    fun getParkingReservationRecord(context: Context): Observable<ParkingReservation> {
        return getSmartParkStatus(context)
                .flatMap {
                    MiraApplication.isParkingReservationEnabled = it
                    when (it) {
                        true -> {
                            val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
                            CRSObservableRequest(context, "getParkingReservationRecord") { crsApi.getReservation(Preferences.getCRSToken(context), language) }
                                    .map {
                                        try {
                                            mapToCRSType(it, object : TypeToken<GetReservationsResponse>() {})
                                        } catch (e: TypeMappingException) {
                                            // An unparsable response is treated as having no reservation
                                            val response = BaseCRSResponse<GetReservationsResponse>()
                                            response.status = it.status
                                            response.message = it.message
                                            response.response = GetReservationsResponse()
                                            response
                                        }

                                    }
                                    .map {
                                        // The server time sits beside the reservation in the reply
                                        // and is copied onto it, so callers get both in one
                                        // object. With no reservation, an empty ParkingReservation
                                        // is emitted rather than an error.
                                        it.response?.reserveData?.apply {
                                            systemTime = it.response?.sysTime
                                        }
                                        it.response?.reserveData ?: ParkingReservation()
                                    }
                                    .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                                    .subscribeOn(Schedulers.io())
                                    .unsubscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())

                        }
                        false -> throw ParkingReservationDisabledException(context.getLanguageString("parking_reservation_disabled_dialog"))
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Asks whether the member's car has entered. The command name "checkEnter" makes CRSTypeMapper
     * log every reply, success or not. There is no retryWhen, and the typed response is emitted as
     * it is.
     */
    fun tellMeWhenCarHasArrived(context: Context): Observable<CheckEnterResponse> {
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(context, "checkEnter") { crsApi.checkHasCarEntered(Preferences.getCRSToken(context), language) }
                .map(CRSTypeMapper<CheckEnterResponse>(object : TypeToken<CheckEnterResponse>() {}))
                .map {
                    it.response
                }
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Inner car park variant of tellMeWhenCarHasArrived. It uses the same "checkEnter" command
     * name, so its replies are logged the same way.
     */
    fun tellMeWhenCarHasArrivedInnerPark(context: Context): Observable<CheckEnterResponse> {
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(context, "checkEnter") { crsApi.checkHasCarEnteredInnerParking(Preferences.getCRSToken(context), language) }
                .map(CRSTypeMapper<CheckEnterResponse>(object : TypeToken<CheckEnterResponse>() {}))
                .map {
                    it.response
                }
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Updates the CRS member's mobile, sending the two remaining member fields as null. A false
     * success flag becomes an APIException with the CRS message.
     */
    fun updateCRSMemberMobile(memberID: String, mobile: String, context: Context): Observable<Boolean> {
        val language = MiraApplication.currentLanguage.uppercase(Locale.getDefault())
        return CRSObservableRequest(context, "updateCRSMemberMobile") { crsApi.updateMember(Preferences.getCRSToken(context), memberID, "update", mobile, null, null, language) }
                .map(CRSTypeMapper<CRSMessageResponse>(object : TypeToken<CRSMessageResponse>() {}))
                .map {
                    when (it.isSuccess) {
                        true -> true
                        false -> {
                            throw APIException(it.message)
                        }
                    }
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Calls the private overload directly with a Call built at once, so no member token check
     * happens. The command "enterCar" sends every reply to the error log. The reply is re-typed as
     * BaseCRSResponse<Any> and its success flag emitted.
     */
    fun enterCar(carPlate: String): Observable<Boolean> {
        return CRSObservableRequest("enterCar", crsApi.enterCar("YOUR_CRS_API_KEY", carPlate))
                .map(CRSTypeMapper<BaseCRSResponse<Any>>(object : TypeToken<BaseCRSResponse<Any>>() {}))
                .map {
                    it.isSuccess
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Reports an epanNo and entry time for a reservation without a member token; reserveId may be
     * null and is passed as given. "updateEpanNo" is one of the commands whose replies
     * CRSTypeMapper always logs.
     */
    fun updateEpanNo(reserveId: String?, epanNo: String, enterTime: String): Observable<Boolean> {
        return CRSObservableRequest(null, "updateEpanNo") { crsApi.updateEpanNo("YOUR_CRS_API_KEY", reserveId, epanNo, enterTime) }
                .map(CRSTypeMapper<BaseCRSResponse<Any>>(object : TypeToken<BaseCRSResponse<Any>>() {}))
                .map {
                    it.isSuccess
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Each element of backendBeacon is itself a list. Null records and null first entries are
     * skipped, so [["A", ...], null, [null]] gives ["A"], and a null response gives an empty list.
     */
    fun getInnerParkingBeaconMacAddresses(): Observable<List<String>> {
        return CRSObservableRequest(null, "getInnerParkingBeaconMacAddresses") { crsApi.getInnerParkingBeacons("YOUR_CRS_API_KEY") }
                .map(CRSTypeMapper<InnerParkingBeaconResponse>(object : TypeToken<InnerParkingBeaconResponse>() {}))
                .map {
                    // The first entry of each beacon record is its MAC address
                    val macAddresses = ArrayList<String>()
                    it.response?.let {
                        it.backendBeacon?.forEach {
                            it?.get(0)?.let {
                                macAddresses.add(it)
                            }
                        }
                    }
                    macAddresses.toList()
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Emits the typed extend-reservation timer info. Only the CRS token is sent, with no language.
     */
    fun getExtendReservationTimerInfo(context: Context): Observable<ExtendReservationTimerInfoResponse> {
        return CRSObservableRequest(context, "getExtendReservationTimerInfo") { crsApi.getExtendReservationTimerInfo(Preferences.getCRSToken(context)) }
                .map(CRSTypeMapper<ExtendReservationTimerInfoResponse>(object : TypeToken<ExtendReservationTimerInfoResponse>() {}))
                .map {
                    it.response
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Asks for the fee to extend a reservation by extHours, sent as text (2 as "2"), and emits the
     * fee from the reply.
     */
    fun getExtendReservationFee(context: Context, reserveId: String?, extHours: Int): Observable<Double?> {
        return CRSObservableRequest(context, "getExtendReservationFee") { crsApi.getExtendReservationFee(Preferences.getCRSToken(context), reserveId, extHours.toString()) }
                .map(CRSTypeMapper<ExtendReservationFeeResponse>(object : TypeToken<ExtendReservationFeeResponse>() {}))
                .map {

                    it.response?.fee
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Fetches the PGS parking record for an Octopus number in two steps: getPGSToken, then
     * getParkingRecord with the bearer header. The inner call has its own PGS retry, and the outer
     * retryWhen re-runs both steps, token fetch included.
     */
    fun getPGSParkingRecord(octopusNumber: String): Observable<PGSParkingRecord> {
        return getPGSToken()
                .flatMap {
                    pgsApi.getParkingRecord(null, "Bearer $it", ParkingRecordRequest(octopusNumber = octopusNumber))
                            .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())

                }
                .map {
                    // No data and an empty list both give an empty PGSParkingRecord, so callers
                    // get an object instead of an error when nothing is found.
                    when (it.data) {
                        null -> PGSParkingRecord()
                        else -> it.data!!.getOrNull(0) ?: PGSParkingRecord()
                    }
                }
                .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Same lookup by car plate, with the id check below applied to the first record.
     */
    fun getPGSParkingRecordByCarPlate(carPlate: String): Observable<PGSParkingRecord> {
        return getPGSToken()
                .flatMap {
                    pgsApi.getParkingRecord(null, "Bearer $it", ParkingRecordRequest(carPlateNumber = carPlate))
                            .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())

                }
                .map {
                    val record = it.data?.getOrNull(0)
                            ?: PGSParkingRecord()
                    // Records without an id or with an id starting with "3" count as no record
                    when (record.id != null && record.id?.first().toString() != "3") {
                        true -> record
                        false -> PGSParkingRecord()
                    }
                }
                .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Uses the same Octopus record lookup to build a GateInResult. Only a first record with an
     * entryTime and a null exitTime fills the result, setting isTouchFree to false and
     * checkEnterResponse to null. Any other case emits a GateInResult with its default values.
     */
    fun getGateEntered(octopusNumber: String): Observable<GateInResult> {
        return getPGSToken()
                .flatMap {
                    pgsApi.getParkingRecord(
                            null,
                            "Bearer $it",
                            ParkingRecordRequest(octopusNumber = octopusNumber)
                    ).retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())
                }
                .map {
                    val result = GateInResult()
                    if (it.data?.getOrNull(0) != null) {
                        if (it.data?.getOrNull(0)?.entryTime != null && it.data?.getOrNull(0)?.exitTime == null) {
                            result.parkingRecord = it.data?.getOrNull(0)
                            result.isTouchFree = false
                            result.checkEnterResponse = null
                        }
                    }

                    result
                }
                .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Looks up every plate concurrently under one PGS token and emits only the records whose
     * isCarParked is true. For each plate, the record lookup is followed by a payment lookup that
     * adds coupon, discount, day flag and fee; a replaced empty record still gets one, with id "".
     * zip waits for all plates, so one failing plate fails the whole result after its retries. An
     * empty plate list makes zip complete without emitting.
     */
    fun getPGSParkingRecordsByCarPlates(carPlates: List<String>): Observable<List<PGSParkingRecord>> {
        return getPGSToken()
                .flatMap { pgsToken ->
                    val records = ArrayList<PGSParkingRecord>()
                    val observables = ArrayList<Observable<PGSParkingRecord>>()
                    carPlates.forEach { carPlate ->
                        observables.add(pgsApi.getParkingRecord(null, "Bearer $pgsToken", ParkingRecordRequest(carPlateNumber = carPlate))
                                .map {
                                    val record = it.data?.getOrNull(0)
                                            ?: PGSParkingRecord()
                                    when (record.id != null && record.id?.first().toString() != "3") {
                                        true -> record
                                        false -> PGSParkingRecord()
                                    }
                                }

                                .flatMap {
                                    // The payment values are written onto the record object itself
                                    // and that same object is emitted, so the zipped items are the
                                    // records with their fees filled in.
                                    pgsApi.getParkingPaymentRecord(null, "Bearer $pgsToken", ParkingPaymentRecordRequest(it.id ?: ""))
                                            .map { response ->
                                                it.canRedeemParking = response.canUseCoupon
                                                it.discount = response.getDiscount()
                                                it.dayParkingFlag = response.getDayParkingFlag()
                                                it.parkingFee = response.getParkingFee()
                                                it
                                            }
                                            .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                                            .subscribeOn(Schedulers.io())
                                            .unsubscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                }
                                .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                                .subscribeOn(Schedulers.io())
                                .unsubscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()))
                    }
                    // Zipped results keep the order of carPlates
                    Observable.zip(observables, {
                        // zip hands over the results as an array in the order of observables,
                        // which follows carPlates, so index maps each record back to its plate.
                        // records is created inside flatMap, so each token emission starts from an
                        // empty list.
                        it.forEachIndexed { index, any ->
                            (any as? PGSParkingRecord)?.let {
                                it.carPlateNumber = carPlates[index]
                                records.add(it)
                            }
                        }
                        records.toList().filter { it.isCarParked }
                    })
                }
                .map {
                    it
                }
                .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }


    fun getPGSParkingRecordWithParkingFeeWithCarPlate(carPlate: String): Observable<PGSParkingRecord> {
        // pgsToken is written by the first flatMap and read by the payment lookup, which runs
        // after it within the same subscription. A retry re-fetches the token and overwrites it.
        var pgsToken = ""
        return getPGSToken()
                .flatMap {
                    pgsToken = it
                    pgsApi.getParkingRecord(null, "Bearer $it", ParkingRecordRequest(carPlateNumber = carPlate))
                            .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())

                }
                .map {
                    val record = it.data?.getOrNull(0)
                            ?: PGSParkingRecord()
                    when (record.id != null && record.id?.first().toString() != "3") {
                        true -> record
                        false -> PGSParkingRecord()
                    }
                }
                .flatMap {
                    // A record without an id, including the empty one from the check above, is
                    // emitted without a payment lookup.
                    when (it.id.isNullOrEmpty()) {
                        true -> Observable.just(it)
                        false -> pgsApi.getParkingPaymentRecord(null, "Bearer $pgsToken", ParkingPaymentRecordRequest(it.id ?: ""))
                                .map { response ->
                                    it.canRedeemParking = response.canUseCoupon
                                    it.discount = response.getDiscount()
                                    it.dayParkingFlag = response.getDayParkingFlag()
                                    it.parkingFee = response.getParkingFee()
                                    it
                                }
                                .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                                .subscribeOn(Schedulers.io())
                                .unsubscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                    }
                }
                .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Octopus-number variant. Unlike the car plate version, it always makes the payment lookup,
     * using "" when no record was found, and it stamps the Octopus number onto the result.
     */
    fun getPGSParkingRecordWithParkingFee(octopusNumber: String): Observable<PGSParkingRecord> {
        var pgsToken = ""
        return getPGSToken()
                .flatMap {
                    pgsToken = it
                    pgsApi.getParkingRecord(null, "Bearer $it", ParkingRecordRequest(octopusNumber = octopusNumber))
                            .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())
                }
                .map {
                    when (it.data) {
                        null -> PGSParkingRecord()
                        else -> it.data!!.getOrNull(0) ?: PGSParkingRecord()
                    }
                }
                .flatMap {
                    pgsApi.getParkingPaymentRecord(null, "Bearer $pgsToken", ParkingPaymentRecordRequest(it.id ?: ""))
                            .map { response ->
                                it.canRedeemParking = response.canUseCoupon
                                it.discount = response.getDiscount()
                                it.dayParkingFlag = response.getDayParkingFlag()
                                it.parkingFee = response.getParkingFee()
                                it.octopusNumber = octopusNumber
                                it
                            }
                            .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                }
                .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Applies a coupon to the parking payment for an epanNo and emits the PGS status, or 0 when
     * the reply has none.
     */
    fun updateParkingRecord(epanNo: String, couponID: String): Observable<Int> {
        var pgsToken = ""
        return getPGSToken()
                .flatMap {
                    pgsToken = it
                    pgsApi.updateParkingPayment(null, "Bearer $it", UpdateParkingPaymentRequest(epanNo = epanNo, couponID = couponID))
                            .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())

                }
                .map {
                    it.status ?: 0
                }
                .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Hour-based variant: the discount is sent in minutes, so 2 hours becomes 120. The outer chain
     * has no retryWhen; only the PGS call itself is retried.
     */
    fun updateParkingRecord(epanNo: String, hours: Int): Observable<Int> {
        var pgsToken = ""
        return getPGSToken()
                .flatMap {
                    pgsToken = it
                    pgsApi.updateParkingPayment(null, "Bearer $it", UpdateParkingPaymentRequest(epanNo = epanNo, discount = hours * 60))
                            .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())
                }
                .map {
                    it.status ?: 0
                }

                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Updates the touch-free parking record for a member, then sends the request and reply to the
     * Gravitas error log and waits for that call. The result is emitted only after logError
     * returns, and an error from logError fails the chain. A status of 0 then becomes an
     * APIException without message; any other status, including null, passes through.
     */
    fun updateTouchFreeParkingRecord(memberNo: String): Observable<PGSStatusResponse> {
        val req = UpdateTouchFreeParkingRecordRequest(memberNo)
        var pgsToken = ""
        return getPGSToken()
                .flatMap {
                    pgsToken = it
                    pgsApi.updateTouchFreeParkingRecord(null, "Bearer $it", req)
                            .retryWhen(RetryWithDelay(PGS_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())
                }
                .flatMap {
                    val resp = it
                    gravitasApi.logError("logError", "Android", req, resp)
                            .map { resp }
                }
                .map {
                    when (it.status == 0) {
                        true -> throw APIException()
                        false -> it
                    }
                }
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Logs in to LBMS, then to Gravitas with the member number, mobile, salutation and last name
     * from the LBMS reply. The app is marked logged in only when the Gravitas step emits true. The
     * outer retryWhen re-runs both logins, and each inner login also retries on its own.
     */
    fun loginLBMSThenGravitas(context: Context, email: String, password: String): Observable<Boolean> {
        return loginLMBS(context = context, email = email, password = password)
                .flatMap {
                    loginGravitas(context = context, memberID = it.memberno, mobile = it.mobile, salutation = it.salutation, familyName = it.lastname)
                }
                .map {
                    if (it) Preferences.setLoggedIn(context, true)
                    it
                }
                .retryWhen(RetryWithDelay(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_INTERVAL))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Re-types the Any content that Gson produced for a Gravitas envelope into T by writing it
     * back to JSON and parsing it with the given TypeToken. Result and message are copied. A false
     * success flag throws APIException with the server message before the typed parse.
     */
    class GravitasTypeMapper<T>(private val typeToken: TypeToken<T>) : Function<BaseGravitasResponse<Any>, BaseGravitasResponse<T>> {
        override fun apply(baseGravitasResponse: BaseGravitasResponse<Any>): BaseGravitasResponse<T> {
            val gson = Gson()
            val destObjectJson = gson.toJson(baseGravitasResponse.content)

            when (baseGravitasResponse.isSuccess) {
                true -> {

                    val destObject = BaseGravitasResponse<T>()
                    destObject.result = baseGravitasResponse.result;
                    destObject.message = baseGravitasResponse.message

                    val content = gson.fromJson<T>(destObjectJson, typeToken.getType());
                    destObject.content = content
                    return destObject

                }
                false -> {
                    throw APIException(baseGravitasResponse.message)
                }
            }
        }
    }


    /**
     * CRS counterpart of GravitasTypeMapper, used for the nested payment replies and the
     * reservation record. A "success" status re-types response into T, wrapping any parse failure
     * in TypeMappingException. Any other status reads response as an error code string. The code
     * equal to the static info's crsErrorGeneral throws CRSException, and any other code throws
     * APIException with the message getCRSErrorMessage returns for it. Unlike CRSTypeMapper, it
     * neither copies request nor logs.
     */
    private fun <T> mapToCRSType(baseCRSResponse: BaseCRSResponse<Any>, typeToken: TypeToken<T>): BaseCRSResponse<T> {
        val gson = Gson()
        val destObjectJson = gson.toJson(baseCRSResponse.response)
        when (baseCRSResponse.status) {
            "success" -> {


                val destObject = BaseCRSResponse<T>()
                destObject.status = baseCRSResponse.status
                destObject.message = baseCRSResponse.message
                try {
                    destObject.response = gson.fromJson<T>(destObjectJson, typeToken.type);
                } catch (err: Exception) {
                    throw TypeMappingException()
                }
                return destObject

            }
            else -> {
                val errorCode = gson.fromJson<String>(destObjectJson, object : TypeToken<String>() {}.type)
                when (errorCode) {
                    MiraApplication.getSmartParkingStaticInfo()?.crsErrorGeneral -> {
                        throw CRSException()
                    }
                    else -> {
                        throw APIException(MiraApplication.getSmartParkingStaticInfo()?.getCRSErrorMessage(errorCode))
                    }
                }


            }
        }
    }
    /**
     * Re-types the Any response that follows CRSObservableRequest into T. A "success" status
     * copies status, request and message and parses response with the TypeToken; a parse failure
     * propagates as Gson's own exception. Any other status reads response as an error code string
     * and throws APIException with the message looked up for it.
     */
    class CRSTypeMapper<T>(private val typeToken: TypeToken<T>) : Function<BaseCRSResponse<Any>, BaseCRSResponse<T>> {
        override fun apply(baseCRSResponse: BaseCRSResponse<Any>): BaseCRSResponse<T> {
            val gson = Gson()
            val destObjectJson = gson.toJson(baseCRSResponse.response)
            val destObjectRequstJson = gson.toJson(baseCRSResponse.request)
            // Failures and a few gate-related commands are always reported to the server
            if ((baseCRSResponse.status != "success") || (baseCRSResponse.command == "checkEnter") || (baseCRSResponse.command == "enterCar") || (baseCRSResponse.command == "updateEpanNo")) {
                var requestString = "Unknown request"
                destObjectRequstJson?.let {
                    requestString = it
                }
                val responseString = gson.toJson(baseCRSResponse)
                // The log call is subscribed and then left to run. Its result and any error are
                // ignored, so logging neither delays nor fails the mapping.
                logCRSError(request = requestString, response = responseString).subscribe({

                }, {
                })
            }
            when (baseCRSResponse.status) {
                "success" -> {
                    val destObject = BaseCRSResponse<T>()
                    destObject.status = baseCRSResponse.status
                    destObject.request = baseCRSResponse.request
                    destObject.message = baseCRSResponse.message
                    val content = gson.fromJson<T>(destObjectJson, typeToken.getType());
                    destObject.response = content
                    return destObject

                }
                else -> {
                    val errorCode = gson.fromJson<String>(destObjectJson, object : TypeToken<String>() {}.type)
                    throw APIException(MiraApplication.getSmartParkingStaticInfo()?.getCRSErrorMessage(errorCode))
                }
            }
        }
    }

    /**
     * Base API error type. A null message is replaced by "error message is null", while the
     * no-argument constructor leaves the message null.
     */
    open class APIException : Exception {

        constructor() : super()

        constructor(message: String?) : super(message ?: "error message is null")
        constructor(message: String?, e: Throwable) : super(message ?: "error message is null", e)

        constructor(e: Throwable) : super(e)
    }

    /**
     * In the code shown, thrown only by mapToCRSType, for the general CRS error code.
     */
    class CRSException : Exception()
    class CRSTokenException : Exception()
    /**
     * Thrown wherever a needed field of a reply is null, and by CRSObservableRequest when Retrofit
     * yields no body.
     */
    class NullResponseException : Exception()
    class EmptyArrayException : Exception()
    class LoggedInInAnotherDeviceException(message: String?) : Exception(message ?: "error message is null")
    class ForceUpdateException(message: String?) : Exception(message ?: "error message is null")
    class TypeMappingException : Exception()
    /**
     * Subclasses APIException, so handlers catching APIException also catch a disabled-reservation
     * error. Every other exception declared after APIException extends Exception directly.
     */
    class ParkingReservationDisabledException(msg: String?) : APIException(msg)
    class CarHasNotArrivedException : Exception()
    class CarHasNotExitException : Exception()
    class FailToOpenTheGateException : Exception()

}

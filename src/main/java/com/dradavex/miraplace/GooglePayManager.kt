/*
 * Builds the Google Pay request JSON once, in production mode. It uses that JSON to check whether
 * the user can pay and to open the payment sheet for an HKD amount. The pieces are linked by
 * apply, which changes and returns the same object, so cardPaymentMethod is baseCardPaymentMethod
 * and isReadyToPayRequest is baseRequest. Once displayGooglePayRequest writes transactionInfo and
 * merchantInfo into that shared object, a later readiness check sends them too. The payment result
 * reaches the activity's onActivityResult under the given requestCode.
 */
package com.dradavex.miraplace

import android.app.Activity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONArray
import org.json.JSONObject

object GooglePayManager {

    private val paymentsClient: PaymentsClient = Wallet.getPaymentsClient(
        MiraApplication.getInstance(),
        Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build())

    // google pay setup

    private val baseRequest = JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)

    private val tokenizationSpecification = JSONObject().apply {
        put("type", "PAYMENT_GATEWAY")
        put("parameters", JSONObject()
            .put("gateway", "mpgs")//PG
            .put("gatewayMerchantId", "YOUR_GATEWAY_MERCHANT_ID"))
    }

    private val allowedCardNetworks = JSONArray().put("VISA").put("MASTERCARD")

    private val allowedCardAuthMethods = JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS")

    private val baseCardPaymentMethod = JSONObject().apply {
        put("type", "CARD")
        put("parameters", JSONObject()
            .put("allowedAuthMethods", allowedCardAuthMethods)
            .put("allowedCardNetworks", allowedCardNetworks))
    }

    private val cardPaymentMethod = baseCardPaymentMethod.apply {
        put("tokenizationSpecification", tokenizationSpecification)
    }

    private val isReadyToPayRequest = baseRequest.apply {
        put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod))
    }

    private val merchantInfo = JSONObject()
        .put("merchantName", "SAMPLE MALL")

    fun displayGooglePayRequest(activity: Activity, amount: Float, requestCode: Int) {
        val transactionInfo = JSONObject().apply {
            // Float.toString gives the price text, e.g. 12.5f becomes "12.5" and 10f becomes
            // "10.0".
            put("totalPrice", amount.toString())
            put("totalPriceStatus", "FINAL")
            put("currencyCode", "HKD")
        }

        // Putting a key again replaces its earlier value, so repeated calls don't stack entries.
        baseRequest.put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod))
        baseRequest.put("transactionInfo", transactionInfo)
        baseRequest.put("merchantInfo", merchantInfo)

        val paymentRequest = PaymentDataRequest.fromJson(baseRequest.toString())

        val task = paymentsClient.loadPaymentData(paymentRequest)

        AutoResolveHelper.resolveTask(task, activity, requestCode)
    }

    fun askWhetherCanGooglePay(onGooglePayReadiness: ((Boolean) -> Unit)?){
        val request = IsReadyToPayRequest.fromJson(isReadyToPayRequest.toString())
        // Returns a Task at once; the answer reaches onGooglePayReadiness only in the completion
        // listener, and a null callback drops it.
        val readyToPay = paymentsClient.isReadyToPay(request)

        // The callback receives false when getResult throws ApiException.
        readyToPay.addOnCompleteListener {
            try {
                val result = readyToPay.getResult(ApiException::class.java)

                // Comparing with true treats a null result as not ready.
                if (result == true) {
                    onGooglePayReadiness?.invoke(true)
                } else {
                    onGooglePayReadiness?.invoke(false)
                }
            } catch (e: ApiException){
                e.printStackTrace()
                onGooglePayReadiness?.invoke(false)
            }
        }
    }
}

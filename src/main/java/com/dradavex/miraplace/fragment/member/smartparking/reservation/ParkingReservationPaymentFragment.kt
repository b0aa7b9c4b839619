/*
 * Takes payment for a parking reservation, either the first reservation fee or an extension of an
 * existing reservation, using a saved credit card or Google Pay. The mode depends on whether
 * extFee or extHours was restored from the arguments. A first payment takes its fee from the
 * reservation's reserveCost and shows the app-wide remaining time. An extension uses extFee and
 * runs its own five-minute countdown. Saved cards load asynchronously into a ViewPager, and the
 * visible card becomes selectedCreditCard only while the credit-card radio button is selected;
 * each change refreshes the toolbar submit button. Submitting, or a Google Pay result, calls the
 * matching payment API, and success either pushes the reservation detail screen or pops back.
 */
package com.dradavex.miraplace.fragment.member.smartparking.reservation

import com.dradavex.miraplace.Constants
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.wallet.PaymentData
import com.dradavex.miraplace.GooglePayManager
import com.dradavex.miraplace.Language
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.base.BaseAutoLogoutFragment
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.assignTo
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.setInvisible
import com.dradavex.miraplace.extensions.setVisible
import com.dradavex.miraplace.extensions.toDurationStringSeparatedByColon
import com.dradavex.miraplace.extensions.trimDecimalPlaces
import com.dradavex.miraplace.fragment.member.smartparking.payment.EditPaymentActivity
import com.dradavex.miraplace.model.CreditCardResponseContent
import com.dradavex.miraplace.model.ParkingReservation
import com.dradavex.miraplace.utils.Utility
import com.dradavex.miraplace.widget.MiraRadioButton
import com.rd.PageIndicatorView
import org.json.JSONObject

class ParkingReservationPaymentFragment : BaseAutoLogoutFragment() {

    companion object {
        /**
         * Puts only "reservation" in the arguments, so extFee and extHours stay null and
         * duringCreateView takes the first-payment branch.
         */
        fun newInstance(reservation: ParkingReservation) : ParkingReservationPaymentFragment {
            val newInstance =
                ParkingReservationPaymentFragment()
            val bundle = Bundle()
            bundle.putParcelable("reservation", reservation)
            newInstance.arguments = bundle
            return newInstance
        }
        /**
         * Extension payments set their values as fields and also in arguments, and the mode is
         * chosen from extFee and extHours being non-null. Only the arguments bundle is restored by
         * the framework when a fragment is recreated, so the values are read back from it.
         */
        fun newInstance(reservation: ParkingReservation, extHours: Int, extFee: Double) : ParkingReservationPaymentFragment {
            val newInstance = ParkingReservationPaymentFragment()
            newInstance.parkingReservation = reservation
            newInstance.extHours = extHours
            newInstance.extFee = extFee
            val bundle = Bundle()
            bundle.putParcelable("reservation", reservation)
            bundle.putInt("extHours", extHours)
            bundle.putDouble("extFee", extFee)
            newInstance.arguments = bundle
            return newInstance
        }
    }

    // Views
    private lateinit var tvReservationFee : TextView
    private lateinit var tvRemainingTime : TextView

    private lateinit var tvSelectPaymentMethodHint : TextView

    private lateinit var rbCreditCard : MiraRadioButton
    private lateinit var tvCreditCardLabel : TextView
    private lateinit var tvAddNewCardWhenNoCard : TextView

    private lateinit var llExistingCards : LinearLayout

    private lateinit var vpExistingCards : ViewPager
    private lateinit var pivExitingCards : PageIndicatorView
    private lateinit var tvAddNewCardWhenHasCard : TextView

    private lateinit var pb : ProgressBar

    private lateinit var llGooglePay : LinearLayout

    // Data
    private var selectedCreditCard : CreditCardResponseContent? = null
        set(value) {
            // Every assignment, including those from the radio button, the card reload and the
            // page listener, re-evaluates the submit button, so its colour and action follow the
            // selection.
            field = value
            updateRightButton()
        }

    /**
     * Null until the first card list arrives. setupCreditCards creates it once and afterwards only
     * replaces its itemList, so the page-change listener is registered a single time.
     */
    private var creditCardAdapter : CreditCardAdapter? = null

    /**
     * Set only by the extension factory. The payment calls fall back to its reserveId and carPlate
     * when the arguments lack them.
     */
    private var parkingReservation : ParkingReservation = ParkingReservation()
    /**
     * Amount sent to both payment APIs and to the Google Pay sheet. For a first payment it is -1.0
     * when reserveCost is missing or not numeric; for an extension it equals extFee.
     */
    private var reservationFee : Double = 0.0

    /**
     * Non-null only in extension mode. A null check on these two fields selects the countdown
     * branch, the submit action and the success handling.
     */
    private var extFee : Double? = null
    private var extHours : Int? = null

    // variables for countdown timer, 5 minutes
    private var maxRemaining : Long = 300000
    /**
     * A Handler built without a looper binds to the creating thread's looper, so the runnable runs
     * there and can update views.
     */
    private val countDownHandler = Handler()
    /**
     * Reposts itself every second while time remains, so exactly one delayed tick is pending while
     * the countdown runs.
     */
    private val countDownRunnable = object : Runnable {
        override fun run() {
            // In extension mode the local countdown is shown. When it reaches zero, a timeout
            // dialog appears whose dismissal pops this fragment, and pops one more fragment when
            // extHours is set.
            if(extFee != null || extHours != null) {
                maxRemaining -= 1000
                if(maxRemaining > 0) {
                    tvRemainingTime.text = getLanguageString("payment_method_remaining_time", maxRemaining.toDurationStringSeparatedByColon(true, true))
                    countDownHandler.postDelayed(this, 1000)
                }
                else {
                    // Clears any pending tick. This branch does not repost, so the countdown ends
                    // here and maxRemaining stays at or below zero.
                    removeCountDownTimer()
                    context?.let {
                        // The message falls back from the static info's paymentTimeOutMessage, to
                        // the localized string, and finally to an empty string.
                        val alertMessage : String = MiraApplication.getSmartParkingStaticInfo()?.paymentTimeOutMessage ?: getLanguageString("extend_reservation_expired") ?: ""
                        showDialogOnlyWhenResumed(BaseAlertDialog.Builder(it, alertMessage)
                            .cancelExecuteDismiss()
                            .setPositiveButtonText(getLanguageString("ok") ?: "OK")
                            .setDismissAction { popThisFragment(); if(extHours != null) popThisFragment() }
                            .build())
                    }
                }
            }
            else if(MiraApplication.parkingReservationRemainingTime >= 0) {
                // For a first payment, the app-wide remaining time is mirrored instead. Once that
                // value turns negative, the runnable stops reposting and the text keeps its last
                // value.
                tvRemainingTime.text = getLanguageString("payment_method_remaining_time", MiraApplication.parkingReservationRemainingTime.toDurationStringSeparatedByColon(true, false))
                countDownHandler.postDelayed(this, 1000)
            }
        }

    }

    private fun removeCountDownTimer() {
        // Called before each repost in onResume and in onDestroyView, so two tick chains never run
        // at once and none outlive the views.
        countDownHandler.removeCallbacks(countDownRunnable)
    }
    
    // Override Methods

    override val layoutResId: Int   = R.layout.fragment_select_payment_method

    override fun toolbarTitle(): String? = getLanguageString("toolbar_payment")

    /**
     * Every view field is lateinit and is assigned only here; reading one before this runs throws
     * UninitializedPropertyAccessException.
     */
    override fun connectViews(rootView: View) {
        rootView.run {
            tvReservationFee = findViewById(R.id.tv_payment_method_reservation_fee)
            tvRemainingTime = findViewById(R.id.tv_payment_method_remaining_time)
            tvSelectPaymentMethodHint = findViewById(R.id.tv_payment_method_instruction)
            rbCreditCard = findViewById(R.id.rb_payment_method_credit_card)
            tvCreditCardLabel = findViewById(R.id.tv_payment_method_credit_card)
            tvAddNewCardWhenNoCard = findViewById(R.id.tv_payment_method_add_new_card_when_empty)
            llExistingCards = findViewById(R.id.ll_payment_method_has_saved_card_section)
            vpExistingCards = findViewById(R.id.vp_payment_method_saved_cards)
            pivExitingCards = findViewById(R.id.piv_payment_method_saved_cards)
            tvAddNewCardWhenHasCard = findViewById(R.id.tv_payment_method_add_new_card)
            pb = findViewById(R.id.pb_select_payment_method)
            llGooglePay = findViewById(R.id.ll_googlepay)
        }
    }

    /**
     * The remaining-time text always uses the app-wide value here. In extension mode the next
     * countdown tick replaces it.
     */
    override fun setTextLang() {
        tvReservationFee.text = getLanguageString("parking_reservation_fees",
            reservationFee.toString().trimDecimalPlaces())
        tvRemainingTime.text  = getLanguageString("payment_method_remaining_time",
            MiraApplication.parkingReservationRemainingTime.toDurationStringSeparatedByColon(true, false))

        tvSelectPaymentMethodHint.text  = getLanguageString("payment_method_instruction")

        tvCreditCardLabel.text       = getLanguageString("credit_card")
        tvAddNewCardWhenNoCard.text  = getLanguageString("add_new_credit_card")

        tvAddNewCardWhenHasCard.text = getLanguageString("add_new_credit_card")
    }

    /**
     * Chooses the payment mode, wires the click handlers and the Google Pay button, then starts
     * loading saved cards.
     */
    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.duringCreateView(rootView, savedInstanceState)

        // The containsKey guards keep both fields null in first-payment mode, since getDouble and
        // getInt would otherwise return 0.
        arguments?.let {
            if (it.containsKey("extFee")) extFee = it.getDouble("extFee")
            if (it.containsKey("extHours")) extHours = it.getInt("extHours")
        }

        // Front fragment
        if(extFee == null && extHours == null) {
            arguments?.getParcelable<ParkingReservation>("reservation")?.let {
                (activity as? ParkingReservationActivity)?.currentReservationId = it.reserveId
                reservationFee = it.reserveCost?.toDoubleOrNull() ?: -1.0
                tvReservationFee.text = getLanguageString("parking_reservation_fees",
                    reservationFee.toString().trimDecimalPlaces())
            } ?: run {
                // Without a reservation argument there is nothing to pay for, so the host activity
                // is finished.
                activity?.finish()
            }
        }
        // Parking reservation extension payment fragment
        else {
            // extFee can be null here only when extHours alone was given, which makes the fee 0.0.
            reservationFee = extFee ?: 0.0
            tvReservationFee.text = getLanguageString("parking_reservation_fees",
                reservationFee.toString().trimDecimalPlaces())
        }

        // Selects the card currently shown in the pager. Before any cards have loaded this yields
        // null, so the submit button stays inactive.
        rbCreditCard.setOnClickListener {
            rbCreditCard.isSelected = true
            selectedCreditCard = this.creditCardAdapter?.itemList?.getOrNull(vpExistingCards.currentItem)
            updateRightButton()
        }

        // Both add-card labels share one listener. A successful result returns to onActivityResult
        // under REQUEST_EDIT_CARD.
        View.OnClickListener {
            val intent = Intent(requireContext(), EditPaymentActivity::class.java)
            // Request code for adding a new credit card
            startActivityForResult(intent, Constants.REQUEST_EDIT_CARD)
        }.assignTo(
            tvAddNewCardWhenNoCard,
            tvAddNewCardWhenHasCard)

        // When Google Pay is unavailable the section is made INVISIBLE, so it still keeps its
        // space in the layout.
        GooglePayManager.askWhetherCanGooglePay {
            if(it) {
                llGooglePay.setVisible()
            }
            else {
                llGooglePay.visibility = View.INVISIBLE
            }
        }

        val inflater = LayoutInflater.from(context)
        // Inflated without a parent, so the button's root layout attributes are dropped and
        // addView gives it the LinearLayout's default params.
        inflater.inflate(R.layout.googlepay_button, null).let {
            llGooglePay.addView(it)
            it.setOnClickListener {
                startGooglePay()
            }
        }

        // The card list arrives asynchronously, and setupCreditCards handles it.
        getExistingCreditCards()

        // Nothing is selected yet, so this sets the primary-coloured submit text with no action.
        updateRightButton()
    }

    override fun onResume() {
        super.onResume()
        // Removing first avoids a second tick chain on each resume. After an extension timeout,
        // maxRemaining stays at or below zero and the countdown is not restarted; in first-payment
        // mode it stays 300000, so the countdown always restarts.
        removeCountDownTimer()
        if (maxRemaining > 0)
            countDownHandler.postDelayed(countDownRunnable, 1000)
    }

    override fun onDestroyView() {
        // The runnable writes to tvRemainingTime, so ticks must stop before the views are
        // released.
        removeCountDownTimer()
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // New credit card added
            Constants.REQUEST_EDIT_CARD -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Clears the selection so submit is inactive during the reload, and passes the
                    // new card's token so the pager opens on that card.
                    this.selectedCreditCard = null
                    llExistingCards.setGone(true)                           // Hide existing credit cards and reload them
                    getExistingCreditCards(data?.getStringExtra("credit_card_token"))
                }
            }
            // Google Pay result
            Constants.REQUEST_PARKING_RESERVATION_GOOGLE_PAY -> {
                if(resultCode ==  Activity.RESULT_OK) {
                    data?.let {
                        // The token at paymentMethodData.tokenizationData.token in the PaymentData
                        // JSON is what payUsingGooglePay sends to the server.
                        val paymentData = PaymentData.getFromIntent(it)
                        val paymentInfo = paymentData?.toJson()

                        paymentInfo?.let {
                            val jsonObject = JSONObject(paymentInfo)
                            val googlePayToken = jsonObject.getJSONObject("paymentMethodData").getJSONObject("tokenizationData")?.getString("token")

                            googlePayToken?.let {
                                payUsingGooglePay(googlePayToken)
                            }
                        } ?: run {
                            // When toJson yields null, the user sees the failure alert instead of
                            // a payment call.
                            googlePayPaymentFail()
                            return@let
                        }
                    }
                }
                else {
                    // Any non-OK result, including the user cancelling the sheet, shows the
                    // failure alert.
                    googlePayPaymentFail()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Private Methods

    private fun getExistingCreditCards(selectThisToken: String? = null) {
        // onNext forwards the list and the token to preselect; pb is handed to APIResponseObserver
        // together with this fragment.
        APIManager.getCreditCards(requireContext())
            .subscribe(APIResponseObserver(this, pb, onNext = {
                setupCreditCards(it, selectThisToken)
            }))
    }

    private fun setupCreditCards(creditCards: List<CreditCardResponseContent>, selectThisToken: String? = null) {
        // With an empty list, the pager section is hidden and the standalone add-card label is
        // shown. The page indicator is hidden whenever there are fewer than two cards.
        if(creditCards.isEmpty()) {
            llExistingCards.setGone(true)
            tvAddNewCardWhenNoCard.setInvisible(false)
        }
        else {
            llExistingCards.setGone(false)
            tvAddNewCardWhenNoCard.setInvisible(true)
            pivExitingCards.setGone(creditCards.size <= 1)

            creditCardAdapter?.run {
                // sortedBy orders false before true, so default cards come first, and the stable
                // sort keeps the rest in order: [A, B(default), C] becomes [B, A, C].
                this.itemList = creditCards.sortedBy { !it.isDefault() }      // Default in the front
                pivExitingCards.count = creditCards.size

                // The index of the card matching the token, or 0. For example, a newly added card
                // at index 2 opens page 2, while a null or unmatched token opens page 0.
                val thisTokenPosition = this.itemList!!.indexOfFirst { it.token == selectThisToken }.takeUnless { it == -1 } ?: 0
                vpExistingCards.setCurrentItem(thisTokenPosition)
                // Loading cards changes the selection only when credit card is already chosen; it
                // never selects that method by itself.
                if(rbCreditCard.isSelected) {
                    this@ParkingReservationPaymentFragment.selectedCreditCard = this.itemList?.getOrNull(thisTokenPosition)
                }
            } ?: run {
                // On the first load the adapter gets the list in its given order, and the page
                // listener is registered only here.
                creditCardAdapter = CreditCardAdapter(requireContext(), creditCards)
                vpExistingCards.adapter = creditCardAdapter
                if(rbCreditCard.isSelected) {
                    this.selectedCreditCard = creditCards[0]
                }

                vpExistingCards.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                    override fun onPageScrollStateChanged(state: Int) { }
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
                    // Swiping changes the selected card only while credit card is the chosen
                    // method.
                    override fun onPageSelected(position: Int) {
                        if(rbCreditCard.isSelected) {
                            creditCardAdapter?.itemList?.getOrNull(position)?.let {
                                this@ParkingReservationPaymentFragment.selectedCreditCard = it
                            }
                        }
                    }
                })
            }
        }
    }

    private fun updateRightButton()
    {
        // With a card selected, the button turns accent-coloured and gets an action that branches
        // on mode. Otherwise it is primary-coloured with a null action.
        if(selectedCreditCard != null) {
            updateToolbarRightText(true, getLanguageString("submit"), R.color.accent) {
                if(extFee == null && extHours == null) {
                    // Pay for the reservation fee.
                    if(selectedCreditCard != null) {
                        startCreditCardPayment()
                    }
                }
                else {
                    // Pay for the extension fees
                    showExtendPaymentConfirmation()
                }
            }
        }
        else {
            updateToolbarRightText(true, getLanguageString("submit"), R.color.primary, null)
        }
    }

    private fun showExtendPaymentConfirmation() {
        context?.let {
            // Extensions need an explicit confirmation. OK pays only if a card is still selected
            // when the dialog is accepted.
            BaseAlertDialog.Builder(it, getLanguageString("extend_reservation_confirm_payment") ?: "")
                .setPositiveButtonText(getLanguageString("ok") ?: "OK")
                .setNegativeButtonText(getLanguageString("cancel") ?: "Cancel")
                .setPositiveAction {
                    if (selectedCreditCard != null) {
                        startCreditCardPayment()
                    }
                }
                .build()
                .show()
        }
    }

    private fun startGooglePay() {
        activity?.let{
            // The fee is passed as a Float, with the request code that onActivityResult matches to
            // read the payment token.
            GooglePayManager.displayGooglePayRequest(it, reservationFee.toFloat(), Constants.REQUEST_PARKING_RESERVATION_GOOGLE_PAY)
        }
    }

    /**
     * Runs only when the selected card has a token. The fee is sent as Double.toString, so 10.0 is
     * sent as "10.0".
     */
    private fun startCreditCardPayment() {
        (selectedCreditCard?.token)?.let {
            // Show Loading
            ProgressDialogSingleton.show(activity)
            // The reservation id and plate come from the arguments, with the field as a fallback.
            // Missing values are sent as empty strings. extHours is null for a first payment.
            APIManager.payUsingCreditCard(requireContext(), it, reservationFee.toString(), (arguments?.getParcelable<ParkingReservation>("reservation")?.reserveId ?: parkingReservation.reserveId) ?: "", (arguments?.getParcelable<ParkingReservation>("reservation")?.carPlate ?: parkingReservation.carPlate ?: ""), extHours)
                .subscribe(APIResponseObserver(this, onNext = {
                    if(extHours == null && extFee == null) {
                        (activity as? ParkingReservationActivity)?.needToCancelReservation = false
                        // On first-payment success the host is first told not to cancel the
                        // reservation, then the countdown is stopped, the returned reservation is
                        // stored app-wide, and the detail screen is pushed.
                        MiraApplication.instance.stopParkingReservationCountdown()
                        MiraApplication.setParkingReservation(it)
                        pushFragment(ParkingReservationDetailFragment.newInstance(true), false, false)
                    }
                    else {
                        // For an extension, this fragment is popped, and one more fragment is
                        // popped when extHours is set, the same as the timeout dialog does.
                        popThisFragment()
                        if(extHours != null) { popThisFragment() }
                    }
                }))
        }
    }

    private fun googlePayPaymentFail() {
        // Shows a one-button alert labelled with the localized "confirm" text.
        Utility.showAlert(requireContext(), null, getLanguageString("google_pay_payment_fail"), Language.getString("confirm", context), null, null, null, true)
    }

    private fun payUsingGooglePay(token: String) {
        // Follows the same steps as the card payment, but sends the Google Pay token and dismisses
        // the progress dialog itself before handling success.
        ProgressDialogSingleton.show(activity)
        APIManager.payUsingGooglePay(requireContext(), token, reservationFee.toString(), (arguments?.getParcelable<ParkingReservation>("reservation")?.reserveId ?: parkingReservation.reserveId) ?: "", (arguments?.getParcelable<ParkingReservation>("reservation")?.carPlate ?: parkingReservation.carPlate ?: ""), extHours)
            .subscribe(APIResponseObserver(this, onNext = {
                ProgressDialogSingleton.dismiss(activity)
                if(extHours == null && extFee == null) {
                    (activity as? ParkingReservationActivity)?.needToCancelReservation = false
                    MiraApplication.instance.stopParkingReservationCountdown()
                    MiraApplication.setParkingReservation(it)
                    pushFragment(ParkingReservationDetailFragment.newInstance(true), false, false)
                }
                else {
                    popThisFragment()
                    if(extHours != null) { popThisFragment() }
                }
            }))
    }
}

/*
 * Shows and changes a member's touch-free parking setting. On view creation it reads cached member
 * data. When that data is present, getData loads user info, credit cards and cars together, and
 * updateContent then picks one of three screens: a pending or locked message, a disabled switch
 * with inactive text, or a live switch. Moving the live switch calls toggleTouchFreeStatus to
 * restyle the screen and updateSubmitButton to arm the toolbar submit action, which sends the new
 * status and finishes the activity. The carCount and cardCount setters refresh the add-car and
 * add-card prompts, and returning from those editors with RESULT_OK reloads everything.
 */
package com.dradavex.miraplace.fragment.member.smartparking.touchfree

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dradavex.miraplace.Configure
import com.dradavex.miraplace.Language
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.api.ApiResultClass
import com.dradavex.miraplace.base.BaseAutoLogoutFragment
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.assignTo
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.linkifyToWebViewActivity
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.toAlertDialog
import com.dradavex.miraplace.fragment.member.smartparking.carvault.EditCarActivity
import com.dradavex.miraplace.fragment.member.smartparking.payment.EditPaymentActivity
import com.dradavex.miraplace.model.CRSUserDataResponse
import com.dradavex.miraplace.utils.Utility
import com.dradavex.miraplace.widget.MiraCheckBox
import com.suke.widget.SwitchButton

import io.reactivex.Observable

class ParkingTouchFreeFragment : BaseAutoLogoutFragment() {

    private lateinit var ivBanner: ImageView
    private lateinit var tvInactive: TextView
    private lateinit var llSwitch: LinearLayout
    private lateinit var tvPending: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvDesp: TextView
    private lateinit var switchButton: SwitchButton
    private lateinit var termsView: LinearLayout
    private lateinit var cbTerms: MiraCheckBox
    private lateinit var tvTerms: TextView
    private lateinit var llAddInfoBox: LinearLayout
    private lateinit var clAddCar: ConstraintLayout
    private lateinit var clAddCard: ConstraintLayout
    private lateinit var tvAddCar: TextView
    private lateinit var tvAddCard: TextView

    override val layoutResId: Int = R.layout.fragment_parking_touch_free

    override fun connectViews(rootView: View) {
        ivBanner = rootView.findViewById(R.id.iv_parking_touch_free_banner)
        tvInactive = rootView.findViewById(R.id.tv_parking_touch_free_inactive)
        llSwitch = rootView.findViewById(R.id.ll_switch)
        tvPending = rootView.findViewById(R.id.tv_touch_free_pending)
        tvTitle = rootView.findViewById(R.id.tv_touch_free_title)
        tvStatus = rootView.findViewById(R.id.tv_touch_free_status)
        tvDesp = rootView.findViewById(R.id.tv_touch_free_desp)
        switchButton = rootView.findViewById(R.id.sb_touch_free_status)
        termsView = rootView.findViewById(R.id.cl_terms)
        cbTerms = rootView.findViewById(R.id.checkbox_parking_touch_free_tnc)
        tvTerms = rootView.findViewById(R.id.tv_parking_touch_free_tnc)
        llAddInfoBox = rootView.findViewById(R.id.ll_add_car_or_card)
        clAddCar = rootView.findViewById(R.id.cl_add_car)
        clAddCard = rootView.findViewById(R.id.cl_add_card)
        tvAddCar = rootView.findViewById(R.id.tv_add_car)
        tvAddCard = rootView.findViewById(R.id.tv_add_card)
    }

    override fun setTextLang() {
        tvTitle.text = getLanguageString("touch_free_title")
        tvAddCar.text = getLanguageString("add_new_car")
        tvAddCard.text = getLanguageString("add_new_credit_card")
        tvTerms.text = getLanguageString("parking_reservation_tnc_full")
        // Turns the "tnc" phrase inside the terms text into a link that opens the smart parking
        // terms URL in a web view; the !! throws if that language string is missing.
        tvTerms.linkifyToWebViewActivity(getLanguageString("tnc")!! , Configure.getSmartParkingTncUrl(), true)
    }

    override fun toolbarTitle() = getLanguageString("touch_free_title")

    /**
     * Read once in duringCreateView; when null, the screen is built by updateContent(null) and no
     * requests are made.
     */
    private var memberProfile: ApiResultClass.MiraMemberData? = null

    /**
     * The touch-free state the server reported, set in updateContent; the switch counts as changed
     * only when it differs from this value, so submit stays grey until then.
     */
    private var userOriSelection: Boolean = false

    /**
     * The setter reruns updateAddCarOrCardContent on every assignment, so the prompts update as
     * soon as getData delivers; null means not loaded and keeps the prompt box hidden.
     */
    private var carCount: Int? = null
        set(value) {
            field = value
            updateAddCarOrCardContent()
        }

    /**
     * getData assigns this before carCount, so on first load the refresh from this setter still
     * sees carCount null and hides the box, and the following carCount assignment decides what is
     * shown.
     */
    private var cardCount: Int? = null
        set(value) {
            field = value
            updateAddCarOrCardContent()
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Returning from adding a car or a card: reload the counts
            1003 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // Only RESULT_OK triggers a reload; a cancelled editor leaves the counts
                        // as they were.
                        getData()

                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.duringCreateView(rootView, savedInstanceState)

        // These stay hidden until updateContent and toggleTouchFreeStatus decide what to show.
        tvInactive.setGone(true)
        llAddInfoBox.setGone(true)

        termsView.setGone(true)

        memberProfile = ApiDataManager.getMemberData()

        // A null profile leads to the inactive branch of updateContent, because isStatusActive()
        // cannot return true on a null receiver.
        if(memberProfile == null){
            updateContent(null)
        } else {
            getData()
        }

        // userOriSelection is still false here on the null-profile path, and on the getData path
        // unless the requests have already delivered, so the remark text is usually shown until
        // toggleTouchFreeStatus overwrites it.
        tvDesp.text = if (userOriSelection) {
            MiraApplication.getSmartParkingStaticInfo()?.touchFreeHowToUse
        } else {
            MiraApplication.getSmartParkingStaticInfo()?.touchFreeRemark
        }

    }

    private fun updateContent(userInfo: CRSUserDataResponse?) {

        // A null userInfo or a null flag both count as disabled.
        userOriSelection= userInfo?.isTouchFreeEnabled?:false

        // The checkbox is hidden for the rest of the screen's life. Submit is then armed only when
        // switching off, and the terms check in updateSubmitButton only applies when switching on.
        if(userOriSelection){
            cbTerms.setGone(true)
        }

        // Pending review or a lock takes priority over every other state and replaces the switch
        // with a message; a null userInfo is never treated as locked, so memberProfile decides.
        if (memberProfile?.isTouchFreePendingReview() != true && userInfo?.isTouchFreeLocked!=true) {
            if (memberProfile?.isStatusActive() == true) {
                if (userInfo != null) {
                    llSwitch.setGone(false)
                    tvInactive.setGone(true)
                    tvPending.setGone(true)

                    // This styles the screen for the server value before the switch is set; when
                    // the value is on, toggleTouchFreeStatus also clears the terms tick.
                    toggleTouchFreeStatus(userInfo.isTouchFreeEnabled)
                    switchButton.isChecked = userInfo.isTouchFreeEnabled

                    // Submit starts grey with an empty action, so tapping it does nothing until
                    // the switch state changes.
                    updateToolbarRightText(true ,getLanguageString("submit"),R.color.warm_grey){

                    }

                    // Both editors use request code 1003, which onActivityResult answers by
                    // reloading through getData.
                    View.OnClickListener {
                        startActivityForResult(
                            Intent(requireContext(), EditPaymentActivity::class.java),
                            1003
                        )
                    }.assignTo(clAddCard)

                    View.OnClickListener {
                        startActivityForResult(
                            Intent(requireContext(), EditCarActivity::class.java),
                            1003
                        )
                    }.assignTo(clAddCar)

                    // While the stored preference is set, the switch is disabled and
                    // setTouchFreeStatusEvents is never attached; tapping the row only shows the
                    // in-use alert.
                    if (Preferences.getIsParkUsingTouchFree(context)) {
                        switchButton.isEnabled = false
                        llSwitch.setOnClickListener {
                            Utility.showAlert(
                                requireContext(),
                                null, getLanguageString("touch_free_is_in_used_error_message"),
                                Language.getString("confirm", this.context),
                                null,
                                null,
                                null,
                                true
                            )

                        }
                    } else {
                        setTouchFreeStatusEvents()
                    }

                } else {

                    // The member is active but user info is missing, so the switch is shown off
                    // and disabled next to the not-activated text.
                    toggleTouchFreeStatus(false)
                    switchButton.isEnabled = false

                    llSwitch.setGone(false)
                    tvInactive.text =
                        MiraApplication.getSmartParkingStaticInfo()?.reservationFormNotActivatedText
                    tvInactive.setGone(false)
                    updateToolbarRightText(true ,getLanguageString("submit"),R.color.warm_grey){

                    }
                }
            }else{
                // Reached for an inactive member or with no member data at all; this gives the
                // same disabled, not-activated screen.
                toggleTouchFreeStatus(false)
                switchButton.isEnabled = false

                llSwitch.setGone(false)
                tvInactive.text =
                    MiraApplication.getSmartParkingStaticInfo()?.reservationFormNotActivatedText
                tvInactive.setGone(false)
                updateToolbarRightText(true,getLanguageString("submit"),R.color.warm_grey){

                }
            }
        } else {
            // The message is chosen by isTouchFreeEnabled, not by which flag led here: enabled
            // users see the pending text and everyone else sees the locked text.
            llSwitch.setGone(true)
            tvPending.setGone(false)
            tvInactive.setGone(true)

            val staticInfo = MiraApplication.getSmartParkingStaticInfo()
            if(userInfo?.isTouchFreeEnabled==true)
            tvPending.text = staticInfo?.touchFreePending
            else
            tvPending.text = staticInfo?.touchFreeLocked
        }
    }

    private fun setTouchFreeStatusEvents(){
        // Each change restyles the screen at once. The submit button is armed only when the new
        // state differs from userOriSelection.
        switchButton.setOnCheckedChangeListener { _ , isChecked ->
            toggleTouchFreeStatus(isChecked)
            if(userOriSelection != isChecked) {
                // This is checked again on every change. While the preference is set, submit is
                // never armed, but the switch stays in its new position.
                if (Preferences.getIsParkUsingTouchFree(requireContext())) {
                    Utility.showAlert(
                        requireContext(),
                        null, getLanguageString("touch_free_is_in_used_error_message"),
                        Language.getString("confirm", this.context),
                        null,
                        null,
                        null,
                        true
                    )

                } else {
                    updateSubmitButton()
                }
            }else{
                // Moving back to the original state resets submit to the inert grey action.
                updateToolbarRightText(true, getLanguageString("submit"), R.color.warm_grey) {

                }
            }
        }
    }

    private fun updateAddCarOrCardContent(){

        val realCarCount = carCount
        val realCardCount = cardCount

        // The box stays hidden until both counts have loaded, and it only appears while the switch
        // is on.
        if (realCarCount == null || realCardCount == null || !switchButton.isChecked) {

            llAddInfoBox.setGone(true)


        }else{

            // The box is hidden only when both counts are positive. Example: switch on, carCount 0
            // and cardCount 2 shows the box with the add-car row and hides the add-card row.
            llAddInfoBox.setGone((realCarCount > 0) && (realCardCount > 0))
            clAddCar.setGone(realCarCount > 0)
            clAddCard.setGone(realCardCount > 0)

        }
    }

    private fun updateSubmitButton(){
        if(userOriSelection != switchButton.isChecked) {
            // Turning the feature on needs at least one card and one car; for example, cardCount 1
            // and carCount 0 gives a grey, inert button. Turning it off skips this check.
            if ((switchButton.isChecked) && ((cardCount==null) || (cardCount?:0)==0 || (carCount==null) || (carCount?:0)==0)) {
                updateToolbarRightText(true,getLanguageString("submit"),R.color.warm_grey){
                }
            }else {
                updateToolbarRightText(true, getLanguageString("submit"), R.color.accent) {
                    // The counts are checked again at tap time, because a reload after returning
                    // from an editor can change them after the button was armed.
                    if ((switchButton.isChecked) && ((cardCount==null) || (cardCount?:0)==0 || carCount == 0)) {
                        return@updateToolbarRightText
                    }

                    // The terms must be ticked when enabling. toggleTouchFreeStatus clears the
                    // tick each time the switch turns on, so switching off and on again requires
                    // ticking it again.
                    if ((switchButton.isChecked) && !cbTerms.isChecked) {
                        (getLanguageString("parking_reservation_tnc_not_checked_error") ?: "")
                            .toAlertDialog(requireContext())
                            ?.show()

                        return@updateToolbarRightText
                    }

                    // Without member data the tap does nothing and no request is sent.
                    memberProfile?.let {

                        ProgressDialogSingleton.show(activity)
                        APIManager.updateTouchFreeStatus(
                            requireContext(),
                            it.memberno,
                            switchButton.isChecked
                        )
                            ?.subscribe(APIResponseObserver(this) {
                                // In the observer callback the progress dialog is dismissed and
                                // the hosting activity is closed.
                                ProgressDialogSingleton.dismiss(activity)

                                activity?.finish()
                            })
                    }
                }
            }
        }else{
            updateToolbarRightText(true, getLanguageString("submit"), R.color.warm_grey) {

            }
        }
    }

    private fun toggleTouchFreeStatus(isChecked: Boolean) {

        // The banner image follows the switch state.
        ivBanner.setImageDrawable(
            resources.getDrawable(
                if (isChecked) {
                    R.drawable.touch_free_bg_on
                } else {
                    R.drawable.touch_free_bg_off
                }
            )
        )

        tvDesp.text = if (isChecked) {
            MiraApplication.getSmartParkingStaticInfo()?.touchFreeHowToUse
        } else {
            MiraApplication.getSmartParkingStaticInfo()?.touchFreeRemark
        }

        // The terms row is visible only while the switch is on. The prompts are re-evaluated
        // because they depend on switchButton.isChecked.
        termsView.setGone(!isChecked)
        updateAddCarOrCardContent()

        tvStatus.text = getLanguageString(
            if (isChecked) {
                "touch_free_on"
            } else {
                "touch_free_off"
            }
        )

        tvStatus.setTextColor(
            resources.getColor(
                if (isChecked) {
                    R.color.mira_green
                } else {
                    R.color.mira_scarlet
                }
            )
        )

        // Turning the switch on always clears the terms tick, so the user must accept the terms
        // again for each enable attempt.
        if (isChecked) {
            cbTerms.isChecked = false
        }
    }

    private fun getData(){

        // A missing or blank member number skips all requests and builds the screen as if no user
        // info exists.
        if (!memberProfile?.memberno.isNullOrBlank()) {
            // zip waits for one item from each source. The card and car requests are retried once
            // on error, while the user info request is not.
            Observable.zip(
                APIManager.getUserInfo(requireContext()),
                APIManager.getCreditCards(
                    requireContext()
                )
                    ?.retry(1),
                APIManager.getCars(
                    requireContext()
                )?.retry(1)
            ) { t1, t2, t3 ->

                updateContent(t1)

                // updateContent runs first, so the switch state is set before the count setters
                // refresh the prompts that read it.
                cardCount = t2.size

                carCount = t3.count()

            }?.subscribe(APIResponseObserver(this) {})
        } else {
            updateContent(null)
        }
    }
}

/*
 * Shows the member's saved credit cards as a vertical list and opens EditPaymentActivity to add a
 * card or edit one. Each load makes two requests: the user info, which sets whether touch-free
 * payment is on, and the card list, which replaces every card view in the container. Taps on the
 * add button or on a card do nothing until the user info has set isTouchFreeOn. A card's intent
 * carries its token, number, expiry, type and default flag, plus whether it may be deleted, and a
 * RESULT_OK from that activity runs the same two-request reload.
 */
package com.dradavex.miraplace.fragment.member.smartparking.payment

import com.dradavex.miraplace.Constants
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.model.CreditCardResponseContent
import com.dradavex.miraplace.widget.CreditCardView

/**
 * 我的付款列表資料夾
 * */
class PaymentsFragment : BaseAutoLogoutTabFragment() {
    /**
     * Request code REQUEST_EDIT_CARD is shared by "add card" and "edit card"; onActivityResult reloads the list
     * for either.
     */
    override val layoutResId: Int = R.layout.fragment_my_payment
    override fun toolbarTitle(): String? = getLanguageString("toolbar_payment")

    /**
     * Stays null until the user-info request answers, and every tap handler checks for null first.
     * The two requests are subscribed one after the other, and nothing here waits for the first
     * before starting the second.
     */
    private var isTouchFreeOn: Boolean? = null

    private lateinit var tvRemark: TextView
    private lateinit var llCardsContainer: LinearLayout
    private lateinit var tvAddCard: TextView
    private lateinit var pb: ProgressBar

    /**
     * Size of the last list shown, read later by the card tap handler to decide whether deleting
     * is allowed.
     */
    private var cardCount: Int = 0

    override fun connectViews(rootView: View) {
        tvRemark = rootView.findViewById(R.id.tv_my_payment_remark)
        llCardsContainer = rootView.findViewById(R.id.ll_my_payments_cards_container)
        tvAddCard = rootView.findViewById(R.id.tv_my_payment_add_new_card)
        pb = rootView.findViewById(R.id.pb_my_payments)
    }

    override fun setTextLang() {
        // If the smart parking static info is not loaded yet, the remark is set to null and shows
        // as empty.
        tvRemark.text = MiraApplication.getSmartParkingStaticInfo()?.addCardRemark
        tvAddCard.text = getLanguageString("add_new_credit_card")
    }

    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.duringCreateView(rootView, savedInstanceState)

        // 添加新卡片點擊事件
        tvAddCard.setOnClickListener {
            isTouchFreeOn?.let {
                startActivityForResult(Intent(context!!, EditPaymentActivity::class.java), Constants.REQUEST_EDIT_CARD)
            }
        }
        getCreditCards() // 只要 fresh 畫面就拿一次卡片資料
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constants.REQUEST_EDIT_CARD) {
            // A cancel or any other result leaves the list as it is. Other request codes fall
            // through to the super call.
            if (resultCode == Activity.RESULT_OK) {
                getCreditCards()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     *  把 cards array 放到畫面上
     * */
    private fun refreshList(cardList : List<CreditCardResponseContent>) {
        // Set before the views are added, so every card's click handler sees the count of the
        // whole list.
        cardCount = cardList.size

        for (card in cardList) {
            val view = generateCreditCardView(card)
            llCardsContainer.addView(view)
        }
    }

    /**
     * 把每張卡記錄轉到可以開關的 UI 上
     * generate a card view from card record
     * */
    private fun generateCreditCardView(creditCardInfo: CreditCardResponseContent): View {
        val tv = CreditCardView(context!!)
        tv.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        (tv.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = 16.dp()
        // The record is kept on the view as its tag.
        tv.tag = creditCardInfo
        tv.creditCardNumber = creditCardInfo.sourceOfFunds?.creditCardProvider?.card?.number
        tv.cardType = creditCardInfo.sourceOfFunds?.creditCardProvider?.card?.scheme
        tv.isDefault = creditCardInfo.isDefault()
        tv.setOnClickListener {

            isTouchFreeOn?.let {
                val intent = Intent(context!!, EditPaymentActivity::class.java)
                intent.putExtra("credit_card_token_id", creditCardInfo.tokenId)
                intent.putExtra("credit_card_token", creditCardInfo.token)
                intent.putExtra("credit_card_number", creditCardInfo.sourceOfFunds?.creditCardProvider?.card?.number)
                intent.putExtra("credit_card_expiry_date", creditCardInfo.sourceOfFunds?.creditCardProvider?.card?.expiry)
                intent.putExtra("credit_card_is_default", creditCardInfo.isDefault())
                intent.putExtra("credit_card_type", creditCardInfo.cardType)
                // With touch-free off, any card may be deleted. With it on, a list of 1 card gives
                // false and a list of 2 gives true, so at least one card always remains.
                val canBeDeleted : Boolean = if(!it){
                    true // 如果沒開啟無接觸式付款, 怎麼刪除都可以
                } else cardCount > 1 // 如果有開啟無接觸式付款, 需要大於一張卡才能夠刪除
                intent.putExtra("can_credit_card_be_deleted", canBeDeleted)
                startActivityForResult(intent, Constants.REQUEST_EDIT_CARD)
            }
        }
        return tv
    }

    private fun getCreditCards(){
        // The member's touch-free status decides whether a card may be deleted, and lets the taps through.
        APIManager.getUserInfo(requireContext()).subscribe(APIResponseObserver(this) { isTouchFreeOn = it.isTouchFreeEnabled })
        APIManager.getCreditCards(requireContext()).subscribe(APIResponseObserver(this, pb) {
            // The old views are cleared first, so a reload after an edit does not append the new
            // list below the old one.
            llCardsContainer.removeAllViews()
            refreshList(it)
        })
    }

}

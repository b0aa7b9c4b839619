/*
 * Pager adapter that shows each saved credit card in a CreditCardView wrapped in a padded
 * FrameLayout. inflateView builds the wrapper with the card view as its only child. bindView then
 * finds that child at index 0 and fills it from the card record at the page's position.
 */
package com.dradavex.miraplace.fragment.member.smartparking.reservation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.dradavex.miraplace.base.BasePagerAdapter
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.model.CreditCardResponseContent
import com.dradavex.miraplace.widget.CreditCardView

/**
 * 所有已儲存信用卡清單
 * */
class CreditCardAdapter(context: Context, cards: List<CreditCardResponseContent>) : BasePagerAdapter<CreditCardResponseContent>(context, cards) {

    /**
     * Returned by getInitialCount. Nothing in this class assigns it, so it stays 0.
     */
    private var initialCount: Int = 0

    override fun getInitialCount():Int{
        return initialCount
    }

    override fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View {
        val rootView = FrameLayout(context)
        rootView.layoutParams = ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // 36dp of side padding insets the card from the page edges.
        rootView.setPadding(36.dp(),6.dp(),36.dp(),6.dp())
        val cardView = CreditCardView(context)
        cardView.layoutParams = ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT)
        rootView.addView(cardView)
        return rootView
    }

    override fun bindView(convertView: View, listPosition: Int, viewType: Int) {

        val sortedList = itemList

        val card = sortedList!![listPosition]
        (convertView as? FrameLayout)?.let {
            (it.getChildAt(0) as? CreditCardView)?.let{
                // This runs only when convertView is the FrameLayout from inflateView with a
                // CreditCardView as child 0. Any other view is left unchanged.
                it.tag = card
                it.creditCardNumber = card.sourceOfFunds?.creditCardProvider?.card?.number
                it.cardType = card.sourceOfFunds?.creditCardProvider?.card?.scheme
                // Only the number, the scheme and the default flag are shown. The token and expiry
                // stay on the record held as the tag.
                it.isDefault = card.isDefault()
            }
        }
    }
}

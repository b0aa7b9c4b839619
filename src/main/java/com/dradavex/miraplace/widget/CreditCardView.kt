/*
 * Draws a payment card: a rounded background image, four groups of the card number, a brand logo,
 * and a default-card marker with a border. init inflates the layout, caches the child views, and
 * sets the aspect ratio and padding. The three properties then update those views through their
 * setters, so they must only be assigned after construction. Assigning creditCardNumber or
 * cardType changes the views directly, with no separate bind step.
 */
package com.dradavex.miraplace.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dradavex.miraplace.R
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.setVisible
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import kotlin.properties.Delegates

class CreditCardView : FitWidthFrameLayout {

    private lateinit var clContainer: ConstraintLayout
    private lateinit var ivCardBackground: ImageView
    private lateinit var llDefaultCard: LinearLayout
    private lateinit var tvDefaultCard: TextView
    private lateinit var tvCardNumber1: TextView
    private lateinit var tvCardNumber2: TextView
    private lateinit var tvCardNumber3: TextView
    private lateinit var tvCardNumber4: TextView
    private lateinit var ivCardLogo: ImageView

    /**
     * When true, this draws the default border on the container and shows the label row; when
     * false, it removes the background and hides the row.
     */
    var isDefault: Boolean by Delegates.observable(false) { _, _, newValue ->
        if (newValue) {
            clContainer.setBackgroundResource(R.drawable.credit_card_default_border)
            llDefaultCard.setVisible()
        } else {
            clContainer.background = null
            llDefaultCard.setGone(true)
        }
    }

    var creditCardNumber: String? = null
        set(value) {
            // A null value, or one that is not 16 characters long, is ignored; the stored field
            // and the shown digits keep their previous values.
            value?.let {
                if (value.length == "8888888888888888".length) {
                    field = value
                    // Each x becomes a bullet before the number is split into four groups of four,
                    // e.g. "1234xxxxxxxx5678" shows as 1234, ••••, ••••, 5678.
                    val creditCardNumber = value.replace("x", "•")
                    tvCardNumber1.text = creditCardNumber.substring(0, 4)
                    tvCardNumber2.text = creditCardNumber.substring(4, 8)
                    tvCardNumber3.text = creditCardNumber.substring(8, 12)
                    tvCardNumber4.text = creditCardNumber.substring(12, 16)
                }
            }
        }

    var cardType: String? = null
        set(value) {
            field = value
            // Matching is exact and case sensitive; any other value, including null, is still
            // stored but clears the logo.
            when (value) {
                "JCB" -> ivCardLogo.setImageResource(R.drawable.jcb_logo)
                "VISA" -> ivCardLogo.setImageResource(R.drawable.visa_logo)
                "MASTERCARD" -> ivCardLogo.setImageResource(R.drawable.master_card_logo)
                else -> ivCardLogo.setImageBitmap(null)
            }
        }

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        inflate(context, R.layout.widget_credit_card_view, this)
        aspectRatio = 2.041f
        setPadding(4.dp(), 4.dp(), 4.dp(), 4.dp())
        // With clipToPadding off, children may draw into the 4.dp() padding around the card.
        clipToPadding = false
        clContainer = findViewById(R.id.cl_credit_card_container)
        ivCardBackground = findViewById(R.id.iv_credit_card_bg)
        llDefaultCard = findViewById(R.id.ll_credit_card_default_card)
        tvDefaultCard = findViewById(R.id.tv_credit_card_default_card)
        tvCardNumber1 = findViewById(R.id.tv_credit_card_number_1)
        tvCardNumber2 = findViewById(R.id.tv_credit_card_number_2)
        tvCardNumber3 = findViewById(R.id.tv_credit_card_number_3)
        tvCardNumber4 = findViewById(R.id.tv_credit_card_number_4)
        ivCardLogo = findViewById(R.id.iv_credit_card_logo)
        // The background is loaded through Glide with corners rounded by 8.dp() and no margin.
        Glide.with(this)
            .load(R.drawable.credit_card_bg)
            .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(8.dp(), 0)))
            .into(ivCardBackground)
        tvDefaultCard.text = context.getLanguageString("credit_card_default_card_label")
    }
}

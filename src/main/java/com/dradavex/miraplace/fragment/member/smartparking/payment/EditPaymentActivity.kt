/*
 * Screen for adding a new payment card or amending a saved one, choosing the mode by whether the
 * launching Intent carries a "credit_card_token" extra. onCreate binds the views, wires the expiry
 * picker and delete action, and in edit mode fills the saved-card section from Intent extras. The
 * toolbar's right action runs showErrorsOrSubmit, which reports empty fields first, then format
 * errors, and calls submit only when both checks pass. submit and deleteThisCard show a progress
 * dialog, call APIManager, and on a response set RESULT_OK and finish, so the caller learns of the
 * change through the activity result. The existingCreditCard* fields hold the saved card's values
 * captured in onCreate and later sent to the update and delete calls.
 */
package com.dradavex.miraplace.fragment.member.smartparking.payment

import com.dradavex.miraplace.Constants
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.dradavex.miraplace.Language
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.APIResponseObserver
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.base.BaseSimpleDialogFragment
import com.dradavex.miraplace.base.BaseToolbarActivity
import com.dradavex.miraplace.dialog.MonthYearPickerDialogFragment
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.extensions.subStringOrNull
import com.dradavex.miraplace.extensions.toAlertDialog
import com.dradavex.miraplace.utils.Utility
import com.dradavex.miraplace.widget.MiraCheckBox
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Also receives the month and year picked in MonthYearPickerDialogFragment through onMonthYearSet.
 */
class EditPaymentActivity : BaseToolbarActivity(), MonthYearPickerDialogFragment.OnMonthYearSetListener {
    private lateinit var llRoot: LinearLayout
    private lateinit var llNewCardSection: LinearLayout
    private lateinit var tvNewCardNumberLabel: TextView
    private lateinit var etCardNumber: EditText

    private lateinit var clExistingCardSection: ConstraintLayout
    private lateinit var tvExistingCardNumberLabel: TextView
    private lateinit var tvExistingCardNumber: TextView
    private lateinit var ivCardType: ImageView
    private lateinit var tvExpiryDateLabel: TextView
    private lateinit var etExpiryDate: EditText

    private lateinit var checkboxDefaultCard: MiraCheckBox
    private lateinit var tvDefaultCard: TextView
    private lateinit var tvDeleteCard: TextView
    private lateinit var tvRemark: TextView

    /**
     * Filled only in edit mode from Intent extras; they stay null when adding a card, and a
     * non-null existingCreditCardToken is what every mode check in this class tests.
     */
    private var existingCreditCardTokenID: String? = null
    private var existingCreditCardToken: String? = null
    private var existingCreditCardExpiryMonth: String? = null
    private var existingCreditCardExpiryYear: String? = null
    private var existingCreditCardType: String? = null

    override val contentRes: Int
        get() = R.layout.activity_edit_credit_card

    override val toolbarHasLogo: Boolean
        get() = false

    @DrawableRes
    override fun backgroundDrawable(): Int {
        return R.drawable.bg_1
    }

    @DrawableRes
    override fun leftButtonRes(): Int {
        return R.drawable.btn_close
    }

    override fun leftButtonClick() {
        finish()
    }

    /**
     * Returns the same label that onCreate later installs through updateRightText, "done" when
     * editing and "add" when adding.
     */
    override fun rightButtonText(): String? {
        return if (existingCreditCardToken != null) getLanguageString("done") else getLanguageString("add")
    }

    override fun rightButtonClick() {

    }

    override fun toolbarTitle(): String? {
        return if (existingCreditCardToken != null) getLanguageString("edit_card_toolbar_amend") else getLanguageString("edit_card_toolbar_add")
    }

    override fun setTextLang() {
        tvNewCardNumberLabel.text = getLanguageString("edit_credit_card_card_number_label")
        tvExistingCardNumberLabel.text = getLanguageString("edit_credit_card_card_number_label")
        tvExpiryDateLabel.text = getLanguageString("edit_credit_card_expiry_date")
        tvDefaultCard.text = getLanguageString("edit_credit_card_checkbox_default_card")
        tvDeleteCard.text = getLanguageString("edit_credit_card_delete_this_card")
        // The remark comes from shared static info, so the text is null when that info has not
        // been loaded.
        tvRemark.text = MiraApplication.getSmartParkingStaticInfo()?.addCardRemark
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        llRoot = findViewById(R.id.ll_edit_credit_card_root)
        llNewCardSection = findViewById(R.id.ll_credit_card_number_input_container)
        tvNewCardNumberLabel = findViewById(R.id.tv_credit_card_number_label)
        etCardNumber = findViewById(R.id.et_credit_card_number)

        clExistingCardSection = findViewById(R.id.cl_credit_card_saved_card_container)
        tvExistingCardNumberLabel = findViewById(R.id.tv_credit_card_saved_number_label)
        tvExistingCardNumber = findViewById(R.id.tv_credit_card_saved_number)
        ivCardType = findViewById(R.id.iv_credit_card_saved_logo)
        tvExpiryDateLabel = findViewById(R.id.tv_card_info_expiry_date_label)
        etExpiryDate = findViewById(R.id.et_credit_card_expiry_date)

        checkboxDefaultCard = findViewById(R.id.checkbox_edit_credit_car_default_card)
        tvDefaultCard = findViewById(R.id.tv_edit_credit_card_default_card)
        tvDeleteCard = findViewById(R.id.tv_edit_credit_card_delete_card)
        tvRemark = findViewById(R.id.tv_edit_credit_card_remark)

        // Builds the picker lists on each tap: months 1 to 12, and two-digit years from the
        // current year up to 99.
        etExpiryDate.setOnClickListener {
            val monthsRange: ArrayList<Int> = arrayListOf()
            val yearsRange: ArrayList<Int> = arrayListOf()

            for (month in 1..12) {
                monthsRange.add(month)
            }

            // For example, if the current two-digit year is 25, the year list holds 25 through 99,
            // 75 entries, and position 0 is 25.
            val rightNowYearAsInt = SimpleDateFormat("yy").format(Calendar.getInstance().time).toInt()
            for (year in rightNowYearAsInt..99) {
                yearsRange.add(year)
            }

            // Reads the field as "MM/YY": "07/27" gives month 7 at position 6 and year 27 at
            // position 27 - 25 = 2. When subStringOrNull yields null the defaults are month 1 and
            // the current year.
            val defaultTargetMonth = etExpiryDate.text.toString().subStringOrNull(0, 2)?.toInt() ?: 1
            val defaultMonthPositionInArray = defaultTargetMonth - 1

            val defaultTargetYear = etExpiryDate.text.toString().subStringOrNull(3, 5)?.toInt() ?: rightNowYearAsInt

            val defaultYearPositionInArray = defaultTargetYear - rightNowYearAsInt

            MonthYearPickerDialogFragment
                    .Builder(Constants.DIALOG_CREDIT_CARD_EXPIRY_DATE, monthsRange, yearsRange)
                    .setDefaultMonthPosition(defaultMonthPositionInArray)
                    .setDefaultYearPosition(defaultYearPositionInArray)
                    .hasNegativeButton()
                    .build().show(supportFragmentManager, "Expiry Date Picker")
        }

        tvDeleteCard.setOnClickListener {
            // The caller can forbid deletion with "can_credit_card_be_deleted"; when the extra is
            // absent it counts as true. When it is false only an alert is shown and nothing is
            // deleted.
            if (!intent.getBooleanExtra("can_credit_card_be_deleted", true)) {
                Utility.showAlert(
                        context!!,
                        null,
                        getLanguageString("delete_card_touch_free_is_on_error_message"),
                        Language.getString("confirm", context),
                        null,
                        null,
                        null,
                        true
                )
            } else {
                // Deletion goes through a confirmation dialog, and only its positive action calls
                // deleteThisCard.
                BaseAlertDialog.Builder(this, getLanguageString("credit_card_delete_card_dialog") ?: "")
                        .hasNegativeButton()
                        .setPositiveButtonText(getLanguageString("yes") ?: "Yes")
                        .setPositiveAction {
                            deleteThisCard()
                        }
                        .build().show()
            }
        }

        // A non-null token switches the screen into edit mode: the number input is hidden and the
        // saved card summary and delete link are shown.
        existingCreditCardTokenID = intent.getStringExtra("credit_card_token_id")
        existingCreditCardToken = intent.getStringExtra("credit_card_token")

        if (existingCreditCardToken != null) {
            llNewCardSection.setGone(true)

            clExistingCardSection.setGone(false)

            tvDeleteCard.setGone(false)

            // The number is shown masked only if it has exactly 16 characters; otherwise the mask
            // helper returns null and the view's text is set to null.
            tvExistingCardNumber.text = intent.getStringExtra("credit_card_number")?.toMaskedCreditCardNumber()
            val type = intent.getStringExtra("credit_card_type")
            existingCreditCardType = type
            // Type codes M, V and U map to logos; any other value leaves the image unchanged, but
            // the code is still kept for the update call.
            when (type) {
                "M" -> ivCardType.setImageResource(R.drawable.master_card_logo)

                "V" -> ivCardType.setImageResource(R.drawable.visa_logo)

                "U" -> ivCardType.setImageResource(R.drawable.union_pay_logo)
            }

            // The extra is read as four characters "MMYY" with no separator, e.g. "0727" is shown
            // as "07/27" and stored as month "07" and year "27".
            val expiryDate = intent.getStringExtra("credit_card_expiry_date")
            etExpiryDate.setText(expiryDate?.addSeparatorToExpiryDate())
            // These original values are kept apart from the field so the update call can send the
            // old expiry alongside the newly entered one.
            existingCreditCardExpiryMonth = expiryDate?.substring(0, 2)
            existingCreditCardExpiryYear = expiryDate?.substring(2, 4)

            checkboxDefaultCard.isChecked = intent.getBooleanExtra("credit_card_is_default", false)

            updateToolbarTitle(getLanguageString("edit_card_toolbar_amend"))
            updateRightText(true, getLanguageString("done"), R.color.accent) {
                showErrorsOrSubmit()
            }
        } else {
            llNewCardSection.setGone(false)

            clExistingCardSection.setGone(true)

            tvDeleteCard.setGone(true)

            updateToolbarTitle(getLanguageString("edit_card_toolbar_add"))
            updateRightText(true, getLanguageString("add"), R.color.accent) {
                showErrorsOrSubmit()
            }
        }
    }

    override fun onMonthYearSet(dialogFragment: BaseSimpleDialogFragment, month: Int, year: Int) {
        // Pads single-digit months, so 7 becomes "07".
        val strMonth = if (month <= 9) "0$month" else month.toString()
        // The year arrives as a value from the two-digit year list, so 27 becomes "27".
        val strYear = year.toString().substring(0, 2)

        // Writes "MM/YY", the layout that the picker defaults, validateExpiryDate and submit all
        // parse at positions 0 to 2 and 3 to 5.
        etExpiryDate.setText("$strMonth/$strYear")
    }

    /**
     * Returns an empty string on success or a localized message on failure; edit mode always
     * passes because the number cannot be entered there.
     */
    private fun validateCardNumber(): String {
        return when {
            existingCreditCardToken != null -> ""
            else -> {
                // Spaces are removed before counting, so "4111 1111 1111 1111" has 16 digits and
                // passes.
                if (etCardNumber.text.toString().replace(" ", "").length != 16) {
                    getLanguageString("credit_card_number_format_error") ?: ""
                } else {
                    ""
                }
            }
        }
    }

    /**
     * Returns an empty string when the field parses as "MM/YY" with month 1 to 12 and year 0 to
     * 99, and a localized message otherwise.
     */
    private fun validateExpiryDate(): String {
        val length = etExpiryDate.text.toString().length
        if (length == 0) {
            return getLanguageString("credit_card_expiry_date_error") ?: ""
        }

        // Any parse failure becomes a format error: "7/27" takes "7/" as the month, toInt throws,
        // and the catch returns the message.
        return try {
            val month = etExpiryDate.text.toString().substring(0, 2).toInt()
            val year = etExpiryDate.text.toString().substring(3, 5).toInt()

            if (month !in 1..12) {
                getLanguageString("credit_card_expiry_date_format_error") ?: ""
            } else if (year !in 0..99) {
                getLanguageString("credit_card_expiry_date_format_error") ?: ""
            } else {
                ""
            }
        } catch (e: Exception) {
            getLanguageString("credit_card_expiry_date_format_error") ?: ""
        }
    }

    /**
     * Empty fields take priority: format messages are collected and shown only when no required
     * field is empty, and submit runs only when both kinds of check produce no text.
     */
    private fun showErrorsOrSubmit() {
        val stringBuilder = StringBuilder()
        val emptyInputFieldNames = getEmptyInputFieldNames()

        if (emptyInputFieldNames.isEmpty()) {
            if (validateCardNumber().isNotBlank()) {
                stringBuilder.append(validateCardNumber()).append("\n")
            }

            if (validateExpiryDate().isNotBlank()) {
                stringBuilder.append(validateExpiryDate()).append("\n")
            }

            if (stringBuilder.toString().isBlank()) {
                submit()
            } else {
                stringBuilder.toString().toAlertDialog(this)?.show()
            }
        } else {
            // Lists a localized header followed by one line per empty field name.
            stringBuilder.append(getLanguageString("alert_signup_missing_fields_detail")).append("\n")
            for (fields in emptyInputFieldNames) {
                stringBuilder.append(fields).append("\n")
            }
            stringBuilder.toString().toAlertDialog(this)?.show()
        }
    }

    private fun submit() {
        // The progress dialog stays up while the request runs.
        ProgressDialogSingleton.show(this)
        // A new card sends the number without spaces, plus the month and year cut from positions 0
        // to 2 and 3 to 5 of the "MM/YY" field.
        if (existingCreditCardToken == null) {
            // Add new card
            APIManager.addCreditCard(
                    this,
                    etCardNumber.text.toString().replace(" ", ""),
                    etExpiryDate.text.subSequence(0, 2).toString(),
                    etExpiryDate.text.subSequence(3, 5).toString(),
                    checkboxDefaultCard.isChecked
            ).subscribe(APIResponseObserver(this) {
                // The returned token goes back to the caller in the result Intent under
                // "credit_card_token".
                setResult(Activity.RESULT_OK, Intent().putExtra("credit_card_token", it.token))
                finish()
            })
        } else {
            // Update existing card detail
            APIManager.updateCreditCard(
                    this,
                    existingCreditCardTokenID ?: "",
                    existingCreditCardToken ?: "",
                    etExpiryDate.text.subSequence(0, 2).toString(),
                    etExpiryDate.text.subSequence(3, 5).toString(),
                    existingCreditCardExpiryMonth ?: "",
                    existingCreditCardExpiryYear ?: "",
                    checkboxDefaultCard.isChecked,
                    existingCreditCardType ?: ""
            ).subscribe(APIResponseObserver(this) {
                // Edit mode sends the saved id and token, the new and the original expiry, the
                // default flag and the type code, replacing any null value with an empty string.
                setResult(Activity.RESULT_OK, Intent().putExtra("credit_card_token", it.token))
                finish()
            })
        }
    }

    /**
     * The activity finishes with RESULT_OK only when the response is true; a false response leaves
     * the screen open.
     */
    fun deleteThisCard() {
        ProgressDialogSingleton.show(this)
        APIManager.deleteCreditCard(
                this,
                existingCreditCardTokenID ?: "",
                existingCreditCardToken ?: ""
        ).subscribe(APIResponseObserver(this) { isSuccess ->
            if (isSuccess) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    /**
     * Expects 16 characters in which "x" marks hidden digits, e.g. "xxxxxxxxxxxx1234" becomes
     * "••••   ••••   ••••   1234" with three spaces between the groups; any other length gives
     * null.
     */
    private fun String.toMaskedCreditCardNumber(): String? {
        if (this.length != 16) {
            return null
        }

        val maskedString = this.replace("x", "•")

        val first4Digit = maskedString.substring(0, 4)
        val second4Digit = maskedString.substring(4, 8)
        val third4Digit = maskedString.substring(8, 12)
        val last4Digit = maskedString.substring(12, 16)

        return "$first4Digit   $second4Digit   $third4Digit   $last4Digit"
    }

    /**
     * Turns "MMYY" into "MM/YY" using the first four characters; strings shorter than four give
     * null.
     */
    private fun String.addSeparatorToExpiryDate(): String? {
        if (this.length < 4) {
            return null
        }

        val month = substring(0, 2)
        val year = substring(2, 4)

        return "$month/$year"
    }

    /**
     * Collects the localized label of each required blank field; the card number counts only in
     * add mode, since edit mode hides its input.
     */
    private fun getEmptyInputFieldNames(): MutableList<String> {
        val emptyInputFieldNames: MutableList<String> = arrayListOf()

        if (etCardNumber.text.toString().isBlank() && existingCreditCardToken == null) {
            emptyInputFieldNames.add(getLanguageString("edit_credit_card_card_number_label") ?: "")
        }
        if (etExpiryDate.text.toString().isBlank()) {
            emptyInputFieldNames.add(getLanguageString("edit_credit_card_expiry_date_no_line_break") ?: "")
        }

        return emptyInputFieldNames
    }
}

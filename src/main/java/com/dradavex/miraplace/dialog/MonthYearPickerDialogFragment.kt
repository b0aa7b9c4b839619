/*
 * Shows a dialog with a month wheel picker and a year wheel picker, each choosing from a list of
 * integers passed in. The Builder packs the lists, the default indices and the hide flags into the
 * arguments bundle, and onCreate reads them back. inflateDialogContent then sets up the pickers
 * and tracks the current values as they scroll. The positive button hands both values to a
 * listener and dismisses the dialog.
 */
package com.dradavex.miraplace.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.carbswang.android.numberpickerview.library.NumberPickerView
import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.BaseSimpleDialogFragment
import com.dradavex.miraplace.extensions.toStringList

class MonthYearPickerDialogFragment : BaseSimpleDialogFragment() {

    /**
     * Candidate values shown on each picker; a picker's value is an index into its list, and the
     * selected field holds the element at that index.
     */
    private var monthCandidates: ArrayList<Int>? = null
    private var yearCandidates: ArrayList<Int>? = null

    /**
     * These are indices into the candidate lists, not month or year values: with candidates [1, 2,
     * ..., 12] and position 2, the month picker starts on 3. They must lie within 0 until the list
     * size, since they index the list directly.
     */
    private var defaultMonthPosition: Int = 0
    private var defaultYearPosition: Int = 0

    private var hideMonth: Boolean = false
    private var hideYear: Boolean = false

    /**
     * A hidden picker's field stays 0, so the listener then receives 0 for that part.
     */
    private var selectedMonth: Int = 0
    private var selectedYear: Int = 0

    private var monthYearCallback: OnMonthYearSetListener? = null

    lateinit var monthPicker: NumberPickerView
    lateinit var yearPicker: NumberPickerView
    lateinit var tvSeparator: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Takes the host activity as listener when it implements the interface; a parent fragment
        // that implements it replaces this in inflateDialogContent, since that check runs later.
        if (context is OnMonthYearSetListener) {
            monthYearCallback = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keys must match those written in Builder.setMoreArguments; a missing int or boolean
        // reads as 0 or false.
        monthCandidates = arguments?.getIntegerArrayList("monthCandidates")
        yearCandidates = arguments?.getIntegerArrayList("yearCandidates")

        defaultMonthPosition = arguments?.getInt("defaultMonthPosition") ?: 0
        defaultYearPosition = arguments?.getInt("defaultYearPosition") ?: 0

        hideMonth = arguments?.getBoolean("hideMonth") ?: false
        hideYear = arguments?.getBoolean("hideYear") ?: false
    }

    override fun inflateDialogContent(rootView: View, container: ViewGroup, savedInstanceState: Bundle?) {
        super.inflateDialogContent(rootView, container, savedInstanceState)

        if (parentFragment != null && parentFragment is OnMonthYearSetListener) {
            monthYearCallback = parentFragment as OnMonthYearSetListener
        }

        val contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_month_year_picker, container, false)

        monthPicker = contentView.findViewById(R.id.picker_month)
        yearPicker = contentView.findViewById(R.id.picker_year)
        tvSeparator = contentView.findViewById(R.id.picker_separator)

        // A null list forces the picker to count as hidden, so the !! dereferences below are never
        // reached for it and it is not shown.
        if (monthCandidates == null) {
            hideMonth = true
        }

        if (yearCandidates == null) {
            hideYear = true
        }

        monthPicker.visibility = if (hideMonth) View.GONE else View.VISIBLE
        // The separator is hidden together with the month, so a year-only dialog shows just the
        // year picker.
        tvSeparator.visibility = if (hideMonth) View.GONE else View.VISIBLE

        yearPicker.visibility = if (hideYear) View.GONE else View.VISIBLE

        if (!hideMonth) {
            val monthNames = monthCandidates!!.toStringList().toTypedArray()
            monthPicker.displayedValues = monthNames
            monthPicker.minValue = 0
            // Picker values run over list indices, so a list of 5 candidates gives the range 0 to
            // 4, and displayedValues supplies the text for each.
            monthPicker.maxValue = monthCandidates!!.size - 1

            monthPicker.value = defaultMonthPosition
            selectedMonth = monthCandidates!![defaultMonthPosition]
        }

        if (!hideYear) {
            val yearNames = yearCandidates!!.toStringList().toTypedArray()
            yearPicker.displayedValues = yearNames
            yearPicker.minValue = 0
            yearPicker.maxValue = yearCandidates!!.size - 1

            yearPicker.value = defaultYearPosition
            selectedYear = yearCandidates!![defaultYearPosition]
        }

        // Updates the selection on every value change while scrolling, so the click handler reads
        // the last shown value without querying the pickers.
        monthPicker.setOnValueChangeListenerInScrolling { picker, oldVal, newVal ->
            selectedMonth = monthCandidates!![newVal]
        }

        yearPicker.setOnValueChangeListenerInScrolling { picker, oldVal, newVal ->
            selectedYear = yearCandidates!![newVal]
        }

        container.addView(contentView)
    }

    override fun onFinishCreateView(rootView: View, savedInstanceState: Bundle?) {
        super.onFinishCreateView(rootView, savedInstanceState)

        // If no listener was found, the click only dismisses the dialog.
        tvPositive.setOnClickListener {
            monthYearCallback?.onMonthYearSet(this, selectedMonth, selectedYear)
            dismiss()
        }
    }

    interface OnMonthYearSetListener {
        fun onMonthYearSet(dialogFragment: BaseSimpleDialogFragment, month: Int, year: Int)
    }

    /**
     * Either list may be null, which hides that picker regardless of the hide flags.
     */
    class Builder(dialogID: Int, private val monthCandidates: ArrayList<Int>?, private val yearCandidates: ArrayList<Int>?) : BaseSimpleDialogFragment.Builder(dialogID) {

        private var defaultMonthPosition: Int = 0
        private var defaultYearPosition: Int = 0

        private var hideMonth: Boolean = false
        private var hideYear: Boolean = false

        fun setDefaultMonthPosition(defaultMonthPosition: Int): Builder {
            this.defaultMonthPosition = defaultMonthPosition
            return this
        }

        fun setDefaultYearPosition(defaultYearPosition: Int): Builder {
            this.defaultYearPosition = defaultYearPosition
            return this
        }

        fun hideMonth(): Builder {
            hideMonth = true
            return this
        }

        fun hideYear(): Builder {
            hideYear = true
            return this
        }

        override fun instantiateFragment(args: Bundle): BaseSimpleDialogFragment {
            val fragment = MonthYearPickerDialogFragment()
            fragment.arguments = args
            return fragment
        }

        override fun setMoreArguments(args: Bundle) {
            args.putIntegerArrayList("monthCandidates", monthCandidates)
            args.putIntegerArrayList("yearCandidates", yearCandidates)
            args.putInt("defaultMonthPosition", defaultMonthPosition)
            args.putInt("defaultYearPosition", defaultYearPosition)

            args.putBoolean("hideMonth", hideMonth)
            args.putBoolean("hideYear", hideYear)
        }
    }
}

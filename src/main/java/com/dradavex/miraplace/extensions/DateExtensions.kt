/*
 * Formats and parses times held as epoch milliseconds. Formatting uses Joda-Time and
 * SimpleDateFormat patterns, and period checks reuse toMs for both bounds.
 */
package com.dradavex.miraplace.extensions

import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder
import java.text.SimpleDateFormat
import java.util.Date

/**
 * For example, 3723000 ms becomes PT1H2M3S and prints "01:02:03". With withHours false it prints
 * "02:03", because the hour field is simply not printed.
 */
fun Long.toDurationStringSeparatedByColon(withHours: Boolean = true, withSeconds: Boolean = true): String{
    val formatter = PeriodFormatterBuilder().let {
        it.printZeroAlways()

        if(withHours){
            it.minimumPrintedDigits(2).appendHours().appendSeparator(":")
        }

        it.minimumPrintedDigits(2).appendMinutes()

        if(withSeconds){
            it.appendSeparator(":").minimumPrintedDigits(2).appendSeconds()
        }

        it.toFormatter()
    }

    return formatter.print(Duration(this).toPeriod())
}

fun Long.toDateWithFormat(simpleDateFormatter: String): String {
    val formatter = SimpleDateFormat(simpleDateFormatter)
    return formatter.format(Date(this))
}

fun String.toMs(simpleDateFormatter: String): Long {
    val formatter = SimpleDateFormat(simpleDateFormatter)
    // This uses the default time zone, and it throws ParseException on text that does not match.
    return formatter.parse(this).time
}

fun Long.isWithinPeriod(startDate: String, endDate: String, simpleDateFormatter: String): Boolean{
    return try {
        // A day is added to the end so the whole end date counts, and the range is inclusive. For
        // example, an end of 2 Jan accepts up to 3 Jan 00:00. A parse failure yields false.
        this in startDate.toMs(simpleDateFormatter)..(endDate.toMs(simpleDateFormatter) + 24 * 60 * 60 * 1000)
    }catch (e: Exception){
        false
    }
}

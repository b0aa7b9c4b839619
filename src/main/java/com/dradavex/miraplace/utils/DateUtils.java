/*
 * Formats a millisecond span as zero-padded, colon-separated hours and minutes, with seconds added
 * on request, using Joda-Time.
 */
package com.dradavex.miraplace.utils;

import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class DateUtils {
    public static String msToDurationStringSeparatedByColon(long dateDiffInMillis, boolean showSeconds) {
        // toPeriod fills only the time fields, so hours are never rolled into days. For example,
        // 3723000 ms prints "01:02", or "01:02:03" with seconds, and 90000000 ms prints "25:00".
        Period period = new Duration(dateDiffInMillis).toPeriod();
        PeriodFormatterBuilder builder = new PeriodFormatterBuilder()
                .printZeroAlways()
                .minimumPrintedDigits(2)// always print at least 2 digits for the value
                .appendHours()
                .appendSeparator(":") // separator
                .minimumPrintedDigits(2)
                .appendMinutes();
        if (showSeconds) {
            builder
                    .appendSeparator(":") //separator
                    .minimumPrintedDigits(2)
                    .appendSeconds();
        }
        PeriodFormatter formatter = builder.toFormatter();

        return formatter.print(period);
    }
}

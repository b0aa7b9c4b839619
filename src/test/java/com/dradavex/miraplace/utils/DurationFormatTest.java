/*
 * Checks that durations print as zero-padded, colon-separated fields whose hours run past 24, and
 * that a period check takes in its whole end day and rejects an unparsable date.
 */
package com.dradavex.miraplace.utils;

import static com.dradavex.miraplace.extensions.DateExtensionsKt.isWithinPeriod;
import static com.dradavex.miraplace.extensions.DateExtensionsKt.toDurationStringSeparatedByColon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parking durations and the coupon validity periods that the screens show. */
@RunWith(RobolectricTestRunner.class)
public class DurationFormatTest {
    @Test
    public void durationsArePaddedAndHoursDoNotWrap() {
        assertEquals("01:02:03", DateUtils.msToDurationStringSeparatedByColon(3_723_000L, true));
        // 90,000,000 ms is 25 hours, shown as "25:00", not wrapped to "01:00".
        assertEquals("25:00", DateUtils.msToDurationStringSeparatedByColon(90_000_000L, false));
        // The same 3,723,000 ms (1 h 2 min 3 s) shows no hour field with these flags.
        assertEquals("02:03", toDurationStringSeparatedByColon(3_723_000L, false, true));
    }

    @Test
    public void periodIncludesTheWholeEndDateAndRejectsBadDates() {
        long lastDay = 1_700_000_000_000L;
        // The end date is lastDay's own calendar day in the default zone, so passing needs the
        // check to cover the whole day.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(lastDay));
        assertTrue(isWithinPeriod(lastDay, "2000-01-01", day, "yyyy-MM-dd"));
        assertFalse(isWithinPeriod(lastDay, "2000-01-01", "not a date", "yyyy-MM-dd"));
    }
}

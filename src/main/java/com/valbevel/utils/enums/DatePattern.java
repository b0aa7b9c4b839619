/*
 * Keeps date and time pattern strings as constants, read back through getFormat.
 */
package com.valbevel.utils.enums;

/**
 * 日期格式列舉
 */
public enum DatePattern {
    YEAR_MOTH_DAY_HOUR_MINUTE_SECOND("yyyyMMddHHmmss"),
    YEAR_MOTH_DAY("yyyyMMdd"),
    YEAR_MOTH_DAY2("yyyy/MM/dd"),
    YEAR_MOTH_DAY3("yyyy-MM-dd"),
    /**
     * In these patterns MM is the month and mm the minute, and HH is 24-hour time; the next
     * pattern uses hh with the AM/PM marker a to give 12-hour time.
     */
    HOUR24_MINUTE("HH:mm"),
    HOUR_MINUTE("a hh:mm"),
    YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2("yyyy-MM-dd HH:mm:ss"),
    YEAR_MOTH_DAY_HOUR_MINUTE_SECOND3("yyyy-MM-dd HH:mm"),
    YEAR_MOTH_DAY_HOUR_MINUTE_SECOND4("yyyy/MM/dd HH:mm"),
    HOUR_MINUTE_SECOND("HH:mm:ss"),
    HOUR_MINUTE_SECOND2("HH:mm:ss.SSS"),
    HOUR_MINUTE_SECOND3("HHmmss"),
    YEAR_MOTH_DAY_HOUR_MINUTE_SECOND_MILLISECOND("yyyy-MM-dd HH:mm:ss.SSS"),
    /**
     * A single m prints minutes without zero padding, so five minutes prints as 5 rather than 05.
     */
    MINUTE("m"),
    MINUTE_SECOND("mm:ss");

    private final String format;

    DatePattern(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}

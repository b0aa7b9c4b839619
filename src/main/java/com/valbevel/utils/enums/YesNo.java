/*
 * Holds yes and no in three forms: a lowercase word, the int 1 or 0, and the string "1" or "0".
 */
package com.valbevel.utils.enums;

/**
 * 是否列舉
 */
public enum YesNo {
    YES("yes", 1, "1"),
    NO("no", 0, "0");

    /**
     * Each getter returns one fixed form, so YES.getFormat2() gives 1 and NO.getFormat3() gives
     * "0".
     */
    private final String format1;
    private final int format2;
    private final String format3;

    YesNo(String format1, int format2, String format3) {
        this.format1 = format1;
        this.format2 = format2;
        this.format3 = format3;
    }

    public String getFormat1() {
        return format1;
    }

    public int getFormat2() {
        return format2;
    }

    public String getFormat3() {
        return format3;
    }
}

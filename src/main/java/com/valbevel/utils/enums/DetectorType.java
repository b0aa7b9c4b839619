/*
 * Pairs detector kinds with the integer values 0, 1 and 2, read through getVal.
 */
package com.valbevel.utils.enums;

/**
 * 偵測器類別列舉
 */
public enum DetectorType {
    BEACON(0),
    ANPR(1),
    NONE(2);

    private final int val;

    DetectorType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

}

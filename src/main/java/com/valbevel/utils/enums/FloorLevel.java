/*
 * Pairs the two floor kinds with the one-letter codes L and B, read through getVal.
 */
package com.valbevel.utils.enums;

/**
 * 樓層列舉
 */
public enum FloorLevel {
    FLOOR("L"),
    BASEMENT("B");

    private final String val;

    FloorLevel(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

}

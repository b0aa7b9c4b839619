/*
 * Pairs the two map modes with the integer values 0 and 1.
 */
package com.valbevel.utils.enums;

public enum MapMode {
    NORMAL(0),
    MACRO_MICRO(1);

    private final int val;

    MapMode(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}

/*
 * Pairs network kinds with the integer values 0 to 4, where _NULL holds 0.
 */
package com.valbevel.utils.enums;

/**
 * 網路狀態列舉
 */
public enum NetworkType {
    _NULL(0),
    _WIFI(1),
    _2G(2),
    _3G(3),
    _4G(4);

    private final int val;

    NetworkType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}

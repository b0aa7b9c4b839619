package com.valbevel.utils.enums;

/**
 * 層級列舉
 */
public enum StepLevel {
    LV_1(1),
    LV_2(2),
    LV_3(3),
    ;

    private final int val;

    StepLevel(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}

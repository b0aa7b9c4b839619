/*
 * Pairs parking space states with integer values and color resources. OPEN alone uses the open
 * color, NONE uses white, and every other state shares the used color.
 */
package com.valbevel.utils.enums;

import com.valbevel.module.R;

/**
 * 停車場車位狀態列舉
 */
public enum ParkingSpaceStatus {
    NONE(-1, R.color.valbevel_white),
    BLOCK(-2, R.color.valbevel_space_used),
    USEING(0, R.color.valbevel_space_used),
    OPEN(1, R.color.valbevel_space_open),
    RESERVING(2, R.color.valbevel_space_used),
    RESERVATION(3, R.color.valbevel_space_used),
    UN_INSTALL(4, R.color.valbevel_space_used),
    KEEP_IN_REPAIR(5, R.color.valbevel_space_used);

    /**
     * Negative values mark NONE (-1) and BLOCK (-2), and the states from 0 to 5 are consecutive.
     */
    private final Integer val;
    private final int color;


    ParkingSpaceStatus(Integer val, int color) {
        this.val = val;
        this.color = color;
    }

    public Integer getVal() {
        return val;
    }

    public int getColor() {
        return color;
    }

}

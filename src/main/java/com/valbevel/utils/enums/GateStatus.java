/*
 * Pairs gate states with the exact strings GateOn, GateOff, OK and Fail, read through getVal.
 */
package com.valbevel.utils.enums;

/**
 * 閘門狀態列舉
 */
public enum GateStatus {
    GATE_ON("GateOn"),
    GATE_OFF("GateOff"),
    GATE_OK("OK"),
    GATE_FAIL("Fail");

    private final String val;

    GateStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

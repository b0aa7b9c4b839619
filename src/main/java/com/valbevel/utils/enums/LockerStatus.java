/*
 * Pairs locker states with the strings LockerOn, LockerOff, OK, Fail and WakeUp; OK and Fail are
 * the same strings GateStatus uses.
 */
package com.valbevel.utils.enums;

/**
 * 鎖狀態列舉
 */
public enum LockerStatus {
    LOCKER_ON("LockerOn"),
    LOCKER_OFF("LockerOff"),
    LOCKER_OK("OK"),
    LOCKER_FAIL("Fail"),
    LOCKER_WAKEUP("WakeUp");

    private final String val;

    LockerStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

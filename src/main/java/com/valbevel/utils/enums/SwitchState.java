package com.valbevel.utils.enums;

/**
 * 開關切換狀態列舉
 */
public enum SwitchState {
    ON("1"),
    OFF("0");

    private final String val;

    SwitchState(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

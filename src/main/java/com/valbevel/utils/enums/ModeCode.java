/*
 * Holds three constants whose string values equal their own names, returned by getVal.
 */
package com.valbevel.utils.enums;

/**
 * 模式代碼列舉
 */
public enum ModeCode {
    N("N"),
    P("P"),
    T("T");

    private final String val;

    ModeCode(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

}

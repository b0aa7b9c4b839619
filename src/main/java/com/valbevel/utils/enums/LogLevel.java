package com.valbevel.utils.enums;

/**
 * 日誌等級: the level tag written before each line of the log file.
 */
public enum LogLevel {
    I("I"),
    W("W"),
    E("E");

    private final String val;

    LogLevel(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

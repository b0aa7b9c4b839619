/*
 * Maps site kinds to integer values and back, and writes a warning log when a value has no match.
 */
package com.valbevel.utils.enums;

import com.valbevel.tools.FileLogger;

/**
 * 場地類別列舉
 */
public enum DoorType {
    DEFAULT(-1),
    IN_DOOR(0),
    OUT_DOOR(1),
    TOWER(2);

    private final int val;

    DoorType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    /**
     * 列舉映射值取得列舉
     *
     * @param val 列舉映射值
     * @return 列舉
     */
    public static DoorType get(int val) {
        // Starting from DEFAULT makes it the fallback, so get(5) matches nothing and returns
        // DEFAULT.
        DoorType object = DEFAULT;
        for (DoorType data : DoorType.values()) {
            if (data.val == val) {
                object = data;
                break;
            }
        }

        // The test is on the result, not on whether a match was found, so get(-1) returns DEFAULT
        // and is also logged as "lost -1", while get(2) returns TOWER with no log.
        switch (object) {
            case DEFAULT:
                String logStr = "lost " + val;
                new FileLogger().writeLogFile(LogLevel.W.getVal(), logStr);
                break;
            default:
                break;
        }

        return object;
    }
}

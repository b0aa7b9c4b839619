/*
 * Pairs states with integer values and converts an integer back to its constant, returning NULL
 * when nothing matches.
 */
package com.valbevel.utils.enums;

/**
 * NS列舉
 */
public enum NSEnum {
    NULL(-1),
    OutLot(4),
    InLot(1),
    InLot_InParkingSpace(2),
    InLot_OutParkingSpace(3);

    private final int val;

    NSEnum(int val) {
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
    public static NSEnum get(int val) {
        // The loop has no break, so the last match wins, but the values are distinct. Thus get(3)
        // gives InLot_OutParkingSpace, and get(0) gives NULL without any log.
        NSEnum object = NULL;
        for (NSEnum data : NSEnum.values()) {
            if (data.val == val) {
                object = data;
            }
        }
        return object;
    }
}

/*
 * Maps parking record states to integer values and back, returning DEFAULT and writing a warning
 * log for any value without a constant.
 */
package com.valbevel.utils.enums;

import com.valbevel.tools.FileLogger;

/**
 * 停車記錄狀態列舉
 */
public enum ParkingRecordStatus {
    DEFAULT(-1),
    INLOT(0),
    OUTLOT(1),
    NON_ENTER_RESERVE_TIMEOUT(2),
    RESERVING(3),
    CANCEL_RESERVE(4),
    NON_PAY_RESERVE(6),
    ENTER_RESERVE_TIMEOUT(7);

    private final int val;

    ParkingRecordStatus(int val) {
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
    public static ParkingRecordStatus get(int val) {
        // Fallback result; the values skip 5, so get(5) ends here and is logged as "lost 5".
        ParkingRecordStatus object = DEFAULT;
        for (ParkingRecordStatus data : ParkingRecordStatus.values()) {
            if (data.val == val) {
                object = data;
                break;
            }
        }

        // The decision is made on the result, so get(-1), which matches DEFAULT itself, is logged
        // the same way, while get(3) returns RESERVING with no log.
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

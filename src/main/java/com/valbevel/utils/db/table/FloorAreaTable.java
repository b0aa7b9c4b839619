/*
 * Maps each constant to the lowercase table-name string it carries, which getName returns
 * unchanged; the constant's own name and order play no part in that string.
 */
package com.valbevel.utils.db.table;

/**
 * 資料庫表格名稱
 */
public enum FloorAreaTable {
    MY_PREFERENCES("my_preferences"),
    FLOOR_AREA("floor_area"),
    PARKING_SPACE_DETAIL("parking_space_detail"),
    PARKING_LANE("parking_lane"),
    RESERVE_RECORD("reserve_record"),
    P_DATA("p_data"),
    N_DATA("n_data"),
    FLOOR_STATUS("floor_status");


    private final String name;

    FloorAreaTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

/*
 * Pairs image categories with lowercase directory names such as parking_map, returned by
 * getDir_path with no path separators in them.
 */
package com.valbevel.utils.enums;

/**
 * 圖片類別列舉
 */
public enum ImageCategory {
    PARKING_LOT("parking_lot"),
    PROFILE("profile"),
    PARKING_MAP("parking_map"),
    CAR_PLATE("car_plate"),
    BANNER("banner");

    private final String dir_path;

    ImageCategory(String dir_path) {
        this.dir_path = dir_path;
    }

    public String getDir_path() {
        return dir_path;
    }
}

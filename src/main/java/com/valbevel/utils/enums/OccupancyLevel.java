/*
 * Pairs occupancy levels with a color resource and an alpha value, and getLv picks a level from a
 * rate.
 */
package com.valbevel.utils.enums;

import com.valbevel.module.R;

/**
 * 車位佔有等級
 */
public enum OccupancyLevel {
    LV1(R.color.valbevel_area_medium_color, 0.8F),
    LV2(R.color.valbevel_area_cold, 0.5F),
    LV3(R.color.valbevel_area_hot, 0.6F),
    LV4(R.color.valbevel_area_hot, 0.6F);

    private final Integer color;
    private final float alpha;

    OccupancyLevel(Integer color, float alpha) {
        this.color = color;
        this.alpha = alpha;
    }

    public Integer getColor() {
        return color;
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * 列舉映射值取得列舉
     *
     * @param occurrenceRate 機會率
     * @return 列舉
     */
    public static OccupancyLevel getLv(float occurrenceRate) {
        OccupancyLevel object = null;
        // The negated test sends zero, negative rates and NaN to LV3.
        if (!(occurrenceRate > 0)) {
            object = OccupancyLevel.LV3;
        } else if (occurrenceRate > 0 && occurrenceRate < 0.5f) {
            object = OccupancyLevel.LV2;
        } else if (occurrenceRate >= 0.5f && occurrenceRate <= 1) {
            object = OccupancyLevel.LV1;
        }

        // Rates from 0.5 to 1 inclusive give LV1. A rate above 1 matches no branch, so the method
        // returns null, and it never returns LV4.
        return object;
    }

}

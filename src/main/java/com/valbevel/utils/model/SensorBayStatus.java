/*
 * Read-only sensor status triple in which BayStatus is a primitive int that reads 0 when unset,
 * while SensorID and isBlock read null.
 */
package com.valbevel.utils.model;

public class SensorBayStatus {
    private String SensorID;
    private int BayStatus;
    private String isBlock;

    public String getSensorID() {
        return SensorID;
    }

    public int getBayStatus() {
        return BayStatus;
    }

    public String getIsBlock() {
        return isBlock;
    }
}

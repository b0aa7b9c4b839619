/*
 * Pairs a device id with an rssi value; both are set in the constructor and read only through
 * getters.
 */
package com.valbevel.module.fragment.parking.model;

public class SignalReading {
    private String deviceId;
    private int rssi;

    public SignalReading(String deviceId, int rssi) {
        this.deviceId = deviceId;
        this.rssi = rssi;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getRssi() {
        return rssi;
    }
}

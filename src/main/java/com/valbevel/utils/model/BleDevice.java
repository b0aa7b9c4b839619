package com.valbevel.utils.model;

import android.bluetooth.BluetoothDevice;

/**
 * One BLE reading handed in by the host: the device and its rssi.
 */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}

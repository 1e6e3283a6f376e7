/*
 * Holds a Bluetooth device together with an integer level; the device is fixed at construction,
 * while setLevel can replace the level.
 */
package com.lanvabex.dashboard;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth device and level record
 */
public class DeviceEntry {
    private BluetoothDevice device;
    private int level;

    public DeviceEntry(BluetoothDevice device, int level) {
        this.device = device;
        this.level = level;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}

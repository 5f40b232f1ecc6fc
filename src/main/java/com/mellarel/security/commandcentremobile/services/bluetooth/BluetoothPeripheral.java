/*
 * Wraps an Android BluetoothDevice and exposes its MAC address as the id and its name; toString
 * formats both as "MAC:<address> Name:<name>" for logging.
 */
package com.mellarel.security.commandcentremobile.services.bluetooth;

import android.bluetooth.BluetoothDevice;

class BluetoothPeripheral  {
    private final BluetoothDevice mDevice;

    BluetoothPeripheral(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * The device's hardware address is used as the identifier.
     */
    public String getId() {
        return mDevice.getAddress();
    }

    public String getName() {
        return mDevice.getName();
    }

    public String toString() {
        return new StringBuilder().append("MAC:").append(getId()).append(" Name:").append(getName()).toString();
    }
}

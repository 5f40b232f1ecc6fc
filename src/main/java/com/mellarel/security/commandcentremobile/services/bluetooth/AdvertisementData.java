/*
 * Captures what one BLE scan result advertised for a peripheral: transmit power, RSSI, device name
 * and the manufacturer-specific bytes for one company id, wrapped in GGLSpecificData. Everything
 * except the serial is fixed at construction; the serial can be set later, and toString formats
 * all fields for logging.
 */
package com.mellarel.security.commandcentremobile.services.bluetooth;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

public class AdvertisementData {
    /**
     * Company id used as the key when looking up manufacturer-specific data in the scan record.
     */
    private static final short GGL_MANUFACTURER_ID = 0x03c9;
    private final BluetoothPeripheral mPeripheral;
    private String mDeviceName = null;
    private GGLSpecificData mManufacturerData = null;
    private int mTxPower;
    private int mRssi;
    private String mSerial;


    public AdvertisementData(BluetoothPeripheral peripheral, ScanResult scanResult) {
        parseScanResult(scanResult);
        this.mPeripheral = peripheral;
        this.mRssi = scanResult.getRssi();
    }

    /*
     * Parse the given scan result
     */
    private void parseScanResult(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        // With no scan record, the TX power stays 0 and the name and manufacturer data stay null.
        if (scanRecord != null) {
            mTxPower = scanRecord.getTxPowerLevel();
            byte[] manufactureData = scanRecord.getManufacturerSpecificData(GGL_MANUFACTURER_ID);
            // If this company id has no data, mManufacturerData stays null and toString prints
            // "null" for it.
            if (manufactureData != null) {

                mManufacturerData = new GGLSpecificData(manufactureData, GGL_MANUFACTURER_ID);
            }
            mDeviceName = scanRecord.getDeviceName();
        }
    }

    BluetoothPeripheral getPeripheral() {
        return mPeripheral;
    }

    private String getDeviceName() {
        return mDeviceName;
    }

    private GGLSpecificData getManufacturerData() {
        return mManufacturerData;
    }

    public int getTxPower() {
        return mTxPower;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setSerial(String serial) {
        this.mSerial = serial;
    }

    public String getSerial() {
        return mSerial;
    }

    public String toString() {
        return "{BluetoothPeripheral:"+getPeripheral().toString()+"}\n" +
                "{DeviceName:"+getDeviceName()+"}\n" +
                "{Serial:"+getSerial()+"}\n" +
                "{TxPower:"+getTxPower()+"}\n" +
                "{ManufactureData:"+getManufacturerData()+"}";
    }
}

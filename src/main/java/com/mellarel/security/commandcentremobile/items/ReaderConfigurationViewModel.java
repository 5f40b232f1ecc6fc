/*
 * Holds the editable BLE settings for one reader: the manual and auto connect flags, their
 * path-loss values and transmit power. It also keeps a snapshot of their starting values and the
 * site defaults, all read once from a Reader in the constructor, with null read as false or 0.
 * Setters change only the working copy, but getters return the site defaults whenever
 * showSiteDefaults was set, so edits made in that mode are not visible through the getters.
 * getPendingChanges compares the working values with the snapshot and returns only those that
 * differ, keyed by ReaderProperty name. The advanced-configuration flag is kept in shared
 * Preferences, while scan state and auto-calibration live only in this instance.
 */
package com.mellarel.security.commandcentremobile.items;

import com.mellarel.security.commandcentremobile.Preferences;
import com.mellarel.security.commandcentremobile.services.bluetooth.Environment;

import java.util.HashMap;
import java.util.Map;

class ReaderConfigurationViewModel {
    private boolean mBleManualConnect;
    private double mBleManualPathLoss;
    private boolean mBleAutoConnect;
    private double mBleAutoPathLoss;
    private double mBleTxPower;

    /**
     * The snapshot is taken in the constructor after null substitution and is never updated, so
     * getPendingChanges always diffs against the values present when the view model was built.
     */
    private boolean mBleManualConnectOriginal;
    private double mBleManualPathLossOriginal;
    private boolean mBleAutoConnectOriginal;
    private double mBleAutoPathLossOriginal;
    private double mBleTxPowerOriginal;

    /**
     * This is fixed at construction; when true, every BLE getter returns its Default field and
     * ignores user edits.
     */
    private final boolean mShowSiteDefaults;

    private boolean mBleManualConnectDefault;
    private double mBleManualPathLossDefault;
    private boolean mBleAutoConnectDefault;
    private double mBleAutoPathLossDefault;
    private double mBleTxPowerDefault;
    private Environment.ScanningState mBluetoothScanState;

    /**
     * This flag is only stored here; nothing in this class adds it to the pending changes.
     */
    private boolean mEnableAutoCalibration = false;

    ReaderConfigurationViewModel(Reader reader, boolean showSiteDefaults) {
        mBluetoothScanState = Environment.ScanningState.UNKNOWN;
        // A null getter result becomes false or 0, so a reader with no value and one with an
        // explicit 0 look the same to getPendingChanges.
        mBleManualConnect = (reader.getBleManualConnect() != null) ? reader.getBleManualConnect() : false;

        mBleManualPathLoss = (reader.getBleManualConnectPathLoss() != null) ? reader.getBleManualConnectPathLoss() : 0;
        mBleAutoConnect = (reader.getBleAutoConnect() != null) ? reader.getBleAutoConnect() : false;
        mBleAutoPathLoss = (reader.getBleAutoConnectPathLoss() != null) ? reader.getBleAutoConnectPathLoss() : 0;
        mBleTxPower = (reader.getBleTxPower() != null) ? reader.getBleTxPower() : 0;

        mBleManualConnectOriginal = mBleManualConnect;
        mBleManualPathLossOriginal = mBleManualPathLoss;
        mBleAutoConnectOriginal = mBleAutoConnect;
        mBleAutoPathLossOriginal = mBleAutoPathLoss;
        mBleTxPowerOriginal = mBleTxPower;

        mShowSiteDefaults = showSiteDefaults;

        mBleManualConnectDefault = (reader.getBleManualConnectDefault() != null) ? reader.getBleManualConnectDefault() : false;
        mBleManualPathLossDefault = (reader.getBleManualConnectPathLossDefault() != null) ? reader.getBleManualConnectPathLossDefault() : 0;
        mBleAutoConnectDefault = (reader.getBleAutoConnectDefault() != null) ? reader.getBleAutoConnectDefault() : false;
        mBleAutoPathLossDefault = (reader.getBleAutoConnectPathLossDefault() != null) ? reader.getBleAutoConnectPathLossDefault() : 0;
        mBleTxPowerDefault = (reader.getBleTxPowerDefault() != null) ? reader.getBleTxPowerDefault() : 0;
    }

    void setBleManualConnect(boolean bleManualConnect) {
        mBleManualConnect = bleManualConnect;
    }

    boolean getBleManualConnect() {
        if (mShowSiteDefaults) {
            return mBleManualConnectDefault;
        }
        return mBleManualConnect;
    }

    void setBleManualPathLoss(double bleManualPathLoss) {
        mBleManualPathLoss = bleManualPathLoss;
    }

    double getBleManualPathLoss() {
        if (mShowSiteDefaults) {
            return mBleManualPathLossDefault;
        }
        return mBleManualPathLoss;
    }

    void setBleAutoConnect(boolean bleAutoConnect) {
        mBleAutoConnect = bleAutoConnect;
    }

    boolean getBleAutoConnect() {
        if (mShowSiteDefaults) {
            return mBleAutoConnectDefault;
        }
        return mBleAutoConnect;
    }

    void setBleAutoPathLoss(double bleAutoPathLoss) {
        mBleAutoPathLoss = bleAutoPathLoss;
    }

    double getBleAutoPathLoss() {
        if (mShowSiteDefaults) {
            return mBleAutoPathLossDefault;
        }
        return mBleAutoPathLoss;
    }

    void setBleTxPower(double bleTxPower) {
        mBleTxPower = bleTxPower;
    }

    double getBleTxPower() {
        if (mShowSiteDefaults) {
            return mBleTxPowerDefault;
        }
        return mBleTxPower;
    }

    /**
     * Reads the shared preference on each call, so the value is the same for anything else using
     * Preferences.getShared().
     */
    boolean isAdvancedConfigurationEnabled() {
        return Preferences.getShared().isBleReaderAdvancedConfigurationEnabled();
    }

    void setBluetoothScanState(Environment.ScanningState state) {
        mBluetoothScanState = state;
    }

    /**
     * The state starts as UNKNOWN, so this returns false until setBluetoothScanState reports
     * AVAILABLE.
     */
    boolean isBleStateOn() {
        return mBluetoothScanState == Environment.ScanningState.AVAILABLE;
    }

    void setAdvancedConfigurationEnabled(boolean enabled) {
        Preferences.getShared().setBleReaderAdvancedConfigurationEnabled(enabled);
    }

    void enableAutoCalibration(boolean enable) {
        mEnableAutoCalibration = enable;
    }

    boolean isAutoCalibrationEnabled() {
        return mEnableAutoCalibration;
    }

    /**
     * For example, an original manual path loss of 0 and a working value of 3.5 yield one entry,
     * bleManualConnectPathLoss mapped to 3.5, and setting it back to 0 removes it. Doubles are
     * compared with !=, so any tiny difference counts. A new HashMap is built on each call, and an
     * empty map means no edits.
     */
    Map<String, Object> getPendingChanges(){
        Map<String, Object> changes = new HashMap<>();
        if(mBleManualConnectOriginal != mBleManualConnect){
            changes.put(ReaderProperty.bleManualConnect.name(), mBleManualConnect);
        }

        if(mBleManualPathLossOriginal != mBleManualPathLoss){
            changes.put(ReaderProperty.bleManualConnectPathLoss.name(), mBleManualPathLoss);
        }

        if(mBleAutoConnectOriginal != mBleAutoConnect){
            changes.put(ReaderProperty.bleAutoConnect.name(), mBleAutoConnect);
        }

        if(mBleAutoPathLossOriginal != mBleAutoPathLoss){
            changes.put(ReaderProperty.bleAutoConnectPathLoss.name(), mBleAutoPathLoss);
        }

        if(mBleTxPowerOriginal != mBleTxPower){
            changes.put(ReaderProperty.bleTxPower.name(), mBleTxPower);
        }

        return changes;
    }
}

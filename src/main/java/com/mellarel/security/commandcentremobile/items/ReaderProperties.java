/*
 * Holds an editable copy of a reader's three Bluetooth switches together with the two site-default
 * values. While use-site-default is on, the enabled and advertise getters report the site
 * defaults. getPendingChanges compares the own values with a reader and returns a map keyed by
 * ReaderProperty names, which serves as the PATCH body and the unsaved-changes test.
 */
package com.mellarel.security.commandcentremobile.items;

import com.mellarel.security.commandcentremobile.common.Util;

import java.util.HashMap;
import java.util.Map;

class ReaderProperties {
    private boolean mBleUseSiteDefault;
    private boolean mBleEnabled;
    private boolean mBleAdvertiseReaderName;
    private boolean mBleEnabledDefault;
    private boolean mBleAdvertiseReaderNameDefault;

    ReaderProperties(Reader reader) {
        mBleUseSiteDefault = reader.getBleUseSiteDefault();
        mBleEnabled = reader.getBleEnabled();
        mBleAdvertiseReaderName = reader.getBleAdvertiseReaderName();
        mBleEnabledDefault = reader.getBleEnabledDefault();
        mBleAdvertiseReaderNameDefault = reader.getBleAdvertiseReaderNameDefault();
    }

    boolean getBleUseSiteDefault() {
        return mBleUseSiteDefault;
    }

    void setBleUseSiteDefault(boolean bleUseSiteDefault) { mBleUseSiteDefault = bleUseSiteDefault; }

    boolean getBleEnabled() {
        // With site defaults on, this returns the default rather than the own value, while
        // setBleEnabled still changes the own value. Example: own=false, default=true, use site
        // default=true gives true.
        return mBleUseSiteDefault ? mBleEnabledDefault : mBleEnabled;
    }

    void setBleEnabled(boolean bleEnabled) {
        mBleEnabled = bleEnabled;
    }

    boolean getBleAdvertiseReaderName() {
        return mBleUseSiteDefault ? mBleAdvertiseReaderNameDefault : mBleAdvertiseReaderName;
    }

    void setBleAdvertiseReaderName(boolean bleAdvertiseReaderName) {
        mBleAdvertiseReaderName = bleAdvertiseReaderName;
    }


    /**
     * Take the reader passed in and compare that to the BLE properties being held by this class.
     * If the two objects do not match, place the new data inside the map that contains data for
     * the PATCH request.
     */
    @SuppressWarnings("unchecked")
    Map<String, Boolean> getPendingChanges(Reader mReader) {
        // Compares the raw own values, not the effective ones, so toggling site defaults alone
        // yields one key. The map is empty when nothing differs.
        Util.ParameterAssert(mReader);

        Map<String, Boolean> pendingChanges = new HashMap<>();

        if (mBleUseSiteDefault != mReader.getBleUseSiteDefault()) {
            pendingChanges.put(ReaderProperty.bleUseSiteDefault.name(), mBleUseSiteDefault);
        }

        if (mBleEnabled != mReader.getBleEnabled()) {
            pendingChanges.put(ReaderProperty.bleEnabled.name(), mBleEnabled);
        }

        if (mBleAdvertiseReaderName != mReader.getBleAdvertiseReaderName()) {
            pendingChanges.put(ReaderProperty.bleAdvertiseReaderName.name(), mBleAdvertiseReaderName);
        }

        return pendingChanges;
    }
}

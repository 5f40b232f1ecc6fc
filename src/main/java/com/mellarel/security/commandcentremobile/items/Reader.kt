/*
 * Models a reader entry that is built from a JSON object, refreshed from newer copies and written
 * back to JSON. The constructor reads each optional key into a nullable field, so any key absent
 * from the input stays null. isBluetoothReader then accepts the entry only when the serial and all
 * eight per-reader settings are present. The public setters store a value and call
 * notifyItemChanged, while updateFromItem assigns the backing fields directly and so skips those
 * per-field notifications. toJson writes the serial and per-reader settings but leaves out the
 * seven *Default values.
 */
package com.mellarel.security.commandcentremobile.items

import com.mellarel.security.commandcentremobile.FatalError
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * Reader model object
 */
class Reader : FTItem, Comparable<FTItem> {
    /**
     * The setter is private, so only the JSON constructor or updateFromItem can change this. It
     * stays null when the input has no serial key.
     */
    var serial: String? = null
        private set

    /**
     * Null here means the key was missing from the input JSON. This flag and the seven settings
     * below it are all required by isBluetoothReader and are all written by toJson.
     */
    private var mBleUseSiteDefault: Boolean? = null
    private var mBleEnabled: Boolean? = null
    private var mBleAdvertiseReaderName: Boolean? = null
    private var mBleAutoConnect: Boolean? = null
    private var mBleAutoConnectPathLoss: Int? = null
    private var mBleManualConnect: Boolean? = null
    private var mBleManualConnectPathLoss: Int? = null
    private var mBleTxPower: Int? = null

    /**
     * These hold the values read from the *Default keys. updateFromItem copies them, but
     * isBluetoothReader never checks them and toJson never writes them.
     */
    private var mBleEnabledDefault: Boolean? = null
    private var mBleAdvertiseReaderNameDefault: Boolean? = null
    private var mBleAutoConnectDefault: Boolean? = null
    private var mBleAutoConnectPathLossDefault: Int? = null
    private var mBleManualConnectDefault: Boolean? = null
    private var mBleManualConnectPathLossDefault: Int? = null
    private var mBleTxPowerDefault: Int? = null

    /**
     * Like every setter below, this one stores the value and then calls notifyItemChanged without
     * comparing against the old value, so assigning an unchanged value still raises a change
     * notification.
     */
    var bleEnabled: Boolean?
        get() = mBleEnabled
        set(bleEnabled) {
            mBleEnabled = bleEnabled
            notifyItemChanged()
        }

    var bleAdvertiseReaderName: Boolean?
        get() = mBleAdvertiseReaderName
        set(bleAdvertiseReaderName) {
            mBleAdvertiseReaderName = bleAdvertiseReaderName
            notifyItemChanged()
        }

    var bleAutoConnect: Boolean?
        get() = mBleAutoConnect
        set(bleAutoConnect) {
            mBleAutoConnect = bleAutoConnect
            notifyItemChanged()
        }

    var bleAutoConnectPathLoss: Int?
        get() = mBleAutoConnectPathLoss
        set(bleAutoConnectPathLoss) {
            mBleAutoConnectPathLoss = bleAutoConnectPathLoss
            notifyItemChanged()
        }

    var bleManualConnect: Boolean?
        get() = mBleManualConnect
        set(bleManualConnect) {
            mBleManualConnect = bleManualConnect
            notifyItemChanged()
        }

    var bleManualConnectPathLoss: Int?
        get() = mBleManualConnectPathLoss
        set(bleManualConnectPathLoss) {
            mBleManualConnectPathLoss = bleManualConnectPathLoss
            notifyItemChanged()
        }

    var bleTxPower: Int?
        get() = mBleTxPower
        set(bleTxPower) {
            mBleTxPower = bleTxPower
            notifyItemChanged()
        }

    var bleUseSiteDefault: Boolean?
        get() = mBleUseSiteDefault
        set(bleUseSiteDefault) {
            mBleUseSiteDefault = bleUseSiteDefault
            notifyItemChanged()
        }

    var bleEnabledDefault: Boolean?
        get() = mBleEnabledDefault
        set(bleEnabledDefault) {
            mBleEnabledDefault = bleEnabledDefault
            notifyItemChanged()
        }

    var bleAdvertiseReaderNameDefault: Boolean?
        get() = mBleAdvertiseReaderNameDefault
        set(bleAdvertiseReaderNameDefault) {
            mBleAdvertiseReaderNameDefault = bleAdvertiseReaderNameDefault
            notifyItemChanged()
        }

    var bleAutoConnectDefault: Boolean?
        get() = mBleAutoConnectDefault
        set(bleAutoConnectDefault) {
            mBleAutoConnectDefault = bleAutoConnectDefault
            notifyItemChanged()
        }

    var bleAutoConnectPathLossDefault: Int?
        get() = mBleAutoConnectPathLossDefault
        set(bleAutoConnectPathLossDefault) {
            mBleAutoConnectPathLossDefault = bleAutoConnectPathLossDefault
            notifyItemChanged()
        }

    var bleManualConnectDefault: Boolean?
        get() = mBleManualConnectDefault
        set(bleManualConnectDefault) {
            mBleManualConnectDefault = bleManualConnectDefault
            notifyItemChanged()
        }

    var bleManualConnectPathLossDefault: Int?
        get() = mBleManualConnectPathLossDefault
        set(bleManualConnectPathLossDefault) {
            mBleManualConnectPathLossDefault = bleManualConnectPathLossDefault
            notifyItemChanged()
        }

    var bleTxPowerDefault: Int?
        get() = mBleTxPowerDefault
        set(bleTxPowerDefault) {
            mBleTxPowerDefault = bleTxPowerDefault
            notifyItemChanged()
        }

    /**
     * Determine if this is a valid Bluetooth reader
     * @return True if this is a valid Bluetooth reader
     */
    val isBluetoothReader: Boolean
        get() {
            // Example: JSON with a serial and every setting except bleTxPower gives false here,
            // because mBleTxPower stays null. None of the *Default fields affect the result.
            return this.serial != null &&
                    mBleEnabled != null &&
                    mBleAdvertiseReaderName != null &&
                    mBleAutoConnect != null &&
                    mBleAutoConnectPathLoss != null &&
                    mBleManualConnect != null &&
                    mBleManualConnectPathLoss != null &&
                    mBleTxPower != null &&
                    mBleUseSiteDefault != null
        }

    /**
     * Creates a new Reader FTItem
     * @param data  JSONObject data pertaining to reader entry
     */
    constructor(data: JSONObject) : super(data) {
        // Each key is tested with has before it is read, so an absent key leaves its field null
        // instead of throwing. getBoolean and getInt still throw JSONException when a key is
        // present but its value cannot be converted, including an explicit JSON null.
        try {
            if (data.has(ReaderProperty.serial.name)) {
                serial = data.getString(ReaderProperty.serial.name)
            }
            if (data.has(ReaderProperty.bleUseSiteDefault.name)) {
                mBleUseSiteDefault = data.getBoolean(ReaderProperty.bleUseSiteDefault.name)
            }
            if (data.has(ReaderProperty.bleEnabled.name)) {
                mBleEnabled = data.getBoolean(ReaderProperty.bleEnabled.name)
            }
            if (data.has(ReaderProperty.bleAdvertiseReaderName.name)) {
                mBleAdvertiseReaderName = data.getBoolean(ReaderProperty.bleAdvertiseReaderName.name)
            }
            if (data.has(ReaderProperty.bleAutoConnect.name)) {
                mBleAutoConnect = data.getBoolean(ReaderProperty.bleAutoConnect.name)
            }
            if (data.has(ReaderProperty.bleAutoConnectPathLoss.name)) {
                mBleAutoConnectPathLoss = data.getInt(ReaderProperty.bleAutoConnectPathLoss.name)
            }
            if (data.has(ReaderProperty.bleManualConnect.name)) {
                mBleManualConnect = data.getBoolean(ReaderProperty.bleManualConnect.name)
            }
            if (data.has(ReaderProperty.bleManualConnectPathLoss.name)) {
                mBleManualConnectPathLoss = data.getInt(ReaderProperty.bleManualConnectPathLoss.name)
            }
            if (data.has(ReaderProperty.bleTxPower.name)) {
                mBleTxPower = data.getInt(ReaderProperty.bleTxPower.name)
            }
            if (data.has(ReaderProperty.bleEnabledDefault.name)) {
                mBleEnabledDefault = data.getBoolean(ReaderProperty.bleEnabledDefault.name)
            }
            if (data.has(ReaderProperty.bleAdvertiseReaderNameDefault.name)) {
                mBleAdvertiseReaderNameDefault = data.getBoolean(ReaderProperty.bleAdvertiseReaderNameDefault.name)
            }
            if (data.has(ReaderProperty.bleAutoConnectDefault.name)) {
                mBleAutoConnectDefault = data.getBoolean(ReaderProperty.bleAutoConnectDefault.name)
            }
            if (data.has(ReaderProperty.bleAutoConnectPathLossDefault.name)) {
                mBleAutoConnectPathLossDefault = data.getInt(ReaderProperty.bleAutoConnectPathLossDefault.name)
            }
            if (data.has(ReaderProperty.bleManualConnectDefault.name)) {
                mBleManualConnectDefault = data.getBoolean(ReaderProperty.bleManualConnectDefault.name)
            }
            if (data.has(ReaderProperty.bleManualConnectPathLossDefault.name)) {
                mBleManualConnectPathLossDefault = data.getInt(ReaderProperty.bleManualConnectPathLossDefault.name)
            }
            if (data.has(ReaderProperty.bleTxPowerDefault.name)) {
                mBleTxPowerDefault = data.getInt(ReaderProperty.bleTxPowerDefault.name)
            }
        } catch (e: JSONException) {
            // One bad value stops parsing at that key. Fields read before it keep their values,
            // fields after it stay null, and the error is only logged, so the object is still
            // constructed.
            LOG.error("Reader: {}", e.message, e)
        }
    }

    /**
     * Updates the Reader object from another Reader object
     * @param other New Reader object
     */
    override fun updateFromItem(other: FTItem) {
        // The base update runs before the type check. If a non-Reader triggers the FatalError
        // below, the base fields have already been overwritten.
        super.updateFromItem(other)
        // Comparing exact classes also rejects subclasses of Reader, which an is check would let
        // through.
        if (other.javaClass != Reader::class.java) {
            throw FatalError("Reader - other is not of type Reader FT Item")
        }
        other as Reader
        // Every field is copied as-is, including nulls. A newer copy that lacks a setting
        // therefore clears the value held here instead of keeping it.
        serial = other.serial

        mBleEnabled = other.mBleEnabled
        mBleAdvertiseReaderName = other.mBleAdvertiseReaderName
        mBleAutoConnect = other.mBleAutoConnect
        mBleAutoConnectPathLoss = other.mBleAutoConnectPathLoss
        mBleManualConnect = other.mBleManualConnect
        mBleManualConnectPathLoss = other.mBleManualConnectPathLoss
        mBleTxPower = other.mBleTxPower

        mBleUseSiteDefault = other.mBleUseSiteDefault

        mBleEnabledDefault = other.mBleEnabledDefault
        mBleAdvertiseReaderNameDefault = other.mBleAdvertiseReaderNameDefault
        mBleAutoConnectDefault = other.mBleAutoConnectDefault
        mBleAutoConnectPathLossDefault = other.mBleAutoConnectPathLossDefault
        mBleManualConnectDefault = other.mBleManualConnectDefault
        mBleManualConnectPathLossDefault = other.mBleManualConnectPathLossDefault
        mBleTxPowerDefault = other.mBleTxPowerDefault
    }

    /**
     * Compares the object to a passed in FTItem
     * @param other FTItem to compare against
     * @return The result of the base FTItem comparison
     * @throws FatalError If other is not a Reader
     */
    override fun compareTo(other: FTItem): Int {
        // Only the type is checked here. The ordering itself comes from the base FTItem
        // comparison, so no reader-specific field affects the sort order.
        if (other !is Reader) {
            throw FatalError("Cannot compare FTItem with Reader")
        }
        return super.compareTo(other)
    }

    /**
     * Writes the serial, bleUseSiteDefault and the per-reader settings.
     * None of the *Default fields are written. With org.json, putting a
     * null value removes the key, so unset fields are left out rather than written as JSON null.
     */
    override fun toJson(): JSONObject {
        val data = super.toJson()
        try {
            // The keys are the same ReaderProperty names the constructor reads, so this output can
            // be passed back into the constructor. An object rebuilt that way has all its *Default
            // fields null, because they are not written here.
            data.put(ReaderProperty.serial.name, serial)
            data.put(ReaderProperty.bleUseSiteDefault.name, mBleUseSiteDefault)
            data.put(ReaderProperty.bleEnabled.name, mBleEnabled)
            data.put(ReaderProperty.bleAdvertiseReaderName.name, mBleAdvertiseReaderName)
            data.put(ReaderProperty.bleAutoConnect.name, mBleAutoConnect)
            data.put(ReaderProperty.bleAutoConnectPathLoss.name, mBleAutoConnectPathLoss)
            data.put(ReaderProperty.bleManualConnect.name, mBleManualConnect)
            data.put(ReaderProperty.bleManualConnectPathLoss.name, mBleManualConnectPathLoss)
            data.put(ReaderProperty.bleTxPower.name, mBleTxPower)
        } catch (e: JSONException) {
            // If a put fails, the error is logged and the partly filled object is still returned,
            // holding every key put before the failure.
            LOG.error(e.message, e)
        }
        return data
    }

    companion object {

        //region Internal Variables
        private val LOG = LoggerFactory.getLogger(Reader::class.java)
        //endregion

        /**
         * Read the JSONObject, and create a new FTItem type
         * @param data JSONObject data pertaining to reader entry
         * @return A reader FTItem, or null if data is not a JSONObject
         */
        fun readerWithJson(data: JSONObject?): Reader? {
            // An exact class match is required, so both a null argument and a JSONObject subclass
            // return null instead of a Reader.
            if (data != null && data.javaClass == JSONObject::class.java) {
                return Reader(data)
            }
            return null
        }
    }
}

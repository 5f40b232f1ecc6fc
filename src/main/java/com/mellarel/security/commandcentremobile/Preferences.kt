/*
 * Stores app settings as typed properties over one private SharedPreferences file, with each
 * property mapped to its own key and default. Getters read the stored value on every access.
 * Setters go through edit(), which applies each change on its own. `shared` returns whatever
 * Preferences the default ServiceLocator holds, so it only works after Application.onCreate has
 * registered the locator.
 */
package com.mellarel.security.commandcentremobile

import android.content.Context
import android.content.SharedPreferences
import com.mellarel.security.commandcentremobile.services.ServiceLocator

class Preferences(context: Context){

    /**
     * MODE_PRIVATE keeps the file readable only by this app, and APPLICATION_PREFERENCES_KEY is
     * used as the file name.
     */
    private val mPreferences:SharedPreferences =
            context.getSharedPreferences(APPLICATION_PREFERENCES_KEY, Context.MODE_PRIVATE)

    /**
     * Returns def when the key is absent. If the key was stored with another type, getBoolean
     * throws ClassCastException.
     */
    private fun getBool(key: String, def: Boolean): Boolean {
        return mPreferences.getBoolean(key, def)
    }

    private fun setBool(key: String, value: Boolean) {
        edit { it.putBoolean(key, value) }
    }

    private fun getString(key: String, def: String?): String? {
        return mPreferences.getString(key, def)
    }

    /**
     * Writing null through putString removes the key, so the getter falls back to its default.
     */
    private fun setString(key: String, value: String?) {
        edit { it.putString(key, value) }
    }

    /**
     * apply() updates memory at once and writes to disk in the background, with no result. Each
     * setter makes its own editor, so two properties set one after the other are not saved as one
     * unit.
     */
    private inline fun edit(closure: (SharedPreferences.Editor)->Unit) {
        val editor = mPreferences.edit()
        closure.invoke(editor)
        editor.apply()
    }

    // VERBOSE_LOGGING_ENABLED
    // Default Value: false
    // Purpose: When true, the application will print additional information to the log files.
    var isVerboseLoggingEnabled: Boolean
        get() {
            return getBool(KEY_VERBOSE_LOGGING_ENABLED, DEFAULT_VERBOSE_LOGGING_ENABLED)
        }
        set(value) {
            setBool(KEY_VERBOSE_LOGGING_ENABLED, value)
        }

    // LOCATION_PERMISSIONS_REFUSED
    // Default: false
    // Purpose: Record whether or not location permission has previously been refused by the user.
    var isLocationPermissionRefused: Boolean
        get() {
            return getBool(KEY_LOCATION_PERMISSIONS_REFUSED, false)
        }
        set(value) {
            setBool(KEY_LOCATION_PERMISSIONS_REFUSED, value)
        }

    /**
     * The two Bluetooth keys use a different prefix from the rest, so renaming that prefix would
     * lose values already stored.
     */
    var isBluetoothScanPermissionRefused: Boolean
        get() {
            return getBool(KEY_BLUETOOTH_SCAN_PERMISSIONS_REFUSED, false)
        }
        set(value) {
            setBool(KEY_BLUETOOTH_SCAN_PERMISSIONS_REFUSED, value)
        }

    var isBluetoothConnectPermissionRefused: Boolean
        get() {
            return getBool(KEY_BLUETOOTH_CONNECT_PERMISSIONS_REFUSED, false)
        }
        set(value) {
            setBool(KEY_BLUETOOTH_CONNECT_PERMISSIONS_REFUSED, value)
        }

    // BLE_READER_ADVANCED_CONFIG_ENABLED
    // Default: false
    // Purpose: determine if advanced BLE reader configuration details should be displayed or not.
    var isBleReaderAdvancedConfigurationEnabled: Boolean
        get() {
            return getBool(KEY_BLE_READER_ADVANCED_CONFIG_ENABLED, false)
        }
        set(value) {
            setBool(KEY_BLE_READER_ADVANCED_CONFIG_ENABLED, value)
        }

    /**
     * Holds the string given to it unchanged; this class does no encryption itself.
     */
    var encryptedE2eSecretKey: String?
        get() {
            return getString(KEY_ENCRYPTED_E2E_PRIVATE_KEY, null)
        }
        set(value) {
            setString(KEY_ENCRYPTED_E2E_PRIVATE_KEY, value)
        }

    /**
     * Saved in a separate edit from the key above, so a read between the two setters can see a new
     * key with an old IV.
     */
    var encryptedE2eSecretKeyIv: String?
        get() {
            return getString(KEY_ENCRYPTED_E2E_PRIVATE_KEY_IV, null)
        }
        set(value) {
            setString(KEY_ENCRYPTED_E2E_PRIVATE_KEY_IV, value)
        }

    companion object {

        private const val KEY_VERBOSE_LOGGING_ENABLED = "com.mellarel.security.commandcentremobile.VERBOSE_LOGGING_ENABLED"
        /**
         * Also used as the fallback by Application when choosing the starting log level.
         */
        private val DEFAULT_VERBOSE_LOGGING_ENABLED = false
        private const val APPLICATION_PREFERENCES_KEY = "com.mellarel.security.commandcentremobile"

        // Required permissions preferences
        private const val KEY_LOCATION_PERMISSIONS_REFUSED = "com.mellarel.security.commandcentremobile.LOCATION_PERMISSIONS_REFUSED"

        // Connect-specific bluetooth permissions preferences
        private const val KEY_BLUETOOTH_SCAN_PERMISSIONS_REFUSED = "com.mellarel.security.connect.BLUETOOTH_SCAN_PERMISSIONS_REFUSED"
        private const val KEY_BLUETOOTH_CONNECT_PERMISSIONS_REFUSED = "com.mellarel.security.connect.BLUETOOTH_CONNECT_PERMISSIONS_REFUSED"

        private const val KEY_BLE_READER_ADVANCED_CONFIG_ENABLED = "com.mellarel.security.commandcentremobile.BLE_READER_ADVANCED_CONFIG_ENABLED"

        private const val KEY_ENCRYPTED_E2E_PRIVATE_KEY = "com.mellarel.security.commandcentremobile.ENCRYPTED_E2E_PRIVATE_KEY"
        private const val KEY_ENCRYPTED_E2E_PRIVATE_KEY_IV = "com.mellarel.security.commandcentremobile.ENCRYPTED_E2E_PRIVATE_KEY_IV"

        /**
         * JvmStatic gives Java callers a static getShared(). Each access goes through the locator
         * again instead of caching.
         */
        @JvmStatic
        val shared: Preferences
            get() {
                return ServiceLocator.sharedLocator.preferences
            }
    }
}

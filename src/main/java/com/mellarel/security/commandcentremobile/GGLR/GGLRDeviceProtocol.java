package com.mellarel.security.commandcentremobile.GGLR;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Abstract protocol used for communicating with CommandCentreMobile-supported card readers.
 */
public abstract class GGLRDeviceProtocol {
    /**
     * The card types this reader supports reading.
     */
    protected EnumSet<GGLRUtils.GGLRCardType> mSupportedCardTypes;
    /**
     * These settings are package-visible so GGLRDevice can write them directly onto the active
     * implementation. Nothing here gives them defaults, so they stay null, 0 or false until set.
     */
    protected boolean mSupplementaryChargeEnabled;
    /**
     * Copied from GGLRDevice on each connect.
     */
    GGLRDeviceDelegate delegate;
    HashMap<String,byte[]> mCryptoKeys;             // crypto keys
    ArrayList<Integer> mFacilityCodes;              // mobile app facility codes
    int mReadTimeout;                               // Time to complete Read
    EnumSet<GGLRUtils.GGLRCardType> mEnabledCardTypes;        // Set of enabled card types
    boolean mAllowCardSerialNumber;                 // Permit Query of Card Serial Number

    /**
     * Connects CommandCentreMobile to the supported card reader.
     */
    public abstract void connect ();

    /**
     * Disconnects CommandCentreMobile from the supported card reader.
     */
    public abstract void disconnect ();

    /**
     * Read a card.
     */
    public abstract void read();

    /**
     * Stop a card read.
     */
    public abstract void stopRead ();
    /**
     * Indicates the battery level of the physically connected device.
     *
     * @return An integer indicating the battery level.
     */
    public abstract int batteryLevel ();

    /**
     * Indicates if the device supports supplementary charge while conducting reads.
     *
     * @return true if reader device supports supplementarly charge, otherwise false.
     */
    public abstract boolean isSupplementaryChargeSupported();
}

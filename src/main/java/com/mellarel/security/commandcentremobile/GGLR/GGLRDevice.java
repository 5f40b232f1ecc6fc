/*
 * Front object the app holds for the card reader: it tracks Grabba connection events, picks a
 * concrete reader implementation and forwards connect, read and settings calls to it. The
 * implementation is chosen lazily, by connect or by the connected event, from the model name of
 * the first detected reader. The disconnected event clears it only when no reader is still
 * detected. Settings live on the implementation, and the delegate is copied to it on connect.
 */
package com.mellarel.security.commandcentremobile.GGLR;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.grabba.Grabba;
import com.grabba.GrabbaConnectionListener;
import com.grabba.GrabbaNoExclusiveAccessException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Toplevel code for interacting with the reader device.
 * Device implementations contain the specific device code.
 */
public class GGLRDevice extends GGLRDeviceProtocol implements GrabbaConnectionListener {

    private static final Logger LOG = LoggerFactory.getLogger(GGLRDevice.class);
    private BroadcastReceiver mReceiver;
    GGLRDeviceProtocol mDeviceImpl;

    /**
     * Constructor.
     */
    public GGLRDevice() {
        // Only init the grabba drivers if they exist.
        if (GGLRUtils.areGrabbaDriversInstalled()) {
            // Registering this object as listener is what drives grabbaConnectedEvent and
            // grabbaDisconnectedEvent; without the drivers neither callback is set up here.
            Grabba.getInstance().acquireGrabba();
            Grabba.getInstance().addConnectionListener(this);
        }
    }

    /**
     * Determines whether the reader device is connected
     * @return true if connected, false if not connected.
     */
    public boolean isExternalDevicePresent()
    {
        return !detectReaderAccessoryNames().isEmpty();
    }

    /**
     *  Returns a list of CommandCentre mobile supported card reader names that are currently available.
     * @return list of names.
     */
    private ArrayList<String> detectReaderAccessoryNames() {
        // Holds at most one entry, the connected Grabba model. Missing drivers, a null instance,
        // no exclusive access or any other failure all give an empty list.
        ArrayList<String> names = new ArrayList<String>();

        if (GGLRUtils.areGrabbaDriversInstalled()) {
            try {
                if (Grabba.getInstance() != null)
                    if (Grabba.getInstance().isConnected()) {
                        names.add(Grabba.getInstance().getModel());
                }
            } catch (GrabbaNoExclusiveAccessException e) {
                LOG.info("No access to a grabba device");
            } catch (Exception e) {
                LOG.error(e.toString());
            }
        }

        return names;
    }

    /**
     * Assigns the default device impl based on available device
     */
    private void assignDeviceImpl() {
        // Leaves mDeviceImpl unchanged when nothing is detected, so callers must check it
        // afterwards.
        ArrayList<String> names = detectReaderAccessoryNames();
        if (!names.isEmpty()) {
            String reader = names.get(0);

            LOG.info("detected connected accessory " + reader);

            // matches needs the whole model name to equal this text; any other model gets a new
            // Grabba dual-tech implementation built on the app context.
            if(reader.matches("SimulatedCardReader")) {
                mDeviceImpl = GGLRDeviceSimulated.getSharedInstance();
            } else {
                ServiceLocator.getSharedLocator();
                Context context = ServiceLocator.getContext();
                mDeviceImpl = new GGLRDeviceGrabbaQorDualTech(context);
            }
        }
    }

    /**
     * Override the connect to patch op to implementation.
     */
    @Override
    public void connect() {

        if (mDeviceImpl == null)
            assignDeviceImpl();

        // Fails here when no reader could be assigned. The delegate is copied before connecting so
        // the implementation reports to the same listener. Within this class the copy happens only
        // here, so a later setDelegate reaches the implementation only on the next connect.
        Util.ParameterAssert(mDeviceImpl,"Cannot call connect when a  reader device is not physically present!");
        mDeviceImpl.delegate = this.delegate;
        mDeviceImpl.connect();
    }

    /**
     * Override the disconnect method to patch op to implementation
     */
    @Override
    public void disconnect() {
        if (mDeviceImpl!= null) {
            LOG.info("Device implementation for disconnect : " + mDeviceImpl.getClass().getSimpleName());
            mDeviceImpl.disconnect();
        }
    }

    /**
     * Override the read method
     */
    @Override
    public void read() {
        // Unlike stopRead and batteryLevel this has no null check, so read needs an assigned
        // implementation.
        this.mDeviceImpl.read();
    }

    /**
     * Override the stoptRead method
     */
    @Override
    public void stopRead() {
        if (mDeviceImpl != null)
            mDeviceImpl.stopRead();
    }

    /**
     * Returns the battery level
     * @return battery level
     */
    @Override
    public int batteryLevel() {
        // Reports 0 while no implementation is assigned.
        if (mDeviceImpl == null)
            return 0;
        else
            return mDeviceImpl.batteryLevel();
    }

    /**
     * Returns whether supplementary charge is supported
     * @return true if supported
     */
    @Override
    public boolean isSupplementaryChargeSupported() {
        // Requires an assigned implementation.
        return mDeviceImpl.isSupplementaryChargeSupported();
    }

    /**
     * Callback indicating grabba is connected
     */
    @Override
    public void grabbaConnectedEvent() {

        LOG.info(String.format("externalAccessoryDidConnect: %s",GGLRUtils.GGLRDeviceConnectionStatus.GGLR_DEVICE_CONNECTION_STATUS_CONNECTED));

        // A repeated connected event keeps the existing implementation and sends no further
        // notice.
        if (mDeviceImpl != null)
            return;

        assignDeviceImpl();

        // Notifies only when a supported reader was actually assigned.
        if (mDeviceImpl != null)
            delegate.devicePhysicalConnectionStatusChanged(GGLRUtils.GGLRDeviceConnectionStatus.GGLR_DEVICE_CONNECTION_STATUS_CONNECTED);
    }

    /**
     * Callback indicating grabba is disconnected
     */
    @Override
    public void grabbaDisconnectedEvent() {

        LOG.info("externalAccessoryDidDisconnect");

        if (this.mDeviceImpl == null)
            return;

        // Another reader may still be attached; only when none is detected is the implementation
        // dropped, and then the logical and physical disconnected statuses are sent in that order.
        if (detectReaderAccessoryNames().isEmpty()) {
            this.mDeviceImpl = null;
            delegate.deviceConnectionStatusChanged(GGLRUtils.GGLRDeviceConnectionStatus.GGLR_DEVICE_CONNECTION_STATUS_DISCONNECTED);
            delegate.devicePhysicalConnectionStatusChanged(GGLRUtils.GGLRDeviceConnectionStatus.GGLR_DEVICE_CONNECTION_STATUS_DISCONNECTED);
        }
    }

    /**
     * This and the following accessors read or write fields of the current implementation and need
     * one to be assigned. A new Grabba implementation built after a disconnect clears the old one
     * does not keep earlier values, so they must be set again.
     */
    public HashMap<String, byte[]> getCryptoKeys() {
        return mDeviceImpl.mCryptoKeys;
    }

    public void setCryptoKeys(HashMap<String, byte[]> cryptoKeys) {
        this.mDeviceImpl.mCryptoKeys = cryptoKeys;
    }

    public ArrayList<Integer> getFacilityCodes() {
        return mDeviceImpl.mFacilityCodes;
    }

    public void setFacilityCodes(ArrayList<Integer> facilityCodes) {
        this.mDeviceImpl.mFacilityCodes = facilityCodes;
    }

    public boolean isSupplementaryChargeEnabled() {
        return mDeviceImpl.mSupplementaryChargeEnabled;
    }

    public void setSupplementaryChargeEnabled(boolean supplementaryChargeEnabled) {
        this.mDeviceImpl.mSupplementaryChargeEnabled = supplementaryChargeEnabled;
    }

    public int getReadTimeout() {
        return ((GGLRDeviceProtocol)this.mDeviceImpl).mReadTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        ((GGLRDeviceProtocol)this.mDeviceImpl).mReadTimeout = readTimeout;
    }

    public EnumSet<GGLRUtils.GGLRCardType> getEnabledCardTypes() {
        return mDeviceImpl.mEnabledCardTypes;
    }

    public void setEnabledCardTypes(EnumSet<GGLRUtils.GGLRCardType> mEnabledCardTypes) {
        this.mDeviceImpl.mEnabledCardTypes = mEnabledCardTypes;
    }

    public boolean allowCardSerialNumber() {
        return mDeviceImpl.mAllowCardSerialNumber;
    }

    public void setAllowCardSerialNumber(boolean allowCardSerialNumber) {
        this.mDeviceImpl.mAllowCardSerialNumber = allowCardSerialNumber;
    }

    /**
     * Setter for delegate
     * @param delegate to set
     */
    public void setDelegate(GGLRDeviceDelegate delegate) {
        this.delegate = delegate;
    }
}

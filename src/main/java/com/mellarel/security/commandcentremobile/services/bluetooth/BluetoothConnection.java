/*
 * Serves as the GATT callback for one peripheral and moves the connection through State until the
 * serial number characteristic has been read. Each callback reposts its work to the main thread
 * through mMainThreadHandler, so mState and the GATT fields change only there, and setState checks
 * this. The sequence is: connected, then request high priority and discover services, then find
 * the door service and serial characteristic, then read it, then store the serial and enter
 * Connected. Each state change is emitted on mStateChanges.
 */
package com.mellarel.security.commandcentremobile.services.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.common.Util;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.subjects.PublishSubject;

class BluetoothConnection extends BluetoothGattCallback {
    private static final Logger LOG = LoggerFactory.getLogger(BluetoothConnection.class);
    private final BluetoothPeripheral mPeripheral;
    private final Context mContext;
    private final Handler mMainThreadHandler;
    private State mState = State.Disconnected;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;
    /**
     * Observers see only the changes that occur after they subscribe; getState gives the current
     * value.
     */
    private final PublishSubject<State> mStateChanges = PublishSubject.create();
    /**
     * Counts reconnects after drops that happened before any connection was made; limited to 2.
     */
    private int mConnectRetryCount = 0;
    private String mSerialNumber;

    BluetoothConnection(Context context, BluetoothPeripheral peripheral) {
        mContext = context;
        mPeripheral = peripheral;
        mMainThreadHandler = new Handler(context.getMainLooper());
    }

    public State getState() {
        return mState;
    }

    Observable<State> getStateChanges() {
        return mStateChanges;
    }

    /**
     * This disconnects the current BLE connection, but only once the connection
     * has reached the Connected state.
     */
    public void close() {
        // The state is read on the main thread; if the connection is not yet Connected (for
        // example, still discovering), the call does nothing and is not retried.
        mMainThreadHandler.post(() -> {
            if (mState != State.Connected) {
                return;
            }

            if (mGatt != null) {
                LOG.debug("BluetoothGatt - disconnect()");
                mGatt.disconnect();
            }
        });
    }

    /**
     * This is a convenience method that will update mState and fire off
     * an event on mStateChanges. It also verifies that it is called on the
     * main thread.
     */
    private void setState(State st) {
        Util.verifyMainThread();
        mState = st;
        mStateChanges.onNext(st);
    }

    //BluetoothGattCallback
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // always handle state changes on the main thread
        mMainThreadHandler.post(() -> {
            // Any state outside the four BluetoothProfile states throws FatalError on the main
            // thread.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTING:
                    LOG.debug("Connecting");
                    setState(State.Connecting);
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    LOG.debug("Connected to bluetooth gatt");

                    // mGatt is set only here, so a non-null mGatt means this connection reached
                    // the connected state at least once; the retry check relies on this.
                    mGatt = gatt;
                    setState(State.ConnectedDiscoveringServices);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                    // The results arrive in onServicesDiscovered.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    LOG.debug("Disconnecting");
                    setState(State.Disconnecting);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    LOG.debug("Disconnected from bluetooth gatt with status: {}", status);
                    // The GATT object is closed on every disconnect, including one that is
                    // followed by a retry.
                    gatt.close();

                    // Retries only before any connection has been made, on a non-success status:
                    // two early failures cause two reconnects, and a third emits Disconnected. The
                    // reconnect uses autoConnect false and this same callback.
                    if (mGatt == null && status != BluetoothGatt.GATT_SUCCESS && mConnectRetryCount < 2) {
                        // disconnected before ever connecting; retry a limited number of times
                        LOG.warn("Gatt disconnected early; Retrying connection...");
                        mConnectRetryCount++;
                        mPeripheral.getDevice().connectGatt(mContext, false, this);
                    } else
                        setState(State.Disconnected);

                    break;
                default:
                    throw new FatalError("Unhandled GATT state " + newState);
            }
        });
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        mMainThreadHandler.post(() -> {
            LOG.debug("Discovered bluetooth services");

            // Without the door service the connection cannot read the serial, so it is closed.
            BluetoothGattService dis = gatt.getService(BluetoothScanner.GGL_DOOR_SERVICE_INFORMATION_UUID);
            if (dis == null) {
                LOG.warn("Gatt does not have door service; possible disconnect during service discovery?");
                setState(State.Disconnecting);
                if (mGatt != null) mGatt.close();
                return;
            }

            mBluetoothGattCharacteristic = dis.getCharacteristic(BluetoothScanner.GGL_DOOR_CHARACTERISTIC_SERIAL_NUMBER__UUID);
            if (mBluetoothGattCharacteristic == null) {
                LOG.warn("door service does not have data characteristic; possible disconnect during service discovery?");
                setState(State.Disconnecting);
                if (mGatt != null) mGatt.close();
                return;
            }

            // if we don't have a serial number yet, fetch that first.
            if (mSerialNumber == null) {
                // The read result arrives in onCharacteristicRead; if the serial is already known,
                // nothing further is started here.
                gatt.readCharacteristic(mBluetoothGattCharacteristic);
            }
        });
    }

    @Override
    @Deprecated
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // The older callback gives no value, so null tells the handler to read the value cached on
        // the characteristic.
        handleCharacteristicRead(characteristic, null, status);
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status) {
        // The newer callback passes the value read directly.
        handleCharacteristicRead(characteristic, value, status);
    }

    private void handleCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value, Integer status) {
        mMainThreadHandler.post(() -> {
            // A failed read disconnects; because mGatt is set, the disconnect that follows does
            // not retry.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LOG.warn("Failed to read characteristic with status = {}. Connection closed", status);
                if (mGatt != null) mGatt.disconnect();
                return;
            }

            if (BluetoothScanner.GGL_DOOR_CHARACTERISTIC_SERIAL_NUMBER__UUID.equals(characteristic.getUuid())) {
                // The new callback's bytes are decoded as UTF-8; otherwise getStringValue(0) reads
                // the cached value from offset 0.
                if (value != null)
                    setSerialNumber(new String(value, StandardCharsets.UTF_8));
                else
                    setSerialNumber(characteristic.getStringValue(0));
            } else {
                LOG.debug("Discarded characteristic read {}", characteristic.getUuid());
            }
        });
    }

    String getSerialNumber() {
        return mSerialNumber;
    }

    private void setSerialNumber(String serial) {
        // The only path to Connected is a serial number read.
        mSerialNumber = serial;
        setState(State.Connected);
    }

    enum State {
        Disconnected,
        Connecting,
        ConnectedDiscoveringServices,
        ConnectedEnablingNotifications,
        Connected,
        Disconnecting
    }
}

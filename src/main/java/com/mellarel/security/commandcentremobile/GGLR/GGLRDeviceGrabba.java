/*
 * Drives a Grabba proxcard reader for the inherited GGLRDeviceProtocol layer. It opens and
 * releases the shared reader session, applies reader preferences, and starts and stops scans.
 * Scan, button and connection events become calls on the inherited delegate. Most operations queue
 * work with AsyncTask.execute, which runs tasks one at a time in submission order, so calls made
 * in sequence reach the reader in that order. Connection-status and card results are posted to the
 * main looper, while button events reach the delegate on the background executor. High-frequency
 * reads go through grabbaRead, and the class also provides helpers for application select, mutual
 * authentication, IV derivation, file read and decryption as raw GrabbaISO14443A exchanges.
 */
package com.mellarel.security.commandcentremobile.GGLR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mellarel.security.commandcentremobile.GGLR.GGLRUtils.GGLRCardTraits;
import com.mellarel.security.commandcentremobile.GGLR.GGLRUtils.GGLRCardType;
import com.mellarel.security.commandcentremobile.GGLR.GGLRUtils.GGLRDeviceConnectionStatus;
import com.mellarel.security.commandcentremobile.GGLR.GGLRUtils.GGLRStatusCode;
import com.mellarel.security.commandcentremobile.common.Util;
import com.grabba.Grabba;
import com.grabba.GrabbaBusyException;
import com.grabba.GrabbaButtonListener;
import com.grabba.GrabbaConnectionListener;
import com.grabba.GrabbaException;
import com.grabba.GrabbaFunctionNotSupportedException;
import com.grabba.GrabbaIOException;
import com.grabba.GrabbaISO14443A;
import com.grabba.GrabbaNoExclusiveAccessException;
import com.grabba.GrabbaNotConnectedException;
import com.grabba.GrabbaProxcard;
import com.grabba.GrabbaProxcardListener;
import com.grabba.GrabbaProxcardNoCardInFieldException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mellarel.security.commandcentremobile.GGLR.GGLRUtils.GGLRCheckResponse;
import static com.mellarel.security.commandcentremobile.GGLR.GGLRUtils.GGLRDecodeTirisCardRaw;
import static com.mellarel.security.commandcentremobile.GGLR.GGLRUtils.GGLRDiversifyDesfireKey;
import static com.mellarel.security.commandcentremobile.GGLR.GGLRUtils.GGLRGetErrorMessageFromStatus;
import static com.mellarel.security.commandcentremobile.GGLR.GGLRUtils.GGLRStatusCode.GGLR_STATUS_CODE_CARD_ADDITIONAL_FRAME;
import static com.mellarel.security.commandcentremobile.GGLR.GGLRUtils.GGLRStatusCode.GGLR_STATUS_CODE_CARD_OPERATION_OK;

/**
 * Registers itself with the reader for three kinds of callback: connection, hardware button and
 * proxcard scan. These events arrive on reader-owned threads, and each handler re-dispatches its
 * work before reaching the delegate.
 */
public class GGLRDeviceGrabba extends GGLRDeviceProtocol implements GrabbaButtonListener, GrabbaConnectionListener, GrabbaProxcardListener {
    private static final Logger LOG = LoggerFactory.getLogger(GGLRDeviceGrabba.class);

    /**
     * Used only for the LocalBroadcastManager registration in the constructor and its removal in
     * dealloc.
     */
    private Context mContext;
    /**
     * Bound to the main looper, so every delegate callback posted through it runs on the UI thread
     * in post order.
     */
    private Handler mCallBackQueue = new Handler(Looper.getMainLooper());
    /**
     * Set by connect and cleared by disconnect. Pause and resume do nothing while it is false, so
     * lifecycle broadcasts cannot release or re-announce a session that connect never opened. It
     * stays true across a pause, which lets the next resume post CONNECTED again.
     */
    private boolean mGrabbaWasOpened;

    /**
     * Registered in the constructor. dealloc must be called before this object is dropped, or the
     * receiver stays registered with the local broadcast manager.
     */
    private BroadcastReceiver mReceiver;

    public void dealloc() {
        LOG.debug("GGLRDeviceGrabba dealloc");

        LocalBroadcastManager.getInstance(this.mContext)
                .unregisterReceiver(this.mReceiver);
    }

    /**
     * Releases the reader session on the serial executor when the app goes to the background. The
     * flag is left set, so a later resume still acts.
     */
    public void pauseGrabbaConnection() {
        // non-blocking
        AsyncTask.execute(() -> {
            if (!mGrabbaWasOpened) return;
            LOG.debug("pauseGrabbaConnection; closing grabba session");
            Grabba.getInstance().releaseGrabba();
        });
    }

    /**
     * Opens nothing itself. It only re-applies preferences and posts CONNECTED when the reader
     * already reports a connection. connect queues this after setting the flag, and since
     * AsyncTask.execute is serial, the flag is already true when this task runs.
     */
    public void resumeGrabbaConnection() {
        // non-blocking
        AsyncTask.execute(() -> {

            if (!mGrabbaWasOpened) return;

            Grabba grabba = Grabba.getInstance();

            try {
                    // When the reader is not connected, nothing is posted here;
                    // grabbaConnectedEvent does the same preference setup and notification once
                    // the connection arrives.
                    if (grabba.isConnected()) {
                        setPreferencesForGrabba(grabba);
                        LOG.debug("resumeGrabbaConnection; calling setPreferencesForGrabba");
                        mCallBackQueue.post(() -> {
                            LOG.debug("resumeGrabbaConnection; posting deviceConnectionStatusChanged");
                            this.delegate.deviceConnectionStatusChanged(GGLRDeviceConnectionStatus.GGLR_DEVICE_CONNECTION_STATUS_CONNECTED);
                        });
                    }
            } catch (GrabbaNoExclusiveAccessException ignored) {}
        });
    }

    /**
     * Applies the scan timeout and the proxcard feedback and decode preferences for the current
     * session. Nothing is saved here; in this class savePreferences is called only from
     * setEnabledCardTypes and setSupplementaryChargeMode. A refused exclusive access skips the
     * remaining bool writes, because all four share one try.
     */
    public void setPreferencesForGrabba(Grabba grabba) {
        // Writes 15 as the scan timeout, but only while the reader reports a connection.
        setGrabbaReadTimeout(15);

        try {
            grabba.setBoolPreference("GrabbaProxcardPreferences.beepOnScanBool " + "true", false);
            grabba.setBoolPreference("GrabbaProxcardPreferences.vibrateOnScanBool " + "true", false);
            grabba.setBoolPreference("GrabbaProxcardPreferences.hid_decodeCorporate1000Bool " + "false", false);

            // To allow Grabba to read Programed Tags
            grabba.setBoolPreference("GrabbaProxcardPreferences.iClass_readProgrammedIDBool " + "true", false);

        } catch (GrabbaNoExclusiveAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queued on the serial executor. If the reader is not connected, this only logs a warning, and
     * no failure reaches the delegate.
     */
    public void triggerReading() {
        // non-blocking
        AsyncTask.execute(() -> {
            try {
                if (Grabba.getInstance().isConnected()) {
                    // start scanning
                    GrabbaProxcard.getInstance().trigger(true);
                } else {
                    LOG.warn("Reader is not connected");
                }
            } catch (GrabbaNoExclusiveAccessException | GrabbaBusyException | GrabbaFunctionNotSupportedException | GrabbaNotConnectedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Same connection check and swallowed exceptions as triggerReading, but calls trigger(false).
     */
    public void triggerStopReading() {
        // non-blocking
        AsyncTask.execute(() -> {
            try {
                if (Grabba.getInstance().isConnected()) {
                    // stop scanning
                    GrabbaProxcard.getInstance().trigger(false);
                } else {
                    LOG.warn("Reader is not connected");
                }
            } catch (GrabbaFunctionNotSupportedException | GrabbaNoExclusiveAccessException | GrabbaBusyException | GrabbaNotConnectedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike most methods here. The set is stored before the
     * assertion runs. Only the LF preference is written to the reader; hfEnable feeds just the
     * assertion and the log.
     */
    public void setEnabledCardTypes(EnumSet<GGLRCardType> cardTypes) {

        mEnabledCardTypes = cardTypes;

        Grabba grabba = Grabba.getInstance();

        final boolean lfEnable = mEnabledCardTypes.contains(GGLRCardType.GGLR_CARDTYPE_GALLAGHER_125);
        final boolean hfEnable = mEnabledCardTypes.contains(GGLRCardType.GGLR_CARDTYPE_HIGH_FREQUENCY);

        Util.ParameterAssert(lfEnable || hfEnable, "Either LF or HF reading must be enabled");

        LOG.debug(String.format(Locale.US, "setEnabledCardTypes hfEnabled=%b, lfEnabled=%b", hfEnable, lfEnable));

        try {
            boolean doSave = false;
            // Compares with the stored flag, so the reader is written and saved only on a change.
            // Example: cardTypes = {HIGH_FREQUENCY} gives lfEnable false. A stored true leads to
            // one write plus savePreferences; a stored false leads to neither.
            boolean lfReadingEnabled = grabba.getBoolPreference("GrabbaProxcardPreferences.x002GA_scanGallagherLFBool false");

            if (lfReadingEnabled != lfEnable) {
                grabba.setBoolPreference("GrabbaProxcardPreferences.x002GA_scanGallagherLFBool false", lfEnable);
                doSave = true;
            }

            if (doSave)
                Grabba.getInstance().savePreferences();

        } catch (GrabbaNoExclusiveAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the argument unchanged as the scan timeout, with no unit conversion or range check,
     * and only while connected; otherwise the call does nothing.
     */
    public void setGrabbaReadTimeout(int iReason) {
        Grabba grabba = Grabba.getInstance();
        try {
            if(grabba.isConnected()) {
                grabba.setIntPreference("GrabbaProxcardPreferences.scanTimeoutInt 5000", iReason);
            }
        } catch (GrabbaNoExclusiveAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers for connection, button and scan events, marks the session opened, then queues
     * resumeGrabbaConnection. That nested task runs after this one on the serial executor, so it
     * sees the flag set and posts CONNECTED if the reader is already up.
     */
    @Override
    public void connect() {

        // non-blocking
        AsyncTask.execute(() -> {
            try {
                Grabba grabba = Grabba.getInstance();

                LOG.debug(String.format(Locale.US, "Grabba status: connected=%b", grabba.isConnected()));

                grabba.addConnectionListener(GGLRDeviceGrabba.this);
                grabba.addButtonListener(GGLRDeviceGrabba.this);
                GrabbaProxcard.getInstance().addEventListener(GGLRDeviceGrabba.this);

                mGrabbaWasOpened = true;

                resumeGrabbaConnection();

            } catch (GrabbaNoExclusiveAccessException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Releases only when connected, but clears the flag either way, so later lifecycle broadcasts
     * no longer pause or resume. The listeners added in connect are not removed here.
     */
    @Override
    public void disconnect() {

        // non-blocking
        AsyncTask.execute(() -> {
            LOG.info("Disconnect called");
            try {
                Grabba grabba = Grabba.getInstance();

                if (grabba.isConnected()) {
                    grabba.releaseGrabba();
                }

                mGrabbaWasOpened = false;

            } catch (GrabbaNoExclusiveAccessException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Queues a task that itself queues triggerReading, so the scan starts two hops later on the
     * same serial executor, after any work queued before it.
     */
    @Override
    public void read() {

        // non-blocking
        AsyncTask.execute(() -> {

            LOG.info("Read called");
            triggerReading();
        });
    }

    /**
     * Same two-hop queuing as read, ending in trigger(false).
     */
    @Override
    public void stopRead() {

        // non-blocking
        AsyncTask.execute(() -> {

            LOG.info("Stop Read called");
            triggerStopReading();
        });
    }

    /**
     * Blocks the caller until a pool thread has queried the reader. THREAD_POOL_EXECUTOR is used
     * instead of the serial executor, so the query does not wait behind queued tasks. Returns -1
     * when the reader is not connected or the query throws. If the wait is interrupted, the
     * interrupt flag is restored and whatever iRet holds at that moment is returned.
     */
    @Override
    public int batteryLevel() {
        // A one-element array lets the lambda write the result, and the countDown/await pair makes
        // that write visible to the waiting thread.
        final int[] iRet = {-1};
        final CountDownLatch latch = new CountDownLatch(1);

        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Grabba grabba = Grabba.getInstance();
            try {
                if (grabba.isConnected()) {
                    iRet[0] = grabba.getBatteryLevel();
                }
            } catch (GrabbaNoExclusiveAccessException | GrabbaNotConnectedException | GrabbaIOException | GrabbaBusyException e) {
                e.printStackTrace();
            } finally {
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return iRet[0];
    }

    /**
     * Same blocking pattern as batteryLevel, but the fallback is 60 when the reader is not
     * connected or exclusive access is refused.
     */
    public int getSupplementaryChargeMode() {
        final int[] iRet = {60};
        final CountDownLatch latch = new CountDownLatch(1);

        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Grabba grabba = Grabba.getInstance();
            try {
                if (grabba.isConnected()) {
                    iRet[0] = grabba.getIntPreference("GrabbaPreferences.extendedBatteryModeInt 0");
                }
            } catch (GrabbaNoExclusiveAccessException e) {
                e.printStackTrace();
            } finally {
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return iRet[0];
    }

    /**
     * Writes and saves on the serial executor without waiting. While disconnected nothing is
     * written, and the caller is not told.
     */
    public void setSupplementaryChargeMode(int iCharge) {

        AsyncTask.execute(() -> {
            Grabba grabba = Grabba.getInstance();
            try {
                if (grabba.isConnected()) {
                    grabba.setIntPreference("GrabbaPreferences.extendedBatteryModeInt 0", iCharge);
                    grabba.savePreferences();
                }
            } catch (GrabbaNoExclusiveAccessException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Checks the connection here, and setGrabbaReadTimeout checks it again before writing; the
     * value is not saved.
     */
    public void setTimeout(int iTimeout) {
        AsyncTask.execute(() -> {
            Grabba grabba = Grabba.getInstance();
            try {
                if (grabba.isConnected()) {
                    setGrabbaReadTimeout(iTimeout);
                }
            } catch (GrabbaNoExclusiveAccessException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The base version logs an error and returns GGLR_CARDTYPE_UNKNOWN.
     */
    public GGLRCardType supportedCardTypes() {
        // override in derived class
        LOG.error("Override in derived class!");
        return GGLRCardType.GGLR_CARDTYPE_UNKNOWN;
    }

    @Override
    public boolean isSupplementaryChargeSupported() {
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    /*
       GrabbaButtonListener implementation
    */
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void grabbaLeftButtonEvent(boolean pState) {
        // The left button is reported as index 0 and the right as 1. The delegate is called on the
        // serial background executor, not through mCallBackQueue, so its handler does not run on
        // the main thread.
        AsyncTask.execute(() -> this.delegate.deviceHardwareButton(0, pState));
    }

    public void grabbaRightButtonEvent(boolean pState) {
        AsyncTask.execute(() -> this.delegate.deviceHardwareButton(1, pState));
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    /*
       GrabbaConnectionListener implementation
    */
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void grabbaConnectedEvent() {
        // Re-applies preferences on every connect event before posting CONNECTED. The delegate
        // therefore hears of the connection only after the timeout and scan preferences were sent.
        AsyncTask.execute(() -> {
            // Called on background thread
            Grabba grabba = Grabba.getInstance();
            LOG.info("grabbaConnectedEvent: grabba connected");
            setPreferencesForGrabba(grabba);
            mCallBackQueue.post(() -> this.delegate.deviceConnectionStatusChanged(GGLRDeviceConnectionStatus.GGLR_DEVICE_CONNECTION_STATUS_CONNECTED));
        });
    }

    public void grabbaDisconnectedEvent() {
        AsyncTask.execute(() -> {
            // Called on background thread
            LOG.info("grabbaConnectionEvent: grabba disconnected");
            // Only notifies; mGrabbaWasOpened is unchanged, so a later foreground broadcast still
            // runs resume.
            mCallBackQueue.post(() -> this.delegate.deviceConnectionStatusChanged(GGLRDeviceConnectionStatus.GGLR_DEVICE_CONNECTION_STATUS_DISCONNECTED));
        });
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    /*
       GrabbaProxcardListener implementation
    */
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void proxcardScanTriggerEvent() {
        LOG.info("scanning triggered");
    }

    public void proxcardScanningStopped() {
        LOG.info("scanning stopped");
    }

    /**
     * Dispatches on format. For format 38, one final result is posted here. Any other format is
     * treated as high-frequency: the delegate gets a provisional (null, false) call, then the
     * result or error of grabbaRead. Each delegate call is posted to the main looper.
     */
    public void proxcardScannedEvent(byte[] sn, int format) {
        final GGLRCardData cardData;

        LOG.debug(String.format("proxcardScannedEvent with serialNumber = %s", GGLRUtils.bytesToHex(sn)));

        // format 38 is handled as an LF card
        if (format == 38) {
            // An empty serial gives an error result typed as the 125 LF card.
            if (sn.length == 0) {
                // LF card without data
                mCallBackQueue.post(() -> {
                    final GGLRCardDataExtended extended = new GGLRCardDataExtended(null, GGLRCardType.GGLR_CARDTYPE_GALLAGHER_125, EnumSet.of(GGLRCardTraits.CARD_TRAIT_NONE), new Exception("LF card returned no data"));
                    delegate.deviceDidReadCard(extended, true);
                });
                return;
            } else {
                // first byte 1 and 9 bytes in total: decodable LF data
                byte [] serialNumberLinear = Arrays.copyOf(sn, 1);
                // Example: a 9-byte sn starting with 01 is decoded. A 9-byte array starting with
                // 02, or an 8- or 10-byte array starting with 01, falls through to the
                // unsupported-format result.
                if ((serialNumberLinear[0] == 1) && (sn.length == 9)) {
                    // LF card decode and respond
                    cardData = GGLRDecodeTirisCardRaw(sn, 0x01);

                    // cardData is final and assigned before the post, which lets the lambda
                    // capture it.
                    mCallBackQueue.post(() -> {
                        final GGLRCardDataExtended extended = new GGLRCardDataExtended(null, cardData, GGLRCardType.GGLR_CARDTYPE_GALLAGHER_125, EnumSet.of(GGLRCardTraits.CARD_TRAIT_CARDAX_DATA_READABLE));
                        delegate.deviceDidReadCard(extended, true);
                    });
                    return;
                }

                // LF card with unsupported format
                mCallBackQueue.post(() -> {
                    final GGLRCardDataExtended extended = new GGLRCardDataExtended(null, GGLRCardType.GGLR_CARDTYPE_GALLAGHER_125, EnumSet.of(GGLRCardTraits.CARD_TRAIT_NONE), new Exception("LF card with unsupported format"));
                    delegate.deviceDidReadCard(extended, true);
                });
                return;
            }
        }

        // For HF cards the delegate first gets a read with no data and false, before any card I/O
        // starts. If grabbaRead throws, the error is logged and reported as a finished read.
        mCallBackQueue.post(() -> {
            delegate.deviceDidReadCard(null, false);
        });


        // High Frequncy Card
        // non-blocking
        AsyncTask.execute(() -> {
            try {
                final GGLRCardDataExtended cardDataExtended;
                // The serial number is hidden unless mAllowCardSerialNumber is set. grabbaRead in
                // this class always throws, so without a subclass override each HF scan ends in
                // the catch below.
                cardDataExtended = grabbaRead(Grabba.getInstance(), sn, mCryptoKeys, !mAllowCardSerialNumber);
                mCallBackQueue.post(() -> delegate.deviceDidReadCard(cardDataExtended, true));
            } catch (Exception e) {
                // read failures are logged and reported as a finished read
                LOG.error(e.getMessage());
                mCallBackQueue.post(() -> {
                    final GGLRCardDataExtended extended = new GGLRCardDataExtended(null, EnumSet.of(GGLRCardTraits.CARD_TRAIT_NONE), e);
                    delegate.deviceDidReadCard(extended, true);
                });
            }
        });
    }

    /**
     * Reported as a finished read with a timeout error and no card type, on the main thread.
     */
    public void proxcardScanTimeoutEvent() {
        LOG.error("proxcardScanTimeoutEvent");
        mCallBackQueue.post(() -> {
            final GGLRCardDataExtended extended = new GGLRCardDataExtended(null, EnumSet.of(GGLRCardTraits.CARD_TRAIT_NONE), new Exception("The card read process has timed out"));
            delegate.deviceDidReadCard(extended, true);
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    /*
            Grabba specific
    */
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public GGLRDeviceGrabba(Context ctx) {
        // HF only by default; the reader's stored LF preference is not touched until
        // setEnabledCardTypes runs.
        mEnabledCardTypes = EnumSet.of(GGLRCardType.GGLR_CARDTYPE_HIGH_FREQUENCY);

        mContext = ctx;

        // Registers for connection events at construction, so grabbaConnectedEvent can fire before
        // connect; connect adds the same listener again.
        Grabba.getInstance().addConnectionListener(this);

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // matches treats the action as a regular expression. These literal names contain
                // no special characters, so it works as an equality test.
                if (intent.getAction().matches("APPLICATION_DID_ENTER_BACKGROUND")) {
                    pauseGrabbaConnection();
                } else if (intent.getAction().matches("APPLICATION_WILL_ENTER_FOREGROUND")) {
                    resumeGrabbaConnection();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("APPLICATION_DID_ENTER_BACKGROUND");
        filter.addAction("APPLICATION_WILL_ENTER_FOREGROUND");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
    }

    /**
     * Always throws in this class; the message names a method taken from the current stack trace.
     */
    public GGLRCardDataExtended grabbaRead(Grabba grabba, byte[] serialNumber, HashMap<String, byte[]> cryptoKeys, boolean hideSerialNumber) throws Exception {
        throw new Exception(String.format(Locale.US, "override %s in derived class", Thread.currentThread().getStackTrace()[1].getMethodName()));
    }

    /**
     * Sends one command built from a leading byte and the first three bytes of applicationId.
     * Returns true only when the status is OK or additional-frame; any listed reader exception or
     * other status gives false. An applicationId shorter than three bytes makes arraycopy throw,
     * outside the try.
     */
    public boolean desfireSelectApplication(byte[] applicationId, Exception e) {
        byte[] b = new byte[3];

        // selectApplication
        System.arraycopy(applicationId, 0, b, 0, b.length);

        int[] bytes_to_send = new int[] {90, b[0],  b[1], b[2]};

        try {
            final GGLRStatusCode statusCode;
            byte[] responseData = GrabbaISO14443A.getInstance().exchangeData(Util.intArrayToByteArray(bytes_to_send));

            statusCode = GGLRCheckResponse(responseData);

            if (statusCode != GGLR_STATUS_CODE_CARD_OPERATION_OK && statusCode != GGLR_STATUS_CODE_CARD_ADDITIONAL_FRAME) {
                LOG.debug("selectApplication returned invalid response");
                LOG.error(GGLRGetErrorMessageFromStatus(statusCode.getValue()));
                return false;
            }

            return true;

        } catch (GrabbaFunctionNotSupportedException | GrabbaNotConnectedException | GrabbaBusyException | GrabbaProxcardNoCardInFieldException | GrabbaIOException | GrabbaNoExclusiveAccessException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Runs a challenge-response with the card using AES-CBC under a key diversified from
     * masterKey, the first three bytes of applicationId, and cardUniqueId. Returns the 16-byte
     * session key, or null on a failed exchange, bad status, cipher error or challenge mismatch.
     * Each step uses the previous step's output, so the order is fixed.
     */
    public byte[] desfireAuthenticate(byte[] masterKey, byte[] applicationId, byte[] cardUniqueId) {
        Util.ParameterAssert(masterKey);
        Util.ParameterAssert(applicationId);
        Util.ParameterAssert(cardUniqueId);

        byte[] b = new byte[3];

        // selectApplication
        System.arraycopy(applicationId, 0, b, 0, b.length);

        byte[] divKey = GGLRDiversifyDesfireKey(masterKey, b, cardUniqueId);

        // step 1
        byte[] responseData;
        try {
            // Opening command. The reply is a status byte followed by 16 encrypted bytes.
            final byte[] bytes_to_send = new byte[]{(byte) 0xAA, 0x00};
            final GGLRStatusCode statusCode;

            responseData = GrabbaISO14443A.getInstance().exchangeData(bytes_to_send);

            statusCode = GGLRCheckResponse(responseData);

            if (statusCode != GGLR_STATUS_CODE_CARD_OPERATION_OK && statusCode != GGLR_STATUS_CODE_CARD_ADDITIONAL_FRAME) {
                LOG.debug("authenticateWithKey returned invalid response");
                throw new Exception(GGLRGetErrorMessageFromStatus(statusCode.getValue()));
            }
        } catch (Exception e) {
            LOG.debug("authenticateWithKey failed");
            return null;
        }

        // tx_dat == data read from card
        byte[] tx_dat = new byte[16];
        // Takes bytes 1..16 of the reply. A reply shorter than 17 bytes makes arraycopy throw,
        // outside any try.
        System.arraycopy(responseData, 1, tx_dat, 0, 16);

        // step 2
        // decrypt RndB'iv input

        byte[] iv = new byte[16];
        // rnd_b1 receives the card's decrypted challenge, decrypted with an all-zero IV.
        byte[] rnd_b1 = new byte[16];

        try {
            Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.DECRYPT_MODE,  new SecretKeySpec(divKey, "AES"), new IvParameterSpec(iv));

            int ciphertextLength = 16;
            int plaintextLength = c.doFinal(tx_dat, 0, ciphertextLength, rnd_b1);

            if (plaintextLength != 16) {
                LOG.error("Step 4 decryption failed in Grabba-Q - didn't encrypt all bytes");
                return null;
            }
        } catch (GeneralSecurityException e) {
            LOG.error("Step 4 decryption failed in Grabba-Q");
            return null;
        }

        byte[] rnd_b = new byte[16];
        // rnd_b is rnd_b1 rotated left by one byte: {b0, b1, ..., b15} becomes {b1, ..., b15, b0}.
        System.arraycopy(rnd_b1, 1, rnd_b, 0, 15);
        rnd_b[15] = rnd_b1[0];

        // step 3
        byte[] rnd_a = new byte[16];

        // The host challenge comes from SecureRandom. It is kept for the check after the final
        // exchange and for the session key.
        Random random = new SecureRandom();
        random.nextBytes(rnd_a);

        byte[] rnd_a_crypt = new byte[16];

        try {
            Cipher c = Cipher.getInstance(algorithm);
            // The IV is the card's encrypted block tx_dat, chaining this encryption onto the
            // card's ciphertext.
            c.init(Cipher.ENCRYPT_MODE,  new SecretKeySpec(divKey, "AES"), new IvParameterSpec(tx_dat));

            int ciphertextLength = 16;
            int plaintextLength = c.doFinal(rnd_a, 0, ciphertextLength, rnd_a_crypt);

            if (plaintextLength != 16) {
                LOG.error("Step 5 encryption failed in Grabba-Q - didn't encrypt all bytes");
                return null;
            }
        } catch (GeneralSecurityException e) {
            LOG.error("Step 5 encryption failed in Grabba-Q");
            return null;
        }

        // step 4

        byte[] rnd_b_crypt = new byte[16];

        try {
            Cipher c = Cipher.getInstance(algorithm);
            // With rnd_a_crypt as IV, rnd_a_crypt followed by rnd_b_crypt is a two-block CBC
            // encryption of rnd_a then rnd_b.
            c.init(Cipher.ENCRYPT_MODE,  new SecretKeySpec(divKey, "AES"), new IvParameterSpec(rnd_a_crypt));

            int ciphertextLength = 16;
            int plaintextLength = c.doFinal(rnd_b, 0, ciphertextLength, rnd_b_crypt);

            if (plaintextLength != 16) {
                LOG.error("Step 6 encryption failed in Grabba-Q - didn't encrypt all bytes");
                return null;
            }
        } catch (GeneralSecurityException e) {
            LOG.error("Step 6 encryption failed in Grabba-Q");
            return null;
        }

        // step 5
        b = new byte[]{(byte) 0xAF};

        // additionalFrame
        byte[] rnd_a_crypt_frame = new byte[b.length + rnd_a_crypt.length];
        // Frame layout: one command byte, 16 bytes of rnd_a_crypt, then 16 bytes of rnd_b_crypt,
        // 33 bytes in all.
        System.arraycopy(b, 0, rnd_a_crypt_frame, 0, b.length);
        System.arraycopy(rnd_a_crypt, 0, rnd_a_crypt_frame, b.length, rnd_a_crypt.length);

        // frame
        byte[] b_frame = new byte[rnd_a_crypt_frame.length + rnd_b_crypt.length];
        System.arraycopy(rnd_a_crypt_frame, 0, b_frame, 0, rnd_a_crypt_frame.length);
        System.arraycopy(rnd_b_crypt, 0, b_frame, rnd_a_crypt_frame.length, rnd_b_crypt.length);

        byte[] response_step5;
        try {
            response_step5 = GrabbaISO14443A.getInstance().exchangeData(b_frame);
        } catch (GrabbaException e) {
            LOG.debug("finalResponse failed");
            return null;
        }

        final GGLRStatusCode statusCode = GGLRCheckResponse(response_step5);
        if (statusCode != GGLR_STATUS_CODE_CARD_OPERATION_OK && statusCode != GGLR_STATUS_CODE_CARD_ADDITIONAL_FRAME) {
            LOG.debug("finalResponse return invalid response");
            return null;
        }

        // step 7

        byte[] rnd_bb0_crypt = new byte[17];
        byte[] rnd_bb1_crypt = new byte[16];
        byte[] rnd_bb1_decrypt = new byte[16];
        // Byte 0 of the reply is the status and bytes 1..16 are the card's encrypted answer. A
        // reply shorter than 17 bytes makes this copy throw.
        System.arraycopy(response_step5, 0, rnd_bb0_crypt, 0, 17);
        System.arraycopy(rnd_bb0_crypt, 1, rnd_bb1_crypt, 0, 16);

        try {
            Cipher c = Cipher.getInstance(algorithm);
            // The IV is rnd_b_crypt, the last block sent, which continues the CBC chain into the
            // card's reply.
            c.init(Cipher.DECRYPT_MODE,  new SecretKeySpec(divKey, "AES"), new IvParameterSpec(rnd_b_crypt));

            c.doFinal(rnd_bb1_crypt, 0, 16, rnd_bb1_decrypt);
        } catch (GeneralSecurityException e) {
            LOG.error("Step 8 decryption failed in Grabba-Q");
            return null;
        }

        // rotate right by one byte
        byte[] rnd_bb1_decrypt_temp = new byte[16];
        System.arraycopy(rnd_bb1_decrypt, 0, rnd_bb1_decrypt_temp, 0, 16);
        // Rotate right by one byte: {x0, ..., x15} becomes {x15, x0, ..., x14}. The result must
        // equal rnd_a, so the card has to return rnd_a rotated left.
        rnd_bb1_decrypt[0] = rnd_bb1_decrypt_temp[15];
        System.arraycopy(rnd_bb1_decrypt_temp, 0, rnd_bb1_decrypt, 1, 15);

        for (int i = 0; i < 16; i++) {
            if (rnd_bb1_decrypt[i] != rnd_a[i]) {
                LOG.error("Step 8 random numbers did not match in Grabba-Q");
                return null;
            }
        }

        // Session key layout: rnd_a[0..3], rnd_b1[0..3], rnd_a[12..15], rnd_b1[12..15]. The
        // card-side bytes are taken from rnd_b1, the decrypted challenge before rotation.
        byte[] ses_key = new byte[16];

        // step 9
        System.arraycopy(rnd_a, 0, ses_key, 0, 4);
        System.arraycopy(rnd_b1, 0, ses_key, 4, 4);
        System.arraycopy(rnd_a, 12, ses_key, 8, 4);
        System.arraycopy(rnd_b1, 12, ses_key, 12, 4);

        return ses_key;
    }

    /**
     * Derives a 16-byte IV from the session key and an 8-byte command. It encrypts a zero block
     * and doubles that result twice by one-bit left shifts with a conditional XOR. It then pads
     * the command, XORs it with the result, and encrypts it under the session key with a zero IV.
     * Returns null on a cipher error.
     */
    public static byte[] calculateIV(byte[] ses_key, byte[] readDataCommand) {
        Util.ParameterAssert(ses_key);
        Util.Assert(ses_key.length == 16, "sessionKey must be 16 bytes");

        Util.ParameterAssert(readDataCommand);
        Util.Assert(readDataCommand.length == 8, "readFileCommand must be 8 bytes");

        // step 14
        // temporary buffer
        byte[] CMAC = new byte[16];
        // Despite its name, CMAC is only a copy of the session key, used as the AES key in both
        // encryptions.
        System.arraycopy(ses_key, 0, CMAC, 0, CMAC.length);

        // kb0
        byte[] kb = new byte[16];
        byte[] iv = new byte[16];

        try {
            Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.ENCRYPT_MODE,  new SecretKeySpec(CMAC, "AES"), new IvParameterSpec(iv));

            int plaintextLength = 16;
            // kb starts as 16 zero bytes and is encrypted in place with a zero IV, giving the
            // cipher output for an all-zero block.
            c.doFinal(kb, 0, plaintextLength, kb);
        } catch (GeneralSecurityException e) {
            LOG.error(String.format(Locale.US, "desfire calculateIV step 12 failed with %d", 0));
            return null;
        }

        // Step 15

        byte bCarry;
        byte bOverflow;
        byte[] k1 = new byte[16];

        // First doubling, in place. Each byte shifts left and takes the next byte's top bit as its
        // low bit; += 1 acts as OR because the shift clears bit 0. Example: kb[0]=0x80, kb[1]=0xC0
        // gives kb[0]=0x01. bCarry keeps the original top bit, and if it was set, 0x87 is XORed
        // into the last byte.
        bCarry = kb[0];
        for (int i = 0; i < CMAC.length - 1; i++) {
            kb[i] <<= 1;
            kb[i] += ((kb[i+1]  & 0x80) != 0) ? 1 : 0;
        }

        kb[k1.length-1] <<= 1;
        if ((bCarry & 0x80) != 0) {
            kb[k1.length-1] ^= 0x87;
        }

        // Second doubling of the already doubled kb, written into k1 by the same rule, so k1 holds
        // the value doubled twice.
        bCarry = kb[0];
        for (int i = 0; i < k1.length - 1; i++) {
            k1[i] = (byte) (kb[i] << 1);
            k1[i] += ((kb[i+1]  & 0x80) != 0) ? 1 : 0;
        }

        k1[k1.length - 1] = (byte) (kb[k1.length-1] << 1);
        if ((bCarry & 0x80) != (byte)0) {
            k1[k1.length-1] ^= 0x87;
        }

        // Padded block: the 8 command bytes, then 0x80, then seven zeros. The 0xff fill in bytes
        // 0..7 is always overwritten, because readDataCommand is asserted to be 8 bytes.
        byte[] bufCipher = new byte[16];
        bufCipher[0] = (byte) 0xff;
        bufCipher[1] = (byte) 0xff;
        bufCipher[2] = (byte) 0xff;
        bufCipher[3] = (byte) 0xff;
        bufCipher[4] = (byte) 0xff;
        bufCipher[5] = (byte) 0xff;
        bufCipher[6] = (byte) 0xff;
        bufCipher[7] = (byte) 0xff;
        bufCipher[8] = (byte) 0x80;
        bufCipher[9] = 0x00;
        bufCipher[10] = 0x00;
        bufCipher[11] = 0x00;
        bufCipher[12] = 0x00;
        bufCipher[13] = 0x00;
        bufCipher[14] = 0x00;
        bufCipher[15] = 0x00;

        System.arraycopy(readDataCommand, 0, bufCipher, 0, Math.min(readDataCommand.length, bufCipher.length));

        // XOR with k1 before the final encryption. With a zero IV, this single-block CBC
        // encryption equals a plain block encryption.
        for (int i = 0; i < bufCipher.length; i++) {
            bufCipher[i] ^= k1[i];
        }

        byte[] ses_iv = new byte[16];

        try {
            Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.ENCRYPT_MODE,  new SecretKeySpec(CMAC, "AES"), new IvParameterSpec(iv));

            c.doFinal(bufCipher, 0, 16, ses_iv);

        } catch (GeneralSecurityException e) {
            LOG.error("desfire calculateIV failed at step 16");
            return null;
        }

        return ses_iv;
    }

    /**
     * Sends an 8-byte command: command byte, btApplicationId, btFileNum, two zero bytes, btSize,
     * two zero bytes. Returns the reply minus its status byte, or null on a reader exception or a
     * status other than OK or additional-frame.
     */
    public byte[] desfireReadFileNumber(byte btApplicationId, byte btFileNum, byte btSize, byte[] keyData) {
        byte[] send_data = new byte[8];
        send_data[0] = (byte) 0xBD;
        send_data[1] = btApplicationId;
        send_data[2] = btFileNum;
        send_data[3] = 0;
        send_data[4] = 0;
        send_data[5] = btSize;
        send_data[6] = 0;
        send_data[7] = 0;

        byte[] temp_sdat = new byte[8];
        System.arraycopy(send_data, 0, temp_sdat, 0, send_data.length);

        byte[] responseData;
        try {
            responseData = GrabbaISO14443A.getInstance().exchangeData(temp_sdat);
        } catch (GrabbaException e) {
            LOG.debug("readFile failed");
            return null;
        }

        final GGLRStatusCode statusCode;

        statusCode = GGLRCheckResponse(responseData);
        if (statusCode != GGLR_STATUS_CODE_CARD_OPERATION_OK && statusCode != GGLR_STATUS_CODE_CARD_ADDITIONAL_FRAME) {
            LOG.debug("readFile returned invalid response");
            return null;
        }

        int cs = 0;
        for (byte b : keyData) {
            cs += b;
        }

        // Drops the leading status byte; the remaining bytes are returned as the card sent them,
        // still encrypted.
        byte[] file_data = Arrays.copyOfRange(responseData, 1, responseData.length);

        return file_data;
    }

    /**
     * CBC without padding needs whole 16-byte blocks, and each cipher call in this class passes
     * exactly 16 bytes.
     */
    private static final String algorithm = "AES/CBC/NoPadding";

    /**
     * Decrypts only the first 16 bytes of encrypted, using the session key and an IV from
     * calculateIV(ses_key, read_data). read_data must therefore be 8 bytes and ses_key 16, as
     * calculateIV asserts. An encrypted shorter than 16 bytes makes the copy throw. Returns 16
     * bytes, or null on a cipher error.
     */
    public byte[] desfireDecryptFileData(byte[] encrypted, byte[] ses_key, byte[] read_data) {

        Util.ParameterAssert(encrypted);
        Util.ParameterAssert(ses_key);
        Util.ParameterAssert(read_data);

        // step 17

        byte[] ses_iv = calculateIV(ses_key, read_data);

        byte[] temp_key = new byte[16];
        System.arraycopy(ses_key, 0, temp_key, 0, temp_key.length);

        byte[] temp_iv = new byte[16];
        System.arraycopy(ses_iv, 0, temp_iv, 0, temp_iv.length);

        byte[] temp_plaintxt = new byte[16];
        System.arraycopy(encrypted, 0, temp_plaintxt, 0, temp_plaintxt.length);

        byte[] decrypted_data = new byte[16];

        try {
            // create a cipher based upon encryption algorithm
            Cipher c = Cipher.getInstance(algorithm);
            // create the key
            SecretKeySpec shSkey = new SecretKeySpec(temp_key, "AES");

            c.init(Cipher.DECRYPT_MODE, shSkey, new IvParameterSpec(temp_iv));
            c.doFinal(temp_plaintxt, 0, 16, decrypted_data);

        } catch (GeneralSecurityException e) {
            LOG.error("desfire DecryptFileData failed at step 17");
            return null;
        }

        return decrypted_data;
    }

}

/*
 * Wraps the phone's NFC reader for one activity and turns its callbacks into observables. The
 * constructor creates the device with this service as its delegate and stops reads when that
 * activity pauses. It also requests the mobile reader config from the server, and a successful
 * result configures the card keys. Capabilities are published only once two things are known: the
 * config request has finished, and the device has reported its connection status. readCard starts
 * a read on subscribe and stops it on unsubscribe. Meanwhile, the device's state callbacks are
 * forwarded to subscribers through mCardReads. close cancels the internal subscriptions and shuts
 * the device down.
 */
package com.mellarel.security.commandcentremobile.services;

import android.app.Activity;

import com.mellarel.libcardreader.Base64;
import com.mellarel.libcardreader.CardType;
import com.mellarel.libcardreader.LocalReaderKeyProvider;
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.mobileReader.AndroidNfcCardReaderDevice;
import com.mellarel.security.commandcentremobile.mobileReader.AndroidNfcCardReaderDeviceDelegate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Reads cards for one activity with the phone's NFC reader. The site's mobile reader config
 * (keys, facility codes, card technologies) is loaded from the server when the service is made.
 */
public class CardReaderService implements AndroidNfcCardReaderDeviceDelegate {
    private static final Logger LOG = LoggerFactory.getLogger(CardReaderService.class);

    private final Session mSession;
    private final Activity mActivity;
    private final AndroidNfcCardReaderDevice mDevice;
    /**
     * Set up with the card keys once the config arrives, and only then attached to the device.
     */
    private final LocalReaderKeyProvider mKeyProvider = new LocalReaderKeyProvider();

    /**
     * A BehaviorSubject, so a late subscriber still receives the latest capabilities.
     */
    private final BehaviorSubject<Integer> mReaderCapabilities = BehaviorSubject.create();
    /**
     * A PublishSubject: read contexts go only to current subscribers, and anything emitted with
     * none subscribed is lost.
     */
    private final PublishSubject<CardReadContext> mCardReads = PublishSubject.create();
    /**
     * Holds the pause listener and the config request, so close cancels both.
     */
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    /**
     * Null until the config loads, and it stays null if loading fails.
     */
    private MobileReaderConfig mConfig;
    /**
     * Set after either outcome of the config request, so a failure still lets capabilities be
     * published, as NONE.
     */
    private boolean mConfigResolved = false;
    private boolean mConnectionStatusKnown = false;

    public CardReaderService(ActivityLifecycleService activityLifecycleService, Session session, Activity activity) {
        mSession = session;
        mActivity = activity;
        // The device calls back into this delegate for its activity, its read states, its
        // connection status and its config values.
        mDevice = new AndroidNfcCardReaderDevice(this, null);

        // Reader mode belongs to a resumed activity, so a read stops when the activity pauses.
        mSubscriptions.add(activityLifecycleService.getActivityPaused()
                .filter(paused -> paused == mActivity)
                .subscribe(paused -> mDevice.stopRead()));

        // The request starts here; the getters below return defaults until it succeeds.
        mSubscriptions.add(loadMobileReaderConfig()
                .subscribe(config -> {
                    mConfig = config;
                    // desfireKeySeed gives the master key bytes, or null for server-side
                    // diversification or an empty key.
                    mKeyProvider.configure(config.getMifareClassicKey(), desfireKeySeed(config), null, null, null);
                    mDevice.setKeyProvider(mKeyProvider);
                    mConfigResolved = true;
                    updateReaderCapabilities();
                }, e -> {
                    LOG.error("could not load the mobile reader config", e);
                    mConfigResolved = true;
                    updateReaderCapabilities();
                }));
    }

    /**
     * CardReaderCapabilities bits; emits once the reader config and the NFC state are known, and
     * again when either changes.
     */
    public Observable<Integer> getReaderCapabilities() {
        // distinctUntilChanged hides repeats, so two NONE results in a row reach subscribers once.
        return mReaderCapabilities.distinctUntilChanged();
    }

    /**
     * @param seconds time a read waits for a card before it reports CardReadTimedOutError
     */
    public void setReadTimeout(double seconds) {
        mDevice.setReadTimeout(seconds);
    }

    /**
     * Reads while subscribed: emits Start when a card arrives, then Done or Error. Unsubscribing
     * stops the read.
     */
    public Observable<CardReadContext> readCard() {
        // Each subscription starts a device read and each unsubscription stops it; emissions are
        // moved to the main thread.
        return mCardReads
                .observeOn(AndroidMainThreadScheduler.instance())
                .doOnSubscribe(mDevice::read)
                .doOnUnsubscribe(mDevice::stopRead);
    }

    public void close() {
        // The internal subscriptions are cancelled first, so the pause handler and config callback
        // no longer touch the device before it is stopped and closed.
        mSubscriptions.unsubscribe();
        mDevice.stopRead();
        mDevice.close();
    }

    //===========================================================================================
    // AndroidNfcCardReaderDeviceDelegate
    //===========================================================================================
    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void readerDeviceCardReadStateChanged(ReaderDevice device, CardReadContext context) {
        // Every state of a read is pushed straight to the current readCard subscribers.
        mCardReads.onNext(context);
    }

    @Override
    public void deviceConnectionStatusChanged(ReaderDevice device) {
        // The first call lifts the gate in updateReaderCapabilities, and later calls re-evaluate
        // with the current status.
        mConnectionStatusKnown = true;
        updateReaderCapabilities();
    }

    @Override
    public String getDeviceName() {
        // Before the config arrives the delegate answers with defaults: an empty name, no facility
        // codes, null codes, and 0 card types.
        return mConfig != null ? mConfig.getDeviceName() : "";
    }

    @Override
    public List<Integer> getFacilityCodes() {
        return mConfig != null ? mConfig.getFacilityCodes() : Collections.emptyList();
    }

    @Override
    public Integer getCardSerialNumberFacilityCode() {
        return mConfig != null ? mConfig.getAllowCardSerialNumberFacilityCode() : null;
    }

    @Override
    public Integer getBleFacilityId() {
        return mConfig != null ? mConfig.getBleFacilityId() : null;
    }

    @Override
    public int getEnabledCardTypes() {
        return mConfig != null ? mConfig.getCardTechnologies() : 0;
    }

    //===========================================================================================
    // Helpers
    //===========================================================================================
    private void updateReaderCapabilities() {
        // Nothing is emitted until both are known; for example, a config that loads first waits
        // for the device's first status callback.
        if (!mConfigResolved || !mConnectionStatusKnown) {
            return;
        }
        int capabilities = CardReaderCapabilities.NONE;
        // Card reading is reported only when the config enables the native reader and the device
        // is connected; otherwise the value is NONE.
        if (mConfig != null && mConfig.isNativeNfcReaderEnabled()
                && mDevice.getConnectionStatus() == ReaderDeviceConnectionStatus.CONNECTED) {
            capabilities |= CardReaderCapabilities.CARD_READING;
        }
        mReaderCapabilities.onNext(capabilities);
    }

    private Observable<MobileReaderConfig> loadMobileReaderConfig() {
        URL url = mSession.urlForFeature("cardholders", "mobileReaderConfig");
        // A site without this feature fails the load, and the constructor then resolves with no
        // config.
        if (url == null) {
            return Observable.error(new IllegalStateException("The site offers no mobile reader config"));
        }
        // Only a 200 reply is parsed; any other status fails the load.
        return mSession.request(url, "GET", null)
                .lift(new ExpectHttpStatusCode<>(200))
                .map(response -> parseMobileReaderConfig(response.jsonObject));
    }

    private static byte[] desfireKeySeed(MobileReaderConfig config) {
        MifarePlusDesfireKeyMethod method = config.getMifarePlusDesfireKey();
        // A server-side diversification method yields no seed.
        if (method instanceof MifarePlusDesfireKeyMethod.MasterKey) {
            byte[] key = ((MifarePlusDesfireKeyMethod.MasterKey) method).getMasterKeyData();
            return key.length > 0 ? key : null;
        }
        return null;
    }

    static MobileReaderConfig parseMobileReaderConfig(JSONObject json) {
        // Without "cardKeys" both keys stay empty, so desfireKeySeed later returns null.
        JSONObject cardKeys = json.optJSONObject("cardKeys");
        byte[] classicKey = new byte[0];
        MifarePlusDesfireKeyMethod plusDesfireKey = new MifarePlusDesfireKeyMethod.MasterKey(new byte[0]);
        if (cardKeys != null) {
            classicKey = Base64.INSTANCE.decode(cardKeys.optString("mifareClassic", ""));
            // "mifarePlusDesfire" can be a link object, which means server-side diversification,
            // or a Base64 string, which is the master key; optJSONObject is null for a string.
            JSONObject diversifyLink = cardKeys.optJSONObject("mifarePlusDesfire");
            if (diversifyLink != null) {
                plusDesfireKey = new MifarePlusDesfireKeyMethod.ServerSideDiversify(new Link(diversifyLink));
            } else {
                plusDesfireKey = new MifarePlusDesfireKeyMethod.MasterKey(
                        Base64.INSTANCE.decode(cardKeys.optString("mifarePlusDesfire", "")));
            }
        }

        List<Integer> facilityCodes = new ArrayList<>();
        JSONArray codes = json.optJSONArray("facilityCodes");
        if (codes != null) {
            for (int i = 0; i < codes.length(); i++) {
                // optInt turns an entry that is not a number into 0.
                facilityCodes.add(codes.optInt(i));
            }
        }

        JSONArray technologies = json.optJSONArray("cardTechnologies");
        // A missing array keeps the library default; a present array is the OR of known names. For
        // example, ["mifareClassic","piv"] gives MIFARE_CLASSIC|PIV, an empty array gives 0, and
        // unknown names add nothing.
        int cardTechnologies = CardType.DEFAULT_CARD_TYPES;
        if (technologies != null) {
            cardTechnologies = 0;
            for (int i = 0; i < technologies.length(); i++) {
                cardTechnologies |= cardTypeForTechnology(technologies.optString(i));
            }
        }

        // The flag technologies != null records whether the server listed card technologies;
        // "bleFacilityId" and "allowCardSerialNumberFacilityCode" become null only when the key is
        // absent.
        return new MobileReaderConfig(
                classicKey,
                plusDesfireKey,
                facilityCodes,
                cardTechnologies,
                technologies != null,
                json.optBoolean("nativeNfcReaderEnabled", false),
                json.has("bleFacilityId") ? json.optInt("bleFacilityId") : null,
                json.optString("deviceName", ""),
                json.has("allowCardSerialNumberFacilityCode") ? json.optInt("allowCardSerialNumberFacilityCode") : null);
    }

    private static int cardTypeForTechnology(String technology) {
        switch (technology) {
            case "mifareClassic":
                return CardType.MIFARE_CLASSIC;
            case "mifarePlus":
                // "mifarePlus" enables both the S and X variants.
                return CardType.MIFARE_PLUS_S | CardType.MIFARE_PLUS_X;
            case "desfire":
                return CardType.MIFARE_DESFIRE;
            case "piv":
                return CardType.PIV;
            default:
                return 0;
        }
    }
}

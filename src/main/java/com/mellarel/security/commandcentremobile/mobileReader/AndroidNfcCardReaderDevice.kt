/*
 * Implements a card reader on the phone's built-in NFC adapter. read() turns on Android reader
 * mode for the delegate's activity and starts a timeout, and the platform then calls
 * onTagDiscovered for each tag. That method picks a MIFARE Classic or IsoDep reader from the tag's
 * tech list and runs the library read. It turns error results into decimal card data where it can,
 * and posts Start, Done or Error states to the delegate through the main-thread handler. A
 * broadcast receiver keeps connectionStatus in step with whether the adapter is on, and closing
 * the stored AndroidNfcSession turns reader mode off again.
 */
package com.mellarel.security.commandcentremobile.mobileReader

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.mellarel.libcardreader.AndroidNfcIsoDepReader
import com.mellarel.libcardreader.AndroidNfcMifareClassicReader
import com.mellarel.libcardreader.CardData
import com.mellarel.libcardreader.CardDataExtended
import com.mellarel.libcardreader.CardFamily
import com.mellarel.libcardreader.CardUtil
import com.mellarel.libcardreader.DecimalCardData
import com.mellarel.libcardreader.FatalError
import com.mellarel.libcardreader.Logging
import com.mellarel.libcardreader.ReaderError
import com.mellarel.libcardreader.ReaderKeyProvider
import com.mellarel.libcardreader.ReaderStatusCode
import com.mellarel.libcardreader.readHighFrequency
import com.mellarel.libcardreader.toHexString
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler
import com.mellarel.security.commandcentremobile.services.CardReadContext
import com.mellarel.security.commandcentremobile.services.CardReadState
import com.mellarel.security.commandcentremobile.services.CardReaderDevice
import com.mellarel.security.commandcentremobile.services.CardReaderDeviceDelegate
import com.mellarel.security.commandcentremobile.services.ReaderDevice
import com.mellarel.security.commandcentremobile.services.ReaderDeviceConnectionStatus
import java.io.Closeable
import java.util.Date
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions

/** Card reader device backed by the phone's built-in NFC adapter, read through
 *  Android reader mode.
 */
class AndroidNfcCardReaderDevice(del: AndroidNfcCardReaderDeviceDelegate? = null,
                                 override var keyProvider: ReaderKeyProvider?) :
        NfcAdapter.ReaderCallback, CardReaderDevice, Logging {

    companion object {
        /**
         * Shared by all instances, and also the sink for the Logging methods below, which this
         * class passes into the library readers.
         */
        val LOG: Logger = LoggerFactory.getLogger(AndroidNfcCardReaderDevice::class.java)
    }

    /**
     * Reader mode calls onTagDiscovered off the UI thread, so every delegate call is posted here
     * to run on the main looper. Posting in FIFO order keeps Start ahead of the Done or Error for
     * the same tag.
     */
    private val mCallbackQueue = Handler(Looper.getMainLooper())
    /**
     * Setting a new subscription unsubscribes the one it replaces, so at most one read timeout is
     * ever pending.
     */
    private val mReadTimeoutSubscription = SerialSubscription()
    // nfc session changes per reader call
    private var mNfcSession: AndroidNfcSession? = null

    /**
     * Starts as the constructor argument, and init runs didAssignDelegate for it just as the
     * setter does.
     */
    private var mDelegate : AndroidNfcCardReaderDeviceDelegate? = del
    override var delegate: CardReaderDeviceDelegate?
        get() {
            return mDelegate
        }
        set(value) {
            // Only null or the NFC-specific subtype gets through; any other type throws before
            // mDelegate changes, so the current delegate and its receiver stay as they were.
            when (value) {
                null, is AndroidNfcCardReaderDeviceDelegate -> {
                }
                else -> {
                    throw IllegalArgumentException("Must assign delegate of type AndroidNfcCardReaderDeviceDelegate to AndroidNfcCardReaderDevice")
                }
            }
            mDelegate = value as? AndroidNfcCardReaderDeviceDelegate
            // For a null delegate this returns at once, so clearing the delegate neither
            // unregisters the receiver nor changes connectionStatus.
            didAssignDelegate()
        }

    private var mApplication: Application? = null
    /**
     * The intent's extras are not read; each adapter on/off broadcast just makes the device query
     * the adapter again.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val activity = mDelegate?.activity ?: return
            reEvaluateNfc(activity)
        }
    }

    init {
        didAssignDelegate()
    }


    /**
     * The state is re-read only when targetActivity is still the delegate's activity, so a stale
     * activity causes no update. The delegate is told on every call, even when the status has not
     * changed. Example: the user turns NFC off, isEnabled is false, and the status becomes
     * DISCONNECTED.
     */
    private fun reEvaluateNfc(targetActivity: Activity) {
        val mDelegate = this.mDelegate ?: return
        val activity = mDelegate.activity

        if (activity == targetActivity) {
            // Reflect whether NFC is currently enabled
            val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
            connectionStatus =
                    if (nfcAdapter == null || !nfcAdapter.isEnabled) {
                        ReaderDeviceConnectionStatus.DISCONNECTED
                    } else {
                        ReaderDeviceConnectionStatus.CONNECTED
                    }
            this.mDelegate?.deviceConnectionStatusChanged(this)
        }
    }


    /**
     * Runs on the main looper. The receiver is registered on the Application context only once,
     * guarded by mApplication being null, so reassigning the delegate never registers it twice.
     * After that the status is always re-evaluated for the new delegate's activity.
     */
    private fun didAssignDelegate() {
        val mDelegate = this.mDelegate ?: return
        mCallbackQueue.post {
            if (mApplication == null) {
                mApplication = mDelegate.activity.application
                mApplication?.registerReceiver(
                    mBroadcastReceiver,
                    IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                )
            }
            reEvaluateNfc(mDelegate.activity)
        }
    }

    override val isContinuousReadSupported: Boolean
        get() = true

    /**
     * In seconds; setupReadTimeout turns the default 15.0 into a 15000 ms delay.
     */
    override var readTimeout: Double = 15.0

    override val supportedCardTypes: Int = 41

    /**
     * Only reEvaluateNfc writes this, from the adapter's enabled state.
     */
    override var connectionStatus: ReaderDeviceConnectionStatus =
            ReaderDeviceConnectionStatus.DISCONNECTED
        private set

    /**
     * The reader is the phone's own adapter, not an attached device.
     */
    override val isExternal = false


    /**
     * Unregisters the receiver, turns reader mode off through the session's callback, and drops
     * any pending timeout.
     */
    override fun close() {
        mApplication?.unregisterReceiver(mBroadcastReceiver)
        mNfcSession?.close()
        cancelReadTimeout()
        LOG.debug("CoreNFCCardReaderDevice close")
    }

    // ignore the same tag for a short while after it has been read
    private fun suppressTag(reader: AndroidNfcCardReaderDevice, tag: Tag) {
        // NfcAdapter.ignore exists only from API 24 (N). On older devices the same tag can be read
        // again at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            reader.mNfcSession?.let {
                // Ignores this tag for 1500 ms so that a card held to the phone is not read twice
                // in a row. The tag-removed callback is empty.
                reader.mNfcSession?.nfcAdapter?.ignore(tag, 1500, {}, Handler(Looper.getMainLooper()))
            }
        }
    }

    /**
     * Called by the platform while reader mode is on. Every outcome reaches the delegate as a
     * Start followed by a Done or an Error.
     */
    override fun onTagDiscovered(tag: Tag?) {
        if (tag === null) return // ignore, shouldn't happen

        val started = Date()
        // Cancelling before the read begins means a slow card read cannot be cut off by the
        // timeout.
        cancelReadTimeout()
        mCallbackQueue.post {
            this.mDelegate?.readerDeviceCardReadStateChanged(
                    this, CardReadContext(null, CardReadState.Start())
            )
        }
        val keys = keyProvider
        // Without keys no connection is made; the delegate gets Start and then
        // NoKeyForCard("Any").
        if (keys == null) {
            mCallbackQueue.post {
                this.mDelegate?.readerDeviceCardReadStateChanged(
                        this, CardReadContext(
                        null, CardReadState.Error(ReaderError.NoKeyForCard("Any"))
                )
                )
            }
            return
        }

        try {
            LOG.info("onTagDiscovered : "+debugPrintTag(tag))
            // Delegate settings are read fresh for each tag. With no delegate, 0 enabled types and
            // no facility codes are passed on.
            val enabledCardTypes = this.mDelegate?.enabledCardTypes ?: 0
            val facilityCodes = this.mDelegate?.facilityCodes ?: emptyList()
            val cardSerialNumberFacilityCode = this.mDelegate?.cardSerialNumberFacilityCode
            val technologies = tag.techList
            // MIFARE Classic is checked first, so a tag that lists both technologies takes this
            // path.
            if (technologies.contains(MifareClassic::class.java.name)) {
                val mfc = MifareClassic.get(tag)
                // For these two types the method reports an unsupported card Error and returns
                // without reading.
                when (mfc.type) {
                    MifareClassic.TYPE_PLUS, MifareClassic.TYPE_PRO -> {
                        LOG.warn("Got ${mfc.type} which is not currently supported")
                        mCallbackQueue.post { this.mDelegate?.readerDeviceCardReadStateChanged(this, CardReadContext(tag.id, CardReadState.Error(ReaderError.StatusCode(ReaderError.Code.CARD_TYPE_NOT_SUPPORTED, ReaderStatusCode.CARD_NOT_SUPPORTED)))) }
                        return
                    }
                }
                // Blocking connect. An exception from it, or from anything else before the
                // subscribe, is caught below and reported as an Error with tag.id.
                mfc.connect()
                val reader = AndroidNfcMifareClassicReader(mfc, this)
                reader.readHighFrequency(tag.id, keys, facilityCodes, true, this, true).flatMap {
                    // Turns an Error card into a Decimal card or into onError, so only usable
                    // cards reach the success handler.
                    it.unwrapErrorCards(enabledCardTypes, cardSerialNumberFacilityCode)
                }.subscribe({ cardInfo ->
                    when (val card = cardInfo.card) {
                        is CardData.Decimal -> {
                            val data = card.data
                            LOG.debug("got card number:${data.number} issue:${data.issueNumber} region:${data.regionCode} facility:${data.facilityCode}")
                        }
                        is CardData.Error -> {
                            // By this point unwrapErrorCards has already removed every Error card.
                            throw FatalError("unwrapErrorCards should have dealt with errors here: ${card.error}")
                        }
                    }
                    // Suppression happens before Done is posted, while the session can still reach
                    // the adapter.
                    suppressTag(this, tag)

                    mCallbackQueue.post {
                        this.mDelegate?.readerDeviceCardReadStateChanged(
                            this,
                            CardReadContext(
                                cardInfo.cardSerialNumber,
                                CardReadState.Done(cardInfo)
                            )
                        )
                    }
                }, { err ->
                    LOG.error("got reader error $err")
                    mCallbackQueue.post {
                        this.mDelegate?.readerDeviceCardReadStateChanged(
                            this, CardReadContext(tag.id, CardReadState.Error(err))
                        )
                    }
                    // The connection is closed in both the error and completion handlers, but not
                    // in the success handler.
                    mfc.close()
                }, {
                    val elapsed = (Date().time - started.time)
                    LOG.info("complete: ${elapsed}ms reading card")
                    mfc.close()
                })
            } else if (technologies.contains(IsoDep::class.java.name)) {
                // IsoDep cards are read as the ENTERPRISE family, and the enabled card types go to
                // the library as well.
                val isodep = IsoDep.get(tag)
                isodep.connect()
                AndroidNfcIsoDepReader(isodep, this).read(tag.id,
                    keys,
                    CardFamily.ENTERPRISE,
                    null,
                    facilityCodes,
                    enabledCardTypes,
                    this,
                    true
                ).flatMap {
                    it.unwrapErrorCards(enabledCardTypes, cardSerialNumberFacilityCode)
                }.subscribe({ cardInfo ->
                    when (val card = cardInfo.card) {
                        is CardData.Decimal -> {
                            val data = card.data
                            LOG.debug("got card number:${data.number} issue:${data.issueNumber} region:${data.regionCode} facility:${data.facilityCode}")
                        }
                        is CardData.Piv -> {
                            val data = card.data
                            LOG.debug("got PIV card fascn:${data.fascn} uuid:${data.uuid}")
                        }
                        is CardData.Error -> {
                            throw FatalError("unwrapErrorCards should have dealt with errors here: ${card.error}")
                        }
                    }
                    suppressTag(this, tag)

                    mCallbackQueue.post {
                        this.mDelegate?.readerDeviceCardReadStateChanged(
                                this,
                                CardReadContext(
                                        cardInfo.cardSerialNumber,
                                        CardReadState.Done(cardInfo)
                                )
                        )
                    }
                }, { err ->
                    LOG.error("got reader error $err")
                    mCallbackQueue.post {
                        this.mDelegate?.readerDeviceCardReadStateChanged(
                                this, CardReadContext(tag.id, CardReadState.Error(err))
                        )
                    }
                    isodep.close()
                }, {
                    val elapsed = (Date().time - started.time)
                    LOG.info("complete: ${elapsed}ms reading card")
                    isodep.close()
                })
            } else {
                // This branch and the catch below call the delegate through mCallbackQueue, like
                // the other paths.
                mCallbackQueue.post { mDelegate?.let {
                    it.readerDeviceCardReadStateChanged(
                            this,
                            CardReadContext(
                                    tag.id,
                                    CardReadState.Error(
                                            ReaderError.StatusCode(ReaderError.Code.CARD_TYPE_NOT_SUPPORTED, ReaderStatusCode.CARD_NOT_SUPPORTED)
                                    )
                            )
                    )
                } }
            }
        } catch (ex: Exception) {
            mCallbackQueue.post { mDelegate?.let {
                it.readerDeviceCardReadStateChanged(
                        this,
                        CardReadContext(
                                tag.id,
                                CardReadState.Error(ex)
                        )
                )
            } }
        }
    }

    /**
     * Nothing happens without a delegate. The timeout is started before the adapter check, and its
     * handler acts only when a session exists.
     */
    override fun read() {
        LOG.debug("AndroidNfcCardReaderDevice read()")
        mDelegate?.also {
            setupReadTimeout()
            val activity = it.activity
            // Enable reader mode
            val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
            if (nfcAdapter != null && nfcAdapter.isEnabled) {
                LOG.debug("AndroidNfcCardReaderDevice nfcAdapter enableReaderMode")
                // Close any previous session.
                mNfcSession?.close()
                // Polls NFC-A tags only. It skips the platform's NDEF check so the tag comes
                // straight to onTagDiscovered, and it turns off system sounds. No extras bundle is
                // passed.
                nfcAdapter.enableReaderMode(
                        activity,
                        this,
                        NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                        null)

                // The lambda captures this activity, so closing the session later always turns off
                // reader mode on the activity it was turned on for.
                mNfcSession = AndroidNfcSession(nfcAdapter = nfcAdapter) {
                    // disable will be called when the session is closed
                    LOG.debug("AndroidNfcCardReaderDevice nfcAdapter disableReaderMode")
                    it.disableReaderMode(activity)
                }
            }
        }
    }

    override fun stopRead() {
        LOG.debug("AndroidNfcCardReaderDevice stopRead()")
        // The timeout is cancelled only when a session exists. The session reference is kept, so a
        // later close or read closes it again.
        mNfcSession?.also {
            it.close()
            cancelReadTimeout()
        }
    }

    override fun error(msg: String) {
        LOG.error(msg)
    }

    override fun warn(msg: String) {
        LOG.warn(msg)
    }

    override fun info(msg: String) {
        LOG.info(msg)
    }

    override fun debug(msg: String) {
        LOG.debug(msg)
    }

    /**
     * Mapped to the debug level, the same as debug().
     */
    override fun verbose(msg: String) {
        LOG.debug(msg)
    }

    /**
     * An Error card is rescued only if it has a serial number and the delegate has a
     * cardSerialNumberFacilityCode. The upper 16 bits of that code give the facility and the lower
     * 16 bits the issue. Example: 0x00120005 gives facility 18 and issue 5, while the card number
     * comes from the CSN through CardUtil. Otherwise the card's own error is emitted.
     */
    private fun CardDataExtended.unwrapErrorCards(enabledCardTypes: Int, cardSerialNumberFacilityCode: Int?) : Observable<CardDataExtended> {
        val cardInfo = this
        val error = cardInfo.card as? CardData.Error
        return if (error == null) {
            Observable.just(cardInfo)
        } else {
            // check to see if we retrieved a serial number
            val csn = cardInfo.cardSerialNumber
            if (csn == null || cardSerialNumberFacilityCode == null) {
                Observable.error(error.error)
            } else {
                val facilityCode = cardSerialNumberFacilityCode shr 16
                val cardIssue = cardSerialNumberFacilityCode and 0xFFFF
                val cardNumber = CardUtil.csnAsDecimalCardNumber(csn)
                // An exception while building the new card becomes onError instead of escaping the
                // flatMap.
                try {
                    Observable.just(
                        CardDataExtended(
                            cardInfo.cardSerialNumber,
                            CardData.Decimal(
                                DecimalCardData(
                                    cardNumber, cardIssue, facilityCode, 1
                                )
                            ),
                            cardInfo.type,
                            traits = cardInfo.traits.inserting(96)
                        )
                    )
                } catch (ex: Exception) {
                    Observable.error(ex)
                }
            }
        }
    }

    private fun debugPrintTag(tag: Tag) : String {
        val sb = StringBuilder()
        sb.append("[nfc.Tag")
        // Shows the tag id bytes in reverse order as hex.
        sb.append(" csn:${tag.id.reversed().toByteArray().toHexString()}")
        sb.append(" technologies:")
        // Drops the first 16 characters of each technology name, so "android.nfc.tech.IsoDep" is
        // logged as ".IsoDep".
        tag.techList.forEach{ tech -> sb.append("${tech.substring(16)}, ")}
        // Removes the trailing ", " left after the last technology.
        sb.delete(sb.length - 2, sb.length)
        sb.append("]")
        return sb.toString()
    }

    /**
     * Wraps one reader-mode session. close just runs the callback with the adapter and keeps no
     * closed flag, so each close runs the callback again.
     */
    class AndroidNfcSession(val nfcAdapter: NfcAdapter, val callback : (nfcAdapter: NfcAdapter) -> Unit) : Closeable{
        override fun close() {
            callback(nfcAdapter)
        }
    }
    
    /**
     * Example: readTimeout 15.0 gives a 15000 ms delay on the main-thread scheduler. When it fires
     * with a session present, the delegate gets timedOut and the session is closed, which turns
     * reader mode off.
     */
    private fun setupReadTimeout() {
        mReadTimeoutSubscription.set(
                Observable.just(1)
                        .delay((readTimeout * 1000L).toLong(), TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
                        .subscribe {
                            this.mNfcSession?.also {
                                this.mDelegate?.readerDeviceCardReadStateChanged(this, CardReadContext.timedOut)
                                it.close()
                            }
                        }
        )
    }
    
    private fun cancelReadTimeout() {
        // Replacing the timer with an empty subscription unsubscribes it, so it never fires.
        mReadTimeoutSubscription.set(Subscriptions.empty())
    }

    /**
     * Nothing to do here, since the delegate's card settings are read again for every tag.
     */
    override fun needsConfigRefresh() {
    }
}

/*
 * Scans a barcode through an embedded scanner fragment, turns the text into a facility code and
 * card number, looks up the matching cardholder and hands it to the host. The scanner child
 * reports back through the delegate callbacks. scanCompleted decodes the token, starts
 * searchForCardholder and keeps its subscription so only one search runs at a time. The search
 * stores the config and cardholder it finds in a shared holder, which the success handler then
 * passes to the host's transition. Failures show a toast and restart detection.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.services.SearchService
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.services.Session
import java.util.Locale
import java.util.Random
import org.slf4j.LoggerFactory
import rx.Observable
import rx.Subscription
import kotlin.text.Regex

class CardholderScanBarcodeFragment : Fragment(), ScanBarcodeDelegate {
    private val mScanBarcodeFragment = ScanBarcodeFragment.newInstance()
    private var mCardholderTransitionDelegate: CardholderTransitionDelegate? = null
    private val mCardholderDetailsParameters: CardholderDetailsParameters = CardholderDetailsParameters()
    /**
     * Non-null while a search is running; scanCompleted ignores new scans until it is cleared.
     */
    private var mCardholderSearchSubscription: Subscription? = null
    private val mSession: Session = ServiceLocator.session
    private val mSearchService: SearchService = mSession.searchService
    /**
     * Facility code paired with plain barcodes when QR token parsing does not apply; null means
     * such barcodes cannot be decoded.
     */
    private val mFacilityCode: Int? = mSession.codeScanFacilityCode()

    companion object {
        @JvmStatic
        fun newInstance(): CardholderScanBarcodeFragment {
            return CardholderScanBarcodeFragment()
        }

        // Accepts only exactly 16 ASCII digits. The first eight become the facility code and the
        // rest, with leading zeros removed, become the card number: "0000012300000456" gives (123,
        // "456"). Any other length or any non-digit character gives null.
        fun tryParseQrAccessToken(token: String): Pair<Int, String>? {
            val pattern = Regex("[^0-9]")
            return if (token.length == 16 && !pattern.containsMatchIn(token)) {
                val facilityCode = token.substring(0, 8).toInt()
                val cardNumber = token.substring(8).trimStart('0')
                Pair(facilityCode, cardNumber)
            } else {
                null
            }
        }

        // Checks in order: the demo site, then a parsed QR token if QR scanning is enabled, then
        // the session facility code paired with the raw barcode, and otherwise null.
        private fun decodeScannedToken(fragment: CardholderScanBarcodeFragment, scannedToken: String): Pair<Int, String>? {

            if (fragment.mSession.isConnectedToDemoSite) {
                val validFacilityCode = 1
                //results from between 1 and 6
                val validCardNumber = (Random().nextInt(6) + 1).toString()
                return Pair(validFacilityCode, validCardNumber)
            }

            val qrCodeFacility = tryParseQrAccessToken(scannedToken)
            if (fragment.mSession.isQrCodeAccessTokenScanningEnabled && qrCodeFacility != null) {
                return qrCodeFacility
            } else if (fragment.mFacilityCode != null) {
                return Pair(fragment.mFacilityCode, scannedToken)
            } else {
                return null
            }
        }

        private val LOG = LoggerFactory.getLogger(CardholderScanBarcodeFragment::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Adding the child and setting the delegate here makes scans report to this fragment once
        // the view exists.
        childFragmentManager
            .beginTransaction()
            .add(R.id.cardholder_scanner_container, mScanBarcodeFragment)
            .commit()
        mScanBarcodeFragment.barcodeDelegate = this
        return inflater.inflate(R.layout.fragment_cardholder_barcode_scanner, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val transaction = childFragmentManager.beginTransaction()
        transaction.remove(mScanBarcodeFragment)
        // commitAllowingStateLoss lets the removal run even after the host's state was saved,
        // where a plain commit would throw.
        transaction.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops result callbacks from touching this fragment after it is destroyed.
        mCardholderSearchSubscription?.unsubscribe()
        mCardholderSearchSubscription = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement CardholderTransitionDelegate; any other host makes attach fail.
        if (context is CardholderTransitionDelegate) {
            mCardholderTransitionDelegate = context
        } else {
            throw IllegalStateException("Expected to be attached to a CardholderSearchRouter")
        }
    }

    /**
     * Loads the search config, then searches with the metadata href, card number and facility
     * code, and emits the first result. An empty result becomes a NoSuchElementException, and
     * missing metadata becomes an immediate error. The config and cardholder are stored on the
     * main thread for the transition in scanCompleted.
     */
    private fun searchForCardholder(cardNumber: String, regionAndFacilityCode: Int): Observable<Cardholder> {
        val metadata = mSearchService.getCardholderSearchMetadata()
                ?: return Observable.error<Cardholder>(Exception("Cardholder search metadata is null"))
        return mSearchService.loadCardholderSearchConfig()
                .observeOn(AndroidMainThreadScheduler.instance())
                .doOnNext { config ->
                    Util.verifyMainThread()
                    mCardholderDetailsParameters.cardholderSearchConfig = config
                }
                .flatMap { config ->
                    mSearchService.cardholderSearch(
                            metadata.href, cardNumber, regionAndFacilityCode)
                }
                .map { cardholderSearchResults ->
                    cardholderSearchResults.items.firstOrNull()
                            ?: throw NoSuchElementException(String.format(Locale.ENGLISH, "Could not find %s", cardNumber))
                }
                .doOnNext { cardholder ->
                    Util.verifyMainThread()
                    mCardholderDetailsParameters.cardholder = cardholder
                }
    }

    //region ScanBarcodeDelegate
    override fun scanCompleted(barcode: String) {
        //If a search is already in progress, no need to do more processing
        if (mCardholderSearchSubscription != null) return

        val decodedCode = decodeScannedToken(this, barcode)
        // A barcode that cannot be decoded never reaches the search; detection restarts so the
        // user can scan again.
        if (decodedCode == null) {
            LOG.warn("found zero results")
            Toast.makeText(context, getString(R.string.cardholder_barcode_scanning_could_not_find), Toast.LENGTH_SHORT).show()
            mScanBarcodeFragment.startBarcodeDetection()
            return
        }

        val facilityCode = decodedCode.first
        val cardNumber = decodedCode.second
        mCardholderSearchSubscription = searchForCardholder(cardNumber, facilityCode)
                .subscribeOn(AndroidMainThreadScheduler.instance())
                .subscribe(
                        { cardholder ->
                            Util.verifyMainThread()
                            // The subscription is cleared so a later scan can search again.
                            mScanBarcodeFragment.stopBarcodeDetection()
                            mCardholderSearchSubscription?.unsubscribe()
                            mCardholderSearchSubscription = null
                            // While the scanner is paused, the cardholder is stored but no
                            // transition happens.
                            if (!mScanBarcodeFragment.isPaused) {
                                mCardholderTransitionDelegate?.transition(
                                        mCardholderDetailsParameters.cardholderSearchConfig,
                                        mCardholderDetailsParameters.cardholder,
                                        CardholderScreenOption.MANUAL_SEARCH
                                )
                            }
                        },
                        { e ->
                            Util.verifyMainThread()
                            // Clearing the subscription reopens scanCompleted to new scans.
                            mCardholderSearchSubscription?.unsubscribe()
                            mCardholderSearchSubscription = null
                            Toast.makeText(context, getString(R.string.cardholder_barcode_scanning_could_not_find), Toast.LENGTH_SHORT).show()
                            mScanBarcodeFragment.startBarcodeDetection()
                        }
                )
    }

    override fun scanCancelled(error: BarcodeScanError) {
        // A scanner failure is only logged; detection is not restarted here.
        LOG.error("barcode scanner failed: {}", error.message)
    }
    //endregion

    private class CardholderDetailsParameters {
        var cardholder: Cardholder? = null
        var cardholderSearchConfig: CardholderSearchConfig? = null
    }
}

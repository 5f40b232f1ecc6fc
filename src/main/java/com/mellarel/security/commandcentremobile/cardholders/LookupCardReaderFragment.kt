/*
 * Drives a card-reader lookup screen: once the view exists it loads the cardholder search config,
 * then asks the reader service for its capabilities, and only non-zero capabilities start a card
 * read. Each read is an observable of read states: Start resets per-read fields and keeps the
 * access-result callback, while Authenticate or Done hand the card data to the search service. The
 * first match is passed to the attached CardholderTransitionDelegate. Failures funnel through
 * cardReadDidFail, which reports a denied result, stops reading and shows the retry view. onPause
 * stops reading and onResume restarts it once initialisation has finished.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.mellarel.libcardreader.CardDataExtended
import com.mellarel.libcardreader.ReaderError
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.JsonHttpResponse
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.BannerController
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.items.CardholderSearchResult
import com.mellarel.security.commandcentremobile.services.AccessDecision
import com.mellarel.security.commandcentremobile.services.AccessMode
import com.mellarel.security.commandcentremobile.services.AccessResult
import com.mellarel.security.commandcentremobile.services.CardReadState
import com.mellarel.security.commandcentremobile.services.CardReadTimedOutError
import com.mellarel.security.commandcentremobile.services.CardReaderService
import com.mellarel.security.commandcentremobile.services.SearchService
import com.mellarel.security.commandcentremobile.services.ServiceLocator

import java.io.IOException

import kotlin.jvm.JvmStatic

import org.json.JSONObject
import org.slf4j.LoggerFactory

import rx.Observable
import rx.Subscription
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions

class LookupCardReaderFragment: Fragment() {

    /**
     * Shared session that supplies the card reader service, the search service and the HTTP
     * requests used for authentication.
     */
    val session = ServiceLocator.session

    /**
     * True until the first non-zero capabilities arrive; it gates the restart in onResume and is
     * set back to true in onDestroyView so a recreated view initialises again.
     */
    private var mInitialisingReaders = true
    private var mBannerController: BannerController? = null
    /**
     * Bit mask read by readCard to choose the prompt; zero is never stored here because zero means
     * no reader is available.
     */
    private var mCardReaderCapabilities: Int = 0

    /**
     * Setting a new subscription unsubscribes the previous one, so at most one read or
     * authentication request is live; stopReading clears it by setting an empty subscription.
     */
    private val mCurrentCardReadSubscription = SerialSubscription()

    // Not yet initialised until onViewCreated(...)
    private var mCardReaderService: CardReaderService? = null

    /**
     * Read when the fragment is constructed, so the session must already have its search service
     * by then.
     */
    private val mSearchService: SearchService = session.searchService

    private var mCardholderSearchConfig: CardholderSearchConfig? = null
    /**
     * Held only so onDestroyView can unsubscribe the config and capabilities chain.
     */
    private var mCardholderSearchConfigDisposable: Subscription? = null

    private var mCardholderSearchMetadata: CardholderSearchMetadata? = null
    private var mSearchLink: Link? = null

    /**
     * Per-read state: all three are cleared when a read reports its Start state.
     */
    private var mCardholderPendingAuthentication: Cardholder? = null
    private var mCardReadAuthenticationLink: Link? = null
    /**
     * Completion handler from the current read's Start state; it receives DENIED_ZONE on any
     * failure and GRANTED after a successful authentication POST.
     */
    private var mCardReadAccessResultCallback: ((AccessResult) -> Unit)? = null

    // View references
    //  Each is initialised as soon as onViewCreated(...) is delivered.
    private var mReaderActivityIndicator: ProgressBar? = null
    private var mPresentCardImage: ImageView? = null
    private var mCardReadingStateLabel: TextView? = null
    private var mRetryContainer: View? = null
    private var mRetryButton: Button? = null

    // Callbacks
    private var mCardReadAuthenticationCallback: ((Map<String, Any>) -> Unit)? = null
    private var mCardholderTransitionDelegate: CardholderTransitionDelegate? = null

    //===========================================================================================
    // Main lifecycle methods
    //===========================================================================================
    override fun onPause() {
        super.onPause()
        // Unsubscribes the current read so the reader is not left waiting while the screen is
        // hidden.
        stopReading()
    }

    override fun onResume() {
        super.onResume()

        // During initialisation the capabilities subscription starts the first read, so restarting
        // here would start it before the capabilities are known.
        if (!mInitialisingReaders) {
            readCard()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity must implement CardholderTransitionDelegate; attaching to any other
        // context throws.
        if (context !is CardholderTransitionDelegate) {
            throw IllegalStateException("Expected to be attached to a CardholderSearchRouter")
        }
        mCardholderTransitionDelegate = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lookup_card_reader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without an activity no reader service can be created, so the method returns before any
        // view is bound and later state updates do nothing.
        val cardReader = activity?.let {
            session.createCardReaderService(it)
        } ?: return

        mCardReaderService = cardReader

        // Verify we have the search metadata
        val searchMeta = mSearchService.getCardholderSearchMetadata()
        // The search metadata is required because its href becomes the search link that every card
        // read searches against.
        if (searchMeta == null) {
            setReadingState("Internal Error", false, false)
            return
        }
        mCardholderSearchMetadata = searchMeta
        mSearchLink = searchMeta.href

        mPresentCardImage = view.findViewById(R.id.card_reading_present_card_image)
        mCardReadingStateLabel = view.findViewById(R.id.card_reading_state_label)
        mReaderActivityIndicator = view.findViewById(R.id.card_reading_activity_indicator)

        val bannerView: RelativeLayout = view.findViewById(R.id.bannerView)
        mBannerController = BannerController(bannerView)

        mRetryContainer = view.findViewById(R.id.retry_container)
        mRetryButton = view.findViewById(R.id.retry_button)

        // Keep the screen on while waiting for a card.
        mPresentCardImage?.keepScreenOn = true

        mRetryButton?.setOnClickListener { didTapRetryRead() }

        // The read timeout is set once here, before the first read is started.
        cardReader.setReadTimeout(DEFAULT_READ_TIMEOUT);

        val initialisingReaders = getString(R.string.card_reader_initialising_reader)
        // Shows the spinner while the search config and reader capabilities load.
        setReadingState(initialisingReaders, true)

        // Loads the search config first, keeps it as a side effect for later transitions, then
        // switches to the reader-capabilities observable.
        mCardholderSearchConfigDisposable = mSearchService.loadCardholderSearchConfig()
                .flatMap { searchConfig: CardholderSearchConfig? ->
                    mCardholderSearchConfig = searchConfig

                    cardReader.getReaderCapabilities()
                }
                .subscribe({ capabilities ->
                    if (context == null || !isAdded) {
                        // The fragment may have been detached by the time this runs, and getString
                        // would throw when it is not attached.
                        return@subscribe
                    }

                    // Zero capabilities while still initialising leave the spinner showing; after
                    // initialisation they replace the screen with a not-available message and hide
                    // the retry view.
                    if (capabilities == 0) {
                        // If we're still initialising readers, defer the state update.
                        if (!mInitialisingReaders) {
                            hideRetryScreen()
                            val readerNotAvailable = getString(R.string.card_reader_reader_not_available)
                            setReadingState(readerNotAvailable, false, false)
                        }

                        return@subscribe
                    }

                    mCardReaderCapabilities = capabilities

                    // The first non-zero value ends initialisation and starts reading; any later
                    // value is reported as a cancelled read, which shows the retry view.
                    if (mInitialisingReaders) {
                        mInitialisingReaders = false
                        readCard()
                    } else {
                        val canceled = getString(R.string.card_reader_read_canceled)
                        cardReadDidFail(canceled)
                    }
                }, { e: Throwable? ->
                    LOG.error("Error initializing readers", e)
                    // Same detachment guard as the success path before showing the connection
                    // error.
                    if (context == null || !isAdded) {
                        return@subscribe
                    }
                    val couldNotConnect = getString(R.string.card_reader_could_not_connect_to_server)
                    setReadingState(couldNotConnect, false)
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Releases the config chain and closes the reader service; resetting the flag makes the
        // next onViewCreated initialise from scratch.
        mCardholderSearchConfigDisposable?.unsubscribe()
        mCardholderSearchConfigDisposable = null
        mCardReaderService?.close()
        mCardReaderService = null
        mInitialisingReaders = true
    }

    //===========================================================================================
    // Main Methods
    //===========================================================================================
    private fun didTapRetryRead() {
        // Starts a fresh read, which replaces any previous one in the serial subscription, then
        // hides the retry view.
        readCard()
        hideRetryScreen()
    }

    /**
     * Does nothing if the label is not yet bound; the card image defaults to hidden unless a
     * caller asks for it.
     */
    private fun setReadingState(text: String, showActivityIndicator: Boolean, showPresentCardImage: Boolean = false) {
        val messageView = mCardReadingStateLabel ?: return
        messageView.text = text

        val activityIndicator = mReaderActivityIndicator
        if (activityIndicator !== null) {
            activityIndicator.visibility = if (showActivityIndicator) View.VISIBLE else View.GONE
        }

        val cardView = mPresentCardImage
        if (cardView !== null) {
            cardView.visibility = if (showPresentCardImage) View.VISIBLE else View.GONE
        }
    }

    private fun showRetryScreen() {
        mRetryContainer?.visibility = View.VISIBLE
    }

    private fun hideRetryScreen() {
        mRetryContainer?.visibility = View.GONE
    }

    private fun cardReadDidFail(reason: String) {
        // Reports DENIED_ZONE to the current read's handler, if one has been stored, before
        // tearing the read down.
        mCardReadAccessResultCallback?.invoke(AccessResult(AccessDecision.DENIED_ZONE, AccessMode.SEARCH))

        stopReading()
        setReadingState(reason, false)
        showRetryScreen()
    }

    private fun stopReading() {
        LOG.debug("stopped reading")

        // Replacing the held subscription with an empty one unsubscribes whatever read or request
        // was running.
        mCurrentCardReadSubscription.set(Subscriptions.empty())
    }

    private fun readCard() {
        // Worked examples: capabilities 3 match the first branch, 1 matches the second, and 2 or
        // any value with bit 0 clear falls to the card prompt.
        val presentMessage = when {
            // Card or credential reading
            (mCardReaderCapabilities and 3) == 3 -> getString(R.string.card_reader_present_card)
            // Credential only reading
            (mCardReaderCapabilities and 1) != 0 -> getString(R.string.card_reader_present_credential)
            // Card only reading
            else -> getString(R.string.card_reader_present_card)
        }

        // Without a reader service no read is started and the screen state is left unchanged.
        val cardReader = mCardReaderService ?: return

        setReadingState(presentMessage, false, true)

        // Every state the reader emits maps to an observable of search results; states that need
        // no search map to an empty observable, and completion of the whole chain calls
        // stopReading.
        val currentCardRead = cardReader.readCard().flatMap({ cardReadContext ->
            val state = cardReadContext.state

            var cardData: CardDataExtended? = null

            // Without a search link the state is dropped, and an empty observable is returned.
            val searchLink = mSearchLink ?: run {
                LOG.error("Read card when no search link was available!")
                return@flatMap Observable.empty<CardholderSearchResult>()
            }

            when (state) {
                is CardReadState.Start -> {
                    val readingCard = getString(R.string.card_reader_reading_card)
                    setReadingState(readingCard, true)

                    // A new read starts, so leftovers from the previous read are cleared and its
                    // completion handler is replaced.
                    mCardReadAuthenticationCallback = null
                    mCardReadAuthenticationLink = null
                    mCardholderPendingAuthentication = null
                    mCardReadAccessResultCallback = state.completionHandler

                    return@flatMap Observable.empty<CardholderSearchResult>()
                }
                is CardReadState.Authenticate -> {
                    cardData = state.cardDataExtended
                    // Keeps the reader's authenticate handler, then falls through to the
                    // cardholder search below.
                    mCardReadAuthenticationCallback = state.authenticateHandler
                }
                is CardReadState.Done -> {
                    cardData = state.cardDataExtended
                    LOG.info("Card read successfully: $cardData")

                    // When an authentication link is set, the card data is POSTed to it instead of
                    // being searched, and only an HTTP 204 counts as success.
                    val authenticationLink = mCardReadAuthenticationLink
                    if (authenticationLink !== null) {
                        val dictionary = dictionaryFromCardInfo(cardData)
                        val completionHandler = mCardReadAccessResultCallback
                        val cardholder = mCardholderPendingAuthentication

                        // Any missing piece drops the state without a search or failure message.
                        if (dictionary == null || completionHandler == null || cardholder == null) {
                            LOG.error("could not create search request from card info")
                            return@flatMap Observable.empty<CardholderSearchResult>()
                        }

                        // Putting the POST into the serial subscription unsubscribes the read
                        // chain, so from here only the authentication request stays live.
                        mCurrentCardReadSubscription.set(session.request(authenticationLink.url, "POST", dictionary)
                                .lift(ExpectHttpStatusCode(204))
                                .subscribe({ response: JsonHttpResponse? ->
                                    LOG.info("Credential authenticated successfully: $cardData")

                                    completionHandler(AccessResult(AccessDecision.GRANTED, AccessMode.SEARCH))

                                    stopReading()
                                    // Uses the cardholder held from before the read rather than a
                                    // search result.
                                    mCardholderTransitionDelegate?.transition(mCardholderSearchConfig, cardholder, 2)
                                }) { e: Throwable ->
                                    LOG.info("Credential authentication failed: $cardData, ${e.message}")

                                    val readFailed = getString(R.string.card_reader_read_failed)
                                    cardReadDidFail(readFailed)
                                })

                        return@flatMap Observable.empty<CardholderSearchResult>()
                    }
                }
                is CardReadState.Error -> {
                    // Turns a reader error state into an error so the subscriber's error branch
                    // maps it to a message.
                    return@flatMap Observable.error<CardholderSearchResult>(state.error)
                }
            }

            // Reached only from Authenticate, or from Done without an authentication link.
            val searchingForCard = getString(R.string.card_reader_searching_for_card)
            setReadingState(searchingForCard, true)

            // Both states that reach this point assign cardData, so null here means a state was
            // handled incorrectly.
            if (cardData == null) {
                throw FatalError("Card info should never be null here")
            }

            mSearchService.cardholderSearch(searchLink, cardData)
        }).subscribe({ results: CardholderSearchResult ->
            val foundCards = results.items

            // An empty result list fails the read; otherwise only the first cardholder is used and
            // any others are ignored.
            if (foundCards.isEmpty()) {
                val notFound = getString(R.string.card_reader_card_not_found)
                cardReadDidFail(notFound)
            } else {
                val foundCardholder = foundCards.first()
                stopReading()
                mCardholderTransitionDelegate?.transition(mCardholderSearchConfig, foundCardholder, 2)
            }
        }, { e: Throwable? ->
            when (e) {
                is IOException -> {
                    // Network failures are reported as being unable to reach the server.
                    val unableToConnect = getString(R.string.card_reader_could_not_connect_to_server)
                    cardReadDidFail(unableToConnect)
                }
                is ReaderError -> {
                    // An unsupported card type gets a capability message; every other reader error
                    // gets the generic read-failed message.
                    if (e.code == ReaderError.Code.CARD_TYPE_NOT_SUPPORTED) {
                        val noCapability = getString(R.string.card_reader_phone_lacks_capability)
                        cardReadDidFail(noCapability)
                    } else {
                        val readFailed = getString(R.string.card_reader_read_failed)
                        cardReadDidFail(readFailed)
                    }

                    LOG.error("error from reader ${e.message}")
                }
                is CardReadTimedOutError -> {
                    // A timed-out read gets its own message.
                    val timedOut = getString(R.string.card_reader_timed_out)
                    cardReadDidFail(timedOut)
                }
                else -> {
                    // Any other error is logged with its stack trace and shown as a generic
                    // failure.
                    val readFailed = getString(R.string.card_reader_read_failed)
                    cardReadDidFail(readFailed)
                    LOG.error("card read error", e)
                }
            }
        }, { stopReading() })

        // Storing the new read here unsubscribes any read that was still running.
        mCurrentCardReadSubscription.set(currentCardRead)
    }

    //===========================================================================================
    // Statics
    //===========================================================================================
    companion object {
        private val LOG = LoggerFactory.getLogger(LookupCardReaderFragment::class.java)

        /**
         * Passed to the reader service's setReadTimeout in onViewCreated.
         */
        const val DEFAULT_READ_TIMEOUT = 15.0

        // Creates a new instance of this fragment.
        @JvmStatic
        fun newInstance(): LookupCardReaderFragment {
            return LookupCardReaderFragment()
        }

        // Building a request from card info is not supported; always yields null.
        fun dictionaryFromCardInfo(cardInfo: CardDataExtended) : JSONObject? =
            null
    }
}

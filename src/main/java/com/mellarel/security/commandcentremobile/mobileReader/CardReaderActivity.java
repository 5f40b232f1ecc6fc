/*
 * Screen that reads a card from an external reader and looks up the matching cardholder. onCreate
 * loads the cardholder search link and configuration. Once the configuration arrives,
 * beginReadingCard watches the reader connection, and on connection readCard chains each card read
 * into a cardholder search. A match opens the details screen, while no match or an error shows
 * animated retry and search buttons; results from those screens either close this activity or
 * start reading again. Battery level is observed between onStart and onStop, and onStop releases
 * every subscription.
 */
package com.mellarel.security.commandcentremobile.mobileReader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.CannotConnectToServerException;
import com.mellarel.security.commandcentremobile.GGLR.GGLRUtils;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.cardholders.Cardholder;
import com.mellarel.security.commandcentremobile.cardholders.CardholderDetailsActivity;
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchActivity;
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchConfig;
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchMetadata;
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.CardReaderService;
import com.mellarel.security.commandcentremobile.services.DataStoreService;
import com.mellarel.security.commandcentremobile.services.SearchService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.mellarel.security.commandcentremobile.services.Session;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;

/**
 *Card Read view.
 */
public class CardReaderActivity extends CenterTitleActivity {

    private static final Logger LOG = LoggerFactory.getLogger(CardReaderActivity.class);

    // View references.
    private ProgressBar mSpinner;
    private TextView mText;
    private BatteryIndicator mBatteryIndicator;
    private FrameLayout mRetryButtonView;
    private RelativeLayout mCardholderSearchButton;

    // Data.
    private final DataStoreService mDataStore = DataStoreService.getInstance();
    /**
     * The reader and search services are taken from the session when the activity object is built,
     * before onCreate runs.
     */
    private final Session mSession = ServiceLocator.getSess();
    private final CardReaderService mCardReaderService = mSession.getCardReaderService();
    private final SearchService mSearch = mSession.getSearchService();

    // Rx observers and subscription handles.
    private Subscription mReaderBatteryLevelDisposable;
    /**
     * Each handle is released in onStop and set to null; isReading relies on
     * mCurrentCardReadSubscriberDisposable being null whenever no read is active.
     */
    private Subscription mCardReaderConnectionStatusDisposable;
    private Subscription mCurrentCardReadSubscriberDisposable;
    private Subscription mCardholderSearchConfigDisposable;

    /**
     * Set when the cardholder search button is pressed; the end of the compress animation then
     * opens the search screen, and a result of 1 from that screen clears the flag.
     */
    private boolean mGoingToSearch = false;

    private CardholderSearchConfig mCardholderSearchConfig;
    private Link mSearchLink;

    // Animation stuff
    private boolean mRetryVisible;
    /**
     * mMiddleX and mMiddleY keep the message position recorded by showRetryScreen so that
     * hideRetryScreen can move the message back.
     */
    private Animation mExpandAnim;
    private Animation mCompressAnim;
    private float mMiddleX;
    private float mMiddleY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardreader);

        // Support action bar with back button
        Toolbar toolbar = (Toolbar) findViewById(R.id.cardReadToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            mBatteryIndicator = (BatteryIndicator)findViewById(R.id.battery);
            ImageView backButton = (ImageView)findViewById(R.id.cardReader_up);
            if (backButton != null) {
                backButton.setOnClickListener(view -> { finish(); });
            }
        }

        // Cache references to views.
        mSpinner = (ProgressBar)findViewById(R.id.cardReadProgressbar);
        mText = (TextView)findViewById(R.id.cardReaderText);
        mCardholderSearchButton = (RelativeLayout)findViewById(R.id.cardholderSearchButton);
        mRetryVisible = false;

        if (mCardholderSearchButton != null) {
            // Pressing search only starts the compress animation; the navigation itself happens in
            // the animation listener below, after the buttons have collapsed.
            mCardholderSearchButton.setOnClickListener(view -> {
                hideRetryScreen();
                mGoingToSearch = true;
            });
        }

        mRetryButtonView = (FrameLayout)findViewById(R.id.retryButtonView);
        if (mRetryButtonView != null) {
            mRetryButtonView.setOnClickListener(view -> {
                // Ignored while a read is already subscribed, so a second tap cannot start a
                // parallel read.
                if (!isReading()) {
                    beginReadingCard();
                    hideRetryScreen();
                }
            });
        }

        mExpandAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_up_down);
        mCompressAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.compress_up_down);

        mCompressAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Once collapsed, the buttons stop taking taps until showRetryScreen makes them
                // clickable again.
                mCardholderSearchButton.setClickable(false);
                mRetryButtonView.setClickable(false);

                if (mGoingToSearch) {
                    final Intent intent = new Intent(CardReaderActivity.this, CardholderSearchActivity.class);
                    intent.putExtra("fromReadCard", true);

                    // Request code 1 marks the search screen, but onActivityResult acts on the
                    // result code alone.
                    startActivityForResult(intent, 1);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Announces through a local broadcast that a card read is in progress.
        Intent cardReadIntent = new Intent("gallagher.mobile.cardreader.inprogress");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(cardReadIntent);
        // Ensure read timeout has default value to revert to.
        mCardReaderService.setReadTimeout(15);

        // Show that the reader is initialising.
        mSpinner.setVisibility(View.VISIBLE);
        mText.setText(R.string.card_reader_initialising_reader);

        // Request the metadata from the session layer before beginning the read process.
        CardholderSearchMetadata metadata = mSearch.getCardholderSearchMetadata();
        Util.ParameterAssert(metadata, "mCardholderSearch metadata can't be null");
        mSearchLink = metadata.getHref();
        Util.ParameterAssert(mSearchLink, "mSearchLink can't be null");

        // Once we get the CardholderSearch configuration, let's start!
        Util.ParameterAssert(mCardholderSearchConfigDisposable == null,
                "Memory leak of mCardholderSearchConfigDisposable");
        // Reading starts only after the configuration loads, because readCard stores the
        // configuration alongside a matched cardholder; if loading fails, the spinner stops, the
        // connection error is shown and no read is started.
        mCardholderSearchConfigDisposable = mSearch.loadCardholderSearchConfig().subscribe(config -> {
            mCardholderSearchConfig = config;
            beginReadingCard();
        }, ex -> {
            mSpinner.setVisibility(View.INVISIBLE);
            mText.setText(R.string.card_reader_could_not_connect_to_server);
        });
    }

    @Override
    protected void setCenteredTitle(CharSequence title) {
        // This activity uses a different layout where the title is centered.
        mSetupDone = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 (Activity.RESULT_CANCELED) from either the details or the search screen
        // closes this activity, 1 restarts reading and clears the pending search flag, and any
        // other code is ignored.
        if (resultCode == 0) {
            finish();
        } else if (resultCode == 1) {
            this.beginReadingCard();
            mGoingToSearch = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Observe full battery level indicator.
        Util.ParameterAssert(mReaderBatteryLevelDisposable == null);
        // Battery updates are moved to the main thread because setBatteryLevel invalidates a view;
        // the assertion above requires onStop to have cleared the previous subscription.
        mReaderBatteryLevelDisposable = mCardReaderService.getBatteryLevel()
                .observeOn(AndroidMainThreadScheduler.instance())
                .subscribe(mBatteryIndicator::setBatteryLevel);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG.info("dealloc CardReaderActivity");

        // Release Rx stuff.
        Util.safeUnsubscribe(mReaderBatteryLevelDisposable); mReaderBatteryLevelDisposable = null;
        // Nulling the handles lets the onStart assertion pass after a restart and makes isReading
        // report false.
        Util.safeUnsubscribe(mCurrentCardReadSubscriberDisposable); mCurrentCardReadSubscriberDisposable = null;
        Util.safeUnsubscribe(mCardholderSearchConfigDisposable); mCardholderSearchConfigDisposable = null;
        Util.safeUnsubscribe(mCardReaderConnectionStatusDisposable); mCardReaderConnectionStatusDisposable = null;
    }

    public void beginReadingCard() {

        // Observe card reader connection status.
        Util.safeUnsubscribe(mCardReaderConnectionStatusDisposable);
        // The previous status subscription is dropped just above, so repeated calls do not stack
        // observers that each start a read; any status other than connected closes the activity.
        mCardReaderConnectionStatusDisposable = mCardReaderService.getConnectionStatus().subscribe(status -> {
            if (status == GGLRUtils.GGLRDeviceConnectionStatus.GGLR_DEVICE_CONNECTION_STATUS_CONNECTED) {
                // Hiding is posted to the UI thread because it starts view animations.
                if (mRetryVisible) {
                    runOnUiThread(this::hideRetryScreen);
                }
                mSpinner.setVisibility(View.INVISIBLE);
                mText.setText(R.string.card_reader_present_card);
                readCard();
            }
            else {
                finish();
            }
        });
    }

    public boolean isReading() {
        return mCurrentCardReadSubscriberDisposable != null;
    }

    public void stopReading() {
        // User has cancelled or otherwise completed card read.
        // Cancel ongoing card read.
        Util.safeUnsubscribe(mCurrentCardReadSubscriberDisposable);
        mCurrentCardReadSubscriberDisposable = null;
    }

    public void readCard() {

        // Subscribe to read a card, then search for the matching cardholder.
        mCurrentCardReadSubscriberDisposable = mCardReaderService.readCard().flatMap(extCard -> {

            // Check that the read process hasn't been stopped.
            if (mCurrentCardReadSubscriberDisposable == null)
                return Observable.empty();

            // A null card acts as a progress signal: the status switches to reading and nothing is
            // passed on to the search.
            if (extCard == null) {
                runOnUiThread(() -> {
                    mSpinner.setVisibility(View.VISIBLE);
                    mText.setText(R.string.card_reader_reading_card);
                });
                return Observable.empty();
            }

            // GGLRCardData can be null.
            if (extCard.getCard() != null) {
                // The card details are logged only when the card data is present; the search below
                // still runs with the outer card either way.
                LOG.info(String.format(Locale.ENGLISH, "Card read successfully with number %d, issue level %d and facility code %d", extCard.getCard().getNumber(), extCard.getCard().getIssueNumber(), extCard.getCard().getFacilityCode()));
            }
            runOnUiThread(() -> {
                mSpinner.setVisibility(View.VISIBLE);
                mText.setText(R.string.card_reader_searching_for_card);
            });

            // A card has been read. Now find its associated cardholder.
            return mSearch.cardholderSearch(mSearchLink, extCard, mCardReaderService.allowSerialCardNumber());
        }).doOnCompleted(this::stopReading).subscribe(results -> {
            // When the read stream completes, stopReading clears the handle so that the retry
            // button can start a fresh read.
            runOnUiThread(() -> mSpinner.setVisibility(View.INVISIBLE));

            List<Cardholder> cardhNames = results.getItems();

            // An empty result shows the not-found message along with the retry and search buttons.
            if (cardhNames.size() == 0) {
                runOnUiThread(() -> {
                    mText.setText(R.string.card_reader_card_not_found);
                    showRetryScreen();
                });
            } else {

                // Got cardholder results. Navigate to the cardholder details activity for the first match.
                Cardholder ch = cardhNames.get(0);

                // Only the first match is used; it and the search configuration reach the details
                // screen through the data store under these keys rather than through the intent.
                mDataStore.put("DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY", ch);
                mDataStore.put("DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY", mCardholderSearchConfig);

                Intent intent = new Intent(this, CardholderDetailsActivity.class);
                intent.putExtra("fromRead", true);

                // Request code 0; returning with result 0 closes this screen, and returning with 1
                // reads again.
                startActivityForResult(intent, 0);
            }
        }, ex -> {
            // Error!
            stopReading();
            // The retry screen is posted before the message below, so the specific error text
            // replaces the not-found text that showRetryScreen sets.
            runOnUiThread(this::showRetryScreen);

            // Errors are told apart by their cause: a server connection failure keeps the screen
            // and shows a message, a timeout closes it, and anything else reports a failed read.
            if (ex.getCause() instanceof CannotConnectToServerException) {
                runOnUiThread(() -> {
                    mSpinner.setVisibility(View.INVISIBLE);
                    mText.setText(R.string.card_reader_could_not_connect_to_server);
                });
            } else if (ex.getCause() instanceof TimeoutException) {
                runOnUiThread(this::finish);
            } else {
                // The read failed or was cancelled.
                runOnUiThread(() -> {
                    mSpinner.setVisibility(View.INVISIBLE);
                    mText.setText(R.string.card_reader_read_failed);
                });
                LOG.info(ex.getMessage());
            }
        });
    }

    /** Animations */
    public void showRetryScreen() {

        // Shows both buttons with the expand animation, then moves the message to the top:
        // mMiddleY records its current y, and the target y is the action bar height, or 56 when
        // there is no action bar.
        mRetryButtonView.setVisibility(View.VISIBLE);
        mRetryButtonView.setClickable(true);
        mRetryButtonView.startAnimation(mExpandAnim);
        mCardholderSearchButton.setVisibility(View.VISIBLE);
        mCardholderSearchButton.setClickable(true);
        mCardholderSearchButton.startAnimation(mExpandAnim);
        mRetryVisible = true;

        mMiddleX = 0F;
        mMiddleY = mText.getY();

        float offset = getSupportActionBar() != null ? getSupportActionBar().getHeight() : 56;

        mText.setText(R.string.card_reader_card_not_found);
        mText.animate().x(0F).y(offset).setDuration(500).start();

    }

    public void hideRetryScreen() {

        mRetryButtonView.clearAnimation();
        mRetryButtonView.startAnimation(mCompressAnim);
        mCardholderSearchButton.clearAnimation();
        mCardholderSearchButton.startAnimation(mCompressAnim);
        mRetryVisible = false;

        // Moves the message back to the position saved by showRetryScreen and restores the
        // present-card prompt.
        mText.setText(R.string.card_reader_present_card);
        mText.animate().x(mMiddleX).y(mMiddleY).setDuration(500).start();
    }
}

/*
 * Shows a searchable list of cardholders. The search configuration loads first, and only after
 * that is the search box revealed and typing acted on. Text changes are debounced into runSearch,
 * which calls the search service and passes results to displaySearchResults for sorting and
 * display in a padded RecyclerView. Thumbnails are fetched in batches for the on-screen rows,
 * after results arrive and after scrolling settles, and are written back into the Cardholder
 * objects and the visible view holders. The chosen search-by filter decides which fields the
 * search link requests and what the query hint says, and it is saved per operator in the database.
 * Serial subscriptions let a new search or thumbnail batch cancel the one in flight, and the
 * search and thumbnail subscriptions are unsubscribed in onDestroy.
 */
package com.mellarel.security.commandcentremobile.cardholders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.AlphanumComparator;
import com.mellarel.security.commandcentremobile.common.BannerController;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.RecyclerViewItemClickSupport;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.common.UtilKt;
import com.mellarel.security.commandcentremobile.items.SearchResult;
import com.mellarel.security.commandcentremobile.items.SearchType;
import com.mellarel.security.commandcentremobile.services.Database;
import com.mellarel.security.commandcentremobile.services.SearchService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.mellarel.security.commandcentremobile.services.Session;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;
import rx.subscriptions.SerialSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Listens to the search box, to pull-to-refresh, to row clicks and to the search-by dialog's
 * choice. Every path except row clicks ends in runSearch; row clicks end in a transition through
 * the host.
 */
public class CardholderListSearchFragment extends Fragment
        implements SearchView.OnQueryTextListener, SearchByTypeSelected, SwipeRefreshLayout.OnRefreshListener, RecyclerViewItemClickSupport.OnItemClickListener {

    /**
     * Delay before the pull-to-refresh spinner appears for a running search; a search that
     * terminates sooner never shows it.
     */
    private static final int REFRESH_DELAY_MILLISECONDS = 300;
    /**
     * Upper bound on cardholder ids sent in one thumbnail request; visible rows past this count
     * wait for a later load.
     */
    private static final int MAX_THUMBNAIL_BATCH_SIZE = 15;
    private static final Logger LOG = LoggerFactory.getLogger(CardholderSearchActivity.class);

    private SearchView mSearchView;
    private ImageButton mSearchByButton;
    private TextView mTextViewPullDownHint;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private CardholderSearchRecyclerViewAdapter mRecyclerAdapter;

    /**
     * mSessionService is dereferenced right away by the next two field initialisers, so it must be
     * available when the fragment is constructed.
     */
    private final Session mSessionService = ServiceLocator.getSession();
    private final SearchService mSearchService = mSessionService.getSearchService();
    private final Database mDatabaseService = mSessionService.getDatabaseService();

    /**
     * Receives onQueryTextChange text of three or more characters; onViewCreated debounces it by
     * 750 ms before running the search.
     */
    private PublishSubject<String> mSearchTextChanged = PublishSubject.create();
    /**
     * Emits true once the search config has loaded. A runSearch call made before that subscribes
     * here, so each early call reruns the search at that point.
     */
    private ReplaySubject<Boolean> mSearchConfigLoadedSubject = ReplaySubject.create();

    private Link mSearchLink;

    /**
     * Last non-empty result set; empty results leave it unchanged. Row clicks and thumbnail
     * loading index into its items.
     */
    private SearchResult<Cardholder> mSearchResults;

    private BannerController mBannerController;

    /**
     * Null until loadCardholderSearchConfig succeeds; runSearch defers itself while it is null.
     */
    private CardholderSearchConfig mCardholderSearchConfig = null;
    private CardholderSearchMetadata mCardholderSearchMetadata;
    private List<CardholderSearchByItem> mAvailableSearchByItems;
    private CardholderSearchByItem mSelectedSearchByItem;
    /**
     * Built from the trimmed query in runSearch and read when rows bind; onBindViewHolder throws
     * FatalError if it is still null.
     */
    private Pattern mWildcardSearchRegex;

    private Subscription mSearchTextChangedSubscription = null;
    private Subscription mCardholderSearchConfigSubscription = null;
    /**
     * Holds the running search. Setting a new one unsubscribes the previous search, and setting
     * Subscriptions.empty() cancels it outright.
     */
    private SerialSubscription mCardholderSearchSubscription = new SerialSubscription();

    /**
     * Set from the metadata once the config loads; thumbnails are requested only when this link is
     * set and mThumbnailPDFs is non-empty.
     */
    private Link mGetThumbnailsLink;
    private List<String> mThumbnailPDFs = new ArrayList<>();
    /**
     * The same condition, passed to the adapter so that rows show or hide the thumbnail frame.
     */
    private boolean mThumbnailsVisible;
    private int mThumbnailSize;
    /**
     * One-pixel placeholder stored on cardholders whose thumbnail came back empty. Their
     * getThumbnailImage is then non-null, so they are not requested again.
     */
    private Bitmap mEmptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    /**
     * Emits on every scroll; the 200 ms throttleWithTimeout in onViewCreated turns a burst of
     * scrolls into a single thumbnail load once scrolling pauses.
     */
    private PublishSubject<View> mListScrolledSubject = PublishSubject.create();
    private SerialSubscription mLoadThumbnailDelaySubscription = new SerialSubscription();
    /**
     * In-flight thumbnail batch; a newer batch or a new search replaces and unsubscribes it.
     */
    private SerialSubscription mCardholderThumbnailSubscription = new SerialSubscription();
    /**
     * Static, so the divider margin captured from the first bound row is shared by all instances;
     * -1 means it has not been captured yet.
     */
    private static int sOriginalPadding = -1;

    // Last cardholder opened from the list; reloadCardholderThumbnail clears its thumbnail.
    private Cardholder mSelectedCardholder = null;
    /**
     * Host activity, cast and stored in onAttach.
     */
    private CardholderTransitionDelegate mCardholderTransitionDelegate;
    /**
     * Holds the subscription of the banner currently pushed; setting a new one unsubscribes the
     * previous one.
     */
    private final SerialSubscription mHideBanner = new SerialSubscription();

    public static CardholderListSearchFragment newInstance() {
        return new CardholderListSearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cardholder_list, container, false);
    }

    /**
     * Wires the listeners and the two debounced streams. It then hides the search-by button, the
     * search box (alpha 0), the hint and pull-to-refresh until loadCardholderSearchConfig succeeds
     * and reveals them.
     */
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        mSearchView = view.findViewById(R.id.searchView);
        mSearchByButton = view.findViewById(R.id.searchByButton);
        mTextViewPullDownHint = view.findViewById(R.id.textViewPullDownHint);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        mRecyclerView = view.findViewById(R.id.cardholderSearchRecyclerView);

        mSearchView.setOnQueryTextListener(this);
        mSearchByButton.setOnClickListener(this::onFilterClicked);

        mRecyclerAdapter = new CardholderSearchRecyclerViewAdapter();

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        // A one-column grid laid out vertically. loadCardholderThumbnails casts this manager to
        // LinearLayoutManager, which GridLayoutManager extends.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, LinearLayoutManager.VERTICAL, false));
        RecyclerViewItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(this);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                mListScrolledSubject.onNext(recyclerView);
            }
        });

        // After 200 ms without scroll events, loads thumbnails on the main thread for whatever
        // rows are on screen.
        mLoadThumbnailDelaySubscription.set(mListScrolledSubject.throttleWithTimeout(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidMainThreadScheduler.instance())
                .subscribe(recyclerView -> loadCardholderThumbnails()));

        // Only the last text after 750 ms of quiet triggers runSearch. The emitted text is only
        // logged, because runSearch rereads the query from the SearchView.
        mSearchTextChangedSubscription = mSearchTextChanged.throttleWithTimeout(750, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
                .subscribe(s -> {
                    LOG.debug("Search text changed: {}", s);
                    runSearch();
                });

        // The metadata and its href are both asserted non-null before the href becomes the initial
        // search link.
        mCardholderSearchMetadata = mSearchService.getCardholderSearchMetadata();
        Util.ParameterAssert(mCardholderSearchMetadata, "mCardholderSearchMetadata cannot be null");

        mSearchLink = mCardholderSearchMetadata.getHref();
        Util.ParameterAssert(mSearchLink, "mSearchLink cannot be null");

        mSearchByButton.setEnabled(false);
        mSearchByButton.setVisibility(View.INVISIBLE);
        mSearchView.setAlpha(0);
        mTextViewPullDownHint.setVisibility(View.GONE);
        mSwipeRefreshLayout.setEnabled(false);

        mBannerController = new BannerController(view.findViewById(R.id.bannerView));
        // Pixel size sent as both maxWidth and maxHeight in thumbnail requests.
        mThumbnailSize = (int) getResources().getDimension(R.dimen.cardholder_thumbnail_size);

        loadCardholderSearchConfig();
    }

    /**
     * Unsubscribes the config load, the running search, the typing debounce, the thumbnail batch
     * and the scroll debounce.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCardholderSearchConfigSubscription != null) {
            mCardholderSearchConfigSubscription.unsubscribe();
        }
        if (mCardholderSearchSubscription != null) {
            mCardholderSearchSubscription.unsubscribe();

        }
        if (mSearchTextChangedSubscription != null) {
            mSearchTextChangedSubscription.unsubscribe();
        }

        mCardholderThumbnailSubscription.unsubscribe();
        mLoadThumbnailDelaySubscription.unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing to restore when there are no results and the query is empty, as on first
        // display.
        if (mSearchResults == null && Util.isNullOrEmpty(mSearchView.getQuery().toString()))
            return;

        mSearchView.clearFocus();
        // Hands the last results to the adapter again, so rows rebind with their current
        // thumbnails and the current visibility flag.
        if (mSearchResults != null) {
            mRecyclerAdapter.setCardholders(mSearchResults.getItems(), mThumbnailsVisible);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Submitting skips the debounce and searches at once, even for queries shorter than three
     * characters.
     */
    @Override
    public boolean onQueryTextSubmit(final String s) {
        runSearch();
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String s) {
        // Text changes are ignored until the search config has loaded, which is marked by the
        // config subscription being unsubscribed. This includes the query restored during loading.
        // After a failed load the subscription is null and text changes stay ignored.
        if(mCardholderSearchConfigSubscription == null || !mCardholderSearchConfigSubscription.isUnsubscribed())
            return true;
        // Clearing the box cancels the running search and its spinner, empties the list and hides
        // any banner. It still falls through, so the empty query is saved as the last search.
        if (s.isEmpty()) {
            mCardholderSearchSubscription.set(Subscriptions.empty());

            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            clearTable();
            mHideBanner.set(Subscriptions.empty());
        }
        // The trimmed query is saved on every change, so the next config load can restore it into
        // the box.
        final String query = mSearchView.getQuery().toString().trim();
        mCardholderSearchMetadata.getLastSearch().setSearchName(query);
        // The length check uses the untrimmed text. Typing "ab" saves it but searches nothing
        // until "abc".
        if (s.length() < 3)
            return false;

        mSearchTextChanged.onNext(s);
        return true;
    }

    /**
     * The button is enabled only after the config loads, so the item list is built by then. The
     * dialog receives this fragment as its SearchByTypeSelected.
     */
    private void onFilterClicked(final View v) {
        final CardholderSearchByDialog dialog = new CardholderSearchByDialog(requireContext(), this, mAvailableSearchByItems, mSelectedSearchByItem);
        dialog.show();
    }

    /**
     * Clears the last opened cardholder's thumbnail so that the following visible-row load fetches
     * it again, then runs that load.
     */
    public void reloadCardholderThumbnail() {
        if (mSelectedCardholder != null)
            mSelectedCardholder.setThumbnailImage(null);
        loadCardholderThumbnails();
    }

    /**
     * Posted to the RecyclerView's queue, so the clear happens after the current call returns. It
     * empties the adapter's list in place rather than replacing it.
     */
    private void clearTable() {
        mRecyclerView.post(() -> {
            if (!Util.isNullOrEmpty(mRecyclerAdapter.mCardholders)) {
                mRecyclerAdapter.mCardholders.clear();
                mRecyclerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The steps before the config check still run when the search is deferred: the table is
     * cleared, the query saved, the regex rebuilt and any thumbnail batch cancelled.
     */
    private void runSearch() {
        clearTable();
        final String query = mSearchView.getQuery().toString().trim();
        mCardholderSearchMetadata.getLastSearch().setSearchName(query);
        mWildcardSearchRegex = CardholderSearchMatchedOn.regexFromValue(query);
        mCardholderThumbnailSubscription.set(Subscriptions.empty());

        if (mCardholderSearchConfig == null) {
            // The ReplaySubject runs this deferred call once the config load emits true.
            mSearchConfigLoadedSubject.subscribe(aVoid -> runSearch());
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        // mSelectedSearchByItem is set in the same main-thread callback that sets the config, so
        // it is non-null whenever this line is reached.
        final CardholderSearchCriteria searchCriteria = getSearchCriteriaWithSearchByValue(mSelectedSearchByItem, query);
        // The spinner appears only if the search takes longer than 300 ms. This Handler is new for
        // each call, so clearing it on terminate or unsubscribe removes only this search's pending
        // spinner post.
        handler.postDelayed(() -> mSwipeRefreshLayout.setRefreshing(true), REFRESH_DELAY_MILLISECONDS);
        // Setting the serial subscription cancels any earlier search still running, so only the
        // latest query's results are shown. Results and errors are observed on the main thread.
        mCardholderSearchSubscription.set(mSearchService.cardholderSearch(mSearchLink, searchCriteria, mCardholderSearchConfig)
                .observeOn(AndroidMainThreadScheduler.instance())
                .doOnTerminate(() -> {
                    handler.removeCallbacksAndMessages(null);
                    mSwipeRefreshLayout.setRefreshing(false);
                })
                .doOnUnsubscribe(() -> handler.removeCallbacksAndMessages(null))
                .subscribe(this::displaySearchResults, this::displaySearchFailureError));
    }


    /**
     * Null or empty results show a no-results banner and hide the pull hint. The list stays as
     * runSearch cleared it, and mSearchResults keeps the previous set.
     */
    private void displaySearchResults(final SearchResult<Cardholder> searchResults) {
        if (Util.isNull(searchResults) || Util.isNullOrEmpty(searchResults.getItems())) {
            mHideBanner.set(mBannerController.pushContent(getString(R.string.item_search_no_results_found)));
            mTextViewPullDownHint.setVisibility(View.GONE);
            return;
        }

        mTextViewPullDownHint.setVisibility(View.VISIBLE);
        // A next link means more matches exist than were returned, so a banner asks the user to
        // refine the search; otherwise any banner is cleared.
        if (searchResults.getNextLink() != null) {
            mHideBanner.set(mBannerController.pushContent(getString(R.string.item_search_refine_warning)));
        } else {
            mHideBanner.set(Subscriptions.empty());
        }

        // Sort items by display name
        final AlphanumComparator comparator = new AlphanumComparator();
        // Sorts the list in place, and the same list is stored and handed to the adapter, so rows
        // and clicks see the same order.
        Collections.sort(searchResults.getItems(), (o1, o2) -> comparator.compare(o1.getDisplayName(), o2.getDisplayName()));

        mSearchResults = searchResults;
        mRecyclerAdapter.setCardholders(searchResults.getItems(), mThumbnailsVisible);

        // Requests thumbnails for the rows the layout manager reports as visible at this moment.
        loadCardholderThumbnails();
    }

    /**
     * Requests thumbnails only for on-screen cardholders that have none, at most 15 per call. It
     * then stores the decoded bitmaps on the Cardholder objects and refreshes the matching visible
     * rows.
     */
    private void loadCardholderThumbnails() {
        if (mGetThumbnailsLink == null || mThumbnailPDFs.isEmpty()) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();

        // -1 means the layout manager has no visible items, for example while the list is empty.
        if (firstVisible == -1 || lastVisible == -1)
            return;

        List<Cardholder> cardholders = mSearchResults.getItems();

        // Adapter position p holds list index p - 1 because of the top padding row, and endIndex
        // is exclusive. With positions 0 to 6 visible and 20 cardholders, indices 0 to 5
        // (positions 1 to 6) are checked. When the bottom pad is visible, min caps endIndex at the
        // list size.
        int startIndex = Math.max(0, firstVisible - 1); // view position to list index
        int endIndex = Math.min(lastVisible, cardholders.size());
        // Keyed by id so each response entry can be matched back to its Cardholder; cardholders
        // sharing an id collapse into one entry.
        Map<String, Cardholder> thumbnailCardholders = new HashMap<>();

        for (int currentIndex = startIndex; currentIndex < endIndex && thumbnailCardholders.size() < MAX_THUMBNAIL_BATCH_SIZE; currentIndex++) {
            Cardholder cardholder = cardholders.get(currentIndex);
            if (cardholder.getThumbnailImage() == null) {
                thumbnailCardholders.put(cardholder.getId(), cardholder);
            }
        }

        // Every visible row already has an image or the placeholder, so there is nothing to
        // request.
        if (thumbnailCardholders.isEmpty())
            return;

        Link thumbnailHref;
        try {
            // The query carries the batch ids, the configured PDF ids and the square size limit,
            // with each list joined by commas.
            thumbnailHref = mGetThumbnailsLink.withQueryParameter("ids", Util.joinString(thumbnailCardholders.keySet(), ","))
                    .withQueryParameter("sourcePdf", Util.joinString(mThumbnailPDFs, ","))
                    .withQueryParameter("maxWidth", Integer.toString(mThumbnailSize))
                    .withQueryParameter("maxHeight", Integer.toString(mThumbnailSize));
        } catch (MalformedURLException e) {
            LOG.error("Failed to generate Cardholders get thumbnails href!", e);
            return;
        }

        // Replaces and cancels any earlier batch, so fast scrolling keeps only the latest request.
        // Cardholders of a cancelled batch still have no image and are picked up by a later load.
        mCardholderThumbnailSubscription.set(mSessionService.request(thumbnailHref.getUrl(), "GET", null)
                .doOnNext(response -> {
                    // Parsing runs in doOnNext, so the bitmaps are set on the Cardholder objects
                    // before the subscriber refreshes the rows.
                    if (response.jsonObject == null) {
                        LOG.error("Unexpected null JsonObject in response from get thumbnails");
                        return;
                    }
                    JSONArray resultItems = response.jsonObject.optJSONArray("results");
                    if (resultItems == null)
                        return;
                    for (int i = 0; i < resultItems.length(); i++) {
                        JSONObject cardholderResult = resultItems.optJSONObject(i);
                        String returnedId = Util.optStringNullable(cardholderResult, "id");
                        String thumbnail = Util.optStringNullable(cardholderResult, "thumbnail");
                        Cardholder cardholder = thumbnailCardholders.get(returnedId);

                        // Entries whose ids are not in this batch are skipped.
                        if (cardholder == null) {
                            LOG.warn("Unexpected thumbnail response for cardholder id {}", returnedId);
                            continue;
                        }

                        // A missing thumbnail, or the JSON text "null", gets the placeholder
                        // bitmap so the cardholder is not requested again.
                        if (thumbnail == null || thumbnail.equals("null")) {
                            cardholder.setThumbnailImage(mEmptyBitmap);
                        } else {
                            byte[] imageBytes = UtilKt.decodeBase64(thumbnail);
                            // BitmapFactory returns null for bytes it cannot decode. That leaves
                            // the thumbnail null, so a later load asks for it again.
                            Bitmap thumbnailImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            cardholder.setThumbnailImage(thumbnailImage);
                        }
                    }
                })
                .subscribe(response -> {
                    // The visible range is read again because the list may have scrolled while the
                    // request ran.
                    int fv = layoutManager.findFirstVisibleItemPosition();
                    int lv = layoutManager.findLastVisibleItemPosition();

                    // With nothing visible, a full rebind lets rows pick up the new thumbnails
                    // when they are next bound.
                    if (fv == -1 || lv == -1) {
                        mRecyclerAdapter.notifyDataSetChanged();
                        return;
                    }

                    // Rows whose ids are in this batch fade in their new image; other visible rows
                    // are left alone.
                    for (int i = fv; i <= lv; i++) {
                        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(i);
                        if (viewHolder instanceof CardholderSearchViewHolder) {
                            CardholderSearchViewHolder searchViewHolder = (CardholderSearchViewHolder) viewHolder;
                            Cardholder cardholder = thumbnailCardholders.get(searchViewHolder.getCardholderId());
                            if (cardholder != null) {
                                searchViewHolder.thumbnailLoaded(cardholder.getThumbnailImage());
                            }
                        }
                    }
                }, error -> {
                    // Failures are only logged; the cardholders stay without thumbnails and are
                    // requested again on the next load.
                    LOG.error("Error during cardholder thumbnail batch request!", error);
                }));
    }

    /**
     * Shows the error in the banner; doOnTerminate in runSearch has already removed the spinner.
     */
    private void displaySearchFailureError(final Throwable e) {
        LOG.debug("Search failure", e);
        mHideBanner.set(mBannerController.pushContent(e));
    }

    /**
     * Combines the item's key and type with the query; searchByItem must be non-null, since its
     * getters are called directly.
     */
    private CardholderSearchCriteria getSearchCriteriaWithSearchByValue(final CardholderSearchByItem searchByItem, final String query) {
        final CardholderSearchFilter filter = new CardholderSearchFilter(searchByItem.getKey(), searchByItem.getType());
        return new CardholderSearchCriteria(filter, query);
    }

    /**
     * Loads the config on an io thread and handles it on the main thread. Success reveals the
     * search UI, builds the search-by items, restores the last query and marks the load finished.
     * Failure leaves the UI hidden and nulls the subscription.
     */
    private void loadCardholderSearchConfig() {
        // Always fetch the cardholder search configuration on view load
        mCardholderSearchConfigSubscription = mSearchService.loadCardholderSearchConfig()
                .observeOn(AndroidMainThreadScheduler.instance())
                .subscribeOn(Schedulers.io())
                .subscribe(config -> {
                    mCardholderSearchConfig = config;

                    // With no custom search-by types, the button is removed and the search box's
                    // end margin is set equal to its start margin.
                    if (config.getIsCustomSearchByTypesDefined()) {
                        mSearchByButton.setEnabled(true);
                        mSearchByButton.setVisibility(View.VISIBLE);
                    } else {
                        mSearchByButton.setVisibility(View.GONE);

                        final RelativeLayout.LayoutParams paramsNoByButton = (RelativeLayout.LayoutParams) mSearchView.getLayoutParams();
                        paramsNoByButton.setMarginEnd(paramsNoByButton.getMarginStart());
                        mSearchView.setLayoutParams(paramsNoByButton);
                    }
                    mSearchView.setAlpha(1);
                    mTextViewPullDownHint.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setEnabled(true);
                    setupAvailableSearchByTypesAndSearchByItem(config);

                    String previousQuery = mCardholderSearchMetadata.getLastSearch().getSearchName();
                    // With submit set to true, a non-empty restored query is searched at once
                    // through onQueryTextSubmit. The text change itself is ignored because the
                    // config subscription is not yet unsubscribed.
                    mSearchView.setQuery(previousQuery == null ? "" : previousQuery, true);

                    // Save off any fields required for Cardholder thumbnails.
                    mGetThumbnailsLink = mCardholderSearchMetadata.getThumbnails().getHref();
                    // Thumbnails are shown only when both the endpoint link and at least one PDF
                    // id are present.
                    mThumbnailPDFs = CardholderThumbnail.pdfIds(mCardholderSearchMetadata, mCardholderSearchConfig);
                    mThumbnailsVisible = mGetThumbnailsLink != null && !mThumbnailPDFs.isEmpty();

                    // Unsubscribing marks the config as loaded for onQueryTextChange, and the
                    // emission then runs any searches deferred by runSearch.
                    mCardholderSearchConfigSubscription.unsubscribe();
                    mSearchConfigLoadedSubject.onNext(true);
                }, e -> {
                    LOG.error("error loading search config", e);
                    // The search box, hint and pull-to-refresh stay hidden after a failure, since
                    // only the success path reveals them.
                    mCardholderSearchConfigSubscription = null;
                });
    }

    /**
     * Reads the operator's saved filter from the database and builds the search-by items around
     * it.
     */
    private void setupAvailableSearchByTypesAndSearchByItem(final CardholderSearchConfig searchConfig) {
        Util.ParameterAssert(searchConfig);
        final CardholderSearchFilter selectedFilter = CardholderSearchFilter.readFilter(mSessionService.getOperator().getLink(), mDatabaseService);
        populateAvailableSearchByTypesAndSelectedSearchByItem(searchConfig, selectedFilter);
    }

    /**
     * Builds the items in a fixed order: Name first, Card number only when card search is enabled,
     * one item per search PDF, and All last. The first item marked selected becomes current;
     * otherwise All is used. A saved PDF filter whose key is no longer among the config's PDFs
     * matches nothing and falls back to All.
     */
    private void populateAvailableSearchByTypesAndSelectedSearchByItem(final CardholderSearchConfig searchConfig, final CardholderSearchFilter selectedFilter) {
        Util.ParameterAssert(searchConfig);
        Util.ParameterAssert(selectedFilter);

        final List<CardholderSearchByItem> searchByList = new ArrayList<>();
        final boolean isNameSelected = (selectedFilter.getType() == SearchType.NAME);
        searchByList.add(new CardholderSearchByItem(SearchType.NAME.getKey(), SearchType.NAME, getString(R.string.cardholder_search_type_name), isNameSelected));
        if (searchConfig.getCardSearch() != CardholderSearchConfig.MatchKindSearchOption.NONE) {
            final boolean isCardSelected = (selectedFilter.getType() == SearchType.CARD_NUMBER);
            searchByList.add(new CardholderSearchByItem(SearchType.CARD_NUMBER.getKey(), SearchType.CARD_NUMBER, getString(R.string.cardholder_search_type_card_number), isCardSelected));
        }
        for (final CardholderSearchConfigPDF pdf : searchConfig.getSearchPDFs()) {
            // PDF items must match both type and key, since several items share the PDF_VALUE
            // type.
            final boolean isPdfSelected = (selectedFilter.getType() == SearchType.PDF_VALUE) && selectedFilter.getKey().equals(pdf.getKey());
            searchByList.add(new CardholderSearchByItem(pdf.getKey(), SearchType.PDF_VALUE, pdf.getName(), isPdfSelected));
        }

        final boolean isAllSelected = (selectedFilter.getType() == SearchType.ANY);
        final CardholderSearchByItem allItem = new CardholderSearchByItem(SearchType.ANY.getKey(), SearchType.ANY, getString(R.string.cardholder_search_type_all), isAllSelected);
        searchByList.add(allItem);

        mAvailableSearchByItems = searchByList;

        CardholderSearchByItem currentSearchByItem = null;

        for (final CardholderSearchByItem item : searchByList) {
            if (item.isSelected()) {
                currentSearchByItem = item;
                break;
            }
        }
        if (currentSearchByItem != null) {
            mSelectedSearchByItem = currentSearchByItem;
        } else {
            mSelectedSearchByItem = allItem;
            allItem.setIsSelected(true);
        }

        // The selection decides the requested fields and the hint, so both are rebuilt here.
        invalidateSearchLink();
        invalidateQueryHint();
    }

    /**
     * Rebuilds mSearchLink from the metadata href with a fields list: href, firstName, lastName
     * and id always, plus the fields the selected type searches. For ANY with card search enabled,
     * no card sub-fields and PDFs keyed a and b, the list is
     * "href,firstName,lastName,id,cards,a,b".
     */
    private void invalidateSearchLink() {
        Util.ParameterAssert(mCardholderSearchMetadata.getHref());
        Util.ParameterAssert(mSelectedSearchByItem.getType());
        Util.ParameterAssert(mCardholderSearchConfig);

        final List<String> searchFields = new ArrayList<>();
        searchFields.add("href");
        searchFields.add("firstName");
        searchFields.add("lastName");
        searchFields.add("id");

        switch (mSelectedSearchByItem.getType()) {
            case CARD_NUMBER: {
                // The card field is all of cards when the config defines no card sub-fields, and
                // only cards.number otherwise.
                final String cardFields = mCardholderSearchConfig.getCardholderCardSubFields() == null ? "cards" : "cards.number";
                searchFields.add(cardFields);
            } break;

            case PDF_VALUE: {
                searchFields.add(mSelectedSearchByItem.getKey());
            } break;

            // NAME adds no fields beyond the base four.
            case NAME: {
                mSearchLink = mCardholderSearchMetadata.getHref();

            } break;

            case ANY: {
                if (mCardholderSearchConfig.getCardSearch() != CardholderSearchConfig.MatchKindSearchOption.NONE) {
                    final String cardFields = mCardholderSearchConfig.getCardholderCardSubFields() == null ? "cards" : "cards.number";
                    searchFields.add(cardFields);
                }
                for (final CardholderSearchConfigPDF pdf : mCardholderSearchConfig.getSearchPDFs()) {
                    searchFields.add(pdf.getKey());
                }
            }
            break;
        }

        // This assignment replaces mSearchLink whatever the cases above set.
        mSearchLink = mCardholderSearchMetadata.getHref().withQueryParameterF("fields", TextUtils.join(",", searchFields));
    }

    /**
     * Types other than ANY show a prefixed hint naming the selected item; ANY uses the general
     * hint.
     */
    private void invalidateQueryHint() {
        final String query = getString(R.string.item_search_query_hint);
        final String hint = mSelectedSearchByItem.getType() != SearchType.ANY ?
                getString(R.string.cardholder_search_query_hint_prefix, mSelectedSearchByItem.getDisplayName())
                : query;
        mSearchView.setQueryHint(hint);
    }

    /**
     * Subtracts the top padding row to get a list index. Position 0 gives -1 and is ignored, and
     * the bottom padding row is capped to the last cardholder, so with 5 results position 6 opens
     * index 4.
     */
    @Override
    public void onItemClicked(final RecyclerView recyclerView, final int position, final View v) {
        int cardholderIndex = Math.min(mSearchResults.getItems().size() - 1, position - 1);     // -1 to handle recyclerview padding.
        if (cardholderIndex < 0)
            return;
        // Remembered so that reloadCardholderThumbnail can refetch this cardholder's image later.
        mSelectedCardholder = mSearchResults.getItems().get(cardholderIndex);
        mCardholderTransitionDelegate.transition(mCardholderSearchConfig, mSelectedCardholder, 1);
    }

    /**
     * Pull-to-refresh reruns the current query at once, without the debounce.
     */
    @Override
    public void onRefresh() {
        mSearchView.clearFocus();
        runSearch();
    }

    /**
     * The host must implement CardholderTransitionDelegate; any other host fails at attach time
     * with IllegalStateException.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        if (!(context instanceof CardholderTransitionDelegate)) {
            throw new IllegalStateException("Tried to attach to a non CardholderDetailsRouter");
        }
        mCardholderTransitionDelegate = (CardholderTransitionDelegate) context;
    }

    /**
     * Applies a search-by choice: rebuilds the link and hint and reruns the search with the
     * current query. It then saves the filter for this operator so the next config load restores
     * it.
     */
    @Override
    public void setSelectedSearchByType(final CardholderSearchByItem searchByItem) {
        mSelectedSearchByItem = searchByItem;
        invalidateSearchLink();
        invalidateQueryHint();
        runSearch();
        writeSelectedSearchFilter();
    }

    /**
     * Stores the key and type under the operator's link;
     * setupAvailableSearchByTypesAndSearchByItem reads the same record back.
     */
    private void writeSelectedSearchFilter() {
        final CardholderSearchFilter searchFilter = new CardholderSearchFilter(mSelectedSearchByItem.getKey(), mSelectedSearchByItem.getType());
        CardholderSearchFilter.writeFilter(searchFilter, mSessionService.getOperator().getLink(), mDatabaseService);
    }

    @Override
    public CardholderSearchByItem getSelectedSearchByType() {
        return null;
    }

    /**
     * Row for one cardholder, with a thumbnail switcher, initials, name, an optional matched-on
     * line and a bottom divider.
     */
    private class CardholderSearchViewHolder extends RecyclerView.ViewHolder {
        private String mCardholderId;
        private ImageSwitcher mImageSwitcher;
        private TextView mTextViewInitials;
        private TextView mTextViewName;
        private TextView mTextViewMatchedOn;
        private View mThumbnailFrame;
        private View mViewBottomDivider;

        private CardholderSearchViewHolder(final View itemView) {
            super(itemView);
            mImageSwitcher = itemView.findViewById(R.id.thumbnailImage);
            mTextViewInitials = itemView.findViewById(R.id.initialsTextView);
            mTextViewName = itemView.findViewById(R.id.textViewName);
            mTextViewMatchedOn = itemView.findViewById(R.id.textViewMatchedOn);
            mThumbnailFrame = itemView.findViewById(R.id.thumbnailFrame);
            mViewBottomDivider = itemView.findViewById(R.id.viewBottomDivider);

            // The ImageSwitcher calls this factory for each of its child views, each one a
            // centre-cropped ImageView that fills the frame.
            mImageSwitcher.setFactory(() -> {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(params);
                return imageView;
            });
        }

        String getCardholderId() {
            return mCardholderId;
        }

        /**
         * Binds one row; the id is kept so thumbnail updates can find the row that belongs to a
         * cardholder.
         */
        private void setCardholder(final Cardholder cardholder, final String matchedOn, boolean isLast, boolean hasThumbnails) {
            mCardholderId = cardholder.getId();

            if (hasThumbnails) {
                // No in-animation while binding, so a recycled row switches to its image without a
                // fade.
                mImageSwitcher.setInAnimation(null);
                // Without a loaded thumbnail, the switcher gets a null drawable; the initials view
                // is made visible in both cases.
                BitmapDrawable drawable = cardholder.getThumbnailImage() != null ? new BitmapDrawable(getResources(), cardholder.getThumbnailImage()) : null;
                mImageSwitcher.setImageDrawable(drawable);
                mThumbnailFrame.setVisibility(View.VISIBLE);
                mTextViewInitials.setVisibility(View.VISIBLE);
            } else {
                mThumbnailFrame.setVisibility(View.GONE);
                mTextViewInitials.setVisibility(View.GONE);
            }

            mTextViewInitials.setText(cardholder.getInitials());
            mTextViewName.setText(cardholder.getDisplayName());
            if (Util.isNullOrEmpty(matchedOn)) {
                mTextViewMatchedOn.setVisibility(View.GONE);
            } else {
                mTextViewMatchedOn.setText(matchedOn);
                mTextViewMatchedOn.setVisibility(View.VISIBLE);
            }

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mViewBottomDivider.getLayoutParams();
            // The first bound row's margin is captured once. The last row then gets a full-width
            // divider (margin 0) and every other row gets the captured margin.
            if (sOriginalPadding == -1) {
                sOriginalPadding = layoutParams.leftMargin;
            }
            layoutParams.leftMargin = isLast ? 0 : sOriginalPadding;
        }

        /**
         * Fades in a thumbnail delivered after the row was bound; it may be the one-pixel
         * placeholder.
         */
        private void thumbnailLoaded(Bitmap image) {
            mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            BitmapDrawable drawable = new BitmapDrawable(getResources(), image);
            mImageSwitcher.setImageDrawable(drawable);
            mThumbnailFrame.setVisibility(View.VISIBLE);
            mTextViewInitials.setVisibility(View.VISIBLE);
        }
    }

    private class CardholderSearchPaddingViewHolder extends RecyclerView.ViewHolder {

        private CardholderSearchPaddingViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Adds a blank padding row before and after the cardholders, so positions shift by one:
     * position 0 is the top pad, 1 to size are cardholders and size + 1 is the bottom pad.
     */
    private class CardholderSearchRecyclerViewAdapter extends RecyclerView.Adapter {

        private static final int VIEWTYPE_PAD_TOP = 1;
        private static final int VIEWTYPE_CARDHOLDER = 2;
        private static final int VIEWTYPE_PAD_BOTTOM = 3;
        private List<Cardholder> mCardholders;
        /**
         * Shadows the fragment's field of the same name; setCardholders copies the fragment's
         * value in.
         */
        private boolean mThumbnailsVisible = false;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;

            if (viewType == VIEWTYPE_PAD_TOP || viewType == VIEWTYPE_PAD_BOTTOM) {
                float dpScale = parent.getContext().getResources().getDisplayMetrics().density;
                View blankView = new View(parent.getContext());
                // Heights are 1 dp on top and 8 dp at the bottom, with the density truncated to an
                // int first; at density 2.625 that gives 2 and 16 pixels.
                int viewHeight = (viewType == VIEWTYPE_PAD_TOP ? 1 : 8) * (int) dpScale;
                blankView.setMinimumHeight(viewHeight);
                viewHolder = new CardholderSearchPaddingViewHolder(blankView);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_cardholder_search_result, parent, false);
                View frame = view.findViewById(R.id.thumbnailFrame);
                // Clips the thumbnail to the frame's outline shape.
                frame.setClipToOutline(true);
                viewHolder = new CardholderSearchViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            // Padding rows have nothing to bind.
            if (getItemViewType(position) == VIEWTYPE_CARDHOLDER) {
                final Context context = getContext();
                if (context == null) {
                    throw new FatalError("no context in onBindViewHolder");
                }
                // A null regex means no search has run yet; a missing context or a missing regex
                // both end in FatalError.
                final Pattern regex = mWildcardSearchRegex;
                if (regex == null) {
                    throw new FatalError("no regex available for cardholder matched on");
                }
                // Position p shows list index p - 1.
                final Cardholder cardholder = mCardholders.get(position - 1);

                // The matched-on text uses the query now in the box, which can differ from the
                // query that produced these results if the user has typed since.
                final String matchedOn = CardholderSearchMatchedOn.populateMatchedOnForValue(mSearchView.getQuery().toString().trim(),
                        regex, mSelectedSearchByItem.getType(), mSelectedSearchByItem.getKey(), cardholder, mCardholderSearchConfig, context);

                final CardholderSearchViewHolder holder = (CardholderSearchViewHolder) viewHolder;
                // isLast holds for position size, the last cardholder row; with 3 cardholders at
                // positions 1 to 3, that is position 3.
                holder.setCardholder(cardholder, matchedOn, position == mCardholders.size(), mThumbnailsVisible);
            }
        }

        @Override
        public int getItemCount() {
            // 0 === EMPTY
            // else 2 for top and bottom padding, it's goofy, but it allows us to give the items a bit of padding in the list.
            return mCardholders == null ? 0 : mCardholders.size() + 2;
        }

        /**
         * Called only when getItemCount is non-zero, so mCardholders is non-null here.
         */
        @Override
        public int getItemViewType(final int position) {
            int itemViewType;
            if (position == 0) {
                itemViewType = VIEWTYPE_PAD_TOP;
            } else if (position - 1 < mCardholders.size()) {
                // -1 to handle the recyclerview padding look.
                itemViewType = VIEWTYPE_CARDHOLDER;
            } else {
                itemViewType = VIEWTYPE_PAD_BOTTOM;
            }
            return itemViewType;
        }

        /**
         * Keeps the given list itself along with the thumbnail flag, then rebinds every row.
         */
        public void setCardholders(final List<Cardholder> mItems, boolean thumbnailsVisible) {
            mCardholders = mItems;
            mThumbnailsVisible = thumbnailsVisible;
            notifyDataSetChanged();
        }
    }
}

package com.mellarel.security.commandcentremobile.items;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.mainMenu.MainMenuActivity;
import com.mellarel.security.commandcentremobile.services.SearchService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subscriptions.SerialSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Shows search results for one item type and remembers the last query and division filter for each
 * type in a static map, so they come back the next time the screen opens while the process lives.
 */
public class ItemSearchActivity extends CenterTitleActivity implements RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {

	private static final Logger LOG = LoggerFactory.getLogger(ItemSearchActivity.class);

	private static int DIVISIONS_REQUEST = 0;
	private static int DETAILS_REQUEST = 1;

	private static final int AUTOMATIC_SEARCH_THROTTLE_MILLISECONDS = 750;
	private static final int SPINNER_DELAY_MILLISECONDS = 300;

	private static final String ACCESS_CLASS = AccessZone.class.getName();
	private static final String DOOR_CLASS = Door.class.getName();
	private static final String READER_CLASS = Reader.class.getName();

	private RecyclerView mRecyclerView;
	private RecyclerViewTableAdapter mAdapter;
	private List<FTItem> mSearchResults = new ArrayList<>();
	private ArrayList<Division> mSelectedDivisions = new ArrayList<>();
	private Snackbar mSnackbar;
	private boolean mIgnoreClicks;
	private SearchService mSearch = ServiceLocator.getSession().getSearchService();
	/**
	 * Setting a new subscription here unsubscribes the previous one, so only the most recent
	 * search can deliver results. Setting Subscriptions.empty() cancels the search without
	 * starting another.
	 */
	private final SerialSubscription mItemSearchDisposable = new SerialSubscription();
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ItemSearchMetadata mItemSearchMetadata;
	private Subscription mSearchTextChangedDisposable;
	private final PublishSubject<String> mSearchTextChanged = PublishSubject.create();
	private SearchView mSearchView;
	private UserSearchInfo mLastSearch;

	/**
	 * Keyed by getLastSearchKey and shared by every instance. It is written only on back
	 * navigation and emptied only by clearSearchHistory.
	 */
	private static Map<String, UserSearchInfo> sLastSearches = new HashMap<>();

	private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			Intent returnIntent = new Intent(getApplicationContext(), MainMenuActivity.class);
			returnIntent.putExtra("item", mItemSearchMetadata.toJson().toString());

			// Save last search before quitting
			sLastSearches.put(getLastSearchKey(mItemSearchMetadata), mLastSearch);

			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_search);

		getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

		if (!this.getIntent().hasExtra("item")) {
			FatalError error = new FatalError("ItemSearchActivity - itemsearch must not be null");
			LOG.error("ItemSearchActivity - itemsearch must not be null");
			throw error;
		} else {
			try {
				mItemSearchMetadata = new ItemSearchMetadata(new JSONObject(this.getIntent().getStringExtra("item")));
			} catch (JSONException e) {
				LOG.error(e.getMessage(), e);
			}
		}

		setTitle(mItemSearchMetadata.getName(this));

		String lastSearchKey = getLastSearchKey(mItemSearchMetadata);
		if (sLastSearches.containsKey(lastSearchKey)) {
			mLastSearch = sLastSearches.get(lastSearchKey);
		} else {
			mLastSearch = new UserSearchInfo();
		}

		mSearchResults = new ArrayList<>();

		// Configure the refreshing colors
		mSwipeRefreshLayout = (findViewById(R.id.itemsearch_swipeRefresh));
		mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
		mSwipeRefreshLayout.setOnRefreshListener(this::runSearchManually);

		mRecyclerView = findViewById(R.id.itemsearch_recyclerview);
		mAdapter = new RecyclerViewTableAdapter(mRecyclerView, this);
		mRecyclerView.setAdapter(mAdapter);

		// Only enable swipe refresh if at the top of the table,
		// otherwise swiping to scroll up an expanded table will always refresh too.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int position = 0;
				// The top edge of the first visible child is negative once the list has scrolled.
				// An empty list keeps position at 0, which leaves refresh enabled.
				if (recyclerView != null && mRecyclerView.getChildCount() != 0) {
					position = mRecyclerView.getChildAt(0).getTop();
				}
				mSwipeRefreshLayout.setEnabled(position >= 0);
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
		});

		mSearchView = findViewById(R.id.itemsearch_searchView);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				runSearchProgrammatically();

				// Disable keyboard so users can see the refresher
				mSearchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Clearing the text empties the table at once instead of leaving stale results
				// until another search runs.
				if (newText.isEmpty()) {
					// Cancel any existing search
					mItemSearchDisposable.set(Subscriptions.empty());

					// End the refresher if active
					if (mSwipeRefreshLayout.isRefreshing()) {
						mSwipeRefreshLayout.setRefreshing(false);
					}

					// Clear the list
					mSearchResults.clear();
					mAdapter.notifyDataSetChanged();

					// Remove any messages like "found nothing" so they don't mislead the person searching
					if (mSnackbar != null) {
						mSnackbar.dismiss();
					}
				}

				// This is recorded before the length check, so short and empty text is also
				// remembered.
				setLastSearchName(newText);

				// Ignore short searches
				if (newText.length() < 3) {
					return false;
				}

				// Queue a throttled automatic search
				mSearchTextChanged.onNext(newText);
				return true;
			}
		});

		// Load last search data if available
		mSelectedDivisions = mLastSearch.getSearchDivisions();
		updateDivisionsButtonText();

		// Set the last search text and submit it
		mSearchView.setQuery(mLastSearch.getSearchName(), true);

		// Set focus to recyclerview to avoid it auto-focussing search box on load
		mRecyclerView.requestFocus();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Configure the throttle for automatic searching on text change. onPause ends it, so it
		// is set up again each time the screen comes back.
		mSearchTextChangedDisposable = mSearchTextChanged
				.throttleWithTimeout(AUTOMATIC_SEARCH_THROTTLE_MILLISECONDS, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
				.subscribe(value -> {
					LOG.info("Search text changed: {}", value);
					runSearchProgrammatically();
				});
		updateDivisionsButtonText();
		mSearchView.clearFocus();
		mIgnoreClicks = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels an in-flight search so its results are not delivered to a paused screen.
		mItemSearchDisposable.set(Subscriptions.empty());
		mSearchTextChangedDisposable.unsubscribe();
	}

	// Key for the remembered last search of an item search type
	static String getLastSearchKey(ItemSearchMetadata itemSearchMetadata)
	{
		// For example, identifier "doors" gives the key "doors.lastSearch".
		return String.format("%s.lastSearch", itemSearchMetadata.getIdentifier());
	}

	/**
	 * Load the specified search result into the underlying RecyclerView.
	 *
	 * @param results A collection of result rows to display.
	 */
	void displaySearchResults(SearchResult<FTItem> results) {
		// A next link means the server returned only part of the matches, so the user is asked to
		// narrow the query.
		if (results.getNextLink() != null) {
			showSnackBar(getString(R.string.item_search_refine_warning), getString(R.string.ok));
		}
		List<FTItem> items = results.getItems();
		// Sorts the returned list in place, using FTItem's natural ordering.
		Collections.sort(items);
		reloadTableWithSearchResults(items);
	}

	/**
	 * Update the UI if there was an error when running a search.
	 *
	 * @param throwable The error the search failed with.
	 */
	void displaySearchFailureError(Throwable throwable) {
		LOG.debug("Search failure", throwable);

		showSnackBar(throwable.getLocalizedMessage(), getString(R.string.ok));
	}

	/**
	 * Replaces the backing list by reference. The adapter reads mSearchResults on every bind, so
	 * notifyDataSetChanged must follow.
	 */
	public void reloadTableWithSearchResults(List<FTItem> items) {

		mSearchResults = items;

		TextView searchHint = findViewById(R.id.itemsearch_hint);
		searchHint.setVisibility(View.GONE);

		// An empty result shows a persistent "no results" snackbar. A non-empty one dismisses any
		// snackbar left from earlier.
		if (mSearchResults != null && mSearchResults.size() <= 0) {
			showSnackBar(getString(R.string.item_search_no_results_found), getString(R.string.snackbar_dismiss));
		}

		if (mSearchResults != null && mSearchResults.size() > 0) {
			if(mSnackbar != null) {
				mSnackbar.dismiss();
			}
		}

		mAdapter.notifyDataSetChanged();
		if (mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Performs search manually. Does everything that runSearchProgrammatically does and also sets
	 * the swipe refresh to true meaning it's already performing a search.
	 * This will override any search that's already running (handled by mItemSearchDisposable).
	 */
	public void runSearchManually() {
		// Unlike the programmatic path, the spinner shows at once because the user pulled to
		// refresh. The query and divisions are also saved into mLastSearch.
		mSwipeRefreshLayout.setRefreshing(true);

		final SearchCriteria searchCriteria;
		setLastSearchRun(true);
		setLastSearchDivisions(mSelectedDivisions);
		setLastSearchName(mSearchView.getQuery().toString());

		ArrayList<String> ids = new ArrayList<>();
		for (Division d : mSelectedDivisions) {
			ids.add(d.getId());
		}

		searchCriteria = new SearchCriteria(mSearchView.getQuery().toString(), ids);

		mItemSearchDisposable.set(mSearch.searchWithLink(mItemSearchMetadata.getHref(), searchCriteria, mItemSearchMetadata.getItemClass())
				.doOnTerminate(() -> mSwipeRefreshLayout.setRefreshing(false))
				.subscribe(this::displaySearchResults, this::displaySearchFailureError));
	}

	/**
	 * Performs search programatically (spinner only shown after a delay). This will override any search that's already
	 * running (handled by mItemSearchDisposable).
	 */
	public void runSearchProgrammatically() {
		// Update data
		final SearchCriteria searchCriteria;
		setLastSearchRun(true);

		ArrayList<String> ids = new ArrayList<>();
		for (Division d : mSelectedDivisions) {
			ids.add(d.getId());
		}

		searchCriteria = new SearchCriteria(mSearchView.getQuery().toString(), ids);

		// Only show refresher if the search takes more than 300ms.
		// Search results usually return very quickly and cause unwanted spinning refreshers.
		Handler spinnerDelayHandler = new Handler(Looper.getMainLooper());
		spinnerDelayHandler.postDelayed(() -> mSwipeRefreshLayout.setRefreshing(true), SPINNER_DELAY_MILLISECONDS);

		mItemSearchDisposable.set(mSearch.searchWithLink(mItemSearchMetadata.getHref(), searchCriteria, mItemSearchMetadata.getItemClass())
				.doOnTerminate(() -> {
					spinnerDelayHandler.removeCallbacksAndMessages(null);
					mSwipeRefreshLayout.setRefreshing(false);
				})
				.doOnUnsubscribe(() -> spinnerDelayHandler.removeCallbacksAndMessages(null))
				.subscribe(this::displaySearchResults, this::displaySearchFailureError));
	}
	/**
	 * Update the LastSearchRun in mLastSearch
	 *
	 * @param lastSearchRun boolean value
	 */
	public void setLastSearchRun(boolean lastSearchRun)	{
		mLastSearch.setSearchHasRun(lastSearchRun);
	}

	/**
	 * Update the search name in mLastSearch
	 *
	 * @param lastSearchName user search text
	 */
	public void setLastSearchName(String lastSearchName) {
		mLastSearch.setSearchName(lastSearchName);
	}

	/**
	 * Update the last search divisions in mLastSearch
	 *
	 * @param lastSearchDivisions changed/selected divisions
	 */
	public void setLastSearchDivisions(ArrayList<Division> lastSearchDivisions) {
		mLastSearch.setSearchDivisions(lastSearchDivisions);
	}

	/**
	 * Called when the select all divisions button is tapped.
	 */
	public void onAllDivisionsClicked(View sender) {

		// Blocks a second tap from opening another activity before this one returns. onResume
		// clears the flag.
		if (mIgnoreClicks) return;
		mIgnoreClicks = true;

		Intent intent = new Intent(this, DivisionContainerActivity.class);
		intent.putExtra("data", mItemSearchMetadata.toJson().toString());
		ArrayList<String> json = new ArrayList<>();
		for (Division d : mSelectedDivisions) {
			// Selected divisions are sent as href strings, but they come back below as JSON
			// objects.
			json.add(d.getHref().toString());
		}
		intent.putExtra("selectedDivisions", json);
		startActivityForResult(intent, DIVISIONS_REQUEST);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// if the result is from the divisions selection
		if (resultCode == RESULT_OK && requestCode == DIVISIONS_REQUEST) {
			try {
				if (data.hasExtra("selectedDivisions")) {
					mSelectedDivisions = new ArrayList<>();
					ArrayList<String> json = data.getStringArrayListExtra("selectedDivisions");
					for (String e : json) {
						JSONObject d = new JSONObject(e);
						mSelectedDivisions.add(new Division(d));
					}

					setLastSearchDivisions(mSelectedDivisions);
				}

				if (data.hasExtra("item")) {
					JSONObject tmpItem = new JSONObject(data.getStringExtra("item"));
					mItemSearchMetadata = new ItemSearchMetadata(tmpItem);
				}

				runSearchProgrammatically();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
		// if the result is from an item details activity, update the metadata
		else if (resultCode == Activity.RESULT_OK && requestCode == DETAILS_REQUEST && data.hasExtra("item")) {
			try {
				JSONObject itemSearchMetadataJSON = new JSONObject((data.getStringExtra("item")));
				mItemSearchMetadata = new ItemSearchMetadata(itemSearchMetadataJSON);
			} catch (JSONException e) {
				throw new FatalError(e.getMessage());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Sends the Up button through the back dispatcher, so it saves the search and
				// returns a result the same way Back does.
				getOnBackPressedDispatcher().onBackPressed();

				break;

			default:
				break;
		}
		return true;
	}

	public void updateDivisionsButtonText() {

		Button b = findViewById(R.id.itemsearch_allDivisionsButton);

		// No selected divisions means the search covers all divisions.
		if (mSelectedDivisions.isEmpty()) {
			b.setText(R.string.item_search_all_divisions);
		} else {
			b.setText(TextUtils.join(", ", Stream.of(mSelectedDivisions)
					.map(FTItem::getName)
					.collect(Collectors.toList())));
		}

	}

	protected void showSnackBar(String message, String actionText) {
		// LENGTH_INDEFINITE keeps the message up until the action or other code dismisses it.
		mSnackbar = Snackbar.make(mSwipeRefreshLayout, message, Snackbar.LENGTH_INDEFINITE);
		mSnackbar.setAction(actionText, view -> mSnackbar.dismiss())
				.setActionTextColor(Color.parseColor("#FF7D23"));
		// Showing is posted to the main thread scheduler. The lambda reads mSnackbar when it runs,
		// so it shows the latest snackbar created by then.
		Observable.just(0)
				.observeOn(AndroidMainThreadScheduler.instance())
				.subscribe(value -> mSnackbar.show());
	}

	// =======================
	// Recycler View Table Adapter
	// =======================

	@Override
	public void registerViewHolders(RecyclerView recyclerView, RecyclerViewTableAdapter adapter) {
		adapter.registerViewHolderForSection(R.layout.viewholder_singleline_noheader_margin, ItemViewHolder::new, 0);
	}

	@Override
	public int numberOfSectionsInRecyclerView(RecyclerView recyclerView) {
		return 1;
	}

	@Override
	public int numberOfRowsInSection(RecyclerView recyclerView, int section) {
		return mSearchResults.size();
	}

	@Override
	public void bindViewHolderForRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerViewTableAdapter.IndexPath indexPath) {
		FTItem tmpItem = mSearchResults.get(indexPath.getRow());
		((ItemViewHolder) holder).setItem(tmpItem, indexPath.getRow() + 1 == mSearchResults.size());
	}

	@Override
	public void didSelectRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerViewTableAdapter.IndexPath indexPath) {

		if (mIgnoreClicks) return;
		mIgnoreClicks = true;

		Intent intent;

		int row = indexPath.getRow();

		LOG.info("clicked on {}", mSearchResults.get(row).getName());

		// The runtime class name is compared with matches(), which reads the pattern as a regex. A
		// dot matches any character, but an exact class name still matches itself. A subclass of
		// one of these types opens the generic details screen.
		String ftItemClass = mSearchResults.get(row).getClass().getName();

		if (ftItemClass.matches(ACCESS_CLASS)) {
			intent = new Intent(getApplicationContext(), AccessZoneDetailsActivity.class);
		} else if (ftItemClass.matches(DOOR_CLASS)) {
			intent = new Intent(getApplicationContext(), DoorDetailsActivity.class);
		} else if (ftItemClass.matches(READER_CLASS)) {
			intent = new Intent(getApplicationContext(), ReaderDetailsActivity.class);
		} else {
			intent = new Intent(getApplicationContext(), ItemDetailsActivity.class);
		}

		intent.putExtra("item", mSearchResults.get(row).toJson().toString());
		// The details screen gets the metadata so it can send it back as "item" in
		// onActivityResult.
		intent.putExtra("data", mItemSearchMetadata.toJson().toString());
		startActivityForResult(intent, DETAILS_REQUEST);
	}

	/**
	 * Clears the remembered searches of every item type, not just this one.
	 */
	public static void clearSearchHistory() {
		sLastSearches.clear();
	}
}

/*
 * Shows a searchable list of access zones and reports the user's choice back through the delegate.
 * Query text is pushed into a subject that waits for 750 ms without changes before it runs the
 * delegate's search. Results are sorted into section 0, and the optional outside-the-system zone
 * goes into a pinned section 1; the table adapter reads both through the interface methods.
 * setSearchDetails should be called before the view is created. Back, the clear menu item and a
 * row tap each call accessZoneSelected and then pop the back stack.
 */
package com.mellarel.security.commandcentremobile.mainMenu

import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.BannerController
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.IndexPath
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter2
import com.mellarel.security.commandcentremobile.items.AccessZone
import com.mellarel.security.commandcentremobile.items.ItemViewHolder
import com.mellarel.security.commandcentremobile.items.SearchCriteria
import com.mellarel.security.commandcentremobile.tagboards.BackPressHandler
import rx.Subscription
import rx.subjects.PublishSubject
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class SelectZoneFragment : Fragment(),
    RecyclerViewTableAdapter2.RecyclerViewTableAdapterInterface,
    SearchView.OnQueryTextListener,
    BackPressHandler {

    var delegate: SelectZoneDelegate? = null
    /**
     * Opaque caller state, handed back unchanged in every accessZoneSelected call.
     */
    private var mState: Any? = null

    private var mLastSearchText = ""
    var mSearchResults: List<AccessZone> = listOf()
    private var mPinnedItems: List<AccessZone> = listOf()
    /**
     * Href strings; rows whose item href matches one of these are bound as disabled.
     */
    var mDisabledItems: ArrayList<String> = arrayListOf()

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRecyclerAdapter: RecyclerViewTableAdapter2

    private lateinit var mSearchView: SearchView

    /**
     * Holds the current search. Setting a new one unsubscribes the previous one, so an older
     * response cannot overwrite newer results.
     */
    private val mItemSearchSubscription = SerialSubscription()
    private val mSearchTextChanged: PublishSubject<String> = PublishSubject.create()
    private lateinit var mSearchTextChangedDisposable: Subscription

    private lateinit var mBannerController: BannerController
    /**
     * Setting a new value, even an empty one, unsubscribes the previous banner subscription.
     */
    private val mHideBanner = SerialSubscription()

    /**
     * Read in onPrepareOptionsMenu to show or hide the clear menu item.
     */
    var isClearable = true

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View {
        val v = inflater.inflate(R.layout.fragment_select_zone, container, false)
        mRecyclerView = v.findViewById(R.id.tagboardAccessZoneRecyclerView)
        mRecyclerAdapter = RecyclerViewTableAdapter2(mRecyclerView, this)
        mRecyclerView.adapter = mRecyclerAdapter

        mBannerController = BannerController(v.findViewById<RelativeLayout>(R.id.bannerView))
        mSearchView = v.findViewById(R.id.searchFilterView)
        mSearchView.setOnQueryTextListener(this)
        // Restores the text from setSearchDetails without submitting it; onResume then runs the
        // search.
        mSearchView.setQuery(mLastSearchText, false)

        // Throttle search text changes before running a search
        mSearchTextChangedDisposable = mSearchTextChanged
            .throttleWithTimeout(750, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
            .subscribe { runSearchProgrammatically() }
        setHasOptionsMenu(true)

        return v
    }

    override fun onResume() {
        super.onResume()
        // Searches with the current query every time the fragment resumes, including the first
        // time it is shown.
        runSearchProgrammatically()
    }

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)

        (context as? CenterTitleActivity)?.setTitle(R.string.tagboards_select_zone)
    }

    /**
     * Reports Cancelled with no search text and returns true so the back press is consumed here.
     */
    override fun onBackPressed(): Boolean {
        // Report cancellation
        delegate?.accessZoneSelected(SelectZoneResult.Cancelled(), null, mState)

        // Manually pop backstack
        activity?.supportFragmentManager?.popBackStack()
        return true
    }

    override fun onDetach() {
        super.onDetach()
        delegate = null
        mItemSearchSubscription.unsubscribe()
        mSearchTextChangedDisposable.unsubscribe()
        mHideBanner.unsubscribe()
    }

    /**
     * mLastSearchText is only read in onCreateView, so this takes effect only if called before the
     * view is created. A null searchText becomes "".
     */
    fun setSearchDetails(searchText: String?, disabledItemHrefs: ArrayList<String>, state: Any?) {
        mLastSearchText = searchText ?: ""
        mDisabledItems = disabledItemHrefs
        mState = state
    }

    private fun runSearchProgrammatically() {
        // Uses the live SearchView text rather than the throttled value, so the search always
        // matches what is currently typed.
        val searchCriteria = SearchCriteria(mSearchView.query.toString(), null)
        mItemSearchSubscription.set(delegate?.search(searchCriteria)
            ?.subscribe(this::displaySearchResults, this::displaySearchFailure))
    }

    private fun displaySearchResults(result: AccessZoneSearchResult) {
        // Sorted by the natural ordering of AccessZone.
        val items = result.searchResult.items.sorted()
        val pinned: ArrayList<AccessZone> = arrayListOf()
        val outsideTheSystem = result.outsideTheSystem
        if (outsideTheSystem != null) {
            pinned.add(outsideTheSystem)
        }
        when {
            // A non-null nextLink means there are more results than returned, so the refine
            // warning wins over no-results. Any other case clears the banner.
            result.searchResult.nextLink != null -> mHideBanner.set(mBannerController.pushContent(getString(R.string.item_search_refine_warning)))
            items.isEmpty() -> mHideBanner.set(mBannerController.pushContent(getString(R.string.item_search_no_results_found)))
            else -> mHideBanner.set(Subscriptions.empty())
        }
        // pinned holds at most one zone, the outside-the-system one.
        reloadTable(items, pinned)
    }

    private fun displaySearchFailure(error: Throwable) {
        mHideBanner.set(mBannerController.pushContent(error))
    }

    private fun reloadTable(searchResults: List<AccessZone>, pinnedResults: List<AccessZone>) {
        mSearchResults = searchResults
        mPinnedItems = pinnedResults
        mRecyclerAdapter.notifyDataSetChanged()
    }

    private fun clearButtonPressed() {
        delegate?.accessZoneSelected(SelectZoneResult.Cleared(), null, mState)
        // Manually pop backstack
        fragmentManager?.popBackStack()
    }

    // region RecyclerViewTableAdapter2.RecyclerViewTableAdapterInterface
    override fun numberOfSections(): Int {
        // The pinned section exists only when there is a pinned zone.
        return if (mPinnedItems.isEmpty()) 1 else 2
    }

    override fun numberOfRowsInSection(section: Int): Int {
        return (if (section == 0) mSearchResults else mPinnedItems).size
    }

    override fun viewHolderForRowAtIndexPath(indexPath: IndexPath): RecyclerViewTableAdapter2.ViewHolderMetadata<ItemViewHolder> {
        // Section 0 reads the search results; any other section reads the pinned list.
        val item = (if (indexPath.section == 0) mSearchResults else mPinnedItems)[indexPath.row]
        // The binder marks the last row of its section. For example, with 5 results, row 4 gives 4
        // + 1 == 5, which is true.
        return RecyclerViewTableAdapter2.ViewHolderMetadata("itemRow",
            {
                parent -> ItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.viewholder_singleline_noheader_margin, parent, false))
            },
            { _, vh, _ ->
                vh.setItem(item, indexPath.row + 1 == (if (indexPath.section == 0) mSearchResults else mPinnedItems).size)
                vh.setEnabled(!mDisabledItems.contains(item.href.toString()))
            })
    }

    override fun heightForHeaderInSection(section: Int): Int {
        // Falls back to a density of 1.0 when detached. At density 2.0 the pinned header is 40 px,
        // and section 0 has no header.
        val density = context?.resources?.displayMetrics?.density ?: 1.0f
        return when (section) {
            0 -> 0
            else -> (20 * density).toInt()
        }
    }

    /**
     * Out-of-range indexes are ignored, such as a tap on a row from before the table was reloaded.
     */
    override fun didSelectRowAtIndexPath(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        // Selected row!
        if (indexPath.row < 0 || (indexPath.section == 0 && indexPath.row >= mSearchResults.size)
            || (indexPath.section != 0 && indexPath.row >= mPinnedItems.size)) {
            return
        }

        val selectedItem = if (indexPath.section == 0) { mSearchResults[indexPath.row] } else { mPinnedItems[indexPath.row] }

        // Drops focus so the keyboard closes before the fragment is popped.
        mSearchView.clearFocus()
        // Passes the current query so the caller can restore it next time through
        // setSearchDetails.
        delegate?.accessZoneSelected(SelectZoneResult.SelectedItem(selectedItem), mSearchView.query.toString(), mState)

        // Manually pop backstack
        fragmentManager?.popBackStack()
    }
    // endregion

    // region SearchView.OnQueryTextListener
    override fun onQueryTextSubmit(query: String?): Boolean {
        mSearchView.clearFocus()
        runSearchProgrammatically()
        return true
    }

    override fun onQueryTextChange(searchText: String?): Boolean {
        // Clearing the text cancels any search in flight, hides the banner and empties section 0;
        // pinned items stay. The empty value still goes through the throttle, so a search with ""
        // follows.
        if (searchText == null || searchText.isEmpty()) {
            mItemSearchSubscription.set(Subscriptions.empty())
            mHideBanner.set(Subscriptions.empty())
            mSearchResults = listOf()
            mRecyclerAdapter.notifyDataSetChanged()
            mSearchTextChanged.onNext(searchText)
        }

        // No need to make lots of requests for small amount of text
        if ((searchText?.length ?: 0) < 3) {
            return false
        }

        mSearchTextChanged.onNext(searchText)
        return true
    }
    // endregion

    // region OptionsMenu
    override fun onCreateOptionsMenu(menu: android.view.Menu, inflater: android.view.MenuInflater) {
        inflater.inflate(R.menu.select_item_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: android.view.Menu) {
        // Assumes the clear action is the first item in select_item_menu.
        val clearMenuItem = menu.getItem(0)
        clearMenuItem.isVisible = isClearable
        clearMenuItem.isEnabled = isClearable
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        if (item.itemId == R.id.select_item_menu) {
            clearButtonPressed()
            return true
        }
        return false
    }
    // endregion
}

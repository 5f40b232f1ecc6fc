/*
 * Shows a sectioned list in which section 0 is the move-to zone row and each later section is one
 * entry of mTagboardVms. onCreateView subscribes to live summary counts and then loads the
 * summaries. Tapping a header expands that tagboard: monitoring starts, and its load-state and
 * update streams are kept per view model in mTagboardSubscriptions until it collapses.
 * SelectZoneFragment calls back into accessZoneSelected, which either sets mMoveToAccessZone or
 * posts a move for the cardholder it was opened for. onDestroy releases the subscriptions and
 * begins the service's dispose countdown, the reverse of onCreate's cancel.
 */
package com.mellarel.security.commandcentremobile.tagboards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.cardholders.Cardholder
import com.mellarel.security.commandcentremobile.cardholders.CardholderScreenOption
import com.mellarel.security.commandcentremobile.common.BannerController
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.IndexPath
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter2
import com.mellarel.security.commandcentremobile.items.FTItem
import com.mellarel.security.commandcentremobile.items.SearchCriteria
import com.mellarel.security.commandcentremobile.items.TagboardConfigurationChangedError
import com.mellarel.security.commandcentremobile.mainMenu.AccessZoneSearchResult
import com.mellarel.security.commandcentremobile.mainMenu.SelectZoneDelegate
import com.mellarel.security.commandcentremobile.mainMenu.SelectZoneFragment
import com.mellarel.security.commandcentremobile.mainMenu.SelectZoneResult
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.services.TagboardLoadState
import rx.Observable
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.SerialSubscription

/**
 * The evacuation screen. Section 0 holds the move-to zone row, and every further section is one
 * tagboard: its header shows the name and live count, and opening it lists its access zones, each
 * of which opens to its cardholders. A cardholder opens its details, from which it is moved.
 */
class TagboardFragment : Fragment(),
    RecyclerViewTableAdapter2.RecyclerViewTableAdapterInterface,
    SelectZoneDelegate {

    /**
     * Both are resolved lazily on first use, so ServiceLocator's session is read when the fragment
     * first needs it, not when it is constructed.
     */
    private val mSession by lazy { ServiceLocator.session }
    private val mTagboardService by lazy { mSession.tagboardService }

    /**
     * In section order: section n (n ≥ 1) is mTagboardVms[n - 1], so every section lookup below
     * subtracts one for the move-to row.
     */
    private val mTagboardVms = arrayListOf<TagboardViewModel>()
    /** The load state and update subscriptions of each opened tagboard. */
    private val mTagboardSubscriptions = HashMap<TagboardViewModel, CompositeSubscription>()
    /**
     * RxJava 1's CompositeSubscription unsubscribes anything added after it has itself been
     * unsubscribed, so a move or details load started late is cut off at once.
     */
    private val mSubscriptions = CompositeSubscription()
    /**
     * A SerialSubscription unsubscribes its previous subscription whenever set is called, so only
     * the handle from the newest banner push is kept.
     */
    private val mHideBanner = SerialSubscription()

    /** The zone picked in the move-to row. It goes to the details screen and comes back with the move. */
    private var mMoveToAccessZone: FTItem? = null
    /**
     * Replaced only by non-null text, so the picker is reopened with the last search typed.
     */
    private var mLastZoneSearchText: String? = null
    /**
     * Set once in onCreateView from whether the session has a thumbnails URL, and handed to every
     * cardholder row binder.
     */
    private var mCanViewThumbnails = false
    /**
     * Only the newest notification is kept; it is dismissed before a new one is shown and in
     * onDestroy.
     */
    private var mMoveNotification: TagboardMoveNotification? = null

    /**
     * Assigned in onCreateView; the adapter callbacks and subscriptions below assume they are set.
     */
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: RecyclerViewTableAdapter2
    private lateinit var mBannerController: BannerController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tagboards cached from an earlier visit are kept.
        mTagboardService.cancelDisposeCountdown()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_tagboard, container, false)
        mRecyclerView = v.findViewById(R.id.tagboardRecyclerView)
        mAdapter = RecyclerViewTableAdapter2(mRecyclerView, this)
        mBannerController = BannerController(v.findViewById<RelativeLayout>(R.id.bannerView))
        mCanViewThumbnails = mSession.urlForFeature("cardholders", "thumbnails") != null

        // Subscribed before the load, which starts the count subscription.
        mSubscriptions.add(mTagboardService.getSummaryObservable()
            .observeOn(AndroidMainThreadScheduler.instance())
            .subscribe { (id, count) ->
                mTagboardVms.filter { it.tagboard.id == id }.forEach { it.count = count }
                // Counts are matched by tagboard id. Every view model with that id is updated, and
                // an id with no view model changes nothing but a redraw.
                mAdapter.notifyDataSetChanged()
            })
        mSubscriptions.add(mTagboardService.loadAndMonitorTagboardSummaries(listOf())
            .subscribe({ result ->
                result.items.mapTo(mTagboardVms) { tagboard -> TagboardViewModel(tagboard).apply { count = tagboard.count.toIntOrNull() } }
                mTagboardVms.sort()
                if (mTagboardVms.isEmpty()) {
                    // An empty result leaves only the move-to section, and a banner explains why.
                    mHideBanner.set(mBannerController.pushContent(getString(R.string.tagboards_none)))
                }
                mAdapter.notifyDataSetChanged()
            }, { error -> mHideBanner.set(mBannerController.pushContent(error)) }))
        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribing first means no later emission reaches the adapter or the banner.
        mSubscriptions.unsubscribe()
        mHideBanner.unsubscribe()
        mTagboardSubscriptions.values.forEach { it.unsubscribe() }
        // Only expanded tagboards were monitored, because toggleTagboard starts monitoring on
        // expand and stops it on collapse.
        mTagboardVms.filter { it.isExpanded }.forEach { it.tagboard.stopMonitoring() }
        mTagboardService.cancelSummaryCountSubscription()
        mTagboardService.beginDisposeCountdown()
        mMoveNotification?.dismiss()
    }

    /**
     * Called with the cardholder and move-to zone the details screen hands back. With no zone
     * picked yet, the zone is picked first.
     */
    fun moveCardholder(cardholder: Cardholder, moveToAccessZone: FTItem?) {
        // A null zone opens the picker with this cardholder, and its selection posts the move
        // through accessZoneSelected.
        if (moveToAccessZone == null) {
            showSelectZone(cardholder)
        } else {
            postMove(cardholder, moveToAccessZone)
        }
    }

    private fun postMove(cardholder: Cardholder, zone: FTItem) {
        // With no update location or no zone href, nothing is posted and no error is shown.
        val updateLocation = cardholder.updateLocation ?: return
        val zoneHref = zone.href ?: return
        mSubscriptions.add(mTagboardService.moveCardholder(updateLocation, zoneHref)
            .subscribe({
                // The tagboard shows the new zone once the server's update arrives.
                mMoveNotification?.dismiss()
                // A zone with no name is shown in the notification as an empty string.
                mMoveNotification = TagboardMoveNotification(requireActivity(), cardholder, zone.name ?: "").also { it.show() }
            }, { error -> mHideBanner.set(mBannerController.pushContent(error)) }))
    }

    /**
     * @param cardholder The cardholder to move, or null to pick the move-to zone.
     */
    private fun showSelectZone(cardholder: Cardholder?) {
        // The zone the cardholder is in now can't be picked.
        val currentZoneHrefs = mTagboardVms.flatMap { it.tagboard.accessZones }
            .filter { zone -> cardholder != null && zone.cardholders.any { it.id == cardholder.id } }
            .mapNotNullTo(arrayListOf()) { it.href?.toString() }
        // For the move-to row (cardholder null), the filter keeps nothing, so the list is empty. A
        // cardholder found in zones of two tagboards excludes both hrefs.
        val fragment = SelectZoneFragment()
        fragment.delegate = this
        // Only the move-to zone can be cleared.
        fragment.isClearable = cardholder == null
        fragment.setSearchDetails(mLastZoneSearchText, currentZoneHrefs, cardholder)
        (activity as TagboardContainerActivity).showFragment(fragment)
    }

    /**
     * Collapse unsubscribes before stopMonitoring and clearing, so no update lands in data that is
     * being cleared.
     */
    private fun toggleTagboard(vm: TagboardViewModel) {
        if (vm.isExpanded) {
            vm.isExpanded = false
            mTagboardSubscriptions.remove(vm)?.unsubscribe()
            vm.tagboard.stopMonitoring()
            vm.clearStoredViewModelData()
        } else {
            vm.isExpanded = true
            // The service returns the tagboard to monitor, which replaces vm.tagboard.
            // monitorTagboard must run after this line so it subscribes to the returned object's
            // streams.
            vm.tagboard = mTagboardService.getTagboardAndBeginMonitoring(vm.tagboard)
            monitorTagboard(vm)
        }
        mAdapter.notifyDataSetChanged()
    }

    private fun monitorTagboard(vm: TagboardViewModel) {
        val subscriptions = CompositeSubscription()
        // put returns any earlier set for this view model, which is unsubscribed, so re-monitoring
        // never leaves two sets listening.
        mTagboardSubscriptions.put(vm, subscriptions)?.unsubscribe()
        subscriptions.add(vm.tagboard.getLoadStateChanges().subscribe { state ->
            when (state) {
                // Any other state only triggers the redraw below.
                TagboardLoadState.ACCESS_ZONES_LOADED -> vm.populateAccessZones()
                TagboardLoadState.INITIAL_LOAD_COMPLETE -> vm.initialLoadComplete = true
            }
            mAdapter.notifyDataSetChanged()
        })
        subscriptions.add(vm.tagboard.getUpdateChanges().subscribe({ (adds, removes) ->
            vm.processUpdates(adds, removes)
            mAdapter.notifyDataSetChanged()
        }, { error ->
            if (error is TagboardConfigurationChangedError) {
                // Reconfigured on the server: load it again from its config.
                mTagboardService.resetTagboard(vm.tagboard)
                vm.clearStoredViewModelData()
                vm.tagboard = mTagboardService.getTagboardAndBeginMonitoring(vm.tagboard)
                monitorTagboard(vm)
            } else {
                mHideBanner.set(mBannerController.pushContent(error))
            }
        }))
    }

    private fun showCardholderDetails(cardholder: Cardholder) {
        // The search config is loaded on every tap. The current mMoveToAccessZone goes along, so
        // the details screen can move the cardholder there. When the fragment is no longer
        // attached to a TagboardContainerActivity, nothing happens.
        mSubscriptions.add(mSession.searchService.loadCardholderSearchConfig()
            .subscribe({ searchConfig ->
                (activity as? TagboardContainerActivity)?.transitionToCardholderDetails(
                    cardholder, searchConfig, CardholderScreenOption.TAGBOARD, mMoveToAccessZone)
            }, { error -> mHideBanner.set(mBannerController.pushContent(error)) }))
    }

    // region SelectZoneDelegate
    override fun accessZoneSelected(result: SelectZoneResult, searchText: String?, state: Any?) {
        (activity as? CenterTitleActivity)?.setTitle(R.string.title_evacuation)
        // A null search text keeps the previous one.
        if (searchText != null) {
            mLastZoneSearchText = searchText
        }
        // A Cardholder state means the picker was opened to move that cardholder; any other state
        // means it was opened from the move-to row.
        val cardholder = state as? Cardholder
        when (result) {
            is SelectZoneResult.SelectedItem -> if (cardholder != null) postMove(cardholder, result.item) else mMoveToAccessZone = result.item
            is SelectZoneResult.Cleared -> mMoveToAccessZone = null
            is SelectZoneResult.Cancelled -> {}
        }
        // Only the move-to row is redrawn. A posted move shows up later through the tagboard's
        // update stream.
        mAdapter.invalidateSection(0)
    }

    override fun search(criteria: SearchCriteria): Observable<AccessZoneSearchResult> {
        // Without the update-location zones link, the search yields an empty observable: no
        // results and no error.
        val link = mTagboardService.configuration.updateLocationAccessZones ?: return Observable.empty()
        return mSession.searchService.updateLocationAccessZoneSearch(link, criteria, requireContext())
    }
    // endregion

    // region RecyclerViewTableAdapter2.RecyclerViewTableAdapterInterface
    override fun numberOfSections(): Int = mTagboardVms.size + 1

    override fun numberOfRowsInSection(section: Int): Int {
        if (section == 0) {
            // The move-to row appears only when that same link exists, so the row and the search
            // are offered together.
            return if (mTagboardService.configuration.updateLocationAccessZones != null) 1 else 0
        }
        val vm = mTagboardVms[section - 1]
        // A collapsed tagboard keeps its header but shows no rows.
        return if (vm.isExpanded) vm.displayedItems.size else 0
    }

    override fun titleForHeaderInSection(section: Int): String? {
        if (section == 0) {
            return null
        }
        val vm = mTagboardVms[section - 1]
        // For example, name "North" with count 12 passes "North" and "12" to the format; with a
        // null count, it passes "-".
        return getString(R.string.tagboards_tagboard_title, vm.tagboard.name ?: "", vm.count?.toString() ?: "-")
    }

    override fun viewHolderForRowAtIndexPath(indexPath: IndexPath): RecyclerViewTableAdapter2.ViewHolderMetadata<*> {
        if (indexPath.section == 0) {
            // Each bind sets the zone again, so invalidating section 0 shows the latest
            // mMoveToAccessZone.
            return RecyclerViewTableAdapter2.ViewHolderMetadata("tagboardSelectMoveToZone", SelectMoveToZoneViewHolderFactory) { _, holder, _ ->
                holder.setZone(mMoveToAccessZone)
            }
        }
        val vm = mTagboardVms[indexPath.section - 1]
        // The binder gets the whole displayedItems list and the index path, and picks its row
        // itself.
        return RecyclerViewTableAdapter2.ViewHolderMetadata("tagboardItem", TagboardViewHolderFactory,
            TagboardItemBinder(vm.displayedItems, indexPath, mCanViewThumbnails))
    }

    override fun didSelectRowAtIndexPath(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        if (indexPath.section == 0) {
            showSelectZone(null)
            return
        }
        val vm = mTagboardVms.getOrNull(indexPath.section - 1) ?: return
        // In this interface a row of -1 is the section header, so tapping it expands or collapses
        // the tagboard.
        if (indexPath.row == -1) {
            toggleTagboard(vm)
            return
        }
        // getOrNull ignores a row index beyond the current list, and any other item type does
        // nothing.
        when (val item = vm.displayedItems.getOrNull(indexPath.row)) {
            is DisplayedItem.AccessZone -> {
                // The returned updates are not used; the whole list is redrawn instead.
                vm.toggleAccessZoneExpandedAndReturnUpdates(item.accessZone.accessZoneDM)
                mAdapter.notifyDataSetChanged()
            }
            // A cardholder without an href is shown greyed and can't be opened.
            is DisplayedItem.Cardholder -> if (item.cardholder.href != null) showCardholderDetails(item.cardholder)
            else -> {}
        }
    }
    // endregion

    /**
     * The row that shows the zone cardholders are moved to.
     */
    class SelectMoveToZoneViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val mZoneName: TextView = view.findViewById(R.id.selectedZoneName)

        internal fun setZone(zone: FTItem?) {
            // Both a null zone and a zone with no name show the no-zone text.
            mZoneName.text = zone?.name ?: itemView.context.getString(R.string.tagboards_no_zone_selected)
        }
    }
}

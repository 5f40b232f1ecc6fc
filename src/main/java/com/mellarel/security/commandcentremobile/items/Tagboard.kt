/*
 * Keeps a live, locally sorted copy of a tagboard's access zones and their cardholders.
 * loadConfigAndStartMonitoring fetches the config, which fills accessZones and supplies the
 * monitor URL. From there getAndProcessUpdates chains requests, following each response's next
 * link and then its updates link, and applies adds and removes through processUpdates. All
 * requests share one SerialSubscription, so only the latest is live, and mIsMonitoring gates the
 * 250 ms retries after failures. Load progress goes out through a replaying subject and applied
 * changes through a publish subject; reset must run before a reload, because a tagboard with
 * filled zones refuses to load again.
 */
package com.mellarel.security.commandcentremobile.items

import android.os.Handler
import android.os.Looper
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.JsonHttpResponse
import com.mellarel.security.commandcentremobile.cardholders.Cardholder
import com.mellarel.security.commandcentremobile.common.AlphanumComparator
import com.mellarel.security.commandcentremobile.common.optStringNullable
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.services.TagboardLoadState
import java.net.URL
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.LoggerFactory
import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.ReplaySubject
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions

open class Tagboard(data: JSONObject) : FTItem(data) {

    /**
     * Revision from the loaded config; an update response with a higher revision means the
     * tagboard was reconfigured.
     */
    private var mRevision: Int = 0
    /**
     * Cleared by stopMonitoring; pending retries check it, so stopping also cancels them.
     */
    private var mIsMonitoring = false
    /**
     * Last next or updates URL requested, so restartMonitoring can resume from there instead of
     * starting over.
     */
    private var mNextLink: URL? = null
    private val mSession by lazy {
        ServiceLocator.session
    }

    val division: String = data.optString("division")
    val accessZones = ArrayList<TagboardAccessZone>()
    val count: String = data.optString("count")

    /**
     * Replays every past load state to late subscribers.
     */
    private var mLoadStateSubject = ReplaySubject.create<TagboardLoadState>()
    /**
     * Delivers only updates emitted after subscription; it is terminated with
     * TagboardConfigurationChangedError when the revision increases, and reset supplies a fresh
     * one.
     */
    private var mUpdateSubject = PublishSubject.create<Pair<List<TagboardUpdate>, List<TagboardUpdate>>>()
    /**
     * Holds the single in-flight request; setting a new one unsubscribes the previous one.
     */
    private val mMonitorSubscription = SerialSubscription()

    ///////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////

    // Resets the Tagboard to its initial state, replacing the observable objects
    fun reset() {
        stopMonitoring()
        accessZones.clear()
        mNextLink = null
        // Existing subscribers still hold the old subjects and must call getLoadStateChanges and
        // getUpdateChanges again.
        mLoadStateSubject = ReplaySubject.create<TagboardLoadState>()
        mUpdateSubject = PublishSubject.create<Pair<List<TagboardUpdate>, List<TagboardUpdate>>>()
    }

    fun setTagboardName(name: String?) {
        this.name = name
    }

    fun getLoadStateChanges(): Observable<TagboardLoadState> = mLoadStateSubject

    // Provides pairs of addUpdates and removeUpdates (both lists of TagboardUpdates)
    fun getUpdateChanges() : Observable<Pair<List<TagboardUpdate>, List<TagboardUpdate>>> = mUpdateSubject

    open fun loadConfigAndStartMonitoring() {
        // Zones are only filled by onConfigLoaded, so a non-empty list means the config was
        // already loaded; call reset first.
        if (accessZones.isNotEmpty()) {
            throw FatalError("loadConfigAndStartMonitoring called more than once for same Tagboard : $name")
        }
        href?.url?.let { hrefURL ->
            mMonitorSubscription.set(mSession.getWithURL(hrefURL).lift(ExpectHttpStatusCode(200)).subscribe(::onConfigLoaded, ::onConfigLoadFailed))
            // Set after subscribing, so the delayed retry after a config failure goes ahead unless
            // stopMonitoring runs first.
            mIsMonitoring = true
        } ?: throw FatalError("loadConfigAndStartMonitoring called with no valid href for Tagboard $name")
    }

    fun stopMonitoring() {
        mIsMonitoring = false
        // Swapping in an empty subscription unsubscribes the in-flight request.
        mMonitorSubscription.set(Subscriptions.empty())
        LOG.debug("Stopped monitoring tagboard $name")
    }

    open fun restartMonitoring() {
        LOG.debug("Restarted monitoring tagboard $name")
        mNextLink?.let { nextLink ->
            getAndProcessUpdates(nextLink)  // Attempt to restart monitoring from where it would have left off
        } ?: run {
            getAndProcessUpdates(href?.url ?: throw FatalError("No valid link for $name"))
        }
    }

    fun processUpdates(addUpdates: List<TagboardUpdate>, removeUpdates: List<TagboardUpdate>): List<TagboardUpdate> {
        //resolve the zone and cardholder index of each removeUpdate
        removeUpdates.forEach {
            val zone = accessZones.find { zone -> zone.id == it.zoneID } ?: throw FatalError("Access Zone not found for update $it")
            val index = zone.cardholders.indexOfFirst { ch -> ch.id == it.cardholder.id }
            if (index < 0) {
                LOG.debug("Cardholder not found for update $it")
                return@forEach
            }
            // Replaces the update's cardholder with the stored instance and records where it sits,
            // for the removal pass and for subscribers.
            it.cardholder = zone.cardholders[index]
            it.zoneName = zone.name
            it.cardholderIndex = index
        }
        // Only removes with a cardholderIndex are applied; the loop above sets it only for
        // cardholders it found.
        val validUpdates = removeUpdates.filter { it.cardholderIndex != null }
        // Removing from the highest index down keeps lower indices valid: with indices 2 and 5 in
        // one zone, removing 5 first leaves 2 pointing at the same cardholder.
        val updatesList = validUpdates.sortedByDescending { it.cardholderIndex }
        val totalAdds = removeUpdates.size + addUpdates.size
        // remove the validUpdates in order
        updatesList.forEach {
            val zone = accessZones.find { zone -> zone.id == it.zoneID } ?: throw FatalError("Access Zone not found for update $it")
            zone.removeCardholderAtIndex(it.cardholderIndex ?: throw FatalError("Cardholder not found for update $it"))
        }
        //add all addUpdates.
        addUpdates.forEach {
            val zone = accessZones.find { zone -> zone.id == it.zoneID } ?: throw FatalError("Access Zone not found for update $it")

            // binarySearch returns -(insertion point)-1 when no equal name exists, so inv()
            // recovers the insertion point: -3 becomes 2. An equal name returns its index, and the
            // new cardholder goes before it. The list must already be sorted by
            // cardholderComparator.
            val index = Collections.binarySearch(
                        zone.cardholders,
                        it.cardholder
            ) { a, b -> cardholderComparator(a, b) }.let { if (it < 0) it.inv() else it }
            zone.addCardholderAt(it.cardholder, index)
            it.zoneName = zone.name
            it.cardholderIndex = index
        }
        LOG.debug("$totalAdds updates processed for $name")


        // Returns only the applied removes, highest index first; the adds list passed in now
        // carries zone names and indices.
        return updatesList
    }

    /**
     * A null or empty array gives an empty list.
     */
    fun createUpdateList(jsonArray: JSONArray?): ArrayList<TagboardUpdate> {
        //method to iterate and add all updates in a JSONArray to an array list
        val finalList = ArrayList<TagboardUpdate>()
        jsonArray?.apply {
            if (length() == 0) {
                return finalList
            }
            for (i in 0 until length()) {
                finalList.add(TagboardUpdate(this.getJSONObject(i)))
            }
        }
        return finalList
    }

    //////////////////////////////////////////////////////////////////////////
    // private methods
    //////////////////////////////////////////////////////////////////////////

    private fun onConfigLoaded(response : JsonHttpResponse) {
        val data = response.jsonObject
        if (data == null) {
            LOG.error("No JSON object received for $name")
            return
        }
        val accessZones = data.optJSONArray("accessZones")
        val monitorJSON = data.optJSONObject("monitor")
        // getString throws if the monitor object lacks href.
        val monitorHrefString = monitorJSON?.getString("href")
        val revision = data.optInt("revision", 0)

        // A missing zones array, a missing monitor href or a zero revision aborts with no retry
        // and no load-state event, and no further request is made.
        if (accessZones == null || monitorHrefString == null || revision == 0) {
            LOG.error("Invalid JSON received for $name")
            return
        }

        name = data.optString("name") //only setting tagboard name from config

        mRevision = revision
        for (i in 0 until accessZones.length()) {
            val accessZoneJSON = accessZones.getJSONObject(i)
            this.accessZones.add(TagboardAccessZone(accessZoneJSON))
        }
        LOG.debug("Access Zones loaded for $name")
        // Emitted before any cardholder update is requested.
        mLoadStateSubject.onNext(TagboardLoadState.ACCESS_ZONES_LOADED)
        LOG.debug("Begun monitoring tagboard :$name")
        getAndProcessUpdates(URL(monitorHrefString))
    }

    private fun onConfigLoadFailed(e : Throwable) {
        LOG.error("Failed during loadConfigAndStartMonitoring call for $name", e)
        // Retries after 250 ms on the main thread; retryLoadConfig drops the retry if monitoring
        // was stopped in the meantime.
        Handler(Looper.getMainLooper()).postDelayed({ retryLoadConfig() }, 250)
    }

    private fun retryLoadConfig() {
        if (mIsMonitoring) {
            loadConfigAndStartMonitoring()
        }
    }

    private fun getAndProcessUpdates(hrefURL: URL) {

        mMonitorSubscription.set(mSession.getWithURL(hrefURL).lift(ExpectHttpStatusCode(200)).subscribe({processUpdateResponse(hrefURL, it)}, {onGetAndProcessUpdatesFailed(hrefURL, it)}))
        mIsMonitoring = true // Subscribing re-enables monitoring
    }

    private fun processUpdateResponse(hrefURL: URL, response: JsonHttpResponse) {

        val updateResponseData = response.jsonObject
        if (updateResponseData == null) {
            LOG.error("Null JSON object received for $name from $hrefURL")
            return
        }
        val revision = updateResponseData.optInt("revision", 0)
        // A higher revision ends the update stream with an error, and no further request is made
        // until the tagboard is reset and reloaded.
        if (revision > mRevision) { // Tagboard has been reconfigured
            mUpdateSubject.onError(TagboardConfigurationChangedError())
            return
        }

        val addsList = createUpdateList(updateResponseData.optJSONArray("adds"))
        val removesList = createUpdateList(updateResponseData.optJSONArray("removes"))

        var removedUpdates = processUpdates(addsList, removesList)

        // Subscribers receive the adds annotated with zone and index, and only the removes that
        // were applied.
        mUpdateSubject.onNext(Pair(addsList, removedUpdates))

        //Check if there are more updates
        // Use href.next if available, or href.updates
        // Keep track of the next href here, in the event that the request fails and we have to retry but some updates succeeded.
        val nextHrefString = updateResponseData.optJSONObject("next")?.let { nextLink ->
            optStringNullable(nextLink, "href")
        }

        // No next link means the backlog is drained; the updates link then keeps polling for
        // changes.
        if (nextHrefString == null) {
            val updatesHrefString = updateResponseData.optJSONObject("updates")?.let { updateResponseHrefStrings ->
                optStringNullable(updateResponseHrefStrings, "href")
            }
            if (updatesHrefString != null) {
                LOG.debug("Initial loading of Cardholder deltas complete for $name")
                getAndProcessUpdates(URL(updatesHrefString).also { mNextLink = it })
                // Emitted on every response that lacks a next link but has an updates link, not
                // only the first, and replayed to late subscribers.
                mLoadStateSubject.onNext(TagboardLoadState.INITIAL_LOAD_COMPLETE)
            }
            // With neither link, polling stops without any event.
            return
        }
        getAndProcessUpdates(URL(nextHrefString).also { mNextLink = it })
    }

    private fun onGetAndProcessUpdatesFailed(hrefURL: URL, e: Throwable) {
        LOG.error("getAndProcessUpdates failed, trying again", e)
        // Retries the same URL after 250 ms; processUpdates has not run for the failed request.
        Handler(Looper.getMainLooper()).postDelayed({ retryUpdates(hrefURL) }, 250)
    }

    private fun retryUpdates(hrefURL: URL) {
        if (mIsMonitoring) {
            getAndProcessUpdates(hrefURL)
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // companion object
    ///////////////////////////////////////////////////////////////////////////

    companion object {

        private val alphaNumComparator = AlphanumComparator()

        /**
         * Orders cardholders by display name using alphanumeric comparison; a null displayName
         * throws FatalError, including during the insertion search.
         */
        val cardholderComparator = { cardholder1: Cardholder, cardholder2: Cardholder ->
            alphaNumComparator.compare(
                cardholder1.displayName ?: throw FatalError("displayName not found for cardholder"),
                cardholder2.displayName ?: throw FatalError("displayName not found for cardholder")
            )
        }

        private val LOG = LoggerFactory.getLogger(Tagboard::class.java)
    }
}

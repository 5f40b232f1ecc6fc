/*
 * Keeps an in-memory cache of Tagboard objects, matched by href, and at most one live server
 * subscription that streams summary counts. loadAndMonitorTagboardSummaries builds a monitor URL
 * from the lazy configuration and the division ids, fetches one page of summaries, and on the last
 * page opens a server subscription. That subscription's updates are republished as (id, count)
 * pairs through getSummaryObservable. getTagboardAndBeginMonitoring reuses a cached tagboard or
 * adds and starts the given one, and resetTagboard removes one. beginDisposeCountdown clears the
 * cache after a delay unless cancelDisposeCountdown replaces the timer first.
 */
package com.mellarel.security.commandcentremobile.services

import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.JsonHttpResponse
import com.mellarel.security.commandcentremobile.common.ConnectionStatus
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.items.SearchResult
import com.mellarel.security.commandcentremobile.items.Tagboard

import java.net.URL
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.slf4j.LoggerFactory

import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions

class TagboardService(private val mSession: Session) {

    /**
     * The server subscription now in use; monitorSummaryCounts closes it and replaces it each time
     * a new updates link is monitored.
     */
    private var mServerSubscription: ServerSubscription? = null

    private var mSummaryCountRegistration: SubscriptionRegistration? = null

    /**
     * Setting a new value on this SerialSubscription unsubscribes the previous count stream.
     */
    private val mSummaryCountSubscription: SerialSubscription = SerialSubscription()

    /**
     * Lookups here compare href, so getTagboardAndBeginMonitoring keeps one instance per href.
     */
    private val mTagboards: ArrayList<Tagboard> = arrayListOf()

    /**
     * A PublishSubject replays nothing, so subscribers receive only counts emitted after they
     * subscribe.
     */
    private val mSummarySubject = PublishSubject.create<Pair<String, Int>>()
    /**
     * Holds the pending dispose timer; setting a new value cancels any earlier timer.
     */
    private val mBackgroundedTimerSubscription: SerialSubscription = SerialSubscription()
    /**
     * Built once from the session configuration on first access. If "features" or
     * "features.tagboards" is missing, every link is null and the display limit is 5000.
     */
    val configuration : TagboardFeatureConfiguration by lazy {
        fun defaultTagboardConfiguration() : TagboardFeatureConfiguration {
            return TagboardFeatureConfiguration(null, null, null, null, null, null, 5000)
        }

        val featureConfig = mSession.configuration?.optJSONObject("features") ?: return@lazy defaultTagboardConfiguration()
        val tagboardConfig = featureConfig.optJSONObject("tagboards") ?: return@lazy defaultTagboardConfiguration()
        TagboardFeatureConfiguration(
                Link.create(tagboardConfig.optJSONObject("tagboards")),
                Link.create(tagboardConfig.optJSONObject("divisions")),
                Link.create(tagboardConfig.optJSONObject("monitor")),
                Link.create(tagboardConfig.optJSONObject("monitorDivisions")),
                Link.create(tagboardConfig.optJSONObject("updateLocationAccessZones")),
                Link.create(tagboardConfig.optJSONObject("updateCardholderLocationWithCard")),
                tagboardConfig.optInt("maxDisplayedCardholders", 5000)
        )
    }

    fun getSummaryObservable(): Observable<Pair<String, Int>> {
        return mSummarySubject
    }

    fun getTagboardCount() : Int {
        return mTagboards.size
    }

    /**
     * Stays null until monitorSummaryCounts has run at least once.
     */
    fun getConnectionStatus() : Observable<ConnectionStatus>? {
        return mServerSubscription?.getConnectionStatus()
    }

    /**
     * Returns the cached instance when the href matches, so callers share one object; that
     * instance restarts monitoring and takes the new name if it differs.
     */
    fun getTagboardAndBeginMonitoring(tagboard: Tagboard) : Tagboard {
        val t = mTagboards.firstOrNull { t -> t.href == tagboard.href }

        if (t != null) {
            t.restartMonitoring()

            // update name
            if (tagboard.name != t.name) {
                t.setTagboardName(tagboard.name)
            }

            return t
        } else {
            mTagboards.add(tagboard)
            tagboard.loadConfigAndStartMonitoring()
            return tagboard
        }
    }

    /**
     * Only when a cached entry with the same href exists is it removed and the passed tagboard
     * reset; otherwise nothing happens.
     */
    fun resetTagboard(tagboard: Tagboard) {
        val index = mTagboards.indexOfFirst({t -> t.href == tagboard.href})
        if (index >= 0) {
            mTagboards.removeAt(index)
            tagboard.reset()
        }
    }

    fun loadAndMonitorTagboardSummaries(divisionIds: List<String>): Observable<SearchResult<Tagboard>> {
        val url = getTagboardSummaryMonitorLink(divisionIds).getUrl()

        return mSession.getWithURL(url)
                .lift(ExpectHttpStatusCode<JsonHttpResponse>(200))
                .map { response ->
                    val searchResults = arrayListOf<Tagboard>()

                    // An empty body gives an empty result with no next link, and no monitoring
                    // starts.
                    val searchJSON = response.jsonObject ?: return@map SearchResult(searchResults, null)

                    val tagboardObjects = searchJSON.optJSONArray("results")
                    // Array entries that are not JSON objects are skipped by mapNotNull.
                    tagboardObjects?.let { received ->
                        (0 until received.length())
                                .mapNotNull { i -> received.optJSONObject(i) }
                                .mapTo(searchResults, { tagboardJson -> Tagboard(tagboardJson) })
                    }

                    val nextObject = searchJSON.optJSONObject("next")
                    val next = if (nextObject != null) Link(nextObject) else null

                    val updates = searchJSON.optJSONObject("updates")
                    // Subscribing on every page would reopen the server subscription for each page
                    // fetched.
                    if (nextObject == null && updates != null) { // only subscribe on the last request (no next link, so no more searching needed)
                        val link = Link(updates)
                        monitorSummaryCounts(link.getUrl())
                    }

                    SearchResult(searchResults, next)
                }
    }

    /**
     * After BACKGROUND_DELAY seconds on the io scheduler, take(1) fires once and empties the
     * cache, so later lookups build fresh tagboards.
     */
    fun beginDisposeCountdown() {
        mBackgroundedTimerSubscription.set(Observable.interval(TagboardService.BACKGROUND_DELAY, TimeUnit.SECONDS, Schedulers.io())
                .take(1)
                .subscribe({
                    mTagboards.clear()
                }))
    }

    /**
     * Replacing the timer with an empty subscription unsubscribes the pending clear.
     */
    fun cancelDisposeCountdown() {
        mBackgroundedTimerSubscription.set(Subscriptions.empty())
    }

    fun cancelSummaryCountSubscription() {
        // Does nothing if monitoring has never been started.
        mServerSubscription?.close()
    }

    /**
     * Subscribes to summary count updates at the given URL. Updates come as a list of ids and counts.
     * For example:
     * {
     *      "updates": [
     *          {
     *              "id": "21",
     *              "count": 20
     *          }
     *      ]
     * }
     * If any update has no id or no count, the whole message is ignored.
     */
    private fun monitorSummaryCounts(url: URL) {
        // Closes the previous subscription before opening a new one, so only one stays in use.
        mServerSubscription?.close()
        val serverSubscription = ServerSubscription(mSession)
        val summaryCountRegistration = serverSubscription.monitorURL(url)
        mSummaryCountSubscription.set(summaryCountRegistration.asObservable()
                .subscribe { `object` ->
                    val updates = `object`.optJSONArray("updates") ?: return@subscribe

                    (0 until updates.length())
                            .mapNotNull { i -> updates.optJSONObject(i) }
                            .map { obj ->
                                val id = obj.optString("id")
                                // -1 marks a missing or non-numeric count; a real count of -1 is
                                // treated the same way.
                                val count = obj.optInt("count", -1)

                                // Leaves the whole handler, and map finishes before forEach runs,
                                // so nothing from this message is emitted. Example:
                                // [{"id":"1","count":3},{"id":"","count":2}] emits no pairs.
                                if (id.isNullOrEmpty() || count == -1) {
                                    return@subscribe
                                }

                                Pair(id, count)
                            }
                            .forEach {
                                mSummarySubject.onNext(it)
                            }
                })

        mServerSubscription = serverSubscription
        mSummaryCountRegistration = summaryCountRegistration
    }

    fun moveCardholder(
            updateCardholderLocationLink: Link,
            accessZoneHref: Link): Observable<JsonHttpResponse> {

        // Builds the body {"accessZone":{"href":...}} with the Link object put as it stands; the
        // response goes through ExpectHttpStatusCode with 204.
        val accessZone =
                JSONObject().
                        put("href", accessZoneHref)

        val requestBody = JSONObject()
                .put("accessZone", accessZone)

        return mSession
                .request(
                        updateCardholderLocationLink.getUrl(),
                        "POST",
                        requestBody)
                .lift(ExpectHttpStatusCode<JsonHttpResponse>(204))
    }


    /**
     * This method takes in the divisionIds and creates a monitor url link for the tagboard summaries that includes a query for division Ids
     */
    private fun getTagboardSummaryMonitorLink(divisionIds: List<String>) : Link {
        // Throws FatalError when the configuration has no monitor link.
        val metadata = configuration.monitor ?: throw FatalError("tagboardSearchMetadata not initialised when calling getTagboardSearchMetadata")

        var link = SearchService.appendTop100ToQuery(metadata)
        // Example: ["1","2"] becomes "1,2"; an empty list adds no division parameter.
        val commaSeperatedDivisions = divisionIds.filterNotNull().joinToString(separator = ",")
        if (commaSeperatedDivisions.isNotEmpty()) {
            link = link.withQueryParameterF("division", commaSeperatedDivisions)
        }

        return link
    }

    companion object {
        /**
         * 600 seconds, the unit used by beginDisposeCountdown.
         */
        private const val BACKGROUND_DELAY = 10 * 60L // 10 minutes
        val LOG = LoggerFactory.getLogger(TagboardService::class.java)
    }
}

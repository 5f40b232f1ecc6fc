package com.mellarel.security.commandcentremobile.demoSite

import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse

import org.json.JSONObject

import rx.Observable
import rx.Subscription

//----------------------------------------------------------------------------------------------
abstract class EntityApiController
//
// EntityApiController
//
// Abstracts the process of serving a single entity's details from the data model:
//
//              GET /{the entity name}/{id}     - Retrives details for a single entity. The exact
//                                                data that is returned is determined by the
//                                                implementing classes
(request: RouteRequest, response: RouteResponse) : ApiController(request, response) {


    protected abstract fun getTable(): String
    protected abstract fun getSummaryColumnInfo(): Map<String, ColumnType>
    protected abstract fun getDetailedColumnInfo(): Map<String, ColumnType>
    protected abstract fun getUpdatesSubject(): Observable<Unit>

    protected abstract fun translateData(item: MutableMap<String, Any?>)

    // Returns the first row with updateCookie above pos plus a next link. If no row matches, it
    // answers later through a long poll and returns null.
    fun updates(id: String, pos: String, table: String, columns: Map<String, ColumnType>,
                translate: ((MutableMap<String, Any?>) -> Unit)?, longPollObservable: Observable<Unit>, retry: () -> Any?): Any? {

        // Tracks the highest update cookie seen so the client can ask for later updates
        var nextUpdateCookie = 0
        val data = loadTable(table, baseUrl(), columns, "id = ? and updateCookie > ?", arrayOf(id, pos)) { rowData ->
            translate?.invoke(rowData)
            // columns must include updateCookie as an integer, or this cast throws.
            val updateCookie = rowData["updateCookie"] as Int
            if (updateCookie > nextUpdateCookie) {
                nextUpdateCookie = updateCookie
            }
            // Expose the status value as the status text of the row
            rowData["status"]?.let { rowData["statusText"] = it }
            // Internal bookkeeping fields are stripped before the row is sent.
            rowData.remove("updates")
            rowData.remove("updateCookie")
        }

        if (Util.isNullOrEmpty(data)) {
            // A retry that still finds nothing keeps waiting on the first long poll's response.
            if (mResponse.isAsynchronous) return null
            // This will be a long poll request, answered once a retry produces a result.
            var subscription: Subscription? = null
            // Each emission reruns retry. A null result keeps waiting, and the first non-null
            // result unsubscribes and responds once.
            subscription = longPollObservable.subscribe {
                val result = retry() ?: return@subscribe
                subscription?.unsubscribe()
                mResponse.respond(result.toString())
            }
            mResponse.addSubscription(subscription)
            mResponse.setWillRespondAsynchronously()

            // Null means the response is sent asynchronously, not here.
            return null
        }

        val result: MutableMap<String, Any> = dictionary("updates", data[0])
        // Example: rows with cookies 3 and 7 give "/{id}/updates?pos=7", so the client next asks
        // for cookies above 7.
        result["next"] = dictionary("href", selfUrl("/$id/updates?pos=$nextUpdateCookie"))
        return JSONObject(result)
    }

    fun updatesWithId(id: String?, pos: String?): Any? {
        id ?: return null

        // A missing or empty pos becomes "0", so every update with a positive cookie qualifies.
        val position = if (pos == null || pos.isEmpty())  "0" else pos
        return updates(id, position, getTable(), getDetailedColumnInfo(), { translateData(it) }, getUpdatesSubject()) {
            updatesWithId(id, position)
        }
    }

    override fun get(): Any? {
        // Summary columns, filtered by the request parameters, wrapped in a "results" object.
        return "{ \"results\" : ${Util.listToJSON(loadTable(getTable(), baseUrl(), getSummaryColumnInfo(), mRequest.parameters, null))}}"
    }

    fun getWithId(id: String): Any? {
        return Util.mapToJSON(loadItem(id, getTable(), getDetailedColumnInfo()) {
            translateData(it)
        }).toString()
    }
}

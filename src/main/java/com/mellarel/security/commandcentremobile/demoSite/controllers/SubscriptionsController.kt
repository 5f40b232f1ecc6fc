/*
 * Serves a long-polling subscription API for the demo site: a client creates or updates a
 * subscription that maps item ids to source URLs, then polls it. Subscriptions live in a
 * process-wide map guarded by one shared lock, and every handler and asynchronous callback takes
 * that lock before touching shared state. A poll requests every item's URL at once and answers
 * with the first usable result. It then stores that item's returned next link, so the following
 * poll resumes from there. If nothing arrives in time, a timer sends an empty reply that points
 * back at the subscription, and a per-poll flag stops a second reply from being written.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.optStringNullable
import com.mellarel.security.commandcentremobile.demoSite.ApiController
import com.mellarel.security.commandcentremobile.demoSite.AsyncURLRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer
import com.mellarel.security.commandcentremobile.services.Session.HttpStatusCode
import java.util.HashMap
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import rx.Observable
import rx.Subscription

/**
 * Each handler returns null because it writes to the response itself, either directly or later
 * from an asynchronous callback.
 */
class SubscriptionsController(request: RouteRequest, response: RouteResponse) : ApiController(request, response) {

    companion object {
        /**
         * This is the highest id handed out so far; ids are its decimal string, so the first
         * subscription is "1".
         */
        private var sLastSubscriptionId = 0
        /**
         * This is how many seconds a poll waits before replying with only a next link when no
         * source has answered.
         */
        val REPLY_AFTER_SECONDS = 5
        private val sLock = Object()
        /**
         * Subscriptions are keyed by id string and are read and written only inside sLock.
         */
        private val sSubscriptions = HashMap<String, SubscriptionInfo>()

        /**
         * A missing :id route parameter is passed on to the handler as the empty string.
         */
        fun registerRoutesWithServer(server: RoutingHttpServer) {
            server.post("/api/subscriptions", SubscriptionsController::class.java) { c, _ -> c.create() }
            server.get("/api/subscriptions/:id", SubscriptionsController::class.java) { c, p -> c.getWithId(p["id"] ?: "") }
            server.post("/api/subscriptions/:id", SubscriptionsController::class.java) { c, p -> c.updateWithId(p["id"] ?: "") }
            server.delete("/api/subscriptions/:id", SubscriptionsController::class.java) { c, p -> c.deleteWithId(p["id"] ?: "") }
        }
    }

    /**
     * Allocates the next id, stores the request body's items under it, and answers 201 with a
     * Location header; with sLastSubscriptionId at 0, the new id is "1" and the counter becomes 1.
     */
    fun create(): Any? {
        synchronized(sLock) {
            val id = (sLastSubscriptionId + 1).toString()
            sLastSubscriptionId++

            updateWithId(id)

            mResponse.setHeader("Location", this.selfUrl("/$id"))
            mResponse.statusCode = HttpStatusCode.CREATED
        }
        return null // response sent
    }

    /**
     * For an unknown id this replies 404; otherwise it holds the response open until a source
     * returns an item, a source times out, or the REPLY_AFTER_SECONDS timer fires.
     */
    fun getWithId(id: String): Any? {
        synchronized(sLock) {
            val info = sSubscriptions[id]

            // Replies with no items, only a next link back to this same subscription, so the
            // client polls it again.
            fun sendEmptyResponse() {
                val responseBody  = dictionary("next", dictionary("href", selfUrl("/$id")))
                val response = JSONObject(responseBody as Map<*, *>)
                mResponse.respond(response)
            }

            when (info) {
                null -> {
                    // subscription doesn't exist
                    mResponse.statusCode = HttpStatusCode.NOT_FOUND
                }
                else -> {
                    // From here on, one of the callbacks below writes the reply, not the handler's
                    // return.
                    mResponse.setWillRespondAsynchronously()

                    // Send a response after a few seconds, even if none of the API calls have successfully returned

                    val requestsInProgress = HashMap<String, Subscription>()
                    // Whichever callback replies first sets this flag; every callback checks it
                    // under sLock so the response is written once.
                    var sentResponse = false

                    // When the timer expires, it cancels the source requests still running and
                    // sends the empty reply, unless a callback has already answered.
                    Observable.timer(REPLY_AFTER_SECONDS.toLong(), TimeUnit.SECONDS).subscribe {
                        synchronized(sLock) {
                            if (!sentResponse) {
                                for (request in requestsInProgress.values) {
                                    request.unsubscribe()
                                }
                                requestsInProgress.clear()
                                sentResponse = true
                                sendEmptyResponse()
                            }
                        }
                    }

                    // Check with the source APIs for updates, and respond with the first result received

                    val items = info.subscriptionItems
                    if (items == null) {
                        mResponse.statusCode = HttpStatusCode.NOT_FOUND
                        return null
                    }

                    for (selfId in items.keys()) {
                        // Each value must be a string URL; any other value aborts with FatalError.
                        val nextUrl: String = items.optStringNullable(selfId) ?: throw FatalError("invalid subscriptionItems JSONObject in demoSite server")

                        val request = AsyncURLRequest.create(nextUrl).subscribe(
                                { responseBodyString ->
                                    synchronized(sLock) {
                                        // A result that arrives after another reply has gone out
                                        // is dropped.
                                        if (sentResponse) {
                                            return@subscribe
                                        }

                                        val responseBody: JSONObject
                                        try {
                                            responseBody = JSONObject(responseBodyString)
                                            // When Util.isNull reports the parsed body, the poll
                                            // ends with a bodiless success reply and the item's
                                            // stored URL stays unchanged.
                                            if (Util.isNull(responseBody)) {
                                                sentResponse = true
                                                mResponse.respond() // success code, no body
                                                return@subscribe
                                            }
                                        } catch (ex: JSONException) {
                                            // A body that is not a JSON object ends the poll with
                                            // 500 and the parser's message.
                                            sentResponse = true
                                            mResponse.statusCode = HttpStatusCode.INTERNAL_SERVER_ERROR
                                            mResponse.respond(ex.localizedMessage)
                                            return@subscribe
                                        }

                                        try {
                                            // store the 'next' link for this item and remove it from the payload
                                            items.put(selfId, responseBody.getJSONObject("next").getString("href"))
                                            responseBody.remove("next")

                                            // This request has finished, so it is removed before
                                            // the remaining ones are cancelled.
                                            requestsInProgress.remove(selfId)

                                            // Unsubscribe from any remaining requests as the subscription is fulfilled (we only return one item at a time)

                                            for (r in requestsInProgress.values) {
                                                r.unsubscribe()
                                            }
                                            requestsInProgress.clear()

                                            // For example, a source body
                                            // {"next":{"href":"u2"},"n":1} for item "a" stores
                                            // "u2" as item a's URL and answers with a next link to
                                            // this subscription plus "a":{"n":1}.
                                            val respBody = dictionary<String, Any>("next", dictionary("href", selfUrl("/$id")))

                                            respBody[selfId] = responseBody
                                            val response    = JSONObject(respBody as Map<*, *>)
                                            sentResponse = true
                                            mResponse.respond(response)
                                        } catch (ex: JSONException) {
                                            ex.printStackTrace()
                                            // A source body without next.href ends here; the
                                            // item's URL is replaced only when that lookup
                                            // succeeds.
                                            throw FatalError(ex.localizedMessage ?: ex.toString(), ex)
                                        }
                                    }
                                },
                                { error ->
                                    synchronized(sLock) {
                                        // on a socket timeout, tell the client to try again
                                        if (!sentResponse && error.localizedMessage?.contains("ETIMEDOUT") == true) {
                                            // Only a timed-out connection gets an early empty
                                            // reply; other errors leave the poll to the timer or
                                            // to the remaining requests.
                                            sendEmptyResponse()
                                            sentResponse = true
                                            return@subscribe
                                        }
                                    }
                                }
                        )
                        // The request is kept so that the timer or a first result can cancel it.
                        requestsInProgress[selfId] = request
                    }
                }
            }
        }

        return null // response sent
    }

    /**
     * Merges the request body into the subscription's items and creates the subscription if the id
     * is new; for example, items {a:u1,b:u2} with body {b:"",c:u3} become {a:u1,c:u3}.
     */
    private  fun updateWithId(id: String): Any? {
        synchronized(sLock) {
            val info = sSubscriptions.getOrPut(id) {
                SubscriptionInfo(id)
            }

            // A new subscription starts from an empty item set.
            val existingItems = info.subscriptionItems ?: JSONObject()

            val newItems = jsonObjectFromRequestBody()
            // A body holds only the changes: new items with their URL, and cancelled items with
            // "". With no body the existing items stay as they were.
            if (newItems != null) {
                for (explicitItem in newItems.keys()) {
                    val url = newItems.optString(explicitItem)
                    if (url.isEmpty()) {
                        existingItems.remove(explicitItem)
                    } else {
                        existingItems.put(explicitItem, url)
                    }
                }
            }
            info.subscriptionItems = existingItems
        }

        return null  // response sent
    }

    /**
     * Removes the subscription; an unknown id is ignored, and nothing is written to the response
     * here.
     */
    fun deleteWithId(id: String): Any? {
        synchronized(sLock) {
            val info = sSubscriptions.remove(id)
        }
        return null
    }

    override fun baseUrl(): String {
        return "/api/subscriptions"
    }
}

/*
 * Serves a demo tagboard API over SQLite. setupDatabase seeds the Tagboards and
 * TagboardAccessZones tables, and registerRoutesWithServer maps URLs to this controller's methods.
 * Summary and detail reads go through the EntityApiController hooks, with translateData adding
 * each tagboard's access zones. Occupancy comes from replaying CardholderLocationHistory, so the
 * last zone a cardholder entered counts as where they are now. The location_updates routes are
 * long polls: each reply carries a next href holding the highest history id already seen, and when
 * nothing newer exists the reply waits for CardholdersController.sUpdatesSubject.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import android.database.sqlite.SQLiteDatabase
import com.mellarel.security.commandcentremobile.demoSite.ColumnType
import com.mellarel.security.commandcentremobile.demoSite.EntityApiController
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer
import rx.Observable
import rx.subscriptions.SerialSubscription

class TagboardsController(request: RouteRequest, response: RouteResponse) : EntityApiController(request, response) {
    companion object {
        /**
         * Used as both the summary and the detail column set; the global update feed strips
         * divisionId again.
         */
        private val sSummaryColumnInfo = mapOf("id" to ColumnType.INT,
                "name" to ColumnType.STRING,
                "divisionId" to ColumnType.INT)

        fun setupDatabase(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE Tagboards(id INTEGER PRIMARY KEY AUTOINCREMENT, divisionId INTEGER, name TEXT)")
            db.execSQL("CREATE TABLE TagboardAccessZones(tagboardId INTEGER, accessZoneId INTEGER)")
            // Seeds division 1 with two tagboards: Lobby (id 1) covering zones 1, 2 and 3, and
            // Office (id 2) covering zone 4.
            db.execSQL("INSERT INTO Tagboards VALUES(1, 1, 'Lobby')")
            db.execSQL("INSERT INTO TagboardAccessZones VALUES(1, 1)")
            db.execSQL("INSERT INTO TagboardAccessZones VALUES(1, 2)")
            db.execSQL("INSERT INTO TagboardAccessZones VALUES(1, 3)")
            db.execSQL("INSERT INTO Tagboards VALUES(2, 1, 'Office')")
            db.execSQL("INSERT INTO TagboardAccessZones VALUES(2, 4)")
        }

        fun teardownDatabase(db: SQLiteDatabase) {
            // IF EXISTS lets teardown run even on a database where setup never ran.
            db.execSQL("DROP TABLE IF EXISTS Tagboards")
            db.execSQL("DROP TABLE IF EXISTS TagboardAccessZones")
        }

        fun registerRoutesWithServer(server: RoutingHttpServer) {
            server.get("/api/tagboards", TagboardsController::class.java, "get") // summary
            server.get("/api/tagboards/monitor", TagboardsController::class.java, "get") // summary
            server.get("/api/tagboards/location_updates/:id", TagboardsController::class.java, "globalLocationUpdatesWithId") // this is an async route
            server.get("/api/tagboards/:id", TagboardsController::class.java, "getWithId") // detailed
            server.get("/api/tagboards/:id/monitor", TagboardsController::class.java, "monitorTagboardWithId")
            // A missing id or start becomes "-1". A start of -1 makes any matching history row
            // count as newer, so the poll answers at once.
            server.get("/api/tagboards/:id/location_updates", TagboardsController::class.java) { controller, params -> controller.locationUpdatesWithId(params["id"] ?: "-1", params["start"] ?: "-1") } // this is an async route

        }

        /**
         * Builds the global feed. It lists every tagboard with its current cardholder count, plus
         * a next href holding the highest history id, which globalLocationUpdatesWithId later
         * compares against.
         */
        fun globalLocationUpdatesResponse(self : TagboardsController): Map<String, Any?> {
            val (next, historyResults) = self.cardholderLocationsAndMaxId()
            return mapOf(
                    "updates" to self.loadTable("Tagboards", self.baseUrl(), sSummaryColumnInfo, null, null) { result ->
                        result.remove("divisionId")
                        val tagboardId = result["id"] as Int
                        result["id"] = tagboardId.toString()
                        result["href"] = self.selfUrl("/$tagboardId")
                        // The count comes from the replayed occupancy, so a cardholder counts only
                        // in the zone they last entered.
                        result["count"] = self.cardholderCountForTagboard(tagboardId, historyResults)
                    },
                    "next" to mapOf(
                            "href" to self.selfUrl("/location_updates/$next")
                    )
            )
        }

        /**
         * Lists the history rows after start that touch this tagboard's zones. A row whose entered
         * zone belongs to the tagboard becomes an add with an update-location link. A row whose
         * exited zone belongs becomes a remove, and a single row can yield both.
         */
        fun locationUpdatesResponse(self : TagboardsController, tagboardId : Int, start : Int): Map<String, Any> {
            val accessZoneIds = HashSet<Int>()
            self.dbQuery("SELECT accessZoneId from TagboardAccessZones WHERE tagboardId = ?", tagboardId.toString()).use { cursor ->
                while (cursor.moveToNext()) {
                    accessZoneIds.add(cursor.getInt(0))
                }
            }

            val adds : MutableList<Any> = ArrayList()
            val removes : MutableList<Any> = ArrayList()
            // Only rows after start are read, so start is exclusive. max stays at start if no
            // row matches.
            val maxId = self.dbQuery("SELECT * FROM CardholderLocationHistory WHERE cardholderId > 1 AND id > ? AND (enteredZoneId IN (SELECT accessZoneId FROM TagboardAccessZones WHERE tagboardId = ?) OR exitedZoneId IN (SELECT accessZoneId FROM TagboardAccessZones WHERE tagboardId = ?))", start.toString(), tagboardId.toString(), tagboardId.toString()).use { cursor ->
                var max = start
                while (cursor.moveToNext()) {
                    // max is raised before the cardholder lookup, so a row skipped because its
                    // cardholder is missing is still consumed. For example, start 10 with matching
                    // ids 11 and 14 gives a next href of start=14.
                    max = Math.max(cursor.getInt("id"), max)
                    val cardholderId = cursor.getInt("cardholderId")
                    val enteredZoneId : Int? = cursor.optInt("enteredZoneId")
                    val exitedZoneId : Int? = cursor.optInt("exitedZoneId")

                    val cardholders = self.loadItem(cardholderId, "Cardholders", "/api/cardholders", mapOf("id" to ColumnType.STRING, "firstName" to ColumnType.STRING, "lastName" to ColumnType.STRING)) ?: continue

                    if (enteredZoneId != null && accessZoneIds.contains(enteredZoneId)) {
                        val add : MutableMap<String, Any?> = cardholders.toMutableMap()
                        add["zone"] = self.loadItem(enteredZoneId, "AccessZones", "/api/access_zones", mapOf("id" to ColumnType.STRING, "name" to ColumnType.STRING)) as Any
                        add["updateLocation"] = mapOf("href" to self.url("/api/cardholders/${cardholders["id"]}/update_location"))
                        adds.add(add)
                    }
                    if (exitedZoneId != null && accessZoneIds.contains(exitedZoneId)) {
                        val remove : MutableMap<String, Any?> = cardholders.toMutableMap()
                        remove["zone"] = self.loadItem(exitedZoneId, "AccessZones", "/api/access_zones", mapOf("id" to ColumnType.STRING, "name" to ColumnType.STRING)) as Any
                        removes.add(remove)
                    }
                }
                max
            }
            return mapOf(
                    "adds" to adds,
                    "removes" to removes,
                    "revision" to 1,
                    "next" to mapOf(
                            "href" to self.selfUrl("/$tagboardId/location_updates?start=$maxId")
                    )
            )
        }
    }

    /**
     * Detail reads use the same columns as summaries; the detail extras come from translateData.
     */
    override fun getDetailedColumnInfo() = sSummaryColumnInfo

    override fun getSummaryColumnInfo() = sSummaryColumnInfo

    override fun getTable() = "Tagboards"

    override fun translateData(item: MutableMap<String, Any?>) {
        translateTagboardConfig(item, item["id"].toString())
    }

    /**
     * Replaces the tagboard's raw row with its API form: the list of its access zones, a string
     * id, a fixed revision and a monitor link.
     */
    private fun translateTagboardConfig(data: MutableMap<String, Any?>, tagboardId: String) {
        val tagboardIdInt = tagboardId.toInt()
        data["accessZones"] = loadTable("TagboardAccessZones", baseUrl(), mapOf("accessZoneId" to ColumnType.INT), "tagboardId = ?", arrayOf<String>(tagboardId)) { result ->
            val accessZoneId = result["accessZoneId"] as? Int ?: return@loadTable
            // Rows whose accessZoneId is not an Int are left as loaded. The others are reshaped
            // into a string id, an href and the zone name looked up in AccessZones.
            result["id"] = accessZoneId.toString()
            result.remove("accessZoneId")
            result["href"] = url("/api/access_zones/$accessZoneId")
            loadItem(accessZoneId, "AccessZones", mapOf("name" to ColumnType.STRING)) { accessZone ->
                result["name"] = accessZone["name"] as Any
            }
        }

        // The id becomes a string only after the zone query, which used the caller's string copy.
        data["id"] = data["id"].toString()
        data["revision"] = 1
        data["monitor"] = mapOf("href" to selfUrl("/$tagboardIdInt/monitor"))
    }

    override fun baseUrl(): String {
        return "/api/tagboards"
    }

    override fun getUpdatesSubject(): Observable<Unit> {
        TODO("not implemented")
    }

    /**
     * Points clients at location_updates/0, so the first global poll answers at once if any
     * qualifying history row has an id above 0.
     */
    override fun get(): Any {
        return mapOf(
                "results" to loadTable(getTable(), this.baseUrl(), getSummaryColumnInfo(), mRequest.parameters, null),
                "updates" to mapOf("href" to selfUrl("/location_updates/0"))
        )
    }

    /**
     * Long poll for one tagboard. It answers immediately when the newest history row touching the
     * tagboard's zones has an id above start, and otherwise waits for the next update.
     */
    fun locationUpdatesWithId(tagboardId: String, start: String) : Map<String, Any>? {
        dbQuery("select max(id) from CardholderLocationHistory WHERE cardholderId > 1 AND (enteredZoneId IN (SELECT accessZoneId FROM TagboardAccessZones WHERE tagboardId = ?) OR exitedZoneId IN (SELECT accessZoneId FROM TagboardAccessZones WHERE tagboardId = ?))", tagboardId, tagboardId).use { cursor ->
            if (cursor.moveToFirst() && cursor.getInt(0) > start.toInt()) {
                // Do the query
                return locationUpdatesResponse(this, tagboardId.toInt(), start.toInt())
            }
        }

        // Wait for the next update, respond once and stop listening
        val serialSubscription = SerialSubscription()
        // The SerialSubscription lets the handler unsubscribe itself from inside its own callback.
        // Anything set after it is unsubscribed is also unsubscribed.
        serialSubscription.set(CardholdersController.sUpdatesSubject.subscribe {
            // This runs on any emission, even one that touched none of this tagboard's zones. In
            // that case adds and removes are empty and next keeps the same start.
            val response = locationUpdatesResponse(this, tagboardId.toInt(), start.toInt())
            serialSubscription.unsubscribe()
            mResponse.respond(response)
        })
        // Kept with the response, which unsubscribes it once it has responded or is abandoned.
        mResponse.addSubscription(serialSubscription)

        mResponse.setWillRespondAsynchronously()
        return null
    }

    fun globalLocationUpdatesWithId(updateId: String) : Map<String, Any?>? {
        // Unlike the per-tagboard route, this compares against all history rows with cardholderId
        // above 1, whatever zone they touch.
        dbQuery("select max(id) from CardholderLocationHistory where cardholderId > 1").use { cursor ->
            if (cursor.moveToFirst() && cursor.getInt(0) > updateId.toInt()) {
                // Do the query
                return globalLocationUpdatesResponse(this)
            }
            // Kept with the response, which unsubscribes it once it has responded.
            mResponse.addSubscription(CardholdersController.sUpdatesSubject.subscribe {
                mResponse.respond(globalLocationUpdatesResponse(this))
            })
        }
        mResponse.setWillRespondAsynchronously()
        return null
    }

    /**
     * Returns a snapshot of the cardholders currently in this tagboard's zones, using the same
     * shape as the location_updates replies so a client can keep polling from it.
     */
    fun monitorTagboardWithId(tagboardId: String): Map<String, Any> {
        val accessZones : MutableSet<Int> = HashSet()
        dbQuery("SELECT accessZoneId from TagboardAccessZones WHERE tagboardId = ?", tagboardId).use { cursor ->
            while (cursor.moveToNext()) {
                accessZones.add(cursor.getInt(0))
            }
        }

        val (maxId, currentTenancies) = cardholderLocationsAndMaxId()
        val adds = ArrayList<Any?>()
        for ((cardholderId, accessZoneId) in currentTenancies) {
            // This is only a membership test against this tagboard's zones.
            accessZones.find {
                return@find accessZoneId == it
            } ?: continue // we're not interested in this entry if it isn't in our access zones
            val c = loadItem(cardholderId, "Cardholders", "/api/cardholders", mapOf("id" to ColumnType.STRING, "firstName" to ColumnType.STRING, "lastName" to ColumnType.STRING)) ?: continue

            val add = c.toMutableMap()
            add["zone"] = loadItem(accessZoneId, "AccessZones", "/api/access_zones", mapOf("id" to ColumnType.STRING, "name" to ColumnType.STRING)) as Any
            add["updateLocation"] = mapOf("href" to url("/api/cardholders/${c["id"]}/update_location"))
            adds += add
        }
        // removes is always empty because this is a snapshot. The next start is the highest id
        // across all history, not only this tagboard's rows.
        return mapOf(
                "adds" to adds,
                "removes" to listOf<Any>(),
                "revision" to 1,
                "updates" to mapOf("href" to selfUrl("/$tagboardId/location_updates?start=$maxId"))
        )
    }

    // returns the max id of this query
    // and returns a mapping of cardholder id to zones
    fun cardholderLocationsAndMaxId() : Pair<Int, Map<Int, Int>> {
        // maxId stays 0 on an empty history, so callers then link to start=0.
        var maxId = 0
        dbQuery("SELECT id, cardholderId, enteredZoneId from CardholderLocationHistory where cardholderId > 1 order by id asc").use { cursor ->
            // calculate the cardholder occupancy of a site by playing back the location history for every cardholder
            val currentTenancies : MutableMap<Int, Int> = LinkedHashMap()
            while (cursor.moveToNext()) {
                maxId = Math.max(maxId, cursor.getInt(0))
                val cardholderId = cursor.getInt(1)
                val zoneId = cursor.getInt(2)
                // Rows come in ascending id order, so later rows overwrite earlier ones and the
                // map ends with each cardholder's last entered zone. For example, rows (1,
                // cardholder 5, zone 2) then (3, cardholder 5, zone 4) leave 5→4.
                currentTenancies[cardholderId] = zoneId
            }
            return Pair(maxId, currentTenancies)
        }
    }

    fun cardholderCountForTagboard(tagboardId: Int, locationsByCardholder: Map<Int, Int>): Int {
        var count = 0
        dbQuery("SELECT accessZoneId from TagboardAccessZones WHERE tagboardId = ?", tagboardId.toString()).use { cursor ->
            while (cursor.moveToNext()) {
                val zoneId = cursor.getInt(0)
                // Cardholders are counted once for each zone row that matches their zone. For
                // example, zones 1, 2 and 3 with {5→1, 6→2, 7→4} give a count of 2.
                count += locationsByCardholder.entries.count { it.value == zoneId }
            }
        }
        return count
    }

}

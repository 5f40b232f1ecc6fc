/*
 * Serves the demo site's alarm REST endpoints from a local SQLite table. setupDatabase creates and
 * seeds Alarms and AlarmHistory, and registerRoutesWithServer maps URLs onto methods of a
 * controller built around each request and response. Reads go through loadTable or loadItem with
 * one of the column maps, and translateData reshapes every row into JSON with links for its
 * division, cardholder, instruction, history and allowed commands. Writes append history rows,
 * raise the row's updateCookie and emit on a shared subject. Long polls on the updates route
 * return rows above a given cookie, or wait on that subject until a write produces some.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import android.database.sqlite.SQLiteDatabase
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.AsyncURLRequest
import com.mellarel.security.commandcentremobile.demoSite.ColumnType
import com.mellarel.security.commandcentremobile.demoSite.EntityApiController
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer
import java.util.Date
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject
import rx.Observable
import rx.Subscription
import rx.subjects.PublishSubject

class AlarmsController(request: RouteRequest, response: RouteResponse) : EntityApiController(request, response) {

    companion object {

        /**
         * Lives in the companion, so it is shared by every controller instance; a write handled by
         * one request wakes the long polls held by others.
         */
        private val sUpdatesSubject = PublishSubject.create<Unit>()

        /**
         * HTML bound into the instructionHtml column of seeded alarm 4 and later served unchanged
         * by instructionWithId.
         */
        private val CONTROLLER_OFFLINE_INSTRUCTION_TEXT =
                ("<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\" /><title>Untitled document" +
                "</title><style type=\"text/css\"><!--li.st1, span.st1{    font-family: Arial Unicode MS;    font-size: 10." +
                "7px;color: #0000ff;}li.st2, span.st2{    font-family: Arial Unicode MS;    font-size: 10.7px;color: #0000" +
                "00;}--></style></head><body><div style=\"text-indent:0.0px;\"><span class=\"st1\"><b>Controller Offline</b><" +
                "/span></div><ul><li type=\"disc\"  class=\"st2\"><span class=\"st2\">Open the controller cabinet</span></li><" +
                "li type=\"disc\"  class=\"st2\"><span class=\"st2\">Check the Red LED on the controller is on</span></li><li " +
                "type=\"disc\"  class=\"st2\"><span class=\"st2\">Check the ethernet cable is plugged in</span></li><li type=" +
                "\"disc\"  class=\"st2\"><span class=\"st2\">Otherwise, phone IT on +44 020 7946 0999</span></li></ul><div><s" +
                "pan class=\"st2\"></span></div><div style=\"text-indent:0.0px;\"></div></body></html>")

        /**
         * Column names and types used when listing alarms; each key must match a column created in
         * setupDatabase.
         */
        private val sSummaryColumnInfo = HashMap<String, ColumnType>()
        init {
            sSummaryColumnInfo.put("id", ColumnType.INT)
            sSummaryColumnInfo.put("updateCookie", ColumnType.INT)

            sSummaryColumnInfo.put("time", ColumnType.STRING)
            sSummaryColumnInfo.put("message", ColumnType.STRING)
            sSummaryColumnInfo.put("sourceName", ColumnType.STRING)
            sSummaryColumnInfo.put("type", ColumnType.STRING)
            sSummaryColumnInfo.put("priority", ColumnType.INT)
            sSummaryColumnInfo.put("state", ColumnType.STRING)
            sSummaryColumnInfo.put("active", ColumnType.BOOL)
            sSummaryColumnInfo.put("escalated", ColumnType.BOOL)
            sSummaryColumnInfo.put("divisionId", ColumnType.INT)
            sSummaryColumnInfo.put("notePresets", ColumnType.STRING)
        }

        /**
         * Copies the summary map when this initializer runs, so it must stay below the init block
         * that fills sSummaryColumnInfo; moved above it, the copy would start empty and lose those
         * columns.
         */
        private val sDetailedColumnInfo = HashMap<String, ColumnType>(sSummaryColumnInfo)
        init {
            sDetailedColumnInfo.put("details", ColumnType.STRING)
            sDetailedColumnInfo.put("cardholderId", ColumnType.INT)
            sDetailedColumnInfo.put("instructionHtml", ColumnType.STRING)
        }

        /**
         * Lets code that writes to Alarms directly wake waiting long polls, as updateAlarmState
         * does.
         */
        fun notifyDatabaseUpdated() {
            sUpdatesSubject.onNext(Unit)
        }

        fun setupDatabase(db: SQLiteDatabase) {
            // The INSERT statements below pass values by position, so they follow this exact
            // column order.
            db.execSQL("CREATE TABLE Alarms(id INTEGER PRIMARY KEY AUTOINCREMENT, divisionId INTEGER, time TEXT, "+
                    "message TEXT, sourceName TEXT, type TEXT, priority INTEGER, state TEXT, active INTEGER, escalated "+
                    "INTEGER, details TEXT, cardholderId INTEGER, instructionHtml TEXT, notePresets TEXT, updateCookie INTEGER)")
            // Every seeded alarm shares this one timestamp and starts with updateCookie 1.
            val now = Util.stringFromDate(Date())
            db.execSQL("INSERT INTO Alarms VALUES(" +
                    "1, 1, ?, 'Operator logon failed for Demo Server', 'Demo Server', 'Operator Logon Failed', 3, 'unacknowledged', " +
                    "0, 0, " +
                    "'This device is no longer enrolled in Command Centre', " +
                    "NULL, NULL, NULL, 1)", arrayOf(now))

            db.execSQL("INSERT INTO Alarms VALUES(" +
                    "2, 1, ?, 'Operator logon failed for Demo Server', 'Demo Server', 'Operator Logon Failed', 3, 'unacknowledged', " +
                    "0, 0, " +
                    "'This device is no longer enrolled in Command Centre', " +
                    "NULL, NULL, NULL, 1)", arrayOf(now))

            db.execSQL("INSERT INTO Alarms VALUES(" +
                    "3, 1, ?, 'Operator logon failed for Demo Server', 'Demo Server', 'Operator Logon Failed', 3, 'unacknowledged', " +
                    "0, 0, " +
                    "'This device is no longer enrolled in Command Centre', " +
                    "NULL, NULL, NULL, 1)", arrayOf(now))

            // Bound parameters carry the HTML and the comma-separated note presets, which
            // translateData later splits into a four-item list.
            db.execSQL("INSERT INTO Alarms VALUES(" +
                    "4, 1, ?, " +
                    "'Controller \"Annex Controller\" Offline.', " +
                    "'Annex Controller', " +
                    "'Controller Offline', " +
                    "6, 'unacknowledged', 1, 0, NULL, " +
                    "NULL, " +
                    "?, " +                     // instructionHtml
                    "?, 1)",                    // notePresets
                    arrayOf(now, CONTROLLER_OFFLINE_INSTRUCTION_TEXT,"Cabinet is OK,LED is OK,Ethernet Cable is OK,Phoned IT"))

            db.execSQL("INSERT INTO Alarms VALUES(" +
                    "5, 1, ?, 'Lobby Front Door open too long.', 'Lobby Front Door', 'Door Open Too Long', 8, " +
                    "'unacknowledged', 0, 1, NULL, NULL, " +
                    " NULL, NULL, 1)", arrayOf(now))

            db.execSQL("INSERT INTO Alarms VALUES(" +
                    "6, 1, ?, 'Martin, Ian was denied access into Lobby Side Door Access Zone through Lobby Side Door. Reason: no zone privilege.', " +
                    "'Side Door', 'Access Denied', 3, 'unacknowledged', 0, 0, NULL, 5, " +
                    "NULL, NULL, 1)", arrayOf(now))

            db.execSQL("INSERT INTO Alarms VALUES(" +
                    "7, 1, ?, 'Lobby Rear Door is not locked.', 'Lobby Rear Door', 'Door Not Locked', 5, 'unacknowledged', 0, 0, " +
                    "NULL, NULL, NULL, NULL, 1)", arrayOf(now))

            // Starts empty; rows are added only by addCommentToAlarmIfPresent.
            db.execSQL("CREATE TABLE AlarmHistory(id INTEGER PRIMARY KEY AUTOINCREMENT, alarmId INTEGER, time TEXT, "+
                    "action TEXT, comment TEXT, operatorName TEXT)")
        }

        fun teardownDatabase(db: SQLiteDatabase) {
            // IF EXISTS keeps this from failing when setup never ran.
            db.execSQL("DROP TABLE IF EXISTS Alarms")
            db.execSQL("DROP TABLE IF EXISTS AlarmHistory")
        }

        fun registerRoutesWithServer(server: RoutingHttpServer) {
            // Named routes are resolved by the server to the controller methods with those names;
            // routes with a String argument receive the :id path segment.
            server.get("/api/alarms",         AlarmsController::class.java, "get")
            server.get("/api/alarms/config",  AlarmsController::class.java, "config")
            // The lambda reads the pos query parameter, which may be absent, and hands it to
            // updateSincePos.
            server.get("/api/alarms/updates", AlarmsController::class.java) { controller, parameters ->
                controller.updateSincePos(parameters["pos"])
            }
            server.get ("/api/alarms/:id",              AlarmsController::class.java, "getWithId",         String::class.java)
            server.get ("/api/alarms/:id/instruction",  AlarmsController::class.java, "instructionWithId", String::class.java)

            server.post("/api/alarms/:id/view",         AlarmsController::class.java, "viewWithId",    String::class.java)
            server.post("/api/alarms/:id/comment",      AlarmsController::class.java, "commentWithId",  String::class.java)
            server.post("/api/alarms/:id/acknowledge",  AlarmsController::class.java, "acknowledgeWithId", String::class.java)
            server.post("/api/alarms/:id/process",      AlarmsController::class.java, "processWithId", String::class.java)

            // Carries no :id, so the target alarms come from the hrefs array in the body.
            server.post("/api/alarms/batch",            AlarmsController::class.java, "batch")
        }
    }

    override fun getDetailedColumnInfo(): HashMap<String, ColumnType> = sDetailedColumnInfo

    override fun getSummaryColumnInfo(): HashMap<String, ColumnType> = sSummaryColumnInfo

    /**
     * Exposed as an Observable, so callers can subscribe but cannot emit.
     */
    override fun getUpdatesSubject(): Observable<Unit> = sUpdatesSubject

    override fun getTable(): String {
        return "Alarms"
    }

    override fun baseUrl(): String {
        return "/api/alarms"
    }

    /**
     * Returns the priority table, note presets and divisions link as a JSON string. The url() call
     * is a Kotlin template that is filled in before the backticks are turned into quotes.
     */
    fun config(): Any {
        // Backticks stand in for double quotes and are replaced before returning
        val migrationFileString = """{
    `priorities`: [
        { `number`: 0, `name`: `Not an Event`, `color`: { `red`: 0, `green`: 0, `blue`: 0 } },
        { `number`: 1, `name`: `Message Only`, `color`: { `red`: 0, `green`: 0, `blue`: 0 } },
        { `number`: 2, `name`: `Very Low Priority`, `color`: { `red`: 128, `green`: 64, `blue`: 64 } },
        { `number`: 3, `name`: `Low Priority`, `color`: { `red`: 128, `green`: 32, `blue`: 32 } },
        { `number`: 4, `name`: `Medium Low Priority`, `color`: { `red`: 192, `green`: 32, `blue`: 32 } },
        { `number`: 5, `name`: `Medium Priority`, `color`: { `red`: 192, `green`: 64, `blue`: 32 } },
        { `number`: 6, `name`: `Medium High Priority`, `color`: { `red`: 255, `green`: 192, `blue`: 0 } },
        { `number`: 7, `name`: `High Priority`, `color`: { `red`: 255, `green`: 128, `blue`: 0 } },
        { `number`: 8, `name`: `Very High Priority`, `color`: { `red`: 255, `green`: 64, `blue`: 0 } },
        { `number`: 9, `name`: `Critical Priority`, `color`: { `red`: 255, `green`: 0, `blue`: 0 } }
    ],
    `notePresets`: [
        `False alarm`,
        `Equipment fault`,
        `Security sent to investigate`,
        `Staff error`,
        `No apparent reason`,
        `Other`
    ],
    `divisions`: {
        `href`: `${url("/api/divisions")}`
    }
}"""
     return migrationFileString.replace('`', '"')
    }

    /**
     * Lists unprocessed alarms and returns an updates link whose pos is the highest updateCookie
     * seen, so the client's next poll returns only later changes.
     */
    override fun get(): Any {

        // Captured and raised by the row callback below. With the seed data every cookie is 1, so
        // the link is /updates?pos=1.
        var maxAlarmUpdateCookie = 0
        val getAlarmsSQLString =
                "state <> 'processed'"  // Don't include processed alarms

        // First load the lists of summaries
        val summaries = Util.listToJSON(
                loadTable(
                        "alarms",
                        baseUrl(),
                        getSummaryColumnInfo(),
                        getAlarmsSQLString,
                        arrayOf(),
                        {
                            translateData(it)
                            // Read here after translateData has run, since translateData adds keys
                            // but does not touch updateCookie.
                            val updateCookie = it["updateCookie"] as Int
                            if (updateCookie > maxAlarmUpdateCookie) {
                                maxAlarmUpdateCookie = updateCookie
                            }
                        }
                ))

        val pagedDictionaryFormat =
                ("{\n"+
                "    `alarms` : %s,\n"+
                "    `updates` : { `href` : `%s` }\n"+
                "}")

        // The summaries are formatted into the template first, and the backticks are replaced
        // afterwards.
        return String.format(
                pagedDictionaryFormat,
                summaries,
                selfUrl("/updates?pos=" + maxAlarmUpdateCookie)).replace('`', '"')
    }

    /**
     * Serves an alarm's raw instruction HTML as text/html, returning an empty body when the row or
     * the value is missing.
     */
    fun instructionWithId(id: String): Any {

        val detailedData =
                loadItem (id,
                    "Alarms",
                    dictionary("instructionHtml", ColumnType.STRING),
                    null)

        mResponse.setHeader("Content-Type", "text/html")
        return detailedData?.get("instructionHtml") ?: ""
    }

    /**
     * Accepts the view command without changing any data.
     */
    fun viewWithId(@Suppress("UNUSED_PARAMETER") id: String): Any?
    { return null }

    fun commentWithId(id: String): Any? {
        addCommentToAlarmIfPresent(id, "comment", jsonObjectFromRequestBody())
        return null
    }

    /**
     * The history row is written before the state change, because updateAlarmState wakes long
     * polls that reload history in translateData; with the steps reversed, the pushed update could
     * lack this comment.
     */
    fun acknowledgeWithId(id: String): Any? {
        addCommentToAlarmIfPresent(id, "acknowledge", jsonObjectFromRequestBody())
        updateAlarmState(id, "acknowledged")
        return null
    }

    /**
     * Once processed, the alarm drops out of get(), but it still appears once in updates because
     * updateSincePos does not filter by state.
     */
    fun processWithId(id: String): Any? {
        addCommentToAlarmIfPresent(id, "process", jsonObjectFromRequestBody())
        updateAlarmState(id, "processed")
        return null
    }

/// Batch route for actions on multiple records

    fun batch(): Any? {
        // Re-posts comment and time to each listed command link and ignores the results.
        val body = jsonObjectFromRequestBody() ?: throw FatalError("No JSON body passed to batch?")
        // Generate a POST for each URL and throw away the response...

        val hrefs = HashMap<String, Any>()
        if (body.has("comment")) {
            hrefs["comment"] = body.optString("comment")
        }
        if (body.has("time")) {
            hrefs["time"] = body.optString("time")
        }

        // A missing hrefs array makes the batch a no-op that still returns null.
        val hrefArray = body.optJSONArray("hrefs")
        if (hrefArray != null) {
            // Links from other controllers or hosts are skipped, so a batch can only reach this
            // controller's own alarm routes.
            val alarmsPrefix = selfUrl("/")
            var i=0
            val length=hrefArray.length()
            while(i < length) {
                val url=hrefArray.optString(i)
                // Only alarm command links handed out by this controller are followed
                if (!url.startsWith(alarmsPrefix)) {
                    i++
                    continue
                }

                val parameters = Util.mapToJSON(hrefs)
                Util.ParameterAssert(parameters)
                // The request is fire-and-forget: success is ignored and failures are only
                // printed, so the batch reply does not wait on or reflect these posts.
                AsyncURLRequest.create(url, "POST", parameters)
                        .subscribe({},{it.printStackTrace()})

                i++
            }
        }
        return null
    }

    /**
     * Returns changed alarms with a next link, or returns null and holds the response open until
     * changes arrive. An empty or missing pos means 0; a pos that is not an integer makes toInt
     * throw.
     */
    fun updateSincePos(pos: String?): String? {

        var nextUpdateCookie = if (Util.isNullOrEmpty(pos)) 0 else pos!!.toInt()
        // No state filter here, so an alarm that has just been processed is still reported once.
        // Example: every row has cookie 1 and alarm 4 is acknowledged, so it gets cookie 2; pos=1
        // then returns alarm 4 and next pos=2.
        val changedRecords =
                loadTable(
                        "Alarms",
                        baseUrl(),
                        getDetailedColumnInfo(),
                        "updateCookie > ?",
                        arrayOf(nextUpdateCookie.toString()),
                        {
                            translateData(it)
                            val updateCookie = it["updateCookie"] as Int
                            if (updateCookie > nextUpdateCookie) {
                                nextUpdateCookie = updateCookie
                            }
                            it.remove("updates")
                            it.remove("updateCookie")
                        }
                )

        // Only the first call on a response takes this path to park; later calls from the
        // subscription see isAsynchronous and return null.
        if (changedRecords.isEmpty()) {
            // A retry that still finds nothing keeps waiting on the first long poll's response.
            if (mResponse.isAsynchronous) return null
            var subscription: Subscription? = null
            // Each emission re-runs the whole query with the original pos on this same controller.
            subscription =
                    AlarmsController.sUpdatesSubject.subscribe (
                            {
                                // Reenter the query to see if we have updates...
                                val updateString = updateSincePos(pos)
                                // A null result means the re-entered call found nothing and
                                // returned early, so the subscription stays open for the next
                                // emission.
                                if (Util.isNullOrEmpty(updateString)) {
                                    return@subscribe // ...or wait for next update
                                }

                                // Unsubscribe before responding
                                subscription?.unsubscribe()
                                // A string that will not parse as JSON becomes a FatalError after
                                // the stack trace is printed.
                                val updateJSON = try {
                                    JSONObject(updateString!!)
                                } catch (e:JSONException) {
                                    e.printStackTrace();
                                    throw FatalError(e.localizedMessage ?: e.toString(), e)
                                }

                                // Pass updates on to the waiting connection
                                mResponse.respond(updateJSON)
                            }
                    )

            // Keep the subscription with the response
            mResponse.addSubscription(subscription)
            // And tell the server we'll get back to it
            mResponse.setWillRespondAsynchronously()
            // Null here means no body is sent now; the subscription responds later.
            return null
        }

        // Example: pos=1 and one row with cookie 2 give next href /updates?pos=2 and an updates
        // array holding that row.
        return "{ \"next\" : { \"href\" : \"${selfUrl("/updates?pos=$nextUpdateCookie")}\" }, " +
                "\"updates\" :" + Util.listToJSON(changedRecords) + "}"
    }

    /**
     * Turns raw columns into nested link objects and adds history and command links. It runs once
     * per row from both get and updateSincePos, so each row also costs one history query and
     * possibly one cardholder query.
     */
    override fun translateData(item: MutableMap<String, Any?>) {

        // Concatenating with an empty string yields the id as text for URLs and the history
        // query's parameter.
        val id = "" + item["id"]
        // A divisionId of 0 or less yields no division link.
        transform(item, "divisionId", "division") {
            if (it as Int > 0) dictionary("href", url("/api/divisions/$it")) else null
        }

        // An empty source name becomes null rather than an object with an empty name.
        transform(item, "sourceName", "source") {
            if ((it as String).length > 0) {
                dictionary("name", it)
            } else {
                null
            }
        }

        // Only a cardholderId other than 0 triggers a Cardholders lookup, which returns just the
        // id and name columns.
        transform(item, "cardholderId", "cardholder") {
            if (it as Int == 0)
                null
            else {
                val cardholderColumns = HashMap<String, ColumnType>()
                cardholderColumns["id"] = ColumnType.INT
                cardholderColumns["firstName"] = ColumnType.STRING
                cardholderColumns["lastName"] = ColumnType.STRING
                loadItem(it,
                        "Cardholders",
                        "/api/cardholders",
                        cardholderColumns, null)
            }
        }

        // Replaces the stored HTML with a link to the instruction route, keeping large HTML out of
        // list and update payloads.
        transform(item, "instructionHtml", "instruction") {
            dictionary("href", selfUrl("/$id/instruction"))
        }

        transform(item, "notePresets", "notePresets") {
            // The seed data stores the presets as one comma-separated string; the client reads
            // an array.
            if (it is Collection<*>) it.toList() else it.toString().split(",")
        }

        val historyColumns = HashMap<String, ColumnType>()
        historyColumns["time"] = ColumnType.STRING
        historyColumns["action"] = ColumnType.STRING
        historyColumns["comment"] = ColumnType.STRING
        historyColumns["operatorName"] = ColumnType.STRING
        // Loads only this alarm's rows, matching on alarmId and reshaping operatorName into an
        // operator object with a name.
        item["history"] =
                loadTable("AlarmHistory",
                        baseUrl(),
                        historyColumns,
                        "alarmId = ?",
                        arrayOf(id)) {
                    transform(it, "operatorName", "operator") { name ->
                        HashMap<String, Any?>().apply { put("name", name) }
                    }
                }

        // Commands
        item["view"] = dictionary("href", selfUrl("/$id/view"))
        item["comment"] = dictionary("href", selfUrl("/$id/comment"))

        // Only an alarm already in the "acknowledged" state loses both acknowledge links; any
        // other state, processed included, keeps them.
        if (item["state"] != "acknowledged") {
            item["acknowledgeWithComment"] = dictionary("href", selfUrl("/$id/acknowledge"))
            item["acknowledge"] = dictionary("href", selfUrl("/$id/acknowledge"))
        }

        // Only inactive alarms can be processed
        if (!(item["active"] as Boolean)) {
            // Seeded alarm 4 has active 1, so it gets no process links; every other seeded alarm
            // has active 0 and gets them.
            item["processWithComment"] = dictionary("href", selfUrl("/$id/process"))
            item["process"] = dictionary("href", selfUrl("/$id/process"))
        }
    }

    /**
     * Does nothing when the body is null or carries no time. A missing comment is stored as an
     * empty string, and the operator name is fixed.
     */
    private fun addCommentToAlarmIfPresent(id: String, action: String, body: JSONObject?) {
        if (body != null) {

            // optString returns an empty string for a missing key, which the empty checks below
            // treat the same as an empty value.
            var comment = body.optString("comment")
            val time = body.optString("time")

            // History is only recorded when a time is given
            if (!Util.isNullOrEmpty(time)) {

                if (Util.isNullOrEmpty(comment)) {
                    comment = ""
                }

                val operatorName = "Demo Operator";
                val commentParameters = arrayOf(id, time, action, comment, operatorName)

                dbExec("INSERT into AlarmHistory (alarmId, time, action, comment, operatorName) " +
                        "values (?, ?, ?, ?, ?)", *commentParameters)
            }
        }
    }

    /**
     * Sets the cookie to one more than the table's current maximum, so the row sorts after every
     * cookie any client has seen; then it emits to wake waiting long polls.
     */
    private fun updateAlarmState(id: String, newState: String) {

        // Example: with every row at cookie 1, the updated row becomes 2, and a poll holding pos=1
        // picks it up.
        dbExec("update Alarms set updateCookie = (select max(updateCookie) from Alarms)+1, "
            + "state = ? where id = ?", newState, id)

        AlarmsController.sUpdatesSubject.onNext(Unit)
    }
}

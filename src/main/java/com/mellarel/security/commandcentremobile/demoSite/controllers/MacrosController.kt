/*
 * Serves a demo macro API over a SQLite Macros table seeded with four macros, and runs each macro
 * by id against the Alarms table or the demo host. The companion creates and seeds the table,
 * registers routes by handler method name, and holds the column maps and an update subject.
 * runWithId inserts or updates Alarms rows with a bumped updateCookie and then calls
 * AlarmsController.notifyDatabaseUpdated, except on its early returns. translateData moves a
 * macro's optional prompt into its run command and adds the updates link.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import android.database.sqlite.SQLiteDatabase
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.ColumnType
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.demoSite.EntityApiController
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer
import java.util.Date
import rx.Observable
import rx.subjects.PublishSubject

class MacrosController(request: RouteRequest, response: RouteResponse) : EntityApiController(request, response) {

    companion object {
        /**
         * Only the detailed map lists prompt. The detailed map is a copy of this one, so adding
         * prompt there does not leak into summaries.
         */
        private val sSummaryColumnInfo = HashMap<String, ColumnType>()
        private val sDetailedColumnInfo: HashMap<String, ColumnType>
        private val sUpdatesSubject = PublishSubject.create<Unit>()

        init {
            sSummaryColumnInfo.put("id", ColumnType.INT)
            sSummaryColumnInfo.put("name", ColumnType.STRING)
            sSummaryColumnInfo.put("status", ColumnType.STRING)

            sDetailedColumnInfo = HashMap(sSummaryColumnInfo)
            sDetailedColumnInfo.put("prompt", ColumnType.STRING)
            sDetailedColumnInfo.put("updateCookie", ColumnType.INT)
        }

        fun setupDatabase(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE Macros(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "divisionId INTEGER, " +
                    "name TEXT, " +
                    "status TEXT, " +
                    "prompt TEXT, " +
                    "updateCookie INTEGER" +
                ")")
            // The ids 1, 2, 3 and 10 are the only ones runWithId accepts. Status is stored as text
            // here, and the first three macros have a NULL prompt.
            db.execSQL("INSERT INTO Macros VALUES(1, 1, 'A. Generate Operator Logon Failed Alarm', 'Not scheduled.', NULL, 1)")
            db.execSQL("INSERT INTO Macros VALUES(2, 1, 'B. Activate Sirens', 'Not scheduled.', NULL, 1)")
            db.execSQL("INSERT INTO Macros VALUES(3, 1, 'C. Deactivate Sirens', 'Not scheduled.', NULL, 1)")
            // translateData moves this prompt onto the run command, so clients see the warning
            // before running the reset.
            db.execSQL("INSERT INTO Macros VALUES(10, 1, 'Z. Reset Demo Database', 'Not scheduled.', 'This will disconnect the client from the demo server. You need to log off and log back in after resetting the database.', 1)")
        }

        fun teardownDatabase(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS Macros")
        }

        /**
         * Handler names are strings, so renaming runWithId breaks the route without a compile
         * error.
         */
        fun registerRoutesWithServer(server: RoutingHttpServer) {
            server.get("/api/macros", MacrosController::class.java, "get")
            server.get("/api/macros/:id", MacrosController::class.java, "getWithId", String::class.java)
            server.get("/api/macros/:id/updates", MacrosController::class.java, { controller, parameters -> controller.updatesWithId(parameters["id"], parameters["pos"]) })

            // commands
            server.post("/api/macros/:id/run", MacrosController::class.java, "runWithId", String::class.java)
        }


        /**
         * This HTML is bound into the instructionHtml column of the siren alarm that macro 2
         * inserts. It tells the operator to run the Deactivate Sirens macro, which is id 3.
         */
        private val DEACTIVATES_SIRENS_INSTRUCTION_TEXT =
                "<html>\n" +
                "<head>\n" +
                "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\" />\n" +
                "<title>Untitled document</title>\n" +
                "<style type=\"text/css\">\n" +
                "<!--\n" +
                "li.st1, span.st1\n" +
                "{\n" +
                "    font-family: Arial Unicode MS;\n" +
                "    font-size: 16.0px;\n" +
                "color: #ff0000;\n" +
                "}\n" +
                "li.st2, span.st2\n" +
                "{\n" +
                "    font-family: Arial Unicode MS;\n" +
                "    font-size: 10.7px;\n" +
                "color: #000000;\n" +
                "}\n" +
                "li.st3, span.st3\n" +
                "{\n" +
                "    font-family: Arial Unicode MS;\n" +
                "    font-size: 10.7px;\n" +
                "color: #0080ff;\n" +
                "}\n" +
                "-->\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<div style=\"text-indent:0.0px;\"><span class=\"st1\"><i><b>Demo Alarm Instruction</b></i></span></div>\n" +
                "<ul>\n" +
                "<li type=\"disc\"  class=\"st2\"><span class=\"st2\">Go to \"</span><span class=\"st3\">Macros</span><span class=\"st2\">\"</span></li>\n" +
                "<li type=\"disc\"  class=\"st2\"><span class=\"st2\">Select the \"</span><span class=\"st3\">Deactivate Sirens</span><span class=\"st2\">\" macro</span></li>\n" +
                "<li type=\"disc\"  class=\"st2\"><span class=\"st2\">Select \"</span><span class=\"st3\">Run</span><span class=\"st2\">\"</span></li>\n" +
                "<li type=\"disc\"  class=\"st2\"><span class=\"st2\">You will now be able to process this alarm</span></li>\n" +
                "</ul><div><span class=\"st2\"></span></div>\n" +
                "<div style=\"text-indent:0.0px;\"></div></body>\n" +
                "</html>"
    }

    override fun baseUrl() = "/api/macros"
    override fun getTable() = "Macros"
    override fun getDetailedColumnInfo() = sDetailedColumnInfo
    override fun getSummaryColumnInfo() = sSummaryColumnInfo
    override fun getUpdatesSubject(): Observable<Unit> = sUpdatesSubject

    /**
     * id has to parse as an integer, otherwise toInt throws NumberFormatException. A number other
     * than 1, 2, 3 or 10 throws FatalError.
     */
    fun runWithId(id: String): String? {
        when (id.toInt()) {
            // The alarm is written with priority 3, state unacknowledged, active 0 and the current
            // time formatted by Util.stringFromDate. Its updateCookie is one past the highest in
            // Alarms.
            1 ->
                // Generate an operator logon failed alarm.
                dbExec("" +
                        "INSERT INTO Alarms " +
                        "(updateCookie, time, message, sourceName, type, priority, state, active, divisionId, details)" +
                        "VALUES(" +
                            "(select max(updateCookie) from Alarms)+1, " +
                            "?, " +
                            "'Operator logon failed for Demo Server', " +
                            "'Demo Server', " +
                            "'Operator Logon Failed', " +
                            "3, " +
                            "'unacknowledged', " +
                            "0, " +
                            "1, " +
                            "'This device is no longer enrolled in Command Centre'" +
                        ")",
                        Util.stringFromDate(Date()))
            // Only one live siren alarm is kept. If an active, unprocessed Main Atrium Fire Siren
            // alarm already exists, the macro returns null without inserting or notifying. use
            // closes the cursor after checking for a first row.
            2 -> {
                if (!dbQuery("select `message` " +
                        "from Alarms " +
                        "where sourceName = 'Main Atrium Fire Siren' and active = 1 and state <> 'processed'")
                        .use { it.moveToFirst() }) {
                    // The new alarm is active with priority 9, and the instruction HTML is passed
                    // as a bound parameter rather than spliced into the SQL.
                    dbExec("" +
                            "INSERT INTO Alarms " +
                            "(updateCookie, time, message, sourceName, type, priority, state, active, divisionId, details, instructionHtml)" +
                            "VALUES(" +
                                "(select max(updateCookie) from Alarms)+1, " +
                                "?, " +
                                "'Main Atrium Fire Siren has changed state to: On.', " +
                                "'Main Atrium Fire Siren', " +
                                "'Output On', " +
                                "9, " +
                                "'unacknowledged', " +
                                "1, " +
                                "1, " +
                                "NULL, " +
                                "?" +
                            ")",
                            Util.stringFromDate(Date()),
                            DEACTIVATES_SIRENS_INSTRUCTION_TEXT)
                } else {
                    return null
                }
            }
            // Clears active on every priority 9 alarm, which includes the siren alarm that macro 2
            // inserts. It also bumps their updateCookie so the change is reported.
            3 ->
                dbExec("" +
                        "UPDATE Alarms " +
                        "set updateCookie = (select max(updateCookie) from Alarms)+1, " +
                        "active = 0 " +
                        "where priority = 9")
            10 -> {
                // Reset the Demo Site.

                DemoSiteHost.sharedHost().stopServer()
                // The order matters: the server is stopped before the database is deleted and then
                // rebuilt.
                DemoSiteHost.sharedHost().deleteDatabase()
                DemoSiteHost.sharedHost().createOrUpgradeDatabase()
                // Returns without calling AlarmsController.notifyDatabaseUpdated.
                return null
            }
            else -> throw FatalError("unexpected macro id")
        }
        // Reached only by macros 1 and 3, and by macro 2 when it inserted an alarm.
        AlarmsController.notifyDatabaseUpdated()
        return null
    }

    /**
     * A macro with a non-null prompt has it removed from the item and attached to run, so clients
     * see it on the command. Macros without a prompt get a plain href. For example, macro 10
     * yields commands.run with href and prompt, while macro 1 yields only href.
     */
    override fun translateData(item: MutableMap<String, Any?>) {
        val id = item.get("id").toString()
        val run = dictionary("href", selfUrl("/$id/run"))

        val prompt = item["prompt"] as? String
        if (prompt != null) {
            item.remove("prompt")
            run.put("prompt", prompt)
        }

        item["commands"] = dictionary("run", run)

        // Add the link for `updates`
        item["updates"] = dictionary("href", selfUrl("/$id/updates"))
    }
}

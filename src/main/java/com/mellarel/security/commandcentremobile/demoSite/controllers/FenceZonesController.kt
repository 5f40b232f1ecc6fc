/*
 * Serves a demo fence-zone API backed by a SQLite FenceZones table, where each zone's state is
 * stored as an integer bit mask described by StatusMask. The companion creates and seeds the table
 * and registers GET and POST routes by handler method name. It also holds the column maps and an
 * update subject that every controller instance shares. Each POST command rewrites the status with
 * an SQL bit expression, bumps updateCookie and emits on the subject. On reads, translateData
 * turns the stored mask into readable text and adds the updates and command links.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import android.database.sqlite.SQLiteDatabase
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.ColumnType
import com.mellarel.security.commandcentremobile.demoSite.EntityApiController
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer
import java.util.EnumSet
import rx.Observable
import rx.subjects.PublishSubject

class FenceZonesController(request: RouteRequest, response: RouteResponse) : EntityApiController(request, response) {
    // Fence zone status flags.
    enum class StatusMask(val value: Int) {
        // Fence is off, and low voltage (low feel).
        OffLVMask(0),
        // Fence is on.
        On(1 shl 0),
        // Fence is high voltage.
        HV(1 shl 1),
        // Shunt override is enabled.
        Shunted(1 shl 2),
        // A user is overriding the fence state.
        Overridden(1 shl 8),
        // Fence is on and high voltage.
        HVMask(On.value or HV.value),
        // Initial status of a new fence zone.
        Default(HVMask.value);

        companion object {
            /**
             * Adds every member that shares at least one bit with i, so combined members come back
             * too. For example, 3 yields On, HV, HVMask and Default. OffLVMask is 0, so it can
             * never match.
             */
            fun parse(i: Int): EnumSet<StatusMask> {
                val states = EnumSet.noneOf(StatusMask::class.java)
                StatusMask.values().forEach { if ((i and it.value) != 0) states.add(it) }
                return states
            }

            /**
             * ORs the member values together, so {On, Overridden} gives 1 or 256 = 257.
             */
            fun toInt(set: Set<StatusMask>): Int {
                var ret = 0
                set.forEach { ret = ret or it.value }
                return ret
            }
        }
    }


    companion object {
        /**
         * Summary columns are id, name and status. The detailed map is copied from this one in
         * init, so adding updateCookie to the copy leaves the summary map unchanged.
         */
        private val sSummaryColumnInfo = HashMap<String, ColumnType>()
        private val sDetailedColumnInfo: HashMap<String, ColumnType>

        /**
         * It lives in the companion, so a command handled by one controller instance reaches
         * subscribers that got the Observable through any other instance's getUpdatesSubject.
         */
        private val sUpdatesSubject = PublishSubject.create<Unit>()

        init {
            sSummaryColumnInfo.put("id", ColumnType.INT)
            sSummaryColumnInfo.put("name", ColumnType.STRING)
            sSummaryColumnInfo.put("status", ColumnType.STRING)

            sDetailedColumnInfo = HashMap(sSummaryColumnInfo)
            sDetailedColumnInfo.put("updateCookie", ColumnType.INT)
        }

        fun setupDatabase(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE FenceZones(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "divisionId INTEGER, " +
                    "name TEXT, " +
                    "status INTEGER, " +
                    "updateCookie INTEGER" +
                    ")")
            // The status is bound as a parameter. Default is 3 (On plus HV), so the seeded zone
            // starts on and at high voltage, with updateCookie 1.
            db.execSQL("INSERT INTO FenceZones VALUES(1, 1, 'Perimeter Fence', ?, 1)", arrayOf<Any>(StatusMask.Default.value))
        }

        fun teardownDatabase(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS FenceZones")
        }

        /**
         * Routes name their handler methods as strings, so renaming onWithId or the other handlers
         * breaks dispatch without a compile error.
         */
        fun registerRoutesWithServer(server: RoutingHttpServer) {
            server.get("/api/fence_zones", FenceZonesController::class.java, "get")
            server.get("/api/fence_zones/:id", FenceZonesController::class.java, "getWithId", String::class.java)
            // The updates route uses a lambda so it can pass both the id path parameter and the
            // pos parameter.
            server.get("/api/fence_zones/:id/updates", FenceZonesController::class.java, { controller, parameters -> controller.updatesWithId(parameters["id"], parameters["pos"]) })

            // commands
            server.post("/api/fence_zones/:id/on", FenceZonesController::class.java, "onWithId", String::class.java)
            server.post("/api/fence_zones/:id/off", FenceZonesController::class.java, "offWithId", String::class.java)
            server.post("/api/fence_zones/:id/shunt", FenceZonesController::class.java, "shuntWithId", String::class.java)
            server.post("/api/fence_zones/:id/unshunt", FenceZonesController::class.java, "unshuntWithId", String::class.java)
            server.post("/api/fence_zones/:id/highVoltage", FenceZonesController::class.java, "highVoltageWithId", String::class.java)
            server.post("/api/fence_zones/:id/lowFeel", FenceZonesController::class.java, "lowFeelWithId", String::class.java)
            server.post("/api/fence_zones/:id/cancel", FenceZonesController::class.java, "cancelOverrideWithId", String::class.java)
        }
    }

    override fun baseUrl() = "/api/fence_zones"
    override fun getTable() = "FenceZones"
    override fun getDetailedColumnInfo() = sDetailedColumnInfo
    override fun getSummaryColumnInfo() = sSummaryColumnInfo
    override fun getUpdatesSubject(): Observable<Unit> = sUpdatesSubject


    /**
     * Every command first sets the Overridden bit (256) and then sets or clears one flag. For
     * example, off applied to status 3 gives (3 | 256) & ~1 = 258.
     */
    fun onWithId(id: String) = overrideWithId(id, "(status | ${StatusMask.Overridden.value}) | ${StatusMask.On.value}")

    fun offWithId(id: String) = overrideWithId(id, "(status | ${StatusMask.Overridden.value}) & ~${StatusMask.On.value}")

    fun shuntWithId(id: String) = overrideWithId(id, "(status | ${StatusMask.Overridden.value}) | ${StatusMask.Shunted.value}")

    fun unshuntWithId(id: String) = overrideWithId(id, "(status | ${StatusMask.Overridden.value}) & ~${StatusMask.Shunted.value}")

    fun highVoltageWithId(id: String) = overrideWithId(id, "(status | ${StatusMask.Overridden.value}) | ${StatusMask.HV.value}")

    fun lowFeelWithId(id: String) = overrideWithId(id, "(status | ${StatusMask.Overridden.value}) & ~${StatusMask.HV.value}")

    /**
     * Writes the literal 3, which clears Overridden and Shunted and restores on and high voltage
     * whatever the earlier state was.
     */
    fun cancelOverrideWithId(id: String) = overrideWithId(id, StatusMask.HVMask.value.toString())

    /**
     * statusSql is placed into the SQL text while only id is bound, so it has to be one of the
     * fixed expressions built by the commands above.
     */
    private fun overrideWithId(id: String, statusSql: String): Any? = run {
        // Update fence with given ID.
        dbExec("update FenceZones set updateCookie = (select max(updateCookie) from FenceZones)+1, status = (${statusSql}) where id = ?", id)

        // Trigger an update.
        sUpdatesSubject.onNext(Unit)
        // No body: the command is answered 204
        null
    }

    /**
     * status arrives here as a string, matching its STRING column type. It is parsed back into the
     * mask before being replaced with text.
     */
    override fun translateData(item: MutableMap<String, Any?>) {
        val id = item.get("id").toString()
        val statusMask = StatusMask.parse((item["status"] as String).toInt())
        item["status"] = stringFromFenceZoneStatus(statusMask)

        // Add the link for `updates`
        item["updates"] = dictionary("href", selfUrl("/$id/updates"))

        // Each command link points at one of the POST routes registered in the companion.
        val commands = HashMap<String, Any?>()

        val baseUrlWithId = "/$id/"
        commands["on"] = dictionary("href", selfUrl(baseUrlWithId + "on"))
        commands["off"] = dictionary("href", selfUrl(baseUrlWithId + "off"))
        commands["shunt"] = dictionary("href", selfUrl(baseUrlWithId + "shunt"))
        commands["unshunt"] = dictionary("href", selfUrl(baseUrlWithId + "unshunt"))
        commands["highVoltage"] = dictionary("href", selfUrl(baseUrlWithId + "highVoltage"))
        commands["lowFeel"] = dictionary("href", selfUrl(baseUrlWithId + "lowFeel"))
        commands["cancel"] = dictionary("href", selfUrl(baseUrlWithId + "cancel"))
        item["commands"] = commands
    }

    /**
     * A shunt hides all other flags. Otherwise the text is On or Off and HV or LF joined with " -
     * ", then the override note, then a voltage only when the fence is on. For example, status 257
     * gives On, LF, the override note and the 0.9 kV voltage.
     */
    private fun stringFromFenceZoneStatus(status: EnumSet<StatusMask>): String {
        if (status.contains(StatusMask.Shunted)) {
            return "A shunt override is in effect."
        }

        var fenceFeelString = Util.joinString(listOf(
                if (status.contains(StatusMask.On)) "On" else "Off",
                if (status.contains(StatusMask.HV)) "HV" else "LF"),
                " - ")

        if (status.contains(StatusMask.Overridden)) {
            fenceFeelString += " Overridden. "
        }

        if (status.contains(StatusMask.On)) {
            fenceFeelString += if (status.contains(StatusMask.HV)) {
                "  Voltage: 8.1 kV."
            } else {
                "  Voltage: 0.9 kV."
            }
        }

        return fenceFeelString
    }
}

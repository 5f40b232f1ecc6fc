/*
 * Serves a demo "Doors" resource over the routing HTTP server, backed by an SQLite table that
 * setupDatabase creates and seeds. registerRoutesWithServer maps the list, detail, updates and
 * open routes onto controller methods; each route names the controller class rather than an
 * instance. translateData rewrites each row before it is returned, turning the status bits into
 * text and adding an updates link, an embedded access zone and, for some doors, command links.
 * Writes bump updateCookie and emit on a subject held in the companion object, which is shared by
 * every controller and handed to the base class through getUpdatesSubject.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import android.database.sqlite.SQLiteDatabase

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.ColumnType
import com.mellarel.security.commandcentremobile.demoSite.EntityApiController
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer

import java.util.ArrayList
import java.util.EnumSet
import java.util.HashMap
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.subjects.PublishSubject

class DoorsController(request: RouteRequest, response: RouteResponse) : EntityApiController(request, response) {

    /**
     * Status bits as stored in the integer status column. Default and ClosedLockedSecureMask are
     * both 0, so parse never returns them and toInt adds nothing for them.
     */
    enum class StatusMask(val value: Int) {
        Default(0),

        ClosedLockedSecureMask(0x00),
        Open(0x01),
        Unlocked(0x02),
        FreeAccess(0x04);

        companion object {

            /**
             * Collects each flag whose bit is set in i; for example, 3 gives {Open, Unlocked} and
             * 0 gives an empty set.
             */
            fun parse(i: Int): EnumSet<StatusMask>
            {
                val result = EnumSet.noneOf(StatusMask::class.java)

                values().forEach {
                    if ((i and it.value) != 0) {
                        result.add(it)
                    }
                }

                return result
            }

            /**
             * ORs the bits together; for example, {Open, FreeAccess} gives 1 or 4 = 5.
             */
            fun toInt(set: Set<StatusMask>): Int
            {
                var result = 0

                set.forEach {
                    result = result or it.value
                }

                return result
            }
        }
    }

    override fun getTable() = "Doors"
    override fun baseUrl(): String = "/api/doors"

    override fun getSummaryColumnInfo() = sSummaryColumnInfo
    override fun getDetailedColumnInfo() = sDetailedColumnInfo
    override fun getUpdatesSubject(): Observable<Unit> = sUpdatesSubject

    /**
     * Returns null in every case, and a null id changes nothing.
     */
    fun open(id: String?): Any?
    {
        if (id == null) {
            return null
        }

        // 3 = Open | Unlocked
        val query = "update Doors set updateCookie = (select max(updateCookie) from Doors)+1, status = (status | 3) where id = ?"
        // The new updateCookie is the table-wide maximum plus one, so this row now holds the
        // highest cookie. OR with 3 sets Open and Unlocked and keeps FreeAccess, so status 4
        // becomes 7.
        dbExec(query, id)

        notifyDatabaseUpdated()

        // Reset the door status after 5 seconds
        Observable
            .timer(5, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance())
            .subscribe {
                // AND with ~3 clears only Open and Unlocked, so 7 returns to 4. Each call to open
                // starts its own timer, and none is cancelled, so an earlier timer can relock a
                // door opened again within 5 seconds.
                val query2 = "update Doors set updateCookie = (select max(updateCookie) from Doors)+1, status = (status & ~3) where id = ?"
                dbExec(query2, id)

                notifyDatabaseUpdated()
            }

        return null
    }

    /**
     * The status value must be a String holding an integer; otherwise the cast or toInt throws.
     */
    override fun translateData(item: MutableMap<String, Any?>) {
        val id = "${item["id"]}"
        val status = item["status"] as String
        val statusMask = StatusMask.parse(status.toInt())

        item["status"] = stringFromDoorStatus(statusMask)

        item["updates"] = dictionary(
                "href", selfUrl("/$id/updates"))

        // These are assigned inside the transform block and read afterwards to decide whether the
        // zone commands are added.
        var entryAccessZoneId = 0
        var entryAccessDoorId = 0

        transform(item, "entryAccessZoneId", "entryAccessZone") {
            entryAccessZoneId = it as Int
            // A zero or negative zone id yields null before the count query runs, so the count
            // stays 0 and no commands are added.
            if (entryAccessZoneId <= 0) {
                return@transform null
            }

            // This counts the doors that share this zone. With the seeded data, zone 4 holds doors
            // 4 and 5 and gives 2, while zone 1 gives 1.
            var cursor = dbQuery("SELECT count(id) FROM Doors WHERE entryAccessZoneId = ?", "$entryAccessZoneId")

            if (cursor.moveToFirst()) {
                entryAccessDoorId = cursor.getInt(0)
            }
            cursor.close()

            val dictionary = dictionary("id", ColumnType.STRING)
            dictionary.put("name", ColumnType.STRING)

            loadItem(it, "AccessZones", "/api/access_zones", dictionary, null)
        }

        val commands = dictionary("open", dictionary("href", selfUrl("/$id/open")))

        // The commands map, including "open", is placed in the item only when this door is the
        // single door in its zone.
        if (entryAccessDoorId == 1 && entryAccessZoneId != 0) {
            val url = "/api/access_zones/$entryAccessZoneId/"

            // Each "Until" command points at the same href as its plain counterpart.
            commands.put("free", dictionary("href", url("${url}free")))
            commands.put("freeUntil", dictionary("href", url("${url}free")))

            commands.put("freePin", dictionary("href", url("${url}freePin")))
            commands.put("freePinUntil", dictionary("href", url("${url}freePin")))

            commands.put("secure", dictionary("href", url("${url}secure")))
            commands.put("secureUntil", dictionary("href", url("${url}secure")))

            commands.put("securePin", dictionary("href", url("${url}securePin")))
            commands.put("securePinUntil", dictionary("href", url("${url}securePin")))

            commands.put("codeOnly", dictionary("href", url("${url}codeOnly")))
            commands.put("codeOnlyUntil", dictionary("href", url("${url}codeOnly")))

            commands.put("codeOnlyPin", dictionary("href", url("${url}codeOnlyPin")))
            commands.put("codeOnlyPinUntil", dictionary("href", url("${url}codeOnlyPin")))

            commands.put("dualAuth", dictionary("href", url("${url}dualAuth")))
            commands.put("dualAuthUntil", dictionary("href", url("${url}dualAuth")))

            commands.put("dualAuthPin", dictionary("href", url("${url}dualAuthPin")))
            commands.put("dualAuthPinUntil", dictionary("href", url("${url}dualAuthPin")))

            commands.put("cancel", dictionary("href", url("${url}cancel")))

            item.put("commands", commands)
        }
    }

    companion object {
        private val sSummaryColumnInfo: HashMap<String, ColumnType> =
                hashMapOf("id" to ColumnType.INT, "name" to ColumnType.STRING, "status" to ColumnType.STRING)

        /**
         * This copies the summary map, so the added detail columns do not leak into the summary
         * columns.
         */
        private val sDetailedColumnInfo = HashMap(sSummaryColumnInfo).apply {
            put("updateCookie", ColumnType.INT)
            put("entryAccessZoneId", ColumnType.INT)
        }

        /**
         * Each of the three flags picks one of two words. For example, status 1 gives Open, Locked
         * and Secure Access, joined with ", " and followed by a period.
         */
        private fun stringFromDoorStatus(status: EnumSet<StatusMask>): String {
            val list = ArrayList<String>()
            list.add(if (status.contains(StatusMask.Open)) "Open" else "Closed")
            list.add(if (status.contains(StatusMask.Unlocked)) "Unlocked" else "Locked")
            list.add(if (status.contains(StatusMask.FreeAccess)) "Free Access" else "Secure Access")

            return Util.joinString(list, ", ") + "."
        }

        /**
         * Because this lives in the companion object, one subject serves all controller instances.
         */
        private val sUpdatesSubject = PublishSubject.create<Unit>()

        fun notifyDatabaseUpdated() {
            sUpdatesSubject.onNext(Unit)
        }

        fun setupDatabase(db: SQLiteDatabase) {
            val query = "CREATE TABLE Doors(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "divisionId INTEGER, " +
                    "name TEXT, " +
                    "entryAccessZoneId INTEGER, " +
                    "status INTEGER, " +
                    "updateCookie INTEGER)"
            db.execSQL(query)

            // Every seeded door starts with status 0 and updateCookie 1. Doors 4 and 5 share
            // access zone 4.
            db.execSQL("INSERT INTO Doors VALUES(1, 1, 'Lobby Front Door', 1, ?, 1)", arrayOf(StatusMask.Default.value))
            db.execSQL("INSERT INTO Doors VALUES(2, 1, 'Lobby Side Door', 2, ?, 1)", arrayOf(StatusMask.Default.value))
            db.execSQL("INSERT INTO Doors VALUES(3, 1, 'Lobby Rear Door', 3, ?, 1)", arrayOf(StatusMask.Default.value))
            db.execSQL("INSERT INTO Doors VALUES(4, 1, 'Office Front Door', 4, ?, 1)", arrayOf(StatusMask.Default.value))
            db.execSQL("INSERT INTO Doors VALUES(5, 1, 'Office Stairwell Door', 4, ?, 1)", arrayOf(StatusMask.Default.value))
        }

        fun teardownDatabase(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS Doors")
        }

        fun registerRoutesWithServer(server: RoutingHttpServer) {
            server.get("/api/doors", DoorsController::class.java, "get")
            server.get("/api/doors/:id", DoorsController::class.java, "getWithId", String::class.java)
            // Passes the id path parameter and the pos parameter on to the base class's
            // updatesWithId.
            server.get("/api/doors/:id/updates", DoorsController::class.java, { controller, params -> controller.updatesWithId(params["id"], params["pos"]) })
            server.post("/api/doors/:id/open", DoorsController::class.java, { controller, params -> controller.open(params["id"]) })
        }
    }
}

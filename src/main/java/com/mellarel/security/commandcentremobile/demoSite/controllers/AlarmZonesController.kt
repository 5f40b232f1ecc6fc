/*
 * Serves a demo REST API over the AlarmZones SQLite table on top of EntityApiController, which is
 * driven by the column maps, table name and base URL given here. setupDatabase must create and
 * seed the table before any route is hit, and teardownDatabase drops it. registerRoutesWithServer
 * maps list, item and updates reads plus five POST commands to this controller's methods. Each
 * command rewrites a zone's status and signals the companion's PublishSubject, which every
 * controller instance shares.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import android.database.sqlite.SQLiteDatabase

import com.mellarel.security.commandcentremobile.demoSite.ColumnType
import com.mellarel.security.commandcentremobile.demoSite.EntityApiController
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer

import rx.Observable
import rx.subjects.PublishSubject

public class AlarmZonesController(request: RouteRequest, response: RouteResponse) : EntityApiController(request, response) {

	override fun getDetailedColumnInfo(): HashMap<String, ColumnType> {
		return sDetailedColumnInfo
	}

	override fun getSummaryColumnInfo(): HashMap<String, ColumnType> {
		return sSummaryColumnInfo
	}

	/**
	 * Returns the companion-level subject, so listeners from any request see signals fired by any
	 * other request's command.
	 */
	override fun getUpdatesSubject(): Observable<Unit> {
		return sUpdatesSubject
	}

	public fun armWithId(id: String): Any? {
		return overrideWithId(id, "Armed.")
	}

	public fun disarmWithId(id: String): Any? {
		return overrideWithId(id, "Disarmed.")
	}

	public fun user1WithId(id: String): Any? {
		return overrideWithId(id, "User 1.")
	}

	public fun user2WithId(id: String): Any? {
		return overrideWithId(id, "User 2.")
	}

	/**
	 * Writes the same "Disarmed." text as disarmWithId, so a cancelled zone is stored exactly like
	 * a disarmed one.
	 */
	public fun cancelOverrideWithId(id: String): Any? {
		return overrideWithId(id, "Disarmed.")
	}

	// Bumps the update cookie past the table's highest so update listeners pick up the new status
	private fun overrideWithId(id: String, statusText: String): Any? {
		// The new cookie is the table-wide maximum plus one, not this row's cookie plus one. With
		// both seeded rows at 1, arming zone 2 gives it cookie 2, and a later command on zone 1
		// gives it 3. Status and id are bound as parameters.
		dbExec("update AlarmZones set updateCookie = (select max(updateCookie) from AlarmZones)+1, status = ? where id = ?", statusText, id)
		// Fired only after the write, so a listener that re-reads the table on this signal sees
		// the new status.
		sUpdatesSubject.onNext(Unit)
		return null
	}

	/**
	 * Adds links built from the row's id: an updates link and one href per command, with paths
	 * matching the POST routes below. For id 2, "arm" points at selfUrl("/2/arm").
	 */
	protected override fun translateData(item: MutableMap<String, Any?>) {
		val id = "${item["id"]}"

		item.put("updates", dictionary("href", selfUrl("/$id/updates")))

		// The display names ("Armed", "User1") differ from the status strings the commands store
		// ("Armed.", "User 1.").
		item.put("commands", hashMapOf(
			"arm" to dictionary("href", selfUrl("/$id/" + "arm")).apply { put("name", "Armed") },
			"disarm" to dictionary("href", selfUrl("/$id/" + "disarm")).apply { put("name", "Disarmed") },
			"user1" to dictionary("href", selfUrl("/$id/" + "user1")).apply { put("name", "User1") },
			"user2" to dictionary("href", selfUrl("/$id/" + "user2")).apply { put("name", "User2") },
			"cancel" to dictionary("href", selfUrl("/$id/" + "cancel")).apply { put("name", "Cancel Override") }
		))
	}

	override fun baseUrl(): String {
		return "/api/alarm_zones"
	}

	override fun getTable(): String {
		return "AlarmZones"
	}

	companion object {
		/**
		 * Summary lists expose id, name and status; the divisionId column is never exposed.
		 */
		private val sSummaryColumnInfo = HashMap<String, ColumnType>()
		private val sDetailedColumnInfo: HashMap<String, ColumnType>
		private val sUpdatesSubject = PublishSubject.create<Unit>()

		init {
			sSummaryColumnInfo.put("id", ColumnType.INT)
			sSummaryColumnInfo.put("name", ColumnType.STRING)
			sSummaryColumnInfo.put("status", ColumnType.STRING)

			// Copied before adding updateCookie, so only detailed responses carry the cookie and
			// summaries stay unchanged.
			sDetailedColumnInfo = HashMap(sSummaryColumnInfo)

			sDetailedColumnInfo.put("updateCookie", ColumnType.INT)
		}

		public fun setupDatabase(db: SQLiteDatabase) {
			db.execSQL("CREATE TABLE AlarmZones(id INTEGER PRIMARY KEY AUTOINCREMENT, divisionId INTEGER, name TEXT, status TEXT, updateCookie INTEGER)")

			db.execSQL("INSERT INTO AlarmZones VALUES(1, 1, 'Level 1 Alarm Zone', 'Disarmed.', 1)")
			db.execSQL("INSERT INTO AlarmZones VALUES(2, 1, 'Level 2 Alarm Zone', 'Disarmed.', 1)")
		}

		public fun teardownDatabase(db: SQLiteDatabase) {
			db.execSQL("DROP TABLE IF EXISTS AlarmZones")
		}

		public fun registerRoutesWithServer(server: RoutingHttpServer) {
			server.get("/api/alarm_zones", AlarmZonesController::class.java,"get")
			server.get("/api/alarm_zones/:id", AlarmZonesController::class.java,"getWithId", String::class.java)

			// Uses a lambda rather than a method name, because it passes both the id path value
			// and the pos parameter, either of which may be null here.
			server.get("/api/alarm_zones/:id/updates", AlarmZonesController::class.java, { controller : AlarmZonesController, parameters: Map<String, String> -> controller.updatesWithId(parameters["id"], parameters["pos"]) })

			server.post("/api/alarm_zones/:id/arm", AlarmZonesController::class.java, "armWithId", String::class.java)
			server.post("/api/alarm_zones/:id/disarm", AlarmZonesController::class.java, "disarmWithId", String::class.java)
			server.post("/api/alarm_zones/:id/user1", AlarmZonesController::class.java, "user1WithId", String::class.java)
			server.post("/api/alarm_zones/:id/user2", AlarmZonesController::class.java, "user2WithId", String::class.java)
			server.post("/api/alarm_zones/:id/cancel", AlarmZonesController::class.java, "cancelOverrideWithId", String::class.java)
		}
	}
}

/*
 * Serves a demo REST API over the Divisions table, a tree linked by parentId, on top of
 * EntityApiController. translateData replaces each row's parentId with a link to the parent
 * division. get wraps the loaded list in a results object. Only list and item GET routes are
 * registered, and nothing here emits on the updates subject.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import android.database.sqlite.SQLiteDatabase

import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.ColumnType
import com.mellarel.security.commandcentremobile.demoSite.EntityApiController
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer
import com.mellarel.security.commandcentremobile.demoSite.transform

import rx.Observable
import rx.subjects.PublishSubject

public class DivisionsController(request: RouteRequest, response: RouteResponse) : EntityApiController(request, response) {
	override fun getDetailedColumnInfo(): HashMap<String, ColumnType> {
		return sDetailedColumnInfo
	}

	override fun getSummaryColumnInfo(): HashMap<String, ColumnType> {
		return sSummaryColumnInfo
	}

	override fun getUpdatesSubject(): Observable<Unit> {
		return sUpdatesSubject
	}

	protected override fun translateData(item: MutableMap<String, Any?>) {
		// A non-positive parentId marks a root division, which gets no parent link
		item.transform("parentId", "parent") { parentId: Any ->
			val intValue = parentId as Int
			if (intValue > 0) dictionary("href", selfUrl("/$intValue")) else null
		}
	}

	override fun get(): Any {
		// Builds the JSON by string concatenation around Util.listToJSON, giving { "results" :
		// [...] }. Rows load with summary columns and the request's parameters, and each row
		// passes through translateData.
		return "{ \"results\" : " + Util.listToJSON(loadTable(getTable(), baseUrl(), getSummaryColumnInfo(), mRequest.parameters, ::translateData)) + "}"
	}

	override fun baseUrl(): String {
		return "/api/divisions"
	}

	override fun getTable(): String {
		return "Divisions"
	}

	companion object {
		private val sSummaryColumnInfo = HashMap<String, ColumnType>()
		private val sDetailedColumnInfo: HashMap<String, ColumnType>
		private val sUpdatesSubject = PublishSubject.create<Unit>()

		init {
			sSummaryColumnInfo.put("id", ColumnType.INT)
			sSummaryColumnInfo.put("name", ColumnType.STRING)
			sSummaryColumnInfo.put("parentId", ColumnType.INT)

			// Here the detailed set matches the summary set exactly.
			sDetailedColumnInfo = HashMap(sSummaryColumnInfo)
		}

		public fun setupDatabase(db: SQLiteDatabase) {
			db.execSQL("CREATE TABLE Divisions(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, parentId INTEGER)")

			// Seeds a three-level tree: 1 is the root, 2 is its child, and 3 and 4 are both
			// children of 2.
			db.execSQL("INSERT INTO Divisions VALUES(1, 'Root Division', -1)")
			db.execSQL("INSERT INTO Divisions VALUES(2, 'Child Division', 1)")
			db.execSQL("INSERT INTO Divisions VALUES(3, 'Grandchild A Division', 2)")
			db.execSQL("INSERT INTO Divisions VALUES(4, 'Grandchild B Division', 2)")
		}

		public fun teardownDatabase(db: SQLiteDatabase) {
			db.execSQL("DROP TABLE IF EXISTS Divisions")
		}

		public fun registerRoutesWithServer(server: RoutingHttpServer) {
			server.get("/api/divisions", DivisionsController::class.java,"get")
			server.get("/api/divisions/:id", DivisionsController::class.java,"getWithId", String::class.java)
		}
	}
}

/*
 * Runs the simulated site as one shared host object that owns an HTTP server and a SQLite
 * database. startServer stores the context, then builds the server, registers every controller's
 * routes and starts it. It then reopens the database. query, exec, insert and update pass their
 * calls to that open database. They throw FatalError until startServer or createOrUpgradeDatabase
 * has opened it with a context set. stopServer drops only the server and leaves the database open.
 */
package com.mellarel.security.commandcentremobile.demoSite

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.controllers.AccessZonesController
import com.mellarel.security.commandcentremobile.demoSite.controllers.AlarmZonesController
import com.mellarel.security.commandcentremobile.demoSite.controllers.AlarmsController
import com.mellarel.security.commandcentremobile.demoSite.controllers.CardholdersController
import com.mellarel.security.commandcentremobile.demoSite.controllers.DivisionsController
import com.mellarel.security.commandcentremobile.demoSite.controllers.DoorsController
import com.mellarel.security.commandcentremobile.demoSite.controllers.FenceZonesController
import com.mellarel.security.commandcentremobile.demoSite.controllers.MacrosController
import com.mellarel.security.commandcentremobile.demoSite.controllers.SessionController
import com.mellarel.security.commandcentremobile.demoSite.controllers.SubscriptionsController
import com.mellarel.security.commandcentremobile.demoSite.controllers.TagboardsController
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer

//----------------------------------------------------------------------------------------------
// DemoSiteHost
//

/** DemoSiteHost a live representation of the server and database for the simulated site. */
class DemoSiteHost {

    // PRIVATE INSTANCE PROPERTIES

    // The database for storing all the data for the simum site
    private var mDatabase: SQLiteDatabase? = null

    // The http server instance to support the API
    private var mServer: RoutingHttpServer? = null

    // PROPERTIES

    // The context used to lanuch the server. Used to acess local file system for storage of database
    // etc
    var context: Context? = null
        /**
         * Only startServer assigns this, so deleteDatabase and createOrUpgradeDatabase do nothing
         * until the server has been started once.
         */
        private set

    fun startServer(context: Context, port: Int) {
        this.context = context
        // A server already running is kept as is, so a later call with a different port still
        // serves on the first port.
        if (this.mServer == null) {
            val server = RoutingHttpServer(port)
            // Routes are registered before start so the server never receives a request without
            // its handlers in place.
            setupRoutesWithServer(server)
            server.start()
            this.mServer = server
        }
        // This runs even when the server already existed, so every startServer call closes and
        // reopens the database.
        createOrUpgradeDatabase()
    }

    fun stopServer() {
        // Clearing the field after kill lets the next startServer build and start a new server
        // instead of reusing the killed one.
        mServer?.kill()
        mServer = null

    }

    fun query(sql: String, vararg parameters: String): Cursor {
        Util.ParameterAssert(sql)

        // A null database throws here instead of returning an empty cursor.
        return (mDatabase ?: throw FatalError("Can't do SQL on DemoSiteHost before creating database"))
            .rawQuery(sql, parameters)
    }

    fun exec(sql: String, vararg parameters: Any) {
        Util.ParameterAssert(sql)

        // execSQL returns Unit, which is never null, so the elvis throws only when no database is
        // open; insert and update below follow the same rule.
        mDatabase
            ?.execSQL(sql, parameters)
            ?: throw FatalError("Can't do SQL on DemoSiteHost before creating database")
    }

    fun insert(table: String, columnHack: String, contentValues: ContentValues) {
        mDatabase
            ?.insert(table, columnHack, contentValues)
            ?: throw FatalError("Can't do SQL on DemoSiteHost before creating database")
    }

    fun update(table: String, contentValues: ContentValues, where: String, whereArgs: Array<String>) {
        mDatabase
            ?.update(table, contentValues, where, whereArgs)
            ?: throw FatalError("Can't do SQL on DemoSiteHost before creating database")
    }

    fun deleteDatabase() {
        // With no context yet this is a no-op.
        context?.let { DemoDatabase(it).delete() }
    }

    fun createOrUpgradeDatabase() {
        // Without a context this returns silently and leaves any existing database open.
        val context = this.context ?: return
        mDatabase?.close()
        // The field is nulled before reopening so that, if opening throws, callers get FatalError
        // rather than a closed handle.
        mDatabase = null
        mDatabase = DemoDatabase(context).writableDatabase
        Util.ParameterAssert(mDatabase, "db not set")
    }

    // PLUMBING

    private fun setupRoutesWithServer(server: RoutingHttpServer) {
        Util.ParameterAssert(server)

        AccessZonesController.registerRoutesWithServer(server)
        AlarmsController.registerRoutesWithServer(server)
        AlarmZonesController.registerRoutesWithServer(server)
        CardholdersController.registerRoutesWithServer(server)
        TagboardsController.registerRoutesWithServer(server)
        DivisionsController.registerRoutesWithServer(server)
        DoorsController.registerRoutesWithServer(server)
        FenceZonesController.registerRoutesWithServer(server)
        MacrosController.registerRoutesWithServer(server)
        SessionController.registerRoutesWithServer(server)
        SubscriptionsController.registerRoutesWithServer(server)
    }

    // SINGLETON
    companion object {
        @JvmStatic
        private var sHost: DemoSiteHost? = null
        @JvmStatic
        val keyStoreAlias = "DemoSiteHost.DEMO_CLIENT_ALIAS"

        /**
         * The first call creates the host and caches it in sHost; every later call returns that
         * same instance.
         */
        fun sharedHost(): DemoSiteHost {
            // The value is copied to a local so Kotlin can smart-cast it, which it cannot do for
            // the mutable sHost property.
            var host = sHost
            if (host == null) {
                host = DemoSiteHost()
                sHost = host
            }
            return host
        }
    }
}

/*
 * Builds the demo site's SQLite database from each controller's setupDatabase and rebuilds it when
 * the stored schema version differs from DATABASE_VERSION. SQLiteOpenHelper calls onCreate for a
 * new file, and onUpgrade or onDowngrade on a version mismatch. Both mismatch paths tear every
 * controller's tables down and recreate them, so stored demo data is discarded.
 */
package com.mellarel.security.commandcentremobile.demoSite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.controllers.AccessZonesController
import com.mellarel.security.commandcentremobile.demoSite.controllers.AlarmZonesController
import com.mellarel.security.commandcentremobile.demoSite.controllers.AlarmsController
import com.mellarel.security.commandcentremobile.demoSite.controllers.CardholdersController
import com.mellarel.security.commandcentremobile.demoSite.controllers.DivisionsController
import com.mellarel.security.commandcentremobile.demoSite.controllers.DoorsController
import com.mellarel.security.commandcentremobile.demoSite.controllers.FenceZonesController
import com.mellarel.security.commandcentremobile.demoSite.controllers.MacrosController
import com.mellarel.security.commandcentremobile.demoSite.controllers.TagboardsController

/**
 * Database initialisation class.
 */
class DemoDatabase(private val mContext: Context) : SQLiteOpenHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Removes the database file through the context, so the next open through a helper runs
     * onCreate again.
     */
    fun delete() {
        mContext.deleteDatabase(DATABASE_NAME)
    }

    override fun onCreate(db: SQLiteDatabase) {
        Util.ParameterAssert(db)


        // The explicit BEGIN and COMMIT group all nine controllers' table setup into one
        // transaction.
        db.execSQL("BEGIN")
        AlarmsController.setupDatabase(db)
        AlarmZonesController.setupDatabase(db)
        AccessZonesController.setupDatabase(db)
        TagboardsController.setupDatabase(db)
        CardholdersController.setupDatabase(db)
        DivisionsController.setupDatabase(db)
        DoorsController.setupDatabase(db)
        FenceZonesController.setupDatabase(db)
        MacrosController.setupDatabase(db)
        db.execSQL("COMMIT")


        db.setVersion(DATABASE_VERSION)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drops each controller's tables in the same order they are created, then rebuilds them
        // through onCreate.
        AlarmsController.teardownDatabase(db)
        AlarmZonesController.teardownDatabase(db)
        AccessZonesController.teardownDatabase(db)
        TagboardsController.teardownDatabase(db)
        CardholdersController.teardownDatabase(db)
        DivisionsController.teardownDatabase(db)
        DoorsController.teardownDatabase(db)
        FenceZonesController.teardownDatabase(db)
        MacrosController.teardownDatabase(db)
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    companion object {

        private const val DATABASE_NAME = "demoSiteData.db"
        /**
         * Raising this number makes existing installs rebuild the database on their next open.
         */
        private const val DATABASE_VERSION = 13
    }
}

/*
 * Opens the SQLite file for a numbered id under the app's database directory. It serves the
 * Database interface's updates, queries and transactions through one handle that lives until
 * close. Construction loads the file at once. If the stored schema version differs from
 * CURRENT_DB_VERSION, the file is deleted and rebuilt with a fixed set of tables, so no old rows
 * carry over.
 */
package com.mellarel.security.commandcentremobile.services

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Util
import java.io.File
import org.slf4j.LoggerFactory
import rx.functions.Action1

class DefaultDatabase (private val mApplicationContext: Context, id: Int) : Database, AutoCloseable {

    private val mDatabase: SQLiteDatabase

    init {
        // For example, id 3 gives the file name "db3.db".
        val dbFile = String.format("db%d.db", id)
        mDatabase = loadDatabase(dbFile)
    }

    private fun loadDatabase(fileName: String): SQLiteDatabase {
        val path = Util.getDatabaseDirectory(mApplicationContext)

        val dbFile = File(path, fileName)

        val db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
            ?: throw FatalError("Cannot open or create SQLite Database!")

        // A newly created file reports version 0, so the first run also takes this path. Any
        // existing file at another version loses all its rows, including queued requests, settings
        // and the session.
        if (db.version != CURRENT_DB_VERSION) {
            // version mismatch: recreate the database from scratch
            db.close()
            if (!dbFile.delete()) {
                LOG.error("Unable to delete the database file")
            }
            val dbOpened = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
                ?: throw FatalError("Cannot create SQLite database")
            setUpDatabase(dbOpened)
            return dbOpened
        }
        return db
    }

    override fun close() {
        mDatabase.close()
    }

    /**
     * Creates the tables between BEGIN and COMMIT. The version is written only after COMMIT, so if
     * any CREATE throws, the version stays mismatched and the next open rebuilds the database
     * again.
     */
    private fun setUpDatabase(db: SQLiteDatabase) {
        db.execSQL("BEGIN")
        db.execSQL("CREATE TABLE RequestQueue(ID INTEGER PRIMARY KEY AUTOINCREMENT, Url TEXT, Method TEXT, Body TEXT)")
        db.execSQL("CREATE TABLE AlarmFilters(Operator TEXT, Type INTEGER, Config TEXT)")
        db.execSQL("CREATE TABLE CardholderSearchFilter(Operator TEXT, Type INTEGER, Key TEXT)")
        db.execSQL("CREATE TABLE Settings(Operator TEXT, Key TEXT, Value TEXT)")
        // With this index, each operator can have only one row per Key. A plain INSERT of a
        // duplicate pair fails.
        db.execSQL("CREATE UNIQUE INDEX SettingsUniqueOperatorKey ON Settings(Operator, Key)")
        db.execSQL("CREATE TABLE Session(Token TEXT, TokenIssueTime INTEGER, TokenRefreshUrl TEXT, LockSeconds INTEGER, " +
                " UnlockPasswordUrl TEXT, UnlockUsercodeUrl TEXT, UnlockAllowBiometric INTEGER," +
                " OperatorLink TEXT, OperatorFirstName TEXT, OperatorLastName TEXT)")
        db.execSQL("COMMIT")
        db.version = CURRENT_DB_VERSION
    }

    override fun executeUpdate(sql: String, vararg bindArgs: Any?) {
        // The vararg arrives as an array, and each element fills one "?" placeholder in order.
        mDatabase.execSQL(sql, bindArgs)
    }

    /**
     * The caller owns the returned Cursor and must close it.
     */
    override fun executeQuery(sql: String, vararg bindArgs: String): Cursor =
        mDatabase.rawQuery(sql, bindArgs)

    /**
     * Commits only when the action returns normally and the transaction still reports
     * shouldCommit. Otherwise endTransaction rolls back. An exception from the action still
     * propagates after the rollback.
     */
    override fun inTransaction(action: Action1<Database.Transaction>) {
        mDatabase.beginTransaction()
        val transaction = Database.Transaction()
        try {
            action.call(transaction)

            if (transaction.shouldCommit()) {
                mDatabase.setTransactionSuccessful()
            }
        } finally {
            mDatabase.endTransaction()
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DefaultDatabase::class.java)
        /**
         * Raising this number wipes and rebuilds every existing database the next time it is
         * opened.
         */
        private const val CURRENT_DB_VERSION = 10
    }
}

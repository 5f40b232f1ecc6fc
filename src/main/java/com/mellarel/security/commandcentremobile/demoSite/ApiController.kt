/*
 * Base for demo-site API controllers that read rows from the shared DemoSiteHost database and
 * return each row as an ordered map of column name to typed value. loadTable and loadItem run a
 * SELECT and pass each cursor row to loadResultSet. That method converts the requested columns,
 * adds an href built from the request's Host header, and runs the caller's modifier last. The
 * search overload turns request parameters into a bound WHERE clause before calling the plain
 * loadTable.
 */
package com.mellarel.security.commandcentremobile.demoSite

import android.database.Cursor
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject

/**
 * A simple data abstraction class for database-backed resources
 */
abstract class ApiController
/**
 * Constructs a new controller with the given request data.
 */
constructor(
        /**
         * Gets the current request.
         *
         * @return The current request.
         */
        protected var mRequest: RouteRequest,
        /**
         * Gets the response.
         *
         * @return The response.
         */
        protected var mResponse: RouteResponse) {

    // Set once at construction; every database call below dereferences it with !!, so a null
    // shared host fails at the first query.
    private var mHost: DemoSiteHost? = null

    init {
        mHost = DemoSiteHost.sharedHost()
    }

    protected fun loadItem(id: Any, table: String, columns: Map<String, ColumnType>, modifier: ((MutableMap<String, Any?>) -> Unit)? = null): Map<String, Any?>? {
        return this.loadItem(id, table, null, columns, modifier)
    }

    // Returns only the first matching row, or null when none matches. The id is written into the
    // SQL text itself, and the protected overload passes a null base, so its href comes from
    // selfUrl.
    fun loadItem(id: Any, table: String, base: String?, columns: Map<String, ColumnType>, modifier: ((MutableMap<String, Any?>) -> Unit)? = null): Map<String, Any?>? {
        return mHost!!.query("SELECT * FROM $table WHERE id = $id").use { cursor ->
            if (cursor.moveToNext()) {
                loadResultSet(cursor, columns, base, modifier)
            } else {
                null
            }
        }
    }

    // A null or empty where adds no WHERE clause, and a null parameters array binds nothing; rows
    // are converted in cursor order.
    protected fun loadTable(table: String, base: String, columns: Map<String, ColumnType>, where: String? = null, parameters: Array<String>? = null, modifier: ((MutableMap<String, Any?>) -> Unit)? = null): List<Map<String, Any?>> {
        val clause = if (where != null && where.isNotEmpty()) " WHERE $where" else ""

        val result = ArrayList<Map<String, Any?>>()

        mHost!!.query("SELECT * FROM $table$clause", *parameters ?: arrayOf()).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(loadResultSet(cursor, columns, base, modifier))
            }
        }
        return result
    }

    protected fun loadTable(table: String, base: String, column: Map<String, ColumnType>, search: Map<*, *>, modifier: ((MutableMap<String, Any?>) -> Unit)?): List<Map<String, Any?>> {
        var clause = ""
        var params: Array<String> = arrayOf()
        // The search map is only tested for emptiness; the conditions come from the request's
        // parameters, joined with AND in the order that map yields its keys.
        if (!Util.isNullOrEmpty(search)) {
            val paramList = ArrayList<String>()
            for (key in mRequest.parameters.keys) {
                val strKey = key as String
                var param = mRequest.parameters[strKey]!!
                try {
                    param = URLDecoder.decode(param, "UTF-8").trim { it <= ' ' }
                } catch (e: UnsupportedEncodingException) {
                    throw FatalError("UTF-8 encoding unsupported!", e)
                }

                // Checked after decoding, so these two keys never add a condition, and skipping
                // here keeps an AND from being appended for them.
                if (strKey == "fields" || strKey == "top") {
                    continue
                }
                if (clause.isNotEmpty()) {
                    clause += " AND "
                }

                // Matching ignores case, but the quoted column keeps the key as sent. Example:
                // division=1,2 then state=open gives `divisionId` IN (?,?) AND `state` = ? with
                // parameters 1, 2, open.
                when (strKey.lowercase()) {
                    "division" -> {
                        // The client sends a comma list of division ids
                        val divisionIds = param.split(",")
                        clause += "`divisionId` IN (" + divisionIds.joinToString(",") { "?" } + ")"
                        paramList.addAll(divisionIds)
                    }
                    "name" -> {
                        clause += quoteIdentifier(strKey) + " LIKE ?"
                        paramList.add("%%%%" + param + "%%")
                    }
                    else -> {
                        clause += quoteIdentifier(strKey) + " = ?"
                        paramList.add(param)
                    }
                }
            }
            params = paramList.toTypedArray()
        }

        return this.loadTable(table, base, column, if (clause.isEmpty()) null else clause, params, modifier)

    }

    // Doubles any inner backtick, so a`b becomes `a``b` and cannot end the identifier early.
    private fun quoteIdentifier(name: String): String {
        return "`" + name.replace("`", "``") + "`"
    }

    private fun loadResultSet(cursor: Cursor, columns: Map<String, ColumnType>, base: String?, modifier: ((MutableMap<String, Any?>) -> Unit)?): Map<String, Any?> {
        val item = LinkedHashMap<String, Any?>()
        for ((key, columnType) in columns) {
            // Any failure reading this column is printed and swallowed, leaving the key out of the
            // map.
            val col = cursor.getColumnIndex(key)

            try {
                // store SQL NULL values as null
                if (cursor.getType(col) == Cursor.FIELD_TYPE_NULL) {
                    item[key] = null
                    continue
                }

                when (columnType) {
                    ColumnType.STRING -> item[key] = cursor.getString(col)
                    ColumnType.INT -> item[key] = cursor.getInt(col)
                    ColumnType.BLOB -> item[key] = cursor.getBlob(col)
                    ColumnType.BOOL -> item[key] = cursor.getInt(col) != 0
                }
            } catch (e: Exception) {
                print(e)
            }

        }
        if (item["id"] != null) {
            val id = item["id"]
            val href = if (!Util.isNullOrEmpty(base)) url(base + "/" + id) else selfUrl("/" + id)
            item["href"] = href
        }
        modifier?.invoke(item)
        return item
    }

    fun dbQuery(sql: String, vararg params: String): Cursor {
        return mHost!!.query(sql, *params)
    }

    protected fun dbExec(sql: String, vararg params: Any) {
        mHost!!.exec(sql, *params)
    }

    // Formats each row as name=value pairs, one line per row; the guard skips rows with no
    // columns.
    fun dbQueryDebug(sql: String, vararg params: String): String {
        var outStr = ""
        dbQuery(sql, *params).use { cur ->
            while (cur.moveToNext()) {
                val numCols = cur.columnCount
                var i = 0
                if (numCols > 0) {
                    do {
                        outStr += cur.getColumnName(i) + "=" + cur.getString(i) + " "
                    } while (++i < numCols)
                }
                outStr += "\n"
            }
        }
        return outStr
    }

    fun url(path: String): String {
        // When the Host header is absent, the template writes the text null in its place.
        val host = mRequest.headers["Host"] as String?
        return "http://$host$path"
    }

    fun selfUrl(path: String): String {
        return this.url(this.baseUrl() + path)
    }

    // The empty default puts selfUrl links at the host root; overriding it places them under a
    // controller's own route.
    protected open fun baseUrl(): String {
        return ""
    }

    /**
     * The collection route; controllers that serve one override it.
     */
    open fun get(): Any? {
        return null
    }

    // The old key is removed even when its value is null, and newKey is set only for a non-null
    // result; removal comes first, so both keys may be the same.
    protected fun transform(map: MutableMap<String, Any?>, oldKey: String, newKey: String, transformer: (Any) -> Any?) {
        val value = map[oldKey]
        map.remove(oldKey)
        if (value == null) {
            return
        }
        val newValue = transformer(value)
        if (newValue != null) {
            map[newKey] = newValue
        }
    }

    fun <TKey, TValue> dictionary(key: TKey, value: TValue): HashMap<TKey, TValue> {
        val map = HashMap<TKey, TValue>()
        map[key] = value
        return map
    }

    // A body that does not parse as a JSON object gives null after the stack trace is printed.
    fun jsonObjectFromRequestBody(): JSONObject? {
        try {
            return JSONObject(mRequest.body)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

    }
}

/*
 * Serves the demo site's cardholder API from the local SQLite tables that the companion's
 * setupDatabase creates and seeds. registerRoutesWithServer maps each /api/cardholders route to a
 * controller method by name or by lambda. For a single cardholder, translateData enriches the row
 * with links, last location, personal data, access groups, competencies, cards and relationships,
 * and works out statuses from dates at request time. The update-location and modify handlers write
 * to the database and then emit on the shared sUpdatesSubject, which getUpdatesSubject hands to
 * the base controller. teardownDatabase drops every table that setupDatabase creates.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.encodeBase64
import com.mellarel.security.commandcentremobile.demoSite.ColumnType
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.demoSite.EntityApiController
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer
import com.mellarel.security.commandcentremobile.demoSite.transform
import com.mellarel.security.commandcentremobile.services.Session

import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Date

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

import rx.Observable
import rx.subjects.PublishSubject

/**
 * Entity controller for cardholders; the base class drives loading, and these overrides supply the
 * table name, column maps, the updates stream and the per-item enrichment.
 */
class CardholdersController(request: RouteRequest, response: RouteResponse): EntityApiController(request, response)
{
    override fun getTable(): String
    {
        return "Cardholders"
    }

    override fun getDetailedColumnInfo(): Map<String, ColumnType>
    {
        return sDetailedColumnInfo
    }

    override fun getSummaryColumnInfo(): Map<String, ColumnType>
    {
        return sSummaryColumnInfo
    }

    override fun getUpdatesSubject(): Observable<Unit>
    {
        return sUpdatesSubject
    }

    /**
     * The id is passed as a string because it is spliced into hrefs and bound as a query argument.
     */
    override fun translateData(item: MutableMap<String, Any?>)
    {
        translateCardholder(item,item["id"].toString())
    }

    /**
     * Mutates item in place, adding nested maps and lists; it runs one query for the location and
     * four table loads, plus one loadItem for each relationship.
     */
    private fun translateCardholder(item: MutableMap<String, Any?>, itemId: String): Unit
    {
        // Action links the client follows; challenge/grant and challenge/deny are both routed to
        // challenge(), which returns null.
        item.put("grantChallenge", mapOf("href" to selfUrl("/$itemId/challenge/grant")))
        item.put("denyChallenge", mapOf("href" to selfUrl("/$itemId/challenge/deny")))
        item.put("edit", mapOf("href" to selfUrl("/$itemId/edit")))
        item.put("updateLocation", mapOf("href" to selfUrl("/$itemId/update_location")))

        // Takes only the newest history row (highest id), so the most recent zone entry wins even
        // if times are equal.
        dbQuery("select cl.enteredZoneId, az.name, cl.time from CardholderLocationHistory cl join AccessZones az on az.id = cl.enteredZoneId where cl.cardholderId = ? order by cl.id desc limit 1",itemId).use()
        {
            cursor ->
            if (cursor.moveToFirst())
            {
                // Column 1 is the zone name and column 0 the zone id; this pairing follows the
                // select order.
                item.put("lastSuccessfulAccessZone", mapOf("name" to cursor.getString(1), "href" to url("/api/access_zones/${cursor.getString(0)}")))
                item.put("lastSuccessfulAccessTime", cursor.getString(2))
            }
        }

        // The join brings the field's name and type alongside the stored value; the href handed in
        // by loadTable is kept as the definition link before href is overwritten.
        val personalDataInfo = loadTable("CardholderPersonalData join PersonalDataFields on PersonalDataFields.id = CardholderPersonalData.personalDataFieldId", "/personal_data_fields",
                mapOf("id" to ColumnType.INT, "name" to ColumnType.STRING, "type" to ColumnType.STRING, "value" to ColumnType.STRING, "personalDataFieldId" to ColumnType.INT),
                "cardholderId = ?", arrayOf(itemId))
        {
            pdfData: MutableMap<String, Any?> ->
            val href = pdfData["href"] as String
            // The definition map is built before the removals below, so it keeps the name, id and
            // type that are stripped from the row afterwards.
            pdfData.put("definition", mapOf("href" to href, "name" to pdfData["name"], "id" to pdfData["id"], "type" to pdfData["type"]))
            pdfData.put("href", selfUrl("/$itemId/personal_data_fields/${pdfData["id"]}"))
            // For images the stored value is a drawable resource name, so the client gets a link
            // to the image route instead; e.g. field 1 'Photo' for cardholder 2 becomes
            // /api/cardholders/2/personal_data_fields/1.
            if (pdfData["type"] == "image")
            {
                pdfData.put("value", mapOf("href" to url("/api/cardholders/$itemId/personal_data_fields/${pdfData["personalDataFieldId"]}")))
            }
            // Copies the value to a top-level key such as "@Company" or "@Photo"; this runs after
            // the image substitution, so "@Photo" holds the link map.
            item.put("@${pdfData["name"]}", pdfData["value"] as Any)
            pdfData.remove("personalDataFieldId")
            pdfData.remove("id")
            pdfData.remove("type")
            pdfData.remove("name")
        }

        // Wraps each processed row under its "@name" key, reading the name from the definition
        // built earlier because the row no longer has it.
        item.put("personalDataDefinitions", personalDataInfo.map()
        {
            x ->
            val definition = x["definition"] as Map<String, *>
            mapOf("@${definition["name"]}" to x)
        })

        item.put("accessGroups", loadTable("CardholderAccessGroups join AccessGroups on AccessGroups.id = CardholderAccessGroups.accessGroupId", "/access_groups",
            mapOf("id" to ColumnType.INT, "name" to ColumnType.STRING, "status" to ColumnType.STRING, "from" to ColumnType.STRING, "until" to ColumnType.STRING),
            "cardholderId = ?", arrayOf(itemId))
        {
            x ->
            val href = x["href"] as String
            x.put("accessGroup", mapOf("href" to href, "name" to x["name"]))
            x.remove("name")
            // Status is recomputed from dates at each request: a future "from" gives pending (seed
            // cardholder 3, 14 days ahead).
            val from = x["from"] as? String
            if (from != null)
            {
            val date = Util.dateFromJSONString(from)
                if ((date != null) && (date.compareTo(Date()) > 0))
                {
                    x.put("status", "pending")
                }
            }
            // This check runs after the "from" check, so a row with a future start and a past end
            // ends up expired; seed cardholder 5's "until" of 14 days ago gives expired.
            val until = x["until"] as? String
            if (until != null)
            {
                val date = Util.dateFromJSONString(until)
                if ((date != null) && (date.compareTo(Date()) < 0))
                {
                    x.put("status", "expired")
                }
            }
            // Turns the status into a {value, type} pair, e.g. "pending" into {value: "Pending",
            // type: "pending"}; displayStringForStatus throws FatalError on any other string.
            val s = x["status"] as? String
            if (s != null)
            {
                x.put("status", mapOf("value" to displayStringForStatus(s), "type" to s))
            }})
        item.put("competencies", loadTable("CardholderCompetencies join Competencies on Competencies.id = CardholderCompetencies.competencyId", "/competencies",
                mapOf("id" to ColumnType.INT, "name" to ColumnType.STRING, "status" to ColumnType.STRING, "expiry" to ColumnType.STRING, "expiryWarning" to ColumnType.STRING),
                "cardholderId = ?", arrayOf(itemId))
        {
            x ->
            val href = x["href"] as String
            x.put("competency", mapOf("href" to href, "name" to x["name"]))
            x.remove("name")
            // Each competency row gets its own link under the cardholder, while the competency
            // definition link moves into "competency".
            x.put("href", selfUrl("/$itemId/competencies/${x["id"]}"))
            // Only a past expiry changes the status: seed cardholder 7 (30 days ago) becomes
            // expired, and cardholder 2 (30 days ahead) stays active; expiryWarning is passed
            // through untouched.
            val expiry = x["expiry"] as? String
            if (expiry != null)
            {
                val date = Util.dateFromJSONString(expiry)
                if ((date != null) && (date.compareTo(Date()) < 0))
                {
                    x.put("status", "expired")
                }
            }
            val s = x["status"] as? String
            if (s != null)
            {
                x.put("status", mapOf("value" to displayStringForStatus(s), "type" to s))
            }})
        // Cards have no id column, so each card's link is keyed by its number, e.g. /cards/1.
        item.put("cards", loadTable("CardholderCards", "/z", mapOf("cardTypeId" to ColumnType.INT, "number" to ColumnType.STRING, "issueLevel" to ColumnType.INT, "status" to ColumnType.STRING),
                "cardholderId = ?", arrayOf(itemId))
        {
            x ->
            x.put("href", selfUrl("/$itemId/cards/${x["number"]}"))
            val s = x["status"] as? String
            if (s != null)
            {
                x.put("status", mapOf("value" to displayStringForStatus(s), "type" to s))
            }
            // The card type id is replaced by a link map into /api/card_types.
            x.transform("cardTypeId", "type")
            {
                x2 ->
                mapOf("href" to url("/api/card_types/$x2"))
            }
        })

        // Each relationship row names another cardholder who fills a role for this one; e.g. seed
        // row 1 gives cardholder 3 a 'Manager' who is cardholder 2.
        item.put("relationships", loadTable("CardholderRelationships", "/z", mapOf("id" to ColumnType.INT, "roleCardholderId" to ColumnType.INT, "roleName" to ColumnType.STRING),
                "cardholderId = ?", arrayOf(itemId))
        {
            x ->
            x.put("href", selfUrl("/$itemId/roles/${x["id"]}"))
            val roleName = x["roleName"] as String
            // Loads the related cardholder with only the summary columns, to get first and last
            // name for the embedded reference.
            val result = loadItem(x["roleCardholderId"] as Any, "Cardholders", getSummaryColumnInfo(), null)
            @Suppress("UNCHECKED_CAST")
            result as Map<String, *>
            x.put("role", mapOf("name" to roleName))
            x.put("cardholder", mapOf("href" to selfUrl("/${x["roleCardholderId"]}"),
                    "firstName" to result["firstName"], "lastName" to result["lastName"]))
            // The raw columns are removed once they are folded into "role" and "cardholder".
            x.remove("id")
            x.remove("roleName")
            x.remove("roleCardholderId")
        })
        item.put("updates", dictionary("href", selfUrl("/$itemId/updates")))
    }

    /**
     * Every personal data field is listed with display set to true, followed by fixed display
     * settings for the other sections and a fixed list of challenge reasons.
     */
    fun config(): Any?
    {
        val pdfInfo = loadTable("PersonalDataFields", "/api/personal_data_fields",
                mapOf("id" to ColumnType.INT, "name" to ColumnType.STRING, "type" to ColumnType.STRING),
                null, emptyArray())
        {
            item -> item.put("display", true)
        }
        return mapOf(
                "challenge" to mapOf("reasons" to listOf("Identity not validated", "Cardholder doesn't have access", "Other")),
                "displayAndSearchFields" to listOf(
                        mapOf("personalDataFields" to pdfInfo),
                        mapOf("competencies" to mapOf("display" to "all")),
                        mapOf("accessGroups" to mapOf("display" to "all")),
                        mapOf("cards" to mapOf("display" to "all")),
                        mapOf("relationships" to mapOf("display" to "all"))
                )
        )
    }

    fun challenge(): Any?
    {
        return null
    }

    /**
     * Returns fixed reader settings as constants; nothing here is read from the database.
     */
    fun mobileReaderConfig(): Any?
    {
        return mapOf("cardKeys" to mapOf(
                "mifareClassic" to "AAAAAAAA",
                "mifarePlusDesfire" to "AAAAAAAAAAAAAAAAAAAAAAAA"),
                "facilityCodes" to listOf(11111, 49999),
                "cardTechnologies" to listOf("125khz", "mifareClassic", "mifarePlus", "desfire", "piv"),
                "nativeNfcReaderEnabled" to true
        )
    }

    /**
     * Expects the query parameters ids and sourcePdf as comma-separated lists; needs an Android
     * context, otherwise it answers null.
     */
    fun thumbnails(): Any?
    {
        val context = DemoSiteHost.sharedHost().context
        if (context == null)
        {
            return null
        }
        val queryParameters = mRequest.parameters
        var ids = emptyList<String>()
        var pdfIds = emptyList<String>()
        for ((key, value) in queryParameters.entries)
        {
            val decodedValue: String
            try
            {
                decodedValue = URLDecoder.decode(value, "UTF-8")
            }
            catch (e: UnsupportedEncodingException)
            {
                throw FatalError("UTF-8 not supported for URLDecode?!", e)
            }

            // maxWidth and maxHeight are accepted but have no effect on the output; keys not
            // listed here are ignored.
            when (key)
            {
                "ids" -> {
                    ids = decodedValue.split(",")
                }
                "sourcePdf" -> {
                    pdfIds = decodedValue.split(",")
                }
                "maxWidth" -> {
                }
                "maxHeight" -> {
                }
            }
        }

        val results = ArrayList<Any?>()

        // Only the first sourcePdf id is used for every cardholder; with no sourcePdf parameter
        // the list is empty and first() throws.
        val pdfForThumbnails = pdfIds.first()

        for (id in ids)
        {
            // Looks up the stored drawable name, e.g. cardholder 2 with field 1 yields a resource
            // name that getIdentifier resolves in the app package.
            val cursor = dbQuery("SELECT value FROM CardholderPersonalData WHERE cardholderId = ? and personalDataFieldId = ?", id, pdfForThumbnails)
            val data: String
            if (cursor.moveToFirst())
            {
                val resourceId = cursor.getString(0)
                val drawable = Util.getDrawable(context, context.resources.getIdentifier(resourceId, "drawable", context.packageName)) as BitmapDrawable
                val image = drawable.bitmap
                val outputStream = ByteArrayOutputStream()
                // Re-encodes at JPEG quality 90 and base64-encodes the bytes for inlining in JSON;
                // the full image route uses quality 100 instead.
                image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                val byteArray = outputStream.toByteArray()
                data = byteArray.encodeBase64()
            }
            else
            {
                // A cardholder with no value for that field (e.g. seed cardholder 1, which has no
                // photo) still gets a result, with an empty thumbnail.
                data = ""
            }
            cursor.close()
            val result = dictionary("id", id)
            result.put("thumbnail", data)
            results.add(result)
        }
        // backticks stand in for double quotes and are swapped afterwards
        val output = "{ `results`:${Util.listToJSON(results)}}"
        return output.replace('`', '"')
    }

    fun editInfoWithId(id: String): Any?
    {
        // Returns ready-made JSON text: the PATCH target for this cardholder, editing allowed for
        // the photo only, and the photo's image constraints (JPEG, compression 20, 320x480).
        return "{ `update` : { `href` : `${selfUrl("/$id")}` }, `editable` : { `authorised` : true, `@Photo` : true }, `options` : {`@Photo`:{`type`:`image`,`contentType`:`image/jpeg`,`imageCompression`:20,`imageWidth`:320,`imageHeight`:480}}}".replace('`', '"')
    }

    /**
     * Expects a body like {"accessZone":{"href":".../access_zones/3"}}; a missing body, zone or
     * href each give 400 with no write.
     */
    fun updateLocationWithId(itemId: String): Any?
    {
        val json: JSONObject? = jsonObjectFromRequestBody()
        if (json == null)
        {
            mResponse.statusCode = Session.HttpStatusCode.BAD_REQUEST
            return null
        }

        val accessZone: JSONObject? = json["accessZone"] as? JSONObject
        if (accessZone == null)
        {
            mResponse.statusCode = Session.HttpStatusCode.BAD_REQUEST
            return null
        }

        val hrefString = accessZone["href"] as? String
        if (hrefString == null)
        {
            mResponse.statusCode = Session.HttpStatusCode.BAD_REQUEST
            return null
        }

        // The zone id is the last path segment, so ".../access_zones/3" yields 3; a non-numeric
        // segment makes parseInt throw NumberFormatException.
        val accessZoneId = hrefString.split("/").last()
        val accessZoneIdInteger = if (accessZoneId == "0") 0 else Integer.parseInt(accessZoneId)
        val now = Util.stringFromDate(Date())
        // The previous zone comes from the newest history row, or is 0 when there is none; it is
        // recorded as the zone that was exited.
        val previousZoneId = dbQuery("select enteredZoneId from CardholderLocationHistory where cardholderId = ? order by id desc limit 1", itemId).use {
            if (it.moveToFirst())
            {
                it.getInt(0)
            }
            else
            {
                0
            }
        }

        // Appends rather than updates, so the history keeps every move; translateCardholder reads
        // the newest row as the current location.
        dbExec("INSERT INTO CardholderLocationHistory(cardholderId, enteredZoneId, exitedZoneId, time) VALUES(?, ?, ?, ?)", itemId, accessZoneIdInteger, previousZoneId, now)

        // Notifies every subscriber of the companion subject, since the subject is shared across
        // all controller instances.
        sUpdatesSubject.onNext(Unit)
        return null
    }

    /**
     * Only the "authorised" key is acted on; other keys, a missing body and malformed JSON all end
     * with null and no write, the last also logged.
     */
    fun modifyWithId(id: String): Any?
    {
        try
        {
            val json: JSONObject? = jsonObjectFromRequestBody()
            if (json == null)
            {
                return null
            }

            if (json.has("authorised"))
            {
                // updateCookie is set one past the highest value in the cardholders table, so
                // each change sorts after every earlier one.
                dbExec("UPDATE cardholders SET authorised = ?, updatecookie = (SELECT Max(updatecookie) FROM cardholders) + 1 WHERE id = ?", if (json.getBoolean("authorised")) 1 else 0, id)
                // Emits only when a write happened.
                sUpdatesSubject.onNext(Unit)
            }
        }
        catch (e: JSONException)
        {
            LOG.error("unexpected request", e)
        }

        return null
    }

    /**
     * Without query parameters, all cardholders are listed; with any, a WHERE clause is built with
     * one bound argument per placeholder, in order.
     */
    override fun get(): Any?
    {
        val filters = mRequest.parameters
        val queryParameters: ArrayList<String>?
        var whereClause: StringBuilder? = null

        var table: String
        if (!Util.isNullOrEmpty(filters))
        {
            table = "Cardholders"
            queryParameters = ArrayList<String>()
            // The clause starts with "id > 1", so filtered searches never return cardholder 1, and
            // each later condition is always preceded by " AND ".
            whereClause = StringBuilder("id > 1")
            for ((key, value) in filters.entries)
            {
                val decodedValue: String
                try
                {
                    decodedValue = URLDecoder.decode(value, "UTF-8")
                }
                catch (e: UnsupportedEncodingException)
                {
                    throw FatalError("UTF-8 not supported for URLDecode?!", e)
                }
                // These keys are read elsewhere or not at all, so they add no condition.
                if ((key != "fields") && (key != "top") && (key != "cards.facilityCode") && (key != "cards.issueLevel"))
                {
                    if (whereClause.isNotEmpty()) whereClause.append(" AND ")

                    // Each space-separated word must match first or last name; words are ORed.
                    // E.g. name=john sp gives "id > 1 AND ((firstName LIKE ? OR lastName LIKE ?)
                    // OR (firstName LIKE ? OR lastName LIKE ?))" bound to %%john%% twice and
                    // %%sp%% twice.
                    if ("name".equals(key, ignoreCase = true)) {
                        var first = true
                        whereClause.append("(")
                        for (name in decodedValue.split((" ").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                            if (!first) {
                                whereClause.append(" OR ")
                            }
                            first = false
                            whereClause.append("(firstName LIKE ? OR lastName LIKE ?)")
                            queryParameters.add("%%$name%%")
                            queryParameters.add("%%$name%%")
                        }
                        whereClause.append(")")
                    } else if ("cards.number".equals(key, ignoreCase = true)) {
                        // Quotes are stripped from the number, and the table switches to a join so
                        // the number column of CardholderCards is available.
                        whereClause.append("number = ?")
                        queryParameters.add(decodedValue.replace("\"", ""))
                        table = "Cardholders JOIN CardholderCards on CardholderCards.cardholderId = cardholders.id"
                    } else if (key.startsWith("cards.")) {
                        // The demo cards hold no other data (PIV FASCN or UUID), so no cardholder matches
                        whereClause.append("0")
                    } else {
                        // Any other key is taken as a column name, quoted in backticks with
                        // embedded backticks doubled, and compared for equality to the decoded
                        // value.
                        whereClause.append("`").append(key.replace("`", "``")).append("` = ?")
                        queryParameters.add(decodedValue)
                    }
                }
            }
        }
        else
        {
            table = "Cardholders"
            queryParameters = null
        }

        val whereClauseString = whereClause?.toString()
        val queryParametersArray = queryParameters?.toTypedArray() ?: emptyArray()

        return mapOf("results" to loadTable(table,
                baseUrl(), getSummaryColumnInfo(), whereClauseString, queryParametersArray)
                {
                    // Summary rows also carry the update_location link so the list can drive
                    // location changes without loading details.
                    item -> item.put("updateLocation", mapOf("href" to selfUrl("/" + item["id"].toString() + "/update_location")))
                })
    }

    internal fun getCardholderAsString(id: String): String
    {
        // getWithId answers synchronously with the cardholder's JSON text.
        return super.getWithId(id).toString()
    }

    /**
     * Serves the full-size image for one personal data field: the stored value names a drawable,
     * which is re-encoded as JPEG at quality 100 with a matching Content-Type; a missing row gives
     * 404.
     */
    private fun getImageWithCardholderId(cardholderId: String, pdfId: String): Any?
    {
        val cursor = dbQuery("select `value` from CardholderPersonalData where cardholderId = ? and personalDataFieldId = ?", cardholderId, pdfId)
        if (cursor.moveToFirst())
        {
            val resourceIdString = cursor.getString(0)
            // The cursor is closed before the context check, so the early return does not leave it
            // open.
            cursor.close()
            val context = DemoSiteHost.sharedHost().context ?: return null
            val drawable = Util.getDrawable(context, context.resources.getIdentifier(resourceIdString, "drawable", context.packageName)) as BitmapDrawable
            val bitmap = drawable.bitmap

            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            val jpegData = outputStream.toByteArray()
            mResponse.setHeader("Content-Type", "image/jpeg")
            return jpegData
        }
        cursor.close()
        mResponse.statusCode = Session.HttpStatusCode.NOT_FOUND
        return null
    }

    override fun baseUrl(): String
    {
        return "/api/cardholders"
    }

    companion object
    {
        private val LOG = LoggerFactory.getLogger(CardholdersController::class.java)

        // Returns now shifted by the given seconds as a date string; a negative count gives a past
        // time. The 1000L makes the product a Long: 30 days is 2,592,000 s, and times 1000 that is
        // 2,592,000,000, which is beyond Int's maximum of 2,147,483,647.
        private fun nowPlus(seconds: Int): String
        {
            val time = Date().time
            val timePlusSeconds = Date(time + seconds * 1000L)
            return Util.stringFromDate(timePlusSeconds)
        }

        // Columns for list results and for the role cardholders embedded in relationships.
        private val sSummaryColumnInfo = mapOf("id" to ColumnType.INT, "firstName" to ColumnType.STRING, "lastName" to ColumnType.STRING)

        private val sDetailedColumnInfo = mapOf("id" to ColumnType.INT, "firstName" to ColumnType.STRING, "lastName" to ColumnType.STRING,
                "divisionId" to ColumnType.INT, "updateCookie" to ColumnType.INT,
                "authorised" to ColumnType.INT)

        // Creates the tables and seed rows; dates are stored relative to now, so the pending and
        // expired statuses stay accurate whenever the demo is rebuilt. Explicit ids are used so
        // that the links between tables line up.
        fun setupDatabase(db: SQLiteDatabase)
        {
            db.execSQL("CREATE TABLE PersonalDataFields(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT)")
            // Field 1 is the only image type; its values are drawable resource names that the
            // thumbnail and image routes resolve.
            db.execSQL("INSERT INTO PersonalDataFields VALUES(1, 'Photo', 'image')")
            db.execSQL("INSERT INTO PersonalDataFields VALUES(2, 'Mobile', 'mobile')")
            db.execSQL("INSERT INTO PersonalDataFields VALUES(3, 'Company', 'string')")

            db.execSQL("CREATE TABLE AccessGroups(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)")
            db.execSQL("INSERT INTO AccessGroups VALUES(1, 'General Access')")

            db.execSQL("CREATE TABLE Competencies(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)")
            db.execSQL("INSERT INTO Competencies VALUES(1, 'Health & Safety')")

            db.execSQL("CREATE TABLE CardholderLocationHistory(id INTEGER PRIMARY KEY AUTOINCREMENT, cardholderId INTEGER NOT NULL, enteredZoneId INTEGER NOT NULL, exitedZoneId INTEGER NOT NULL, time TEXT NOT NULL)");

            db.execSQL("CREATE TABLE CardholderRelationships(id INTEGER PRIMARY KEY AUTOINCREMENT, cardholderId INTEGER NOT NULL, roleCardholderId INTEGER NOT NULL, roleName TEXT NOT NULL)");

            db.execSQL("CREATE TABLE Cardholders(id INTEGER PRIMARY KEY AUTOINCREMENT, divisionId INTEGER, firstName TEXT, lastName TEXT, authorised INTEGER, updateCookie INTEGER)")
            db.execSQL("CREATE TABLE CardholderPersonalData(cardholderId INTEGER, personalDataFieldId INTEGER, `value` TEXT)")
            db.execSQL("CREATE TABLE CardholderAccessGroups(cardholderId INTEGER, accessGroupId INTEGER, status TEXT, `from` TEXT, `until` TEXT)")
            db.execSQL("CREATE TABLE CardholderCompetencies(cardholderId INTEGER, competencyId INTEGER, status TEXT, `expiry` TEXT, `expiryWarning` TEXT)")
            db.execSQL("CREATE TABLE CardholderCards(cardholderId INTEGER, cardTypeId INTEGER, number TEXT, issueLevel INTEGER, status TEXT)")

            val now = Util.stringFromDate(Date())

            // Cardholder 1 only appears in unfiltered lists, because filtered searches require id
            // > 1.
            db.execSQL("INSERT INTO Cardholders VALUES(1, 1, 'Demo', 'Operator', 1, 1)")
            // Seed history rows use 0 as the exited zone, the same value updateLocationWithId uses
            // when there is no earlier row.
            db.execSQL("INSERT INTO CardholderLocationHistory(cardholderId, enteredZoneId, exitedZoneId, time) VALUES(1, 1, 0, ?)", arrayOf(now));

            db.execSQL("INSERT INTO Cardholders VALUES(2, 1, 'John', 'Spears', 1, 1)")
            db.execSQL("INSERT INTO CardholderLocationHistory(cardholderId, enteredZoneId, exitedZoneId, time) VALUES(2, 1, 0, ?)", arrayOf(now));
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(2, 1, 'john_spears')")
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(2, 2, '+44 020 7946 0601')")
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(2, 3, 'Northwind')")
            db.execSQL("INSERT INTO CardholderAccessGroups VALUES(2, 1, 'active', NULL, NULL)")
            db.execSQL("INSERT INTO CardholderCompetencies VALUES(2, 1, 'active', ?, ?)", arrayOf(nowPlus(60 * 60 * 24 * 30), now)) // 30 Days in Seconds
            db.execSQL("INSERT INTO CardholderCards VALUES(2, 1, '1', 1, 'active')")

            db.execSQL("INSERT INTO Cardholders VALUES(3, 1, 'Emma', 'Bennett', 1, 1)")
            db.execSQL("INSERT INTO CardholderLocationHistory(cardholderId, enteredZoneId, exitedZoneId, time) VALUES(3, 2, 0, ?)", arrayOf(now));
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(3, 1, 'emma_bennett')")
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(3, 2, '+44 020 7946 0922')")
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(3, 3, 'Northwind')")
            db.execSQL("INSERT INTO CardholderAccessGroups VALUES(3, 1, 'active', ?, NULL)", arrayOf(nowPlus(60 * 60 * 24 * 14))) // 14 Days in Seconds
            db.execSQL("INSERT INTO CardholderCards VALUES(3, 1, '2', 1, 'active')")
            // Column order is id, cardholderId, roleCardholderId, roleName.
            db.execSQL("INSERT INTO CardholderRelationships VALUES(1, 3, 2, 'Manager')")

            db.execSQL("INSERT INTO Cardholders VALUES(4, 1, 'Steve', 'Jones', 1, 1)")
            db.execSQL("INSERT INTO CardholderLocationHistory(cardholderId, enteredZoneId, exitedZoneId, time) VALUES(4, 3, 0, ?)", arrayOf(now));
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(4, 1, 'steve_jones')")
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(4, 3, 'Northwind')")
            db.execSQL("INSERT INTO CardholderAccessGroups VALUES(4, 1, 'active', NULL, NULL)")
            db.execSQL("INSERT INTO CardholderCards VALUES(4, 1, '3', 1, 'active')")
            db.execSQL("INSERT INTO CardholderRelationships VALUES(2, 4, 2, 'Manager')");

            db.execSQL("INSERT INTO Cardholders VALUES(5, 1, 'Ian', 'Martin', 1, 1)")
            db.execSQL("INSERT INTO CardholderLocationHistory(cardholderId, enteredZoneId, exitedZoneId, time) VALUES(5, 3, 0, ?)", arrayOf(now));
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(5, 1, 'ian_martin')")
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(5, 3, 'Northwind')")
            db.execSQL("INSERT INTO CardholderAccessGroups VALUES(5, 1, 'active', NULL, ?)", arrayOf(nowPlus(-60 * 60 * 24 * 14)))	// 14 days ago
            db.execSQL("INSERT INTO CardholderCards VALUES(5, 1, '4', 1, 'active')");

            db.execSQL("INSERT INTO Cardholders VALUES(6, 1, 'Peter', 'Wilson', 1, 1)");
            db.execSQL("INSERT INTO CardholderLocationHistory(cardholderId, enteredZoneId, exitedZoneId, time) VALUES(6, 3, 0, ?)", arrayOf(now));
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(6, 1, 'peter_wilson')")
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(6, 3, 'Northwind')")
            db.execSQL("INSERT INTO CardholderAccessGroups VALUES(6, 1, 'active', NULL, NULL)");
            db.execSQL("INSERT INTO CardholderCards VALUES(6, 1, '5', 1, 'active')");

            db.execSQL("INSERT INTO Cardholders VALUES(7, 1, 'Lea', 'MacDonald', 1, 1)");
            db.execSQL("INSERT INTO CardholderLocationHistory(cardholderId, enteredZoneId, exitedZoneId, time) VALUES(7, 4, 0, ?)", arrayOf(now));
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(7, 1, 'lea_macdonald')")
            db.execSQL("INSERT INTO CardholderPersonalData VALUES(7, 3, 'Northwind')")
            db.execSQL("INSERT INTO CardholderAccessGroups VALUES(7, 1, 'active', NULL, NULL)");
            db.execSQL("INSERT INTO CardholderCompetencies VALUES(7, 1, 'active', ?, NULL)", arrayOf(nowPlus(-60 * 60 * 24 * 30))); // 30 Days ago
            db.execSQL("INSERT INTO CardholderCards VALUES(7, 1, '6', 1, 'active')");
            db.execSQL("INSERT INTO CardholderRelationships VALUES(3, 7, 6, 'Manager')");
            db.execSQL("INSERT INTO CardholderRelationships VALUES(4, 7, 5, 'H&S Coordinator')");
        }

        // Drops all ten tables created by setupDatabase; IF EXISTS keeps it from failing when a
        // table is already missing.
        fun teardownDatabase(db: SQLiteDatabase)
        {
            db.execSQL("DROP TABLE IF EXISTS CardholderLocationHistory")
            db.execSQL("DROP TABLE IF EXISTS PersonalDataFields")
            db.execSQL("DROP TABLE IF EXISTS AccessGroups")
            db.execSQL("DROP TABLE IF EXISTS Competencies")
            db.execSQL("DROP TABLE IF EXISTS Cardholders")
            db.execSQL("DROP TABLE IF EXISTS CardholderPersonalData");
            db.execSQL("DROP TABLE IF EXISTS CardholderAccessGroups")
            db.execSQL("DROP TABLE IF EXISTS CardholderCompetencies")
            db.execSQL("DROP TABLE IF EXISTS CardholderCards")
            db.execSQL("DROP TABLE IF EXISTS CardholderRelationships")
        }

        // Shared by all controller instances: both write handlers emit on it, and
        // getUpdatesSubject exposes it.
        val sUpdatesSubject = PublishSubject.create<Unit>()

        // Only the three statuses used by the seed data and the date checks are mapped; any other
        // value stored in a status column makes translation throw FatalError.
        private fun displayStringForStatus(x: String): String
        {
            return when (x)
            {
                "active" -> "Active"
                "expired" -> "Expired"
                "pending" -> "Pending"
                else -> throw FatalError("displayStringForStatus doesn't understand $x")
            }
        }

        // String routes name the controller method to invoke, and a String::class.java argument
        // means the method receives the :id path value; the lambda routes call the method directly
        // with values from the path parameters, using "" when one is absent.
        fun registerRoutesWithServer(server: RoutingHttpServer)
        {
            server.get("/api/cardholders", CardholdersController::class.java, "get")
            server.get("/api/cardholders/config", CardholdersController::class.java, "config")
            server.get("/api/cardholders/mobile_reader_config", CardholdersController::class.java, "mobileReaderConfig")
            server.get("/api/cardholders/thumbnails", CardholdersController::class.java, "thumbnails")
            server.get("/api/cardholders/:id", CardholdersController::class.java, "getWithId", String::class.java)
            server.get("/api/cardholders/:id/edit", CardholdersController::class.java, "editInfoWithId", String::class.java)
            server.post("/api/cardholders/:id/update_location", CardholdersController::class.java, "updateLocationWithId", String::class.java)
            server.patch("/api/cardholders/:id", CardholdersController::class.java, "modifyWithId", String::class.java)
            server.post("/api/cardholders/:id/challenge/grant", CardholdersController::class.java) {c, _ -> c.challenge()}
            server.post("/api/cardholders/:id/challenge/deny", CardholdersController::class.java) {c, _ -> c.challenge()}
            server.get("/api/cardholders/:id/personal_data_fields/:pdfid", CardholdersController::class.java) {c, pathParams -> c.getImageWithCardholderId(pathParams["id"]?: "", pathParams["pdfid"]?: "")}
            server.get("/api/cardholders/:id/updates", CardholdersController::class.java) {c, pathParams -> c.updatesWithId(pathParams["id"]?: "", pathParams["pos"])}
        }
    }
}

/*
 * Serves the demo site's access zone REST endpoints from an SQLite AccessZones table. List and
 * detail reads go through the EntityApiController loaders. For each row, translateData turns the
 * integer status bit field into flag names and a display string, and adds the zone's doors and
 * links for each command. Override commands rewrite the status bits in one SQL update, emit on the
 * shared updates subject, push a matching change onto the zone's doors and then notify
 * DoorsController. Access decision requests find a cardholder from a card number or an href, load
 * its JSON through CardholdersController and score it into a granted or denied answer with errors
 * and warnings.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.optStringNullable
import com.mellarel.security.commandcentremobile.demoSite.ColumnType
import com.mellarel.security.commandcentremobile.demoSite.EntityApiController
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer
import com.mellarel.security.commandcentremobile.services.Session
import java.util.ArrayList
import java.util.Date
import java.util.EnumSet
import java.util.HashMap
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject
import rx.Observable
import rx.subjects.PublishSubject

/**
 * The route table names this class and its methods. get() passes the table name, base URL and
 * column maps returned below to loadTable.
 */
class AccessZonesController(request: RouteRequest, response: RouteResponse) : EntityApiController(request, response) {
    override fun getTable() = "AccessZones"

    override fun baseUrl(): String {
        return "/api/access_zones"
    }

    /**
     * The summary map reads status as a STRING, which is why translateData checks that it holds
     * only digits before converting it.
     */
    override fun getSummaryColumnInfo(): HashMap<String, ColumnType> = sSummaryColumnInfo

    override fun getDetailedColumnInfo(): HashMap<String, ColumnType> = sDetailedColumnInfo

    /**
     * Exposes the companion subject that overrideWithId emits on after each status change.
     */
    override fun getUpdatesSubject(): Observable<Unit> = sUpdatesSubject

    override fun get(): Any {
        // Builds the reply as a raw JSON string rather than an object. It holds the summary rows
        // under results, plus an outsideOfSystem link to zone id 0, which none of the rows seeded
        // by setupDatabase uses.
        val results = Util.listToJSON(loadTable(getTable(), baseUrl(), getSummaryColumnInfo(), mRequest.parameters, null))
        val outsideOfSystem = """{ "href": "${selfUrl("/0")}" }"""
        return """{ "results": $results, "outsideOfSystem": $outsideOfSystem}"""
    }

    override fun translateData(item: MutableMap<String, Any?>) {
        val id = "" + item["id"]
        // Status arrives as text, and the assert rejects anything but digits before toInt. For
        // "13", parse gives Secure, PinOnly, UsePin and every mask that overlaps them.
        val status = item["status"] as String
        Util.Assert(TextUtils.isDigitsOnly(status))
        val statusEnum = StatusMask.parse(status.toInt())
        // Both derived values come from the same parsed set, so the flags are taken before status
        // is overwritten with its display string.
        item["statusFlags"] = statusFlagsFromAccZoneStatus(statusEnum)
        item["status"] = displayStringFromAccZoneStatus(statusEnum)

        val doorInfo = HashMap<String,ColumnType>()
        doorInfo["id"] = ColumnType.INT
        doorInfo["name"] = ColumnType.STRING
        // Loads only id and name of the doors whose entryAccessZoneId equals this zone, and gives
        // each door its own updates link.
        item["doors"] = loadTable("Doors", "/api/doors", doorInfo, "entryAccessZoneId = ?", arrayOf(id)) {
            it["updates"] = dictionary("href", url("/api/doors/${it["id"]}/updates"))
        }

        // Each ...Until key carries the same href as its plain command, and the route table has no
        // separate Until paths.
        val commands = hashMapOf(
                "free" to dictionary("href", selfUrl("/$id/free")),
                "freeUntil" to dictionary("href", selfUrl("/$id/free")),
                "freePin" to dictionary("href", selfUrl("/$id/freePin")),
                "freePinUntil" to dictionary("href", selfUrl("/$id/freePin")),
                "secure" to dictionary("href", selfUrl("/$id/secure")),
                "secureUntil" to dictionary("href", selfUrl("/$id/secure")),
                "securePin" to dictionary("href", selfUrl("/$id/securePin")),
                "securePinUntil" to dictionary("href", selfUrl("/$id/securePin")),
                "codeOnly" to dictionary("href", selfUrl("/$id/codeOnly")),
                "codeOnlyUntil" to dictionary("href", selfUrl("/$id/codeOnly")),
                "codeOnlyPin" to dictionary("href", selfUrl("/$id/codeOnlyPin")),
                "codeOnlyPinUntil" to dictionary("href", selfUrl("/$id/codeOnlyPin")),
                "dualAuth" to dictionary("href", selfUrl("/$id/dualAuth")),
                "dualAuthUntil" to dictionary("href", selfUrl("/$id/dualAuth")),
                "dualAuthPin" to dictionary("href", selfUrl("/$id/dualAuthPin")),
                "dualAuthPinUntil" to dictionary("href", selfUrl("/$id/dualAuthPin")),
                "cancel" to dictionary("href", selfUrl("/$id/cancel")),
                "lockDown" to dictionary("href", selfUrl("/$id/lockDown")),
                "cancelLockDown" to dictionary("href", selfUrl("/$id/cancelLockDown"))
        )

        item["commands"] = commands
        item["updates"] = dictionary("href", selfUrl("/$id/updates"))
        item["accessDecision"] = dictionary("href", selfUrl("/$id/access_decision"))
        // Under the key accessAccess, clients get the attempt_access link, not an access_access
        // one.
        item["accessAccess"] = dictionary("href", selfUrl("/$id/attempt_access"))
    }

    fun accessDecisionWithId(id: String): Any? {
        // Set first, so every early null return below leaves a 404. Only the completed path
        // switches the status to OK.
        mResponse.statusCode = Session.HttpStatusCode.NOT_FOUND

        // A null body object ends the request with the 404 set above.
        val request: JSONObject = jsonObjectFromRequestBody() ?: return null

        val card = request.optJSONObject("card")
        val cardholderRef = request.optJSONObject("cardholder")

        var cardholderId: String? = null
        // A card takes priority over a cardholder reference when both are given. optInt yields 0
        // for a missing cardNumber, so the lookup then searches for number 0.
        if (card != null) {
            val number = card.optInt("cardNumber")
            val cursorCards: Cursor = dbQuery("select cardholderId from CardholderCards where number = ?", number.toString())
            // Only the first matching row is used. If there is no row, the return exits the whole
            // method with 404, and use still closes the cursor.
            cardholderId = cursorCards.use {
                if (!it.moveToFirst()) {
                    return null
                }
                it.getString(0)
            }
        }
        else if (cardholderRef != null) {
            val cardholdUrl = Pattern.compile("api/cardholders/(\\d+)")
            val href: String? = cardholderRef.optString("href")
            var cardholderMatcher: Matcher? = null
            // find() takes the cardholder id from an absolute or relative href; any other form
            // leaves cardholderId null and the request returns 404.
            cardholderId = if (!href.isNullOrEmpty() && cardholdUrl.matcher(href!!).also { cardholderMatcher = it }.find()) {
                cardholderMatcher!!.group(1)
            }
            else {
                null
            }
        }
        if (cardholderId == null) {
            return null
        }

        // The cardholder's full JSON comes from the CardholdersController string form and is
        // parsed here. A parse failure becomes a FatalError rather than a 404.
        val cardholds = CardholdersController(mRequest, mResponse)
        val cardholder = try {
            JSONObject(cardholds.getCardholderAsString(cardholderId))
        }
        catch (e: JSONException) {
            e.printStackTrace()
            throw FatalError(e.localizedMessage ?: e.toString(), e)
        }
        // Both zone flags are false, so the helper skips its lockdown branch and clears its error
        // list before deciding.
        val response = accessDecisionForCardholder(cardholder, false, false)

        // All three challenge links share one challenge_response href.
        val href = selfUrl("/" + id + "/challenge_response")
        var challengeHref = dictionary("href", href)
        val map = dictionary<String, Any>("cardholder", cardholder)
        map["grantAccess"] = challengeHref
        map["denyAccess"] = challengeHref
        map["abandonChallenge"] = challengeHref
        // putAll adds decision and, when they are non-empty, errors and warnings. These keys do
        // not clash with cardholder or the three links.
        map.putAll(response)
        mResponse.statusCode = Session.HttpStatusCode.OK
        return JSONObject(map)
    }

    fun attemptAccessWithId(id: String): Any? {
        // A null decision (the 404 paths) is passed on, so the reply is that 404.
        val decision = accessDecisionWithId(id)
        if (decision is JSONObject) {
            // The attempt reply keeps the cardholder and decision fields but drops the challenge
            // links.
            decision.remove("grantAccess")
            decision.remove("denyAccess")
            decision.remove("abandonChallenge")
            return decision
        }
        return null
    }

    fun challengeResponseWithId(id: String): Any? {
        return null
    }

    fun freeWithId(id: String): Any? {
        // Each override passes the bits to set and the bits to clear. Free sets nothing and clears
        // ModeMask plus UsePin (7 | 8 = 15), so a status of 9 (Secure, UsePin) becomes 0.
        return overrideWithId(id, EnumSet.noneOf(StatusMask::class.java), EnumSet.of(StatusMask.ModeMask, StatusMask.UsePin))
    }

    fun freePinWithId(id: String): Any? {
        // Keeps or sets UsePin while clearing every mode bit. A status of 1 becomes (1 & ~7) | 8 =
        // 8.
        return overrideWithId(id, EnumSet.of(StatusMask.UsePin), EnumSet.of(StatusMask.ModeMask))
    }

    fun secureWithId(id: String): Any? {
        return overrideWithId(id, EnumSet.of(StatusMask.Secure), EnumSet.of(StatusMask.ModeMask, StatusMask.UsePin))
    }

    fun securePinWithId(id: String): Any? {
        // Sets Secure and UsePin together. A status of 4 (PinOnly) becomes (4 & ~7) | 9 = 9.
        return overrideWithId(id, EnumSet.of(StatusMask.Secure, StatusMask.UsePin), EnumSet.of(StatusMask.ModeMask))
    }

    fun codeOnlyWithId(id: String): Any? {
        return overrideWithId(id, EnumSet.of(StatusMask.PinOnly), EnumSet.of(StatusMask.ModeMask, StatusMask.UsePin))
    }

    fun codeOnlyPinWithId(id: String): Any? {
        return overrideWithId(id, EnumSet.of(StatusMask.PinOnly, StatusMask.UsePin), EnumSet.of(StatusMask.ModeMask))
    }

    fun dualAuthWithId(id: String): Any? {
        return overrideWithId(id, EnumSet.of(StatusMask.DualAuth), EnumSet.of(StatusMask.ModeMask, StatusMask.UsePin))
    }

    fun dualAuthPinWithId(id: String): Any? {
        return overrideWithId(id, EnumSet.of(StatusMask.DualAuth, StatusMask.UsePin), EnumSet.of(StatusMask.ModeMask))
    }

    fun cancelOverrideWithId(id: String): Any? {
        // Clearing AllMask (31) wipes every flag, then Default sets Secure. Any status, lockdown
        // included, therefore ends as 1.
        return overrideWithId(id, EnumSet.of(StatusMask.Default), EnumSet.of(StatusMask.AllMask))
    }

    fun lockDownWithId(id: String): Any? {
        // Only ORs in LockedDown (16) and leaves the mode bits as they were, so
        // cancelLockDownWithId restores the earlier mode by removing just that bit.
        return overrideWithId(id, EnumSet.of(StatusMask.LockedDown), EnumSet.noneOf(StatusMask::class.java))
    }

    fun cancelLockDownWithId(id: String): Any? {
        return overrideWithId(id, EnumSet.noneOf(StatusMask::class.java), EnumSet.of(StatusMask.LockedDown) )
    }

    // region private 
    private fun overrideWithId(id: String, setBits: EnumSet<StatusMask>, clearBits: EnumSet<StatusMask>): Any? {
        // The SQL computes (status & ~clear) | set, so clearing happens before setting, and a bit
        // in both sets ends up set. updateCookie becomes the table's maximum plus one, so the
        // changed row carries the newest cookie.
        val set_bits = StatusMask.toInt(setBits)
        val clear_bits = StatusMask.toInt(clearBits)
        dbExec("update AccessZones set updateCookie = (select max(updateCookie) from AccessZones)+1, status = ((status & ~?) | ?) where id = ?", clear_bits, set_bits, id)

        // Subscribers to the zone updates hear of the change before the doors are rewritten.
        sUpdatesSubject.onNext(Unit)

        // Re-reads the stored status. An id with no row skips the door update, but the
        // DoorsController notification and the null reply still follow.
        dbQuery("select status from AccessZones where id = ?", id).use {
            if (it.moveToFirst()) {
                val status = StatusMask.parse(it.getInt(0))
                // The doors of the zone follow its new status
                if (status.contains(StatusMask.DoorsShouldLockMask)) {
                    // Any mode or lockdown bit makes parse include DoorsShouldLockMask (23). Only
                    // a status of 0 or 8 (Free, with or without UsePin) takes the else branch,
                    // which sets the bits of 6 on the doors instead of clearing them.
                    dbExec("update Doors set updateCookie = (select max(updateCookie) from Doors)+1, status = (status & ~6) where entryAccessZoneId = ?", id)
                }
                else {
                    dbExec("update Doors set updateCookie = (select max(updateCookie) from Doors)+1, status = (status | 6) where entryAccessZoneId = ?", id)
                }
            }
        }
        // Called even when no door rows matched the zone.
        DoorsController.notifyDatabaseUpdated()
        return null
    }

    /**
     * Builds the decision map from the cardholder JSON. Errors are lists of maps with message and
     * category, and warnings hold upcoming competency expiries.
     */
    private fun accessDecisionForCardholder(cardholder: JSONObject, isAccZoneSecure: Boolean, isAccZoneLockedDown: Boolean): HashMap<String, Any> {
        var errors = ArrayList<Any>()
        val warnings = ArrayList<Any>()

        // A cardholder without authorised true gets a single cardholder error and skips the group
        // and competency checks.
        if (cardholder.optBoolean("authorised", false)) {
            try {
                var noCompetencies = true
                // A missing accessGroups or competencies object throws JSONException, which is
                // rethrown below as a FatalError.
                val accessGroups = cardholder.getJSONObject("accessGroups")
                for (accgrpName in accessGroups.keys()) {
                    val accgrpGet = accessGroups.getJSONObject(accgrpName)
                    val status = accgrpGet.getJSONObject("status").getString("type")
                    // noCompetencies starts true and turns false once any access group's status
                    // type is not active. Several such groups still add only one No Access error.
                    if (status != "active") {
                        noCompetencies = false
                    }
                }

                if (accessGroups.length() > 0 && noCompetencies == false) {
                    var accessAccess = dictionary("message", "No Access.")
                    accessAccess["category"] = "access"
                    errors.add(accessAccess)
                }

                val competencies = cardholder.getJSONObject("competencies")
                for (compName in competencies.keys()) {
                    val compGet = competencies.getJSONObject(compName)
                    val accessAccess = dictionary("category", "competency")
                    val status = compGet.getJSONObject("status").getString("type")
                    if (status == "active") {
                        // Only active competencies that have both an expiryWarning and an expiry
                        // date can produce a warning.
                        val warningDate = Util.dateFromJSONString(optStringNullable(compGet, "expiryWarning"))
                        val expiryDate = Util.dateFromJSONString(optStringNullable(compGet, "expiry"))
                        if (warningDate != null && expiryDate != null) {
                            val now = Date()
                            val diffInMs = (expiryDate.time - now.time)
                            // A warning needs the expiry still ahead and the warning date reached.
                            // With the expiry 36 hours away, diffInMs is 129,600,000, and the
                            // integer division gives 1 day.
                            if (diffInMs > 0 && now.time >= warningDate.time) {
                                val days = (diffInMs / (24L * 60 * 60 * 1000)).toInt()
                                accessAccess["message"] = compGet.getString("name") + "\ndue to expire in\n" + days + " days"
                                warnings.add(accessAccess)
                            }
                        }
                    } else {
                        // A competency in any status other than active is a blocking error that
                        // names the competency.
                        accessAccess["message"] = "You require:\n" + compGet.getString("name") + "\nfor access"
                        errors.add(accessAccess)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                throw FatalError(e.localizedMessage ?: e.toString(), e)
            }

        } else {
            var cardholder = dictionary("message", "No Access.")
            cardholder["category"] = "cardholder"
            errors.add(cardholder)
        }

        // These run after every check. A zone that is not secure discards all errors, and a locked
        // down zone replaces them with one lockdown error, so lockdown denies even an authorised
        // cardholder.
        if (!isAccZoneSecure) {
            errors.clear()
        }

        if (isAccZoneLockedDown) {
            errors.clear()
            val accessLockedDown = dictionary("message", "Access Zone is Locked Down.")
            accessLockedDown["category"] = "access"
            errors.add(accessLockedDown)
        }

        // Warnings never change the decision. The errors and warnings keys appear only when their
        // lists are non-empty.
        val decision = if (errors.size == 0) "granted" else "denied"
        val response = HashMap<String, Any>()
        response["decision"] = decision
        if (errors.size > 0) {
            response["errors"] = errors
        }
        if (warnings.size > 0) {
            response["warnings"] = warnings
        }

        return response
    }
    // endregion

    // region Helper methods
    private fun statusFlagsFromAccZoneStatus(status: EnumSet<StatusMask>): ArrayList<String> {
        // Each mode or modifier bit adds one flag name, with PinOnly shown as codeOrCard. A status
        // of 0 yields only normal. Composite masks in the set add nothing.
        val statusFlags = ArrayList<String>()
        if (status.contains(StatusMask.Secure)) {
            statusFlags.add("secure")
        }
        if (status.contains(StatusMask.DualAuth)) {
            statusFlags.add("dualAuth")
        }
        if (status.contains(StatusMask.LockedDown)) {
            statusFlags.add("lockedDown")
        }
        if (status.contains(StatusMask.PinOnly)) {
            statusFlags.add("codeOrCard")
        }
        if (status.contains(StatusMask.UsePin)) {
            statusFlags.add("usePin")
        }
        if (statusFlags.size == 0) {
            statusFlags.add("normal")
        }
        return statusFlags
    }

    private fun displayStringFromAccZoneStatus(status: EnumSet<StatusMask>): String {
        var ret = ""
        // LockedDown adds a prefix. With no mode bit, or with only PinOnly, a locked zone reads as
        // Secure, and Secure wins over DualAuth. For example, 16 gives "Locked down. Secure.", 12
        // gives "Code or Card - PIN." and 0 gives "Free.".
        if (status.contains(StatusMask.LockedDown)) {
            ret += "Locked down. "
        }
        ret += if (status.contains(StatusMask.Secure)) "Secure"
            else if (status.contains(StatusMask.DualAuth)) "Dual Authorization"
            else if (status.contains(StatusMask.PinOnly)) {
                if (!status.contains(StatusMask.LockedDown)) // Lockdown overides code only block
                    "Code or Card"
                else
                    "Secure"
            }
            else if (!status.contains(StatusMask.LockedDown)) {
                "Free"
            }
            else "Secure"
        if (status.contains(StatusMask.UsePin)) {
            ret += " - PIN"
        }
        ret += "."
        return ret
    }

    /**
     * Bit values for the status column. Free, Default and the three masks are not single new bits:
     * Default is 1, ModeMask 7, DoorsShouldLockMask 23 and AllMask 31.
     */
    enum class StatusMask (val value: Int) {
        Free(0),
        Secure(0b1),
        DualAuth(0b10),
        PinOnly(0b100),
        UsePin(0b1000),
        LockedDown(0b10000),
        Default(Secure.value),
        ModeMask(Secure.value or DualAuth.value or PinOnly.value),
        DoorsShouldLockMask(ModeMask.value or LockedDown.value),
        AllMask(DoorsShouldLockMask.value or UsePin.value);

        companion object {
            fun parse(value: Int): EnumSet<StatusMask> {
                // An entry joins the set when its value shares any bit with the input, so Free (0)
                // is never returned and the masks come along too. An input of 8 gives UsePin and
                // AllMask, while 1 gives Secure, Default, ModeMask, DoorsShouldLockMask and
                // AllMask.
                val set = EnumSet.noneOf<StatusMask>(StatusMask::class.java)
                for (e in StatusMask.values()) {
                    if ((e.value and value) != 0) {
                        set.add(e)
                    }
                }
                return set
            }
            fun toInt(set: Set<StatusMask>): Int {
                // ORs the values together, so masks can be passed directly and an empty set gives
                // 0.
                var ret = 0
                for (e in set) {
                    ret = ret or e.value
                }
                return ret
            }
        }
    }

    companion object {
        fun setupDatabase(db: SQLiteDatabase) {
            // Creates the table and seeds four zones, each with status Default (1, Secure) and
            // updateCookie 1. The status goes in as a bound argument.
            db.execSQL("CREATE TABLE AccessZones(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "divisionId INTEGER, " +
                    "alarmZoneId INTEGER, " +
                    "name TEXT, " +
                    "status INTEGER, " +
                    "updateCookie INTEGER" +
                    ")")
            val defaultArgs = arrayOf<Any>(StatusMask.Default.value)
            db.execSQL("INSERT INTO AccessZones VALUES(1, 1, 1, 'Lobby Front Door Access Zone', ?, 1)", defaultArgs)
            db.execSQL("INSERT INTO AccessZones VALUES(2, 1, 1, 'Lobby Side Door Access Zone', ?, 1)", defaultArgs)
            db.execSQL("INSERT INTO AccessZones VALUES(3, 1, 1, 'Lobby Rear Door Access Zone', ?, 1)", defaultArgs)
            db.execSQL("INSERT INTO AccessZones VALUES(4, 1, 2, 'Office Access Zone', ?, 1)", defaultArgs)
        }

        fun teardownDatabase(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS AccessZones")
        }

        fun registerRoutesWithServer(server: RoutingHttpServer) {
            // Most routes name a controller method that takes the :id string. The updates route
            // uses a lambda so it can also pass the pos parameter. These paths must match the
            // hrefs built by baseUrl and translateData.
            server.get("/api/access_zones",                             AccessZonesController::class.java, "get")
            server.get("/api/access_zones/:id",                         AccessZonesController::class.java, "getWithId", String::class.java)
            server.get("/api/access_zones/:id/updates",                 AccessZonesController::class.java) { controller, params -> controller.updatesWithId(params["id"], params["pos"]) }
            server.post("/api/access_zones/:id/access_decision",        AccessZonesController::class.java, "accessDecisionWithId", String::class.java)
            server.post("/api/access_zones/:id/attempt_access",         AccessZonesController::class.java, "attemptAccessWithId", String::class.java)
            server.post("/api/access_zones/:id/challenge_response",     AccessZonesController::class.java, "challengeResponseWithId", String::class.java)

            server.post("/api/access_zones/:id/free",                   AccessZonesController::class.java, "freeWithId", String::class.java)
            server.post("/api/access_zones/:id/freePin",                AccessZonesController::class.java, "freePinWithId", String::class.java)
            server.post("/api/access_zones/:id/secure",                 AccessZonesController::class.java, "secureWithId", String::class.java)
            server.post("/api/access_zones/:id/securePin",              AccessZonesController::class.java, "securePinWithId", String::class.java)
            server.post("/api/access_zones/:id/codeOnly",               AccessZonesController::class.java, "codeOnlyWithId", String::class.java)
            server.post("/api/access_zones/:id/codeOnlyPin",            AccessZonesController::class.java, "codeOnlyPinWithId", String::class.java)
            server.post("/api/access_zones/:id/dualAuth",               AccessZonesController::class.java, "dualAuthWithId", String::class.java)
            server.post("/api/access_zones/:id/dualAuthPin",            AccessZonesController::class.java, "dualAuthPinWithId", String::class.java)
            server.post("/api/access_zones/:id/cancel",                 AccessZonesController::class.java, "cancelOverrideWithId", String::class.java)
            server.post("/api/access_zones/:id/lockDown",               AccessZonesController::class.java, "lockDownWithId", String::class.java)
            server.post("/api/access_zones/:id/cancelLockDown",         AccessZonesController::class.java, "cancelLockDownWithId", String::class.java)
        }

        /**
         * Columns read for list rows, and the base that the detailed map copies.
         */
        private val sSummaryColumnInfo = HashMap<String,ColumnType>().apply {
            put("id", ColumnType.INT)
            put("name", ColumnType.STRING)
            put("status", ColumnType.STRING)
        }

        /**
         * Held in the companion, so one subject is shared by every controller instance. A change
         * made through one request reaches subscribers obtained through another.
         */
        private val sUpdatesSubject = PublishSubject.create<Unit>()

        /**
         * Copies the summary map before adding updateCookie, leaving sSummaryColumnInfo unchanged.
         * It must stay declared after sSummaryColumnInfo, which has to be initialised first.
         */
        private val sDetailedColumnInfo = HashMap(sSummaryColumnInfo).apply {
            put("updateCookie", ColumnType.INT)
        }
    }
    // endregion
}

/*
 * Serves a fixed demo session API under /api/session. The companion registers four routes that
 * bind HTTP verbs to this controller's methods by name. Login sets a 201 status, a session cookie
 * and a Date header, then returns the same body that get builds. That body is a constant nested
 * map whose links are built with url and selfUrl. Unlock and logoff read nothing from the request
 * and return null; unlock also sets 200.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import com.mellarel.security.commandcentremobile.demoSite.ApiController
import com.mellarel.security.commandcentremobile.demoSite.server.RouteRequest
import com.mellarel.security.commandcentremobile.demoSite.server.RouteResponse
import com.mellarel.security.commandcentremobile.demoSite.server.RoutingHttpServer
import com.mellarel.security.commandcentremobile.services.Session
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.util.Locale

/**
 * Each instance wraps one request and response pair, which it hands to ApiController; mResponse,
 * url and selfUrl used below come from that base.
 */
class SessionController(request: RouteRequest, response: RouteResponse) : ApiController(request, response)
{
    companion object
    {
        // Each method is referred to by a string name, so renaming login, get, unlock or logoff
        // also needs the matching string here. The two POST routes differ only by the /unlock
        // suffix.
        fun registerRoutesWithServer(server: RoutingHttpServer)
        {
            server.get("/api/session", SessionController::class.java, "get")
            server.post("/api/session", SessionController::class.java, "login")
            server.post("/api/session/unlock", SessionController::class.java, "unlock")
            server.delete("/api/session", SessionController::class.java, "logoff")
        }
    }

    fun login(): Any?
    {
        // 201 tells the client a session was created. The suppression only silences the
        // deprecation warning on Session.HttpStatusCode.
        @Suppress("DEPRECATION")
        mResponse.statusCode = Session.HttpStatusCode.CREATED

        // The cookie value is constant, so every login gets the same one. path=/api makes the
        // client send it to every /api route, not just this controller, and httponly keeps it out
        // of page scripts.
        var cookie = "auth=demodemodemo; path=/api; httponly"
        mResponse.setHeader("Set-Cookie", cookie)

        // HTTP date format, always in GMT with English day and month names
        val dateFormat = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZoneUTC().withLocale(Locale.US)
        // DateTime() is the current instant, so each login response carries the time it was built.
        val date = dateFormat.print(DateTime())
        mResponse.setHeader("Date", date)

        // Returning get() makes the login body identical to GET /api/session, so the client learns
        // the session layout without a second request.
        return get()
    }

    /**
     * Returns null without setting a status or header, so the response keeps whatever
     * ApiController sets by default.
     */
    fun logoff(): Any?
    {
        return null
    }

    /**
     * The map is rebuilt on every call from constants; only the link strings depend on url and
     * selfUrl.
     */
    override fun get(): Map<String, Any>
    {
        // Password and usercode unlock both link to selfUrl("/unlock"), which pairs with the POST
        // /api/session/unlock route. logoff is selfUrl(""), the path DELETE is registered on.
        // Several features reuse the same /api/divisions and /api/access_zones links.
        return mapOf(
                "version" to "1.0.0.0",
                "demoSite" to true,
                "siteGlobalId" to "demo-site",
                "operator" to mapOf(
                        "href" to url("/api/cardholders/1"),
                        "firstName" to "Demo",
                        "lastName" to "Operator"
                ),
                "lockTime" to 300,
                "unlockMethods" to mapOf(
                        "password" to mapOf("href" to selfUrl("/unlock")),
                        "usercode" to mapOf("href" to selfUrl("/unlock")),
                        "biometric" to true
                ),
                "logoff" to selfUrl(""),
                "features" to mapOf(
                        "alarms" to mapOf(
                                "alarms" to mapOf("href" to url("/api/alarms")),
                                "batch" to mapOf("href" to url("/api/alarms/batch")),
                                "config" to mapOf("href" to url("/api/alarms/config"))
                        ),
                        "status" to mapOf(
                                "accessZones" to mapOf(
                                        "accessZones" to mapOf("href" to url("/api/access_zones")),
                                        "divisions" to mapOf("href" to url("/api/divisions"))
                                ),
                                "alarmZones" to mapOf(
                                        "alarmZones" to mapOf("href" to url("/api/alarm_zones")),
                                        "divisions" to mapOf("href" to url("/api/divisions"))
                                ),
                                "doors" to mapOf(
                                        "doors" to mapOf("href" to url("/api/doors")),
                                        "divisions" to mapOf("href" to url("/api/divisions"))
                                ),
                                "macros" to mapOf(
                                        "macros" to mapOf("href" to url("/api/macros")),
                                        "divisions" to mapOf("href" to url("/api/divisions"))
                                ),
                                "fenceZones" to mapOf(
                                        "fenceZones" to mapOf("href" to url("/api/fence_zones")),
                                        "divisions" to mapOf("href" to url("/api/divisions"))
                                )
                        ),
                        "cardholders" to mapOf(
                                "cardholders" to mapOf("href" to url("/api/cardholders")),
                                "config" to mapOf("href" to url("/api/cardholders/config")),
                                "mobileReaderConfig" to mapOf("href" to url("/api/cardholders/mobile_reader_config")),
                                "thumbnails" to mapOf("href" to url("/api/cardholders/thumbnails")),
                                "updateLocationAccessZones" to mapOf("href" to url("/api/access_zones"))
                        ),
                        "tagboards" to mapOf(
                                "tagboards" to mapOf("href" to url("/api/tagboards")),
                                "divisions" to mapOf("href" to url("/api/divisions")),
                                "monitor" to mapOf("href" to url("/api/tagboards/monitor")),
                                "monitorDivisions" to mapOf("href" to url("/api/divisions")),
                                "updateLocationAccessZones" to mapOf("href" to url("/api/access_zones"))
                        ),
                        "mobileReader" to mapOf(
                                "accessZones" to mapOf("href" to url("/api/access_zones")),
                                "divisions" to mapOf("href" to url("/api/divisions")),
                                "cardholders" to mapOf("href" to url("/api/cardholders")),
                                "cardholderConfig" to mapOf("href" to url("/api/cardholders/config"))
                        ),
                        "codeScanner" to mapOf(
                                "facilityCodes" to mapOf("11111" to "*")
                        ),
                        "subscription" to mapOf(
                                "subscribe" to mapOf("href" to url("/api/subscriptions"))
                        )
                )
        )
    }

    /**
     * No credential is read, so any unlock request gets 200 with an empty body.
     */
    fun unlock(): Any?
    {
        @Suppress("DEPRECATION")
		mResponse.statusCode = Session.HttpStatusCode.OK
        return null
    }

	/**
	 * Matches the prefix every route in registerRoutesWithServer is registered under.
	 */
	override fun baseUrl(): String
	{
		return "/api/session"
	}
}

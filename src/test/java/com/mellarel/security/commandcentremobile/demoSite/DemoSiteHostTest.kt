/*
 * Runs the app's demo site over real HTTP on port 8901 and checks, route by route, the status
 * codes, counts and absolute links the client reads. Every request goes through call, which uses a
 * full href as given and otherwise prefixes base. This lets a link taken from one reply be posted
 * to in the next. Each test starts the server, reseeds the database and stops the server
 * afterwards. The long-poll tests block a request on a second thread, make changes from the test
 * thread, and bound the wait with a timeout.
 */
package com.mellarel.security.commandcentremobile.demoSite

import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.common.Util
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The demo site, started by the app's own DemoSiteHost.startServer, answers the routes the
 * client uses on localhost:8901, from its own database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class DemoSiteHostTest {

    /**
     * Must match the port passed to startServer, because the href assertions compare the server's
     * absolute links against strings built from this.
     */
    private val base = "http://localhost:8901"

    /**
     * Holds one response. json parses the body again on each read, so a non-JSON body, such as the
     * photo, only fails if json is read.
     */
    private class Reply(val code: Int, val body: String, val contentType: String?) {
        val json get() = JSONObject(body)
    }

    /**
     * A path that starts with "http" is used whole, so hrefs read from earlier replies can be
     * followed. Any other path is appended to base.
     */
    private fun call(method: String, path: String, body: String? = null): Reply {
        val c = URL(if (path.startsWith("http")) path else base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // Asks for the connection to be closed after each exchange, so no kept-alive socket is
        // reused across a stopServer and restart.
        c.setRequestProperty("Connection", "close")
        c.connectTimeout = 2000
        // 15 s is longer than the 8 s the long-poll tests wait in Future.get, so the test's own
        // timeout fires before the read fails.
        c.readTimeout = 15000
        // doOutput is set only when there is a body, because setting it on HttpURLConnection turns
        // a GET into a POST.
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        // For codes of 400 and above the body comes from errorStream, since inputStream throws for
        // them. A null stream gives an empty body, so the 404 checks still get a Reply.
        val text = (if (code >= 400) c.errorStream else c.inputStream)?.use { String(it.readBytes()) } ?: ""
        return Reply(code, text, c.contentType)
    }

    /**
     * Polls with up to 50 connects, 100 ms apart, which is about 5 s. It returns on the first
     * connect that succeeds. If none does it returns quietly and the next call fails instead.
     */
    private fun startServer() {
        DemoSiteHost.sharedHost().startServer(RuntimeEnvironment.getApplication(), 8901)
        // the server binds its port on its own thread
        for (i in 0 until 50) {
            try {
                Socket("localhost", 8901).close()
                return
            } catch (e: Exception) {
                Thread.sleep(100)
            }
        }
    }

    @Before
    fun setUp() {
        // The server is started before the reseed and kept running, so tests that restart it can
        // rely on setUp having left it up.
        startServer()
        // each test starts from the seeded data, as the reset macro leaves it
        DemoSiteHost.sharedHost().deleteDatabase()
        // Deleting and recreating gives every test the seeded rows, so counts such as 7 alarms
        // hold whatever an earlier test acknowledged, moved or ran.
        DemoSiteHost.sharedHost().createOrUpgradeDatabase()
    }

    /**
     * Stopping here frees port 8901 for the next test's startServer.
     */
    @After
    fun tearDown() = DemoSiteHost.sharedHost().stopServer()

    @Test
    fun sessionIsServedAfterLogon() {
        // Logon answers 201, and its feature links are already absolute, using the same host and
        // port the request used.
        val logon = call("POST", "/api/session", """{"username":"demo","password":"demo"}""")
        assertEquals(201, logon.code)
        assertEquals("$base/api/alarms", logon.json.getJSONObject("features").getJSONObject("alarms").getJSONObject("alarms").getString("href"))

        // The session is read back with a GET after logon; it carries the demoSite flag and the
        // subscription feature link.
        val session = call("GET", "/api/session")
        assertEquals(200, session.code)
        assertTrue(session.json.getBoolean("demoSite"))
        assertEquals("$base/api/subscriptions", session.json.getJSONObject("features").getJSONObject("subscription").getJSONObject("subscribe").getString("href"))
    }

    @Test
    fun alarmsAndAlarmDetails() {
        val list = call("GET", "/api/alarms")
        assertEquals(200, list.code)
        // The seed holds 7 alarms, and the list's updates link starts the long poll at pos=1.
        assertEquals(7, list.json.getJSONArray("alarms").length())
        assertEquals("$base/api/alarms/updates?pos=1", list.json.getJSONObject("updates").getString("href"))

        val alarm = call("GET", "/api/alarms/4").json
        // the client reads the presets as an array
        val presets = alarm.getJSONArray("notePresets")
        assertEquals(4, presets.length())
        assertEquals("Cabinet is OK", presets.getString(0))
        // the comment links point at the routes that take the comment
        assertEquals("$base/api/alarms/4/acknowledge", alarm.getJSONObject("acknowledgeWithComment").getString("href"))
        // Alarm 1 offers processWithComment while alarm 4 offers acknowledgeWithComment, so both
        // comment routes are covered.
        assertEquals("$base/api/alarms/1/process", call("GET", "/api/alarms/1").json.getJSONObject("processWithComment").getString("href"))
    }

    @Test
    fun acknowledgeWithComment() {
        // The href is taken from the alarm rather than built, so the test proves the advertised
        // link itself accepts the comment.
        val href = call("GET", "/api/alarms/1").json.getJSONObject("acknowledgeWithComment").getString("href")
        // The body carries the comment and a time formatted by the app's own Util.stringFromDate,
        // as the client would send it.
        val ack = call("POST", href, JSONObject(mapOf("comment" to "Checked the lobby", "time" to Util.stringFromDate(Date()))).toString())
        assertEquals(204, ack.code)

        val alarm = call("GET", "/api/alarms/1").json
        assertEquals("acknowledged", alarm.getString("state"))
        // Once acknowledged, the alarm no longer offers the plain acknowledge link.
        assertFalse(alarm.has("acknowledge"))
        // The acknowledge entry is expected first in the history array.
        val history = alarm.getJSONArray("history").getJSONObject(0)
        assertEquals("acknowledge", history.getString("action"))
        assertEquals("Checked the lobby", history.getString("comment"))
    }

    @Test
    fun cardholderSearch() {
        // A single-name search for Emma gives exactly one result, Bennett, whose updateLocation
        // link points at cardholder 3.
        val byName = call("GET", "/api/cardholders?top=100&name=Emma")
        assertEquals(200, byName.code)
        val results = byName.json.getJSONArray("results")
        assertEquals(1, results.length())
        assertEquals("Bennett", results.getJSONObject(0).getString("lastName"))
        assertEquals("$base/api/cardholders/3/update_location", results.getJSONObject(0).getJSONObject("updateLocation").getString("href"))
        // each word of a name is matched inside the search's own conditions, so the Demo Operator stays out
        assertEquals(1, call("GET", "/api/cardholders?top=100&name=Emma%20Operator").json.getJSONArray("results").length())

        // a key that is no column: a PIV card matches no demo cardholder
        val piv = call("GET", "/api/cardholders?top=100&cards.pivFascn=1234")
        // An unknown search key still answers 200, with an empty results array rather than an
        // error.
        assertEquals(200, piv.code)
        assertEquals(0, piv.json.getJSONArray("results").length())
    }

    @Test
    fun moveCardholderShowsNewZone() {
        val href = call("GET", "/api/cardholders/3").json.getJSONObject("updateLocation").getString("href")
        // Posting an access zone href to the cardholder's updateLocation link moves cardholder 3
        // into zone 4, and the next read shows that zone's name and href.
        assertEquals(204, call("POST", href, """{"accessZone":{"href":"$base/api/access_zones/4"}}""").code)

        val zone = call("GET", "/api/cardholders/3").json.getJSONObject("lastSuccessfulAccessZone")
        assertEquals("Office Access Zone", zone.getString("name"))
        assertEquals("$base/api/access_zones/4", zone.getString("href"))
    }

    @Test
    fun cardholderPhotos() {
        // Asking for ids 2 and 3 gives two results, and the second one's thumbnail is checked to
        // be non-empty.
        val thumbnails = call("GET", "/api/cardholders/thumbnails?ids=2,3&sourcePdf=1&maxWidth=64")
        assertEquals(200, thumbnails.code)
        val results = thumbnails.json.getJSONArray("results")
        assertEquals(2, results.length())
        assertTrue(results.getJSONObject(1).getString("thumbnail").isNotEmpty())

        val photo = call("GET", "/api/cardholders/2/personal_data_fields/1")
        assertEquals(200, photo.code)
        // The photo is checked only by its content type; its body is never parsed as JSON.
        assertEquals("image/jpeg", photo.contentType)
    }

    @Test
    fun doorsOpenAndUpdates() {
        // Division 1 and 2 together hold 5 doors.
        val doors = call("GET", "/api/doors?top=100&division=1,2")
        assertEquals(200, doors.code)
        assertEquals(5, doors.json.getJSONArray("results").length())

        // An updates call without pos answers at once, and its next link carries on from pos=1.
        val first = call("GET", "/api/doors/1/updates").json
        assertEquals("$base/api/doors/1/updates?pos=1", first.getJSONObject("next").getString("href"))

        // Opening door 1 changes its status, and the poll from pos=1 then returns that new status.
        assertEquals(204, call("POST", "/api/doors/1/open", "{}").code)
        assertEquals("Open, Unlocked, Secure Access.", call("GET", "/api/doors/1").json.getString("status"))
        val next = call("GET", "/api/doors/1/updates?pos=1").json
        assertEquals("Open, Unlocked, Secure Access.", next.getJSONObject("updates").getString("status"))
    }

    @Test
    fun longPollWaitsPastOtherItemsChanges() {
        val pool = Executors.newSingleThreadExecutor()
        try {
            // The poll runs on the pool thread and blocks there while the test thread makes
            // changes.
            val poll = pool.submit<Reply> { call("GET", "/api/doors/1/updates?pos=1") }
            // The 500 ms lets the poll reach the server and start waiting before door 2 changes.
            Thread.sleep(500)
            // another door changes: the waiting poll must keep waiting, not lose its reply
            assertEquals(204, call("POST", "/api/doors/2/open", "{}").code)
            Thread.sleep(300)
            // Still pending 300 ms after door 2 opened shows that a change to another door does
            // not answer this poll.
            assertFalse(poll.isDone)
            assertEquals(204, call("POST", "/api/doors/1/open", "{}").code)

            // The 8 s bound turns a poll that never answers into a test failure instead of a hang.
            val reply = poll.get(8, TimeUnit.SECONDS)
            assertEquals(200, reply.code)
            assertEquals("Open, Unlocked, Secure Access.", reply.json.getJSONObject("updates").getString("status"))
            // The reply's next is pos=3, two past the pos=1 it waited on, matching the two opens
            // made while it waited.
            assertEquals("$base/api/doors/1/updates?pos=3", reply.json.getJSONObject("next").getString("href"))
        } finally {
            // shutdownNow interrupts the pool thread if its call is still blocked.
            pool.shutdownNow()
        }
    }

    /** A long poll still waiting when the site stops (as the reset macro stops it) must not break changes after a restart. */
    @Test
    fun aRestartLeavesNoWaitingPollBehind() {
        val pool = Executors.newSingleThreadExecutor()
        try {
            val next = call("GET", "/api/cardholders/2/updates").json.getJSONObject("next").getString("href")
            // runCatching absorbs the failure the waiting call meets when the server stops under
            // it.
            pool.submit { runCatching { call("GET", next) } }
            Thread.sleep(500)
            // The stop and restart happen while the poll is still waiting. The PATCH that follows
            // must still answer 204.
            DemoSiteHost.sharedHost().stopServer()
            startServer()
            assertEquals(204, call("PATCH", "/api/cardholders/2", """{"authorised":false}""").code)
        } finally {
            pool.shutdownNow()
        }
    }

    @Test
    fun alarmLongPollAnswersOnAcknowledge() {
        val pool = Executors.newSingleThreadExecutor()
        try {
            // The alarm poll from pos=1 waits until alarm 2 is acknowledged, then reports the new
            // state in updates[0].
            val poll = pool.submit<Reply> { call("GET", "/api/alarms/updates?pos=1") }
            Thread.sleep(500)
            assertEquals(204, call("POST", "/api/alarms/2/acknowledge", "{}").code)
            val reply = poll.get(8, TimeUnit.SECONDS)
            assertEquals(200, reply.code)
            assertEquals("acknowledged", reply.json.getJSONArray("updates").getJSONObject(0).getString("state"))
        } finally {
            pool.shutdownNow()
        }
    }

    @Test
    fun fenceZoneCommandIsAnswered() {
        // The off command's href is read from the fence zone's own commands rather than built.
        val command = call("GET", "/api/fence_zones/1").json.getJSONObject("commands").getJSONObject("off").getString("href")
        assertEquals(204, call("POST", command, "{}").code)
        // Only the start of the status is compared.
        assertTrue(call("GET", "/api/fence_zones/1").json.getString("status").startsWith("Off - HV Overridden."))
    }

    @Test
    fun tagboardMonitorAndAccessDecision() {
        // Division 1's monitor lists 2 tagboards, and its location updates start at 0.
        val monitor = call("GET", "/api/tagboards/monitor?top=100&division=1")
        assertEquals(200, monitor.code)
        assertEquals(2, monitor.json.getJSONArray("results").length())
        assertEquals("$base/api/tagboards/location_updates/0", monitor.json.getJSONObject("updates").getString("href"))

        val request = """{"cardholder":{"href":"$base/api/cardholders/2"}}"""
        // Both calls take the same cardholder. access_decision returns the decision with a
        // grantAccess link, while attempt_access returns the cardholder and no such link.
        val decision = call("POST", "/api/access_zones/1/access_decision", request)
        assertEquals(200, decision.code)
        assertEquals("granted", decision.json.getString("decision"))
        assertTrue(decision.json.has("grantAccess"))
        val attempt = call("POST", "/api/access_zones/1/attempt_access", request)
        assertEquals(200, attempt.code)
        assertEquals("John", attempt.json.getJSONObject("cardholder").getString("firstName"))
        assertFalse(attempt.json.has("grantAccess"))
        // a card that no cardholder holds is not found
        assertEquals(404, call("POST", "/api/access_zones/1/attempt_access", """{"card":{"cardNumber":999999}}""").code)
    }

    /** The Demo Operator is left off tagboards, so his move must not answer a tagboard's location poll. */
    @Test
    fun tagboardPollWaitsPastTheDemoOperatorsMove() {
        // The next link is taken before the Demo Operator, cardholder 1, moves. The poll started
        // afterwards must pass over that move and answer only on Emma's.
        val next = call("GET", "/api/tagboards/1/monitor").json.getJSONObject("updates").getString("href")
        assertEquals(204, call("POST", "/api/cardholders/1/update_location", """{"accessZone":{"href":"$base/api/access_zones/2"}}""").code)
        val pool = Executors.newSingleThreadExecutor()
        try {
            val poll = pool.submit<Reply> { call("GET", next) }
            Thread.sleep(500)
            // Still pending after 500 ms means the operator's earlier move did not answer the
            // poll.
            assertFalse(poll.isDone)
            assertEquals(204, call("POST", "/api/cardholders/3/update_location", """{"accessZone":{"href":"$base/api/access_zones/1"}}""").code)
            val reply = poll.get(8, TimeUnit.SECONDS)
            // Moving cardholder 3 answers the poll, and she appears first in adds.
            assertEquals("Emma", reply.json.getJSONArray("adds").getJSONObject(0).getString("firstName"))
        } finally {
            pool.shutdownNow()
        }
    }

    @Test
    fun subscriptionUpdatesAddAndCancelItems() {
        // Built by hand rather than with call because the Location header of the reply is needed,
        // and Reply does not keep headers.
        val created = URL(base + "/api/subscriptions").openConnection() as HttpURLConnection
        created.requestMethod = "POST"
        created.doOutput = true
        created.setRequestProperty("Connection", "close")
        created.outputStream.use { it.write("""{"a":"$base/api/alarm_zones/1/updates"}""".toByteArray()) }
        assertEquals(201, created.responseCode)
        // Location is the subscription's own URL; the later posts, gets and the delete all go to
        // it.
        val location = created.getHeaderField("Location")

        // a later POST carries only the change; item "a" stays registered
        assertEquals(204, call("POST", location, """{"b":"$base/api/alarm_zones/2/updates?pos=99"}""").code)
        // The first read returns item a's update under key "a", plus a next link that points back
        // at the same location.
        val first = call("GET", location)
        assertEquals(200, first.code)
        assertEquals(location, first.json.getJSONObject("next").getString("href"))
        assertEquals("Level 1 Alarm Zone", first.json.getJSONObject("a").getJSONObject("updates").getString("name"))

        // "" cancels an item
        assertEquals(204, call("POST", location, """{"a":""}""").code)
        val second = call("GET", location)
        assertEquals(200, second.code)
        // With a cancelled, the reply holds nothing but next, and b, registered at pos=99, has no
        // update to report.
        assertEquals(listOf("next"), second.json.keys().asSequence().toList())

        // After DELETE, the same location answers 404.
        assertEquals(204, call("DELETE", location).code)
        assertEquals(404, call("GET", location).code)
    }

    @Test
    fun resetMacroRebuildsDatabase() {
        // Running macro 1 and acknowledging alarm 1 leave 8 alarms where the seed had 7, so the
        // reset below has something to undo.
        assertEquals(204, call("POST", "/api/macros/1/run", "{}").code)
        assertEquals(204, call("POST", "/api/alarms/1/acknowledge", "{}").code)
        assertEquals(8, call("GET", "/api/alarms").json.getJSONArray("alarms").length())

        // The reset macro's run command carries a prompt, which the client shows before running
        // it.
        val reset = call("GET", "/api/macros/10").json.getJSONObject("commands").getJSONObject("run")
        assertTrue(reset.has("prompt"))
        assertEquals(204, call("POST", reset.getString("href"), "{}").code)

        // the reset stops the server; the next logon starts it again
        startServer()
        // The count is back to the seeded 7 and alarm 1 is unacknowledged again, showing the
        // database was rebuilt.
        assertEquals(7, call("GET", "/api/alarms").json.getJSONArray("alarms").length())
        assertEquals("unacknowledged", call("GET", "/api/alarms/1").json.getString("state"))
    }
}

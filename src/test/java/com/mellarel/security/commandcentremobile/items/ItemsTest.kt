/*
 * Drives the app's item screens under Robolectric against the demo site, logged on as demo before
 * each test and stopped after it. Each screen is built from the intent the previous screen started
 * and read through its RecyclerView rows. waitFor polls until the server's answer shows, and
 * demoGet reads the demo site's own state to confirm that a command reached it. The timed-override
 * tests swap the demo site for Recorder, a local HTTP server that keeps each request's method,
 * path and body. Each reading helper resets shown, so a timed-out wait reports what the screen
 * last held.
 */
package com.mellarel.security.commandcentremobile.items

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.await
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.listening
import com.mellarel.security.commandcentremobile.login.Server
import com.mellarel.security.commandcentremobile.login.ServerConnectionType
import com.mellarel.security.commandcentremobile.screenText
import com.mellarel.security.commandcentremobile.services.DefaultSession
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.waitFor
import com.mellarel.security.commandcentremobile.waitForPort
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Calendar
import java.util.Collections

/** Item search, details, commands and timed overrides on the built-in demo site. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class ItemsTest {

    /**
     * A getter, so each read returns the application of the test that is currently running.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Set in logOnToTheDemoSite. metadata reads its search service.
     */
    private lateinit var session: DefaultSession

    @Before
    fun logOnToTheDemoSite() {
        // Started before the logon, which goes to this port.
        DemoSiteHost.sharedHost().startServer(context, 8901)
        // the server binds its port on its own thread
        waitForPort(8901, true)
        // A demo-site server entry pointing at the same port. id is set to 1 on the object before
        // the logon uses it.
        val server = Server(ServerConnectionType.DEMO_SITE, "http://localhost:8901/api", DemoSiteHost.keyStoreAlias).apply { id = 1 }
        session = DefaultSession(context)
        // The logon must finish before it becomes the locator's current session, which the screens
        // built later in the test use.
        await(session.logon(server, "demo", "any", null), 30000, 50)
        ServiceLocator.sharedLocator.currentSession = session
        // Clears the search history kept on ItemSearchActivity's class, so no earlier test's
        // queries carry over.
        ItemSearchActivity.clearSearchHistory()
    }

    @After
    fun stopDemo() {
        DemoSiteHost.sharedHost().stopServer()
        // Waits until nothing listens on 8901, so the next test's start can bind the port.
        waitForPort(8901, false)
        // the next test's application sets up its own locator
        ReflectionHelpers.setStaticField(ServiceLocator::class.java, "sSharedLocator", null)
    }

    // ---- helpers ----

    /** What the current screen shows, for failure messages. */
    private var shown: () -> Any? = { null }

    /**
     * Picks the first available search with that identifier; first throws if none matches.
     */
    private fun metadata(identifier: String) =
            session.searchService.getAvailableItemSearches(context).first { it.identifier == identifier }

    private fun openSearch(identifier: String): ItemSearchActivity {
        // The chosen search's metadata travels to the screen as JSON in the "item" extra.
        val intent = Intent(context, ItemSearchActivity::class.java).putExtra("item", metadata(identifier).toJson().toString())
        return Robolectric.buildActivity(ItemSearchActivity::class.java, intent).setup().get()
    }

    /**
     * The intent openNext last consumed, kept so chooseDivision can deliver a result against it.
     */
    private var lastStarted: Intent? = null

    private fun <A : Activity> openNext(from: Activity, type: Class<A>): ActivityController<A> {
        // nextStartedActivity removes the intent it returns, so each call sees the next screen
        // started.
        val started = shadowOf(from).nextStartedActivity
        lastStarted = started
        assertNotNull("nothing was started", started)
        assertEquals(type.name, started.component!!.className)
        // setup() runs create, start and resume, so the new screen loads as it would when shown.
        return Robolectric.buildActivity(type, started).setup()
    }

    /**
     * Only the attached children are read, so rows scrolled off screen are missed. The tests
     * scroll before looking for late rows.
     */
    private fun rowTexts(list: RecyclerView): List<String> =
            (0 until list.childCount).map { screenText(list.getChildAt(it)).joinToString(" ") }

    /**
     * Matches a single text view exactly, not a substring, and returns the first row that does.
     * Otherwise it fails, listing every row's text.
     */
    private fun row(list: RecyclerView, text: String): View {
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            if (screenText(child).any { it == text }) return child
        }
        throw AssertionError("no row '$text' in ${rowTexts(list)}")
    }

    private fun tap(list: RecyclerView, text: String) {
        row(list, text).performClick()
        // The idle after the click lets the screen handle it before the test reads the result.
        idle(50)
    }

    private fun search(activity: ItemSearchActivity, text: String) {
        // false sets the query without submitting, as typing would.
        activity.findViewById<SearchView>(R.id.itemsearch_searchView).setQuery(text, false)
    }

    private fun results(activity: ItemSearchActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.itemsearch_recyclerview)
        // Points shown at the rows plus any snackbar, so a failed wait shows what the search held.
        shown = { rowTexts(list) + listOfNotNull(snackbar(activity)) }
        return rowTexts(list)
    }

    /** Searches [type] for [query], taps the result [name] and opens the screen it starts. */
    private fun <A : Activity> openFromSearch(type: String, query: String, name: String, screen: Class<A>): ActivityController<A> {
        val search = openSearch(type)
        search(search, query)
        // Search runs against the server, so the rows are polled until the name arrives.
        waitFor("'$name' in the results", 30000, 50, shown = { shown() }) { results(search).contains(name) }
        tap(search.findViewById(R.id.itemsearch_recyclerview), name)
        return openNext(search, screen)
    }

    private fun awaitCommand(screen: Activity) =
            waitFor("the command to finish", 30000, 50, shown = { shown() }) { !ReflectionHelpers.getField<Boolean>(screen, "mCommandInProgress") }

    /**
     * Also points shown at these rows for failure messages.
     */
    private fun details(activity: Activity) = activity.findViewById<RecyclerView>(R.id.itemdetails_recyclerview)
            .also { list -> shown = { rowTexts(list) } }

    private fun demoGet(path: String): JSONObject {
        // Reads the demo site directly, bypassing the app, to see what a command did on the
        // server.
        val c = URL("http://localhost:8901$path").openConnection() as HttpURLConnection
        c.setRequestProperty("Connection", "close")
        return JSONObject(c.inputStream.use { String(it.readBytes()) })
    }

    // ---- item search ----

    @Test
    fun searchesEachItemTypeAndNarrowsByDivision() {
        // Each item type paired with a three-letter query and one name it must find.
        val expected = mapOf(
                "accessZones" to ("Lob" to "Lobby Front Door Access Zone"),
                "alarmZones" to ("Lev" to "Level 1 Alarm Zone"),
                "doors" to ("Off" to "Office Front Door"),
                "macros" to ("Sir" to "B. Activate Sirens"),
                "fenceZones" to ("Per" to "Perimeter Fence"))
        for ((type, query) in expected) {
            val activity = openSearch(type)
            search(activity, query.first)
            waitFor("$type results", 30000, 50, shown = { shown() }) { results(activity).contains(query.second) }
        }

        // The controller is kept, rather than just the activity, so chooseDivision can take the
        // screen through pause, stop and resume.
        val controller = Robolectric.buildActivity(ItemSearchActivity::class.java,
                Intent(context, ItemSearchActivity::class.java).putExtra("item", metadata("accessZones").toJson().toString())).setup()
        val zones = controller.get()
        // two characters do not search
        search(zones, "Ac")
        // 40 idles of 50 ms give a search that should not happen time to show up before the empty
        // check.
        repeat(40) { idle(50) }
        assertTrue(results(zones).isEmpty())

        search(zones, "Access")
        // "Access" matches the four demo access zones.
        waitFor("four access zones", 30000, 50, shown = { shown() }) { results(zones).size == 4 }

        // nothing matches: "no results"
        search(zones, "zzz")
        // The wait needs both an empty list and the no-results snackbar, so an empty list before
        // the reply arrives is not enough.
        waitFor("no results", 30000, 50, shown = { shown() }) { results(zones).isEmpty() && snackbar(zones) == context.getString(R.string.item_search_no_results_found) }
        search(zones, "Access")
        // The snackbar must be gone once results return.
        waitFor("four access zones again", 30000, 50, shown = { shown() }) { results(zones).size == 4 && snackbar(zones) == null }

        // every demo access zone is in the root division: restricted to the child division none is left
        chooseDivision(controller, "Child Division")
        // The division button shows the chosen division in place of all divisions.
        assertEquals("Child Division", zones.findViewById<Button>(R.id.itemsearch_allDivisionsButton).text.toString())
        waitFor("no access zone in the child division", 30000, 50, shown = { shown() }) { results(zones).isEmpty() && snackbar(zones) == context.getString(R.string.item_search_no_results_found) }

        chooseDivision(controller, "Root Division")
        assertEquals("Root Division", zones.findViewById<Button>(R.id.itemsearch_allDivisionsButton).text.toString())
        // Choosing the root division brings all four zones back.
        waitFor("the four access zones of the root division", 30000, 50, shown = { shown() }) { results(zones).size == 4 }
    }

    private fun snackbar(activity: Activity): String? =
            activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Opens the divisions screen from the search, picks one division and comes back with Done. */
    private fun chooseDivision(search: ActivityController<ItemSearchActivity>, name: String) {
        // The click starts DivisionContainerActivity; pause and stop then take the search screen
        // off screen, as leaving it would.
        search.get().findViewById<View>(R.id.itemsearch_allDivisionsButton).performClick()
        search.pause().stop()
        // openNext records lastStarted, which receiveResult needs below.
        val divisions = openNext(search.get(), DivisionContainerActivity::class.java).get()
        val tree = divisions.findViewById<RecyclerView>(R.id.recyclerView)
        shown = { rowTexts(tree) }
        // The tree loads from the server, so the wait lasts until the wanted division is listed.
        waitFor("the division tree", 30000, 50, shown = { shown() }) { rowTexts(tree).any { it.contains(name) } }
        // The click goes to the row's divisions_textview, which picks the division; a click
        // elsewhere on the row is not relied on.
        row(tree, name).findViewById<View>(R.id.divisions_textview).performClick()
        idle(50)
        shadowOf(divisions).clickMenuItem(R.id.divisions_done)
        // Done must finish the divisions screen, and its result intent carries the choice.
        assertTrue(divisions.isFinishing)
        // Delivers the result against the intent that started the divisions screen, as the system
        // would on return.
        shadowOf(search.get()).receiveResult(lastStarted, Activity.RESULT_OK, shadowOf(divisions).resultIntent)
        // The search screen comes back to the foreground only after it has the result.
        search.restart().start().resume()
        idle(50)
    }

    @Test
    fun typingStillSearchesAfterReturningFromAChildScreen() {
        val controller = Robolectric.buildActivity(ItemSearchActivity::class.java,
                Intent(context, ItemSearchActivity::class.java).putExtra("item", metadata("doors").toJson().toString())).setup()
        val activity = controller.get()
        // a child screen comes and goes
        controller.pause().stop().restart().start().resume()
        search(activity, "Lobby")
        // Typing "Lobby" after coming back must still search, and it finds 3 doors.
        waitFor("doors found by typing", 30000, 50, shown = { shown() }) { results(activity).size == 3 }
    }

    // ---- item details and commands ----

    @Test
    fun alarmZoneArmsAndDisarmsAndItsStatusFollowsTheServer() {
        val zone = openFromSearch("alarmZones", "Level 1", "Level 1 Alarm Zone", ItemDetailsActivity::class.java).get()
        val list = details(zone)
        // Both the Armed command row and the current status Disarmed. must show before anything is
        // tapped.
        waitFor("the commands and the status", 30000, 50, shown = { shown() }) { rowTexts(list).any { it.contains("Armed") } && screenText(list).contains("Disarmed.") }

        tap(list, "Armed")
        // The screen shows Armed. once the change comes back, and demoGet confirms the server
        // holds the same status.
        waitFor("the armed status", 30000, 50, shown = { shown() }) { screenText(list).contains("Armed.") }
        assertEquals("Armed.", demoGet("/api/alarm_zones/1").optString("status"))
        // The next tap waits until the arm command has finished.
        awaitCommand(zone)

        tap(list, "Disarmed")
        waitFor("the disarmed status", 30000, 50, shown = { shown() }) { screenText(list).contains("Disarmed.") }
    }

    @Test
    fun fenceZoneTurnsOnAndOff() {
        val zone = openFromSearch("fenceZones", "Perimeter", "Perimeter Fence", ItemDetailsActivity::class.java).get()
        val list = details(zone)
        val off = context.getString(R.string.item_override_off)
        val on = context.getString(R.string.item_override_on)
        waitFor("the commands", 30000, 50, shown = { shown() }) { rowTexts(list).any { it.contains(off) } }
        // The status is kept before the tap, since the test checks only that it changes, not what
        // it becomes.
        val before = demoGet("/api/fence_zones/1").optString("status")

        tap(list, off)
        waitFor("the status to change", 30000, 50, shown = { shown() }) { demoGet("/api/fence_zones/1").optString("status") != before }
        val afterOff = demoGet("/api/fence_zones/1").optString("status")
        // The screen must come to show the exact status the server now reports.
        waitFor("the screen to follow", 30000, 50, shown = { shown() }) { screenText(list).contains(afterOff) }
        awaitCommand(zone)

        tap(list, on)
        // Turning it on must move the server's status away from the off status.
        waitFor("the status to change back", 30000, 50, shown = { shown() }) { demoGet("/api/fence_zones/1").optString("status") != afterOff }
    }

    @Test
    fun macroPromptNoSendsNothingAndYesRunsIt() {
        val macro = openFromSearch("macros", "Reset", "Z. Reset Demo Database", ItemDetailsActivity::class.java).get()
        val list = details(macro)
        val run = context.getString(R.string.item_override_run)
        waitFor("the run command", 30000, 50, shown = { shown() }) { rowTexts(list).any { it.contains(run) } }

        tap(list, run)
        // Run opens the macro's prompt first; it asks about disconnecting because this macro
        // resets the demo site.
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(ask).message.toString().startsWith("This will disconnect the client"))
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(50)
        // A pause long enough for a wrongly sent reset to take effect before the checks.
        Thread.sleep(500)
        // No: the demo site still runs, nothing was posted
        Socket("localhost", 8901).close()
        // After No, no command is left marked in progress.
        assertFalse(ReflectionHelpers.getField<Boolean>(macro, "mCommandInProgress"))

        tap(list, run)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(50)
        // Yes: the macro runs, and resetting stops the demo site
        waitFor("the demo site to stop", 30000, 50, shown = { shown() }) { !listening(8901) }
    }

    // ---- door details ----

    @Test
    fun doorOpensAndItsEntryZoneOpensTheAccessZone() {
        val door = openFromSearch("doors", "Lobby Front", "Lobby Front Door", DoorDetailsActivity::class.java).get()
        val list = details(door)
        val open = context.getString(R.string.item_override_open_door)
        waitFor("the open command", 30000, 50, shown = { shown() }) { rowTexts(list).any { it.contains(open) } }

        tap(list, open)
        // The command must be finished and no alert shown, so the open did not raise an error
        // dialog.
        waitFor("the command to finish", 30000, 50, shown = { shown() }) { !ReflectionHelpers.getField<Boolean>(door, "mCommandInProgress") && ShadowAlertDialog.getLatestAlertDialog() == null }

        // The entry zone row comes last and is only read once attached, so the list scrolls to its
        // end.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle(50)
        waitFor("the entry zone row", 30000, 50, shown = { shown() }) { rowTexts(list).any { it.contains("Lobby Front Door Access Zone") } }
        tap(list, "Lobby Front Door Access Zone")
        // Tapping the zone row starts AccessZoneDetailsActivity from the door screen.
        val zone = openNext(door, AccessZoneDetailsActivity::class.java)
        val zoneList = details(zone.get())
        // The zone screen lists its doors, and Lobby Front Door is among them.
        waitFor("the zone's doors", 30000, 50, shown = { shown() }) { rowTexts(zoneList).any { it.contains("Lobby Front Door") } }

        // back from the zone goes to the door screen, as that screen asked
        zone.get().onBackPressedDispatcher.onBackPressed()
        // The zone screen's result intent names the door screen to return to.
        assertEquals(DoorDetailsActivity::class.java.name, shadowOf(zone.get()).resultIntent.component!!.className)
        // a zone screen that ends with no result of its own leaves the door screen as it was
        shadowOf(door).receiveResult(Intent(door, AccessZoneDetailsActivity::class.java), Activity.RESULT_CANCELED, null)
        // A cancelled result must not finish the door screen.
        assertFalse(door.isFinishing)
    }

    // ---- access zone details ----

    @Test
    fun accessZoneLockdownCancelAndDoorStatuses() {
        val zone = openFromSearch("accessZones", "Office Access", "Office Access Zone", AccessZoneDetailsActivity::class.java).get()
        val list = details(zone)
        // Each door row pairs the door's name with its status, as in Office Front Door Closed.
        waitFor("the doors with their status", 30000, 50, shown = { shown() }) { rowTexts(list).any { it.contains("Office Front Door Closed") } }

        val lockdown = context.getString(R.string.item_override_lockdown)
        // The lockdown command sits low in the list, so the list scrolls to the end to attach it.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitFor("the lockdown command", 30000, 50, shown = { shown() }) { rowTexts(list).any { it.contains(lockdown) } }
        // This is the status of zone 4, the Office Access Zone opened above; it is kept to check
        // both the lockdown and its cancellation.
        val before = demoGet("/api/access_zones/4").optString("status")
        tap(list, lockdown)
        waitFor("the zone to lock down", 30000, 50, shown = { shown() }) { demoGet("/api/access_zones/4").optString("status") != before }
        awaitCommand(zone)

        tap(list, context.getString(R.string.item_override_cancel_lockdown))
        // Cancelling the lockdown brings the server's status back to exactly what it was before.
        waitFor("the lockdown to end", 30000, 50, shown = { shown() }) { demoGet("/api/access_zones/4").optString("status") == before }
        awaitCommand(zone)

        // free opens the timed override screen; the free command itself is not posted from here
        list.scrollToPosition(0)
        idle(50)
        // Tapping free starts TimedOverrideActivity.
        tap(list, context.getString(R.string.item_override_free))
        val timed = openNext(zone, TimedOverrideActivity::class.java).get()
        assertNotNull(timed)
        // The pause gives a wrongly posted free command time to show on the server before the
        // status is compared.
        Thread.sleep(300)
        assertEquals(before, demoGet("/api/access_zones/4").optString("status"))
    }

    @Test
    fun basicAndTimedCommandOnlyOpensTheTimedScreen() {
        val door = openFromSearch("doors", "Lobby Front", "Lobby Front Door", DoorDetailsActivity::class.java).get()
        val list = details(door)
        val free = context.getString(R.string.item_override_free)
        waitFor("the free command", 30000, 50, shown = { shown() }) { rowTexts(list).any { it.contains(free) } }
        // Access zone 1's status is kept to prove below that tapping free posted nothing.
        val before = demoGet("/api/access_zones/1").optString("status")

        tap(list, free)
        // The only effect of tapping free is the timed screen being started.
        assertEquals(TimedOverrideActivity::class.java.name, shadowOf(door).nextStartedActivity.component!!.className)
        // No command is marked in progress, since nothing was sent.
        assertFalse(ReflectionHelpers.getField<Boolean>(door, "mCommandInProgress"))
        Thread.sleep(500)
        assertEquals(before, demoGet("/api/access_zones/1").optString("status"))
    }

    // ---- timed override ----

    private class Recorder : AutoCloseable {
        /**
         * Synchronised because the server's handler thread adds bodies while the test thread reads
         * them.
         */
        val bodies: MutableList<String> = Collections.synchronizedList(ArrayList())
        /**
         * Port 0 lets the system choose a free port. Each request is recorded as method, URI and
         * body, then answered 204 with no body.
         */
        private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                bodies.add(exchange.requestMethod + " " + exchange.requestURI + " " + String(exchange.requestBody.readBytes()))
                exchange.sendResponseHeaders(204, -1)
                exchange.close()
            }
            start()
        }
        /**
         * The chosen port is read back after binding, so command hrefs can point here.
         */
        val base = "http://localhost:${server.address.port}"
        /**
         * stop(0) closes at once without waiting on open exchanges.
         */
        override fun close() = server.stop(0)
    }

    private fun timedScreen(command: JSONObject): ActivityController<TimedOverrideActivity> {
        // The command arrives as JSON. The item carries only a name, enough for the screen to
        // show; accessFlag is passed as true.
        val intent = Intent(context, TimedOverrideActivity::class.java)
                .putExtra("command", command.toString())
                .putExtra("name", "")
                .putExtra("item", FTItem(JSONObject().put("name", "Office Access Zone")).toJson().toString())
                .putExtra("accessFlag", true)
        return Robolectric.buildActivity(TimedOverrideActivity::class.java, intent).setup()
    }

    private fun override(activity: TimedOverrideActivity) {
        val list = activity.findViewById<RecyclerView>(R.id.timedoverride_recyclerview)
        // Override is tapped by the text of its row.
        tap(list, context.getString(R.string.item_override_action_override))
    }

    private fun chooseTime(activity: TimedOverrideActivity) {
        val list = activity.findViewById<RecyclerView>(R.id.timedoverride_recyclerview)
        // Child 2 is taken to be the end-time row, and clicking it shows the time pickers.
        list.getChildAt(2).performClick()
        idle(50)
        // the user turns the hour wheel one step up
        val hours = list.getChildAt(2).findViewById<NumberPicker>(R.id.timedoverride_hourpicker)
        // changeValueByOne is NumberPicker's private step, called by reflection with true to move
        // one step up, the way the wheel moves.
        ReflectionHelpers.callInstanceMethod<Any>(hours, "changeValueByOne", ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        idle(50)
    }

    @Test
    fun timedOverrideSendsTheChosenEndTime() {
        Recorder().use { recorder ->
            val group = JSONObject().put("identifier", "free").put("name", "Free").put("sortOrder", 100).put("commandType", 3)
                    .put("commands", JSONArray()
                            .put(JSONObject().put("identifier", "free").put("name", "Free").put("sortOrder", 100).put("commandType", 1).put("href", "${recorder.base}/free"))
                            .put(JSONObject().put("identifier", "freeUntil").put("name", "Free").put("sortOrder", 100).put("commandType", 2).put("href", "${recorder.base}/freeUntil")))
            val activity = timedScreen(group).get()
            chooseTime(activity)
            // Read before the tap, so the time the screen holds can be compared with the endTime
            // it sends.
            val end = ReflectionHelpers.getField<Calendar>(activity, "mOverrideEndTime")
            override(activity)
            waitFor("the override", 30000, 50, shown = { shown() }) { recorder.bodies.isNotEmpty() }
            // single() fails if both commands of the group were posted.
            val sent = recorder.bodies.single()
            assertTrue(sent, sent.startsWith("POST /freeUntil "))
            // The recorded line is method, URI and body, so the JSON starts after "/freeUntil ".
            val body = JSONObject(sent.substringAfter("/freeUntil "))
            // The endTime must be the chosen time, in the format of Util.stringFromDate.
            assertEquals(com.mellarel.security.commandcentremobile.common.Util.stringFromDate(end.time), body.getString("endTime"))
            // The screen closes once the recorder has answered.
            waitFor("the screen to close", 30000, 50, shown = { shown() }) { activity.isFinishing }
        }
    }

    @Test
    fun ungroupedTimedCommandIsSentAndAPastTimeIsRefused() {
        Recorder().use { recorder ->
            val command = JSONObject().put("identifier", "freeUntil").put("name", "Free").put("sortOrder", 100)
                    .put("commandType", 2).put("href", "${recorder.base}/freeUntil")
            val activity = timedScreen(command).get()
            chooseTime(activity)

            // the user waits until the chosen time has passed
            val past = Calendar.getInstance().apply { add(Calendar.MINUTE, -1) }
            // Setting a time one minute in the past by reflection stands for the user waiting past
            // the chosen time.
            ReflectionHelpers.setField(activity, "mOverrideEndTime", past)
            override(activity)
            val alert = ShadowAlertDialog.getLatestAlertDialog()
            // A past time gives the invalid-time warning instead of a request.
            assertEquals(context.getString(R.string.item_override_invalid_time_warning), shadowOf(alert).message.toString())
            Thread.sleep(300)
            // Nothing reached the recorder in 300 ms after the refusal.
            assertTrue(recorder.bodies.isEmpty())
            alert.dismiss()

            // Choosing a time again lets the override go through, and the only request recorded is
            // the POST with an endTime.
            chooseTime(activity)
            override(activity)
            waitFor("the override", 30000, 50, shown = { shown() }) { recorder.bodies.isNotEmpty() }
            assertTrue(recorder.bodies.single().startsWith("POST /freeUntil {\"endTime\""))
        }
    }

    @Test
    fun aSecondTapWhileTheOverrideRunsSendsNothingMore() {
        Recorder().use { recorder ->
            val command = JSONObject().put("identifier", "free").put("name", "Free").put("sortOrder", 100)
                    .put("commandType", 1).put("href", "${recorder.base}/free")
            val activity = timedScreen(command).get()
            // The row is fetched once, so both clicks go to the same view.
            val button = row(activity.findViewById(R.id.timedoverride_recyclerview), context.getString(R.string.item_override_action_override))
            // the user taps twice before the first request has answered
            button.performClick()
            button.performClick()
            waitFor("the override", 30000, 50, shown = { shown() }) { recorder.bodies.isNotEmpty() }
            // The pause and idle give a second request time to arrive if one were sent.
            Thread.sleep(500)
            idle(50)
            // The message lists every body sent, if more than one arrived.
            assertEquals(recorder.bodies.toString(), 1, recorder.bodies.size)
        }
    }

    // ---- the item passed between screens ----

    @Test
    fun itemJsonReadsBackWhatItWrites() {
        val json = JSONObject("""{"id":"4","href":"http://localhost:8901/api/access_zones/4","name":"Office Access Zone",
            "updates":{"href":"http://localhost:8901/api/access_zones/4/updates"},"edit":{"href":"http://localhost:8901/api/access_zones/4/edit"},
            "commands":{"free":{"href":"http://localhost:8901/api/access_zones/4/free"},"freeUntil":{"href":"http://localhost:8901/api/access_zones/4/free"},
                        "cancel":{"href":"http://localhost:8901/api/access_zones/4/cancel"}}}""")
        // The copy is built from the item's own toJson, so any field toJson drops shows up as a
        // difference.
        val item = FTItem(json)
        val copy = FTItem(item.toJson())
        assertEquals(item.updates, copy.updates)
        assertEquals(Link("http://localhost:8901/api/access_zones/4/edit"), copy.edit)
        assertEquals(item.commands!!.map { it.identifier }, copy.commands!!.map { it.identifier })
        // The commands are grouped into sections, ChangeAccessToSection before DefaultSection.
        assertEquals(listOf("ChangeAccessToSection", "DefaultSection"), copy.commands!!.map { it.identifier })
        val free = copy.commands!![0].commands[0]
        assertTrue(free is CommandGroup)
        // free and freeUntil are combined into one CommandGroup of the 2 commands.
        assertEquals(2, (free as CommandGroup).commands.size)
        // An item with no commands key has null commands, not an empty list.
        assertNull(FTItem(JSONObject().put("name", "x")).commands)
        // The original's sections and the copy's are treated as the same.
        assertFalse(ItemDetailsActivity.doSectionsDiffer(item.commands, copy.commands))
        // equal on their id, so a hashed set finds the one by the other whatever their links
        assertTrue(hashSetOf(item).contains(FTItem(JSONObject().put("id", "4").put("href", "http://localhost:8901/api/zones/4"))))
    }
}

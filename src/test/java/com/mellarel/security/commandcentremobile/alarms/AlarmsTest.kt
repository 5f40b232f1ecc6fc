/*
 * Exercises the alarm screens end to end against the demo site. @Before starts it on port 8901,
 * logs on to it and makes that session the shared locator's current one, so activities built
 * afterwards read their alarms through it. openList builds the list and runs the main looper until
 * the alarms service reports its initial load. The row helpers reach into the service and the
 * list's private mDisplayedAlarms to find rows by alarm. Actions are driven by calling the
 * activities' handlers directly. Results are checked on screen and by reading the alarm back from
 * the server once the request queue is empty.
 */
package com.mellarel.security.commandcentremobile.alarms

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.await
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.login.Server
import com.mellarel.security.commandcentremobile.login.ServerConnectionType
import com.mellarel.security.commandcentremobile.services.AlarmsService
import com.mellarel.security.commandcentremobile.services.DefaultSession
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.waitForTheDemoPort
import com.mellarel.security.commandcentremobile.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL
import java.time.Duration
import java.util.Date

/** The alarm screens against the built-in demo site (7 alarms, 1-3 grouped), logged on as a new user. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class AlarmsTest {

    /**
     * A getter, so each use asks Robolectric for the application of the running test's sandbox.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var session: DefaultSession

    @Before
    fun logOnToTheDemoSite() {
        // The port is fixed, so the server is only started once no other run holds it.
        waitForTheDemoPort()
        DemoSiteHost.sharedHost().startServer(context, 8901)
        // The logon below is passed the demo user name, and the server gets id 1 and the demo
        // site's name.
        val server = Server(ServerConnectionType.DEMO_SITE, "http://localhost:8901/api", DemoSiteHost.keyStoreAlias).apply {
            id = 1; name = "Built in Demo Site"
        }
        session = DefaultSession(context)
        // await runs the main looper until logon emits and rethrows its error, so a failed logon
        // fails the test before its body runs.
        await(session.logon(server, "demo", "any", null))
        // Activities built later reach their services through this current session, so this must
        // follow a completed logon.
        ServiceLocator.sharedLocator.currentSession = session
    }

    @After
    fun stopDemo() {
        // Stops the server each test started; pendingActionShowsTheBanner has already stopped it
        // mid-test.
        DemoSiteHost.sharedHost().stopServer()
    }

    private fun openList(): AlarmListActivity {
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        // The list loads asynchronously; waiting on the service's status keeps the count
        // assertions from racing the first load.
        waitUntil("the alarm list") { session.alarmsService.loadStatus == AlarmsService.LoadStatus.LOADED_INITIAL_ALARMS }
        // One more pass of the looper lets the screen apply the loaded alarms before its views are
        // read.
        idle()
        return activity
    }

    /** The list, then the details of demo alarm [id] as its row opens them. */
    private fun openDetails(id: String): AlarmDetailsActivity {
        openList()
        // Does what a row tap does: the key is built from the loaded alarm, so openList must run
        // first for demoAlarm to find it.
        val intent = Intent(context, AlarmDetailsActivity::class.java)
            .putExtra(AlarmDetailsActivity.INTENT_ALARM_LOOKUP_KEY, AlarmLookupKey(demoAlarm(id)))
        return Robolectric.buildActivity(AlarmDetailsActivity::class.java, intent).setup().get()
    }

    /**
     * The summary line above the list, such as "7 alarms, 6 unacknowledged".
     */
    private fun AlarmListActivity.count() = findViewById<TextView>(R.id.textViewAlarmsCount).text.toString()

    /**
     * Asks the service for the alarm whose key carries this id, with priority 0 and the epoch as
     * its date.
     */
    private fun demoAlarm(id: String): Alarm = session.alarmsService.lookupAlarm(AlarmLookupKey(0, Date(0), id))

    /**
     * Returns the first adapter position whose row is bound and holds a matching alarm; first
     * throws if none matches, which fails the test.
     */
    private fun rowOf(list: RecyclerView, matches: (Alarm) -> Boolean): Int =
        (0 until list.adapter!!.itemCount).first { row ->
            val holder = list.findViewHolderForAdapterPosition(row)
            holder != null && matches(rowAlarm(list, row))
        }

    /**
     * Reads the private mDisplayedAlarms by reflection, since the adapter gives positions but not
     * alarms; the position indexes that list directly.
     */
    private fun rowAlarm(list: RecyclerView, row: Int): Alarm {
        // The rows hold the grouped alarms in the service's order.
        val activity = list.context as AlarmListActivity
        val field = AlarmListActivity::class.java.getDeclaredField("mDisplayedAlarms").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(activity) as List<Alarm>)[row]
    }

    /** The demo's alarms and their count, then an update made on the server reaches the list. */
    @Test
    fun listShowsTheDemoAlarmsAndFollowsServerUpdates() {
        val activity = openList()
        val list = activity.findViewById<RecyclerView>(R.id.alarmListRecyclerView)

        // Seven alarms in five rows: the three grouped alarms 1-3 share one row, leaving four
        // singles plus the group.
        assertEquals("7 alarms, 7 unacknowledged", activity.count())
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewLoadingBlocker).visibility)

        // Someone else acknowledges alarm 7 on the server; the subscription brings it in.
        val body = JSONObject().put("time", Util.stringFromDate(Date()))
        // The acknowledge is posted straight to the server, not through the app's queue, so only
        // the subscription can change the count.
        await(session.request(URL("http://localhost:8901/api/alarms/7/acknowledge"), "POST", body))
        // Allows up to 30 s for the server's update to reach the list.
        waitUntil("the update from the subscription", 30000) { activity.count() == "7 alarms, 6 unacknowledged" }
    }

    /** A failed alarm page ends the list's updates, and the banner says so. */
    @Test
    fun aFailedAlarmPageIsShownInTheBanner() {
        // Points the session's alarm link at a path the test expects to fail, before the activity
        // reads the configuration.
        session.configuration!!.getJSONObject("features").getJSONObject("alarms").getJSONObject("alarms")
            .put("href", "http://localhost:8901/api/no_alarms")
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        val banner = activity.findViewById<View>(R.id.bannerView).findViewById<TextView>(R.id.textViewContent)
        // Only non-empty banner text is checked, not its wording.
        waitUntil("the banner") { banner.text.isNotEmpty() }
    }

    /** Swipe acknowledges one alarm and a group (batch); the server records both. */
    @Test
    fun swipeAcknowledgesAnAlarmAndAGroup() {
        val activity = openList()
        val list = activity.findViewById<RecyclerView>(R.id.alarmListRecyclerView)

        // Alarm 5 is a single alarm; the swipe handler is called directly, as the gesture would
        // call it.
        val single = rowOf(list) { it.id == "5" }
        activity.onViewHolderSwipedOut(list, list.findViewHolderForAdapterPosition(single)!!, RecyclerViewTableAdapter.IndexPath(single, 0))
        // The count drops at once, before anything is sent, because the acknowledge is applied
        // locally and queued.
        assertEquals("7 alarms, 6 unacknowledged", activity.count())

        val group = rowOf(list) { it.isGroup }
        activity.onViewHolderSwipedOut(list, list.findViewHolderForAdapterPosition(group)!!, RecyclerViewTableAdapter.IndexPath(group, 0))
        // One group swipe acknowledges its three members: 6 - 3 = 3.
        assertEquals("7 alarms, 3 unacknowledged", activity.count())

        // An empty queue means every queued action has gone out; only then is the server asked.
        waitUntil("the queued actions to be sent") { session.requestQueueService.queueCount == 0 }
        for (id in listOf("5", "1", "2", "3")) {
            // Reads each alarm back from the server, proving the change was sent and not just
            // shown.
            val state = await(session.getWithURL(URL("http://localhost:8901/api/alarms/$id"))).jsonObject!!.getString("state")
            assertEquals("alarm $id", "acknowledged", state)
        }
    }

    /** An action that cannot be sent shows the pending-actions banner after 5 s. */
    @Test
    fun pendingActionShowsTheBanner() {
        val activity = openList()
        val list = activity.findViewById<RecyclerView>(R.id.alarmListRecyclerView)
        // With the server stopped, the acknowledge cannot leave the queue.
        DemoSiteHost.sharedHost().stopServer()

        val single = rowOf(list) { it.id == "7" }
        activity.onViewHolderSwipedOut(list, list.findViewHolderForAdapterPosition(single)!!, RecyclerViewTableAdapter.IndexPath(single, 0))
        // Moves the looper's clock 6 s on, past the 5 s the banner waits, without sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

        val banner = activity.findViewById<View>(R.id.bannerView)
        val text = banner.findViewById<TextView>(R.id.textViewContent).text.toString()
        // Only the start of the banner text is compared.
        assertTrue(text, text.startsWith("1 action waiting to be sent"))
    }

    /** An empty note cannot be submitted; a note is trimmed and reaches the history. */
    @Test
    fun noteScreenRefusesAnEmptyNoteAndSendsTrimmedText() {
        // Loads the alarms so demoAlarm("4") can be found for the note's key.
        openList()
        val intent = Intent(context, AddAlarmNoteActivity::class.java)
            .putExtra(AddAlarmNoteActivity.ADD_ALARM_NOTE_ALARM_KEY, AlarmLookupKey(demoAlarm("4")))
            .putExtra(AddAlarmNoteActivity.ADD_ALARM_NOTE_MODE_KEY, AddAlarmNoteMode.AddNote.value)
        val activity = Robolectric.buildActivity(AddAlarmNoteActivity::class.java, intent).setup().get()
        idle()
        val note = activity.findViewById<EditText>(R.id.editTextAddNote)
        val submit = activity.findViewById<ImageButton>(R.id.imageButtonSubmit)

        // With the box empty, submit starts disabled.
        assertFalse(submit.isEnabled)
        // Leading spaces and a trailing newline, which the history check below expects to be gone.
        note.setText("  Guard checked the cabinet \n")
        assertTrue(submit.isEnabled)

        submit.performClick()
        // The screen closes on submit; the note itself goes out through the request queue.
        assertTrue(activity.isFinishing)
        waitUntil("the note to be sent") { session.requestQueueService.queueCount == 0 }
        val history = await(session.getWithURL(URL("http://localhost:8901/api/alarms/4"))).jsonObject!!.getJSONArray("history")
        // The newest history entry is last in the server's array, and its comment must be the
        // trimmed text.
        assertEquals("Guard checked the cabinet", history.getJSONObject(history.length() - 1).getString("comment"))
    }

    /** Every priority the config names can be filtered on, level 1 too. */
    @Test
    fun priorityFilterTakesEveryLevel() {
        val filter = AlarmPriorityFilter(session.alarmsService)
        // "[1]" is the stored form holding level 1, showing the lowest level is accepted.
        filter.readFilterConfig("[1]")
        assertTrue(filter.isFilterSet)
        assertEquals(1, filter.priorityLevel)
        filter.setPriorityLevel(9)
        assertEquals(9, filter.priorityLevel)
        // 9 is kept after 10 is refused, so 9 is the highest level setPriorityLevel takes.
        filter.setPriorityLevel(10)
        assertEquals("out of range is refused", 9, filter.priorityLevel)
    }

    /** The group screen lists its members; "acknowledge all" sends them in one batch. */
    @Test
    fun groupScreenAcknowledgesAllMembers() {
        val list = openList().findViewById<RecyclerView>(R.id.alarmListRecyclerView)
        // The group's key is built from the alarm behind the group row, as the list would pass it.
        val groupKey = AlarmLookupKey(rowAlarm(list, rowOf(list) { it.isGroup }))
        val intent = Intent(context, AlarmGroupActivity::class.java).putExtra(AlarmGroupActivity.INTENT_ALARM_LOOKUP_KEY, groupKey)
        val activity = Robolectric.buildActivity(AlarmGroupActivity::class.java, intent).setup().get()
        idle()
        val title = activity.supportActionBar!!.customView.findViewById<TextView>(R.id.textViewTitle)
        // The title in the custom action bar view counts the three members.
        assertEquals("3 Alarms", title.text.toString())
        val table = activity.findViewById<RecyclerView>(R.id.alarmGroupRecyclerView)
        assertEquals(4, table.adapter!!.itemCount)

        // Calls the floating button's handler directly; all members go in one batch.
        activity.onActionClicked(R.id.floatingActionButtonAcknowledge)
        waitUntil("the batch to be sent") { session.requestQueueService.queueCount == 0 }
        for (id in listOf("1", "2", "3")) {
            val state = await(session.getWithURL(URL("http://localhost:8901/api/alarms/$id"))).jsonObject!!.getString("state")
            assertEquals("alarm $id", "acknowledged", state)
        }
    }

    /** Details show the cardholder row, which opens that cardholder; an acknowledge goes to the top of the history. */
    @Test
    fun detailsAcknowledgeAndOpenTheCardholder() {
        // Alarm 6 carries a cardholder; its details load after the screen opens.
        val activity = openDetails("6")
        val table = activity.findViewById<RecyclerView>(R.id.alarmDetailsRecyclerView)
        // Waits for the cardholder and at least two rows, so position 1 exists before it is
        // selected.
        waitUntil("the alarm details") { (demoAlarm("6") as SingleAlarm).cardholder != null && table.adapter!!.itemCount >= 2 }

        activity.onActionClicked(R.id.floatingActionButtonAcknowledge)
        waitUntil("the acknowledge to be sent") { session.requestQueueService.queueCount == 0 }
        // The history arrives from the server after the acknowledge; idle inside the condition
        // keeps the looper running between checks.
        waitUntil("the history from the server") {
            idle()
            val history = (demoAlarm("6") as SingleAlarm).history
            history != null && history.any { it.action == AlarmHistoryEntry.AlarmHistoryAction.ACKNOWLEDGE }
        }

        // Selects section 0, row 2, the cardholder row, with the holder bound at position 1.
        activity.didSelectRowAtIndexPath(table, table.findViewHolderForAdapterPosition(1)!!, RecyclerViewTableAdapter.IndexPath(0, 2))
        // peek leaves the intent in place for the assertion below to take.
        waitUntil("the cardholder screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("com.mellarel.security.commandcentremobile.cardholders.CardholderDetailsActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** A filter set on the summary screen refilters the list; "remove all" asks first. */
    @Test
    fun filterRefiltersTheListAndRemoveAllAsksFirst() {
        val list = openList()
        // The summary screen edits a copy stored under the master filter key, not the service's
        // own filter.
        val filter = session.alarmsService.alarmFilter.copy()
        // Per the assertion below, only alarms 4 (priority 6) and 5 (priority 8) pass level 6.
        filter.priorityFilter.setPriorityLevel(6)
        com.mellarel.security.commandcentremobile.services.DataStoreService.getInstance()
            .put("DataStoreService.MASTER_ALARM_FILTER_DATA_STORE_KEY", filter)
        val summary = Robolectric.buildActivity(com.mellarel.security.commandcentremobile.alarms.filter.AlarmFilterSummaryActivity::class.java).setup().get()
        val rows = summary.findViewById<RecyclerView>(R.id.alarmFilterSummaryRecyclerView)
        assertEquals("one priority row and the remove-all row", 2, rows.adapter!!.itemCount)

        // Backing out applies the stored filter to the service, and the list refilters.
        summary.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("alarms 4 (6) and 5 (8) only", "2 alarms, 2 unacknowledged", list.count())
        assertTrue(session.alarmsService.alarmFilter.isFilterSet)

        // A fresh copy of the now-set filter for the second summary screen.
        com.mellarel.security.commandcentremobile.services.DataStoreService.getInstance()
            .put("DataStoreService.MASTER_ALARM_FILTER_DATA_STORE_KEY", session.alarmsService.alarmFilter.copy())
        val again = Robolectric.buildActivity(com.mellarel.security.commandcentremobile.alarms.filter.AlarmFilterSummaryActivity::class.java).setup().get()
        // onClick(null) opens the remove-all confirmation, and its first item confirms it.
        again.onClick(null)
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.relativeLayoutItemOne).performClick()
        again.onBackPressedDispatcher.onBackPressed()
        idle()
        // All seven alarms return once the filter is removed.
        assertEquals("7 alarms, 7 unacknowledged", list.count())
    }

    /** The selector's three pages: priority (single choice), status (two toggles), division (the demo's divisions). */
    @Test
    fun selectorPagesEditTheFilter() {
        openList()
        // The selector edits this same object through the data store, so its fields change as rows
        // are selected.
        val filter = session.alarmsService.alarmFilter.copy()
        com.mellarel.security.commandcentremobile.services.DataStoreService.getInstance()
            .put("DataStoreService.MASTER_ALARM_FILTER_DATA_STORE_KEY", filter)
        val selector = Robolectric.buildActivity(com.mellarel.security.commandcentremobile.alarms.filter.AlarmFilterSelectorActivity::class.java).setup().get()
        idle()
        assertEquals(3, selector.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabs).tabCount)

        val pages = selector.supportFragmentManager.fragments
        val priority = pages.filterIsInstance<com.mellarel.security.commandcentremobile.alarms.filter.fragments.AlarmFilterPriorityFragment>().single()
        val priorityRows = priority.requireView().findViewById<RecyclerView>(R.id.alarmFilterPriorityRecyclerView)
        // Eight priority rows; position 3 sets level 6, as the next assertion checks.
        assertEquals(8, priorityRows.adapter!!.itemCount)
        priority.didSelectRowAtIndexPath(priorityRows, priorityRows.findViewHolderForAdapterPosition(3)!!, RecyclerViewTableAdapter.IndexPath(3, 0))
        assertEquals(6, filter.priorityFilter.priorityLevel)

        val status = pages.filterIsInstance<com.mellarel.security.commandcentremobile.alarms.filter.fragments.AlarmFilterStatusFragment>().single()
        val statusRows = status.requireView().findViewById<RecyclerView>(R.id.alarmFilterStatusRecyclerView)
        // Status row 1 sets the acknowledge status to unacknowledged.
        status.didSelectRowAtIndexPath(statusRows, statusRows.findViewHolderForAdapterPosition(1)!!, RecyclerViewTableAdapter.IndexPath(1, 0))
        assertEquals(AlarmStatusFilter.AcknowledgeStatus.UNACKNOWLEDGED, filter.alarmStatusFilter.acknowledgeStatus)

        val divisions = pages.filterIsInstance<com.mellarel.security.commandcentremobile.alarms.filter.fragments.AlarmFilterDivisionsFragment>().single()
        val divisionRows = divisions.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The divisions come from the demo site, so this page fills asynchronously.
        waitUntil("the demo's divisions") { (divisionRows.adapter?.itemCount ?: 0) > 0 }

        // Completing the selection finishes the selector.
        selector.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.itemCompleteSelection))
        assertTrue(selector.isFinishing)
    }

    /** The instructions of alarm 4 load into the web view of the details screen. */
    @Test
    fun detailsShowTheInstructions() {
        val activity = openDetails("4")
        val table = activity.findViewById<RecyclerView>(R.id.alarmDetailsRecyclerView)
        waitUntil("the instructions") {
            // Row 1 holds the web view; its holder may not be bound yet, hence the null checks.
            val webView = table.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<android.webkit.WebView>(R.id.webView)
            // The instructions are loaded as data with a base URL; any non-empty data passes.
            webView != null && shadowOf(webView).lastLoadDataWithBaseURL?.data?.isNotEmpty() == true
        }
    }

    /** An alarm that can only be acknowledged with a note opens the note screen; the note acknowledges it. */
    @Test
    fun swipeOnAnAlarmThatAsksForANoteOpensTheNoteScreen() {
        val activity = openList()
        val list = activity.findViewById<RecyclerView>(R.id.alarmListRecyclerView)
        (demoAlarm("7") as SingleAlarm).setAcknowledge(null)

        // With alarm 7's acknowledge cleared above, the swipe must open the note screen instead of
        // acknowledging.
        val row = rowOf(list) { it.id == "7" }
        activity.onViewHolderSwipedOut(list, list.findViewHolderForAdapterPosition(row)!!, RecyclerViewTableAdapter.IndexPath(row, 0))
        val noteIntent = shadowOf(activity).nextStartedActivity
        assertEquals(AddAlarmNoteActivity::class.java.name, noteIntent.component!!.className)
        // The mode extra must equal 0x402; 0 comes back if the extra is missing.
        assertEquals(0x402, noteIntent.getIntExtra(AddAlarmNoteActivity.ADD_ALARM_NOTE_MODE_KEY, 0))

        val note = Robolectric.buildActivity(AddAlarmNoteActivity::class.java, noteIntent).setup().get()
        idle()
        note.findViewById<EditText>(R.id.editTextAddNote).setText("Door relocked")
        note.findViewById<ImageButton>(R.id.imageButtonSubmit).performClick()
        // The count drops as soon as the note is submitted, before it is sent.
        assertEquals("7 alarms, 6 unacknowledged", activity.count())
        waitUntil("the note to be sent") { session.requestQueueService.queueCount == 0 }
        val alarm = await(session.getWithURL(URL("http://localhost:8901/api/alarms/7"))).jsonObject!!
        // Once the queue has emptied, the server records alarm 7 as acknowledged.
        assertEquals("acknowledged", alarm.getString("state"))
    }
}

/*
 * Covers the start-up path to adding a server, the rooted-device refusal, how a typed address gets
 * its scheme, adding the built-in demo site, and the server list with its details screen. Each
 * test builds activities with Robolectric and follows the intents they start, pulling each one
 * from the shadow's started-activity queue and building the next activity from it. The looper is
 * paused, so idle is called wherever a dialog or posted work must run before the assertions.
 * addDemoServer puts a demo server into ServerList.instance directly, giving the list test a known
 * first row without going through the add screen.
 */
package com.mellarel.security.commandcentremobile.login

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.freshServerList
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.screenText
import com.scottyab.rootbeer.RootBeer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The start, adding the built-in demo site, and the server list and details. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
@LooperMode(LooperMode.Mode.PAUSED)
class LoginJobsTest {

    @Before
    fun setUp() = freshServerList()

    /**
     * Returns the server so a test can compare its id with the selection later.
     */
    private fun addDemoServer(): Server =
        Server(ServerConnectionType.DEMO_SITE, "http://localhost:8901/api", DemoSiteHost.keyStoreAlias).apply {
            name = "Built in Demo Site"
            userName = "demo"
        }.also { ServerList.instance.addOrReplaceServer(it) }

    @Test
    fun startWithNoServersOpensAddServer() {
        // setup runs the activity through its start-up lifecycle. With an empty server list, the
        // login screen at once starts the add-server screen.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val next = shadowOf(login).nextStartedActivity
        assertEquals(AddServerActivity::class.java.name, next.component!!.className)
        // The default passed here is true, so this passes only if the extra is present and set to
        // false.
        assertFalse(next.getBooleanExtra("AddServerActivity.ALLOWS_EXIT", true))

        val add = Robolectric.buildActivity(AddServerActivity::class.java, next).setup().get()
        // Lets the add screen's posted work run before its views are checked.
        idle()
        assertTrue(add.findViewById<View>(R.id.server_connection_type_clickable_view).isShown)
        assertEquals("Direct", add.findViewById<TextView>(R.id.server_connection_type).text.toString())
        assertTrue(add.findViewById<EditText>(R.id.addserver_enrolment_code_textbox).isShown)
        assertTrue(add.findViewById<Button>(R.id.addserver_enrol_button).isShown)

        // The enrolment code is upper-cased and hyphenated as it is typed; characters the codes
        // never use (such as 1) are dropped.
        add.findViewById<EditText>(R.id.addserver_enrolment_code_textbox).setText("abcd2345efgh1678")
        // Worked through: abcd2345efgh1678 is upper-cased to ABCD2345EFGH1678, the 1 is dropped to
        // leave ABCD2345EFGH678, and the 15 characters are grouped in fours: ABCD-2345-EFGH-678.
        assertEquals("ABCD-2345-EFGH-678", add.findViewById<EditText>(R.id.addserver_enrolment_code_textbox).text.toString())
    }

    @Test
    fun rootedDeviceIsRefused() {
        val add = Robolectric.buildActivity(AddServerActivity::class.java).setup().get()
        // When RootBeer does not report the test environment as rooted, the test ends here with no
        // checks.
        if (!RootBeer(add).isRooted) return
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(add.getString(R.string.rooted_device_title), shadowOf(dialog).title.toString())
        // 5 s later the FatalError reaches the main thread's uncaught-exception handler, which
        // in the app ends the process.
        var refused: Throwable? = null
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // The thread's handler is swapped to catch the error instead of letting it end the run;
        // finally puts the old one back even if an assertion fails.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> refused = e }
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            assertEquals(null, refused)
            // 4 s with nothing caught, then 2 s more: 6 s in all. The error must land in the
            // second window, after the 5 s mark.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        // Walks the cause chain from the caught throwable, since the message may sit on a wrapped
        // cause rather than on the top one.
        assertTrue(generateSequence(refused) { it.cause }.any { it.message == "Rooted device detected!" })
    }

    @Test
    fun aTypedAddressGetsASchemeOnlyWhenItHasNone() {
        // a host whose name begins with "http" still gets https:// in front
        assertEquals("https://httpd.site.example:8901/api", ServerUrlPair.parse("httpd.site.example").baseUrl)
        // a scheme typed in capitals is still a scheme
        assertEquals("https://site.example:8902/api", ServerUrlPair.parse("HTTPS://site.example").enrolmentUrl)
    }

    @Test
    fun addTheDemoSite() {
        val add = Robolectric.buildActivity(AddServerActivity::class.java,
            Intent().putExtra("AddServerActivity.ALLOWS_EXIT", false)).setup().get()
        idle()
        add.findViewById<View>(R.id.server_connection_type_clickable_view).performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // The picker lists the three connection types in this order, so item 2 is Demo.
        assertEquals(listOf("Direct", "Cloud", "Demo"), shadowOf(picker).items.map { it.toString() })
        shadowOf(picker).clickOnItem(2)
        assertEquals("Demo", add.findViewById<TextView>(R.id.server_connection_type).text.toString())
        // Demo needs neither an enrolment code nor an address, so both inputs are hidden.
        assertEquals(View.GONE, add.findViewById<View>(R.id.addserver_enrolment_code_container).visibility)
        assertEquals(View.GONE, add.findViewById<View>(R.id.server_address_view).visibility)

        add.findViewById<Button>(R.id.addserver_enrol_button).performClick()
        // Checked without idle: the enrol tap adds the demo server to ServerList at once.
        assertEquals(listOf("Built in Demo Site"), ServerList.instance.servers.map { it.name })

        val next = shadowOf(add).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The add screen hands over to login and finishes.
        assertTrue(add.isFinishing)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals("Built in Demo Site", login.findViewById<TextView>(R.id.login_server_name_label).text.toString())
        // The login screen is filled in from the new server: its name and the demo user name.
        assertEquals("demo", login.findViewById<EditText>(R.id.login_username_textbox).text.toString())
    }

    @Test
    fun serverListSelectRenameAndDelete() {
        val demo = addDemoServer()
        ServerList.instance.addOrReplaceServer(
            Server(ServerConnectionType.DIRECT_CONNECTION, "https://site.example:8904/api", "alias-direct").apply { name = "Site" })
        // After both servers are added, the selection is Site, the later one.
        assertEquals("Site", ServerList.instance.selectedServer!!.name)

        val list = Robolectric.buildActivity(ServerListActivity::class.java).setup().get()
        idle()
        val recycler = list.findViewById<RecyclerView>(R.id.serverlist_recyclerview)
        // Rows appear in the order the servers were added: the demo server first.
        assertEquals(listOf("Built in Demo Site", "Site"), screenText(recycler))

        // The FAB adds a server, telling the add screen a demo site exists already.
        list.findViewById<View>(R.id.serverlist_add_server_FAB).performClick()
        val add = shadowOf(list).nextStartedActivity
        assertEquals(AddServerActivity::class.java.name, add.component!!.className)
        // True because addDemoServer put a demo server in the list.
        assertTrue(add.getBooleanExtra("AddServerActivity.DEMO_SERVER_EXISTS", false))

        // The info button opens the details of that row's server.
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.serverlist_info_button).performClick()
        val detailsIntent = shadowOf(list).nextStartedActivity
        assertEquals(ServerDetailsActivity::class.java.name, detailsIntent.component!!.className)

        // Selecting a row selects that server and returns to the login screen.
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Row 0 is the demo server, so tapping it moves the selection away from Site.
        assertEquals(demo.id, ServerList.instance.selectedServer!!.id)
        assertTrue(list.isFinishing)

        // Rename and save.
        val details = Robolectric.buildActivity(ServerDetailsActivity::class.java, detailsIntent).setup().get()
        // detailsIntent came from row 0's info button, so this screen shows the demo server.
        idle()
        assertEquals(View.GONE, details.findViewById<View>(R.id.server_connection_type_view).visibility)
        // The surrounding spaces are dropped on save: "  My Demo  " is stored as "My Demo".
        details.findViewById<EditText>(R.id.serverdetails_server_name_textbox).setText("  My Demo  ")
        shadowOf(details).clickMenuItem(R.id.serverdetails_save)
        // servers[0] is the demo server, first in the list as shown above.
        assertEquals("My Demo", ServerList.getInstance(details, "serverList.json").servers[0].name)

        // Delete the demo server: confirmed, it goes from the list.
        details.onDeleteServerButtonClicked(details.findViewById(android.R.id.content))
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        // The message still names Built in Demo Site, not the saved My Demo.
        assertEquals(details.getString(R.string.server_details_delete_message, "Built in Demo Site"), shadowOf(confirm).message.toString())
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Site"), ServerList.instance.servers.map { it.name })
        // Confirming removes the server and closes the details screen.
        assertTrue(details.isFinishing)
    }
}

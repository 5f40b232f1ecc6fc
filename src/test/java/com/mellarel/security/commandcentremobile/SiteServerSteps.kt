package com.mellarel.security.commandcentremobile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.items.ItemSearchActivity
import com.mellarel.security.commandcentremobile.items.ReaderConfigureActivity
import com.mellarel.security.commandcentremobile.items.ReaderDetailsActivity
import android.widget.TextView
import com.mellarel.security.commandcentremobile.login.AddServerActivity
import com.mellarel.security.commandcentremobile.login.LoginActivity
import com.mellarel.security.commandcentremobile.mainMenu.MainMenuActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import siteserver.SiteServer
import java.time.Duration

/**
 * The steps a user takes against the stand-in site server (stubs/siteserver), through the app's
 * own screens. The main looper runs what is due now, and with runTimers the app's short timers
 * (poll delays, throttles), but never up to AddServerActivity's rooted-device FatalError, due 5 s
 * after that screen opened.
 */
object SiteServerSteps {
    /** Uptime at which the rooted-device FatalError of the last Add Server screen falls due. */
    private var rootedDeadline = Long.MAX_VALUE

    fun idle() = com.mellarel.security.commandcentremobile.idle()

    /** Moves the clock on to the next task of the main looper if it is due within half a second, and is not the rooted-device FatalError. */
    fun runNextTimer() {
        val looper = shadowOf(Looper.getMainLooper())
        val now = SystemClock.uptimeMillis()
        val next = looper.nextScheduledTaskTime.toMillis()
        if (next > now && next - now <= 500 && next < rootedDeadline - 1) looper.idleFor(Duration.ofMillis(next - now))
    }

    /** Runs the main looper until the condition holds: the server answers on its own threads. */
    fun waitFor(what: String, timeoutMs: Long = 30000, runTimers: Boolean = false, condition: () -> Boolean) =
        com.mellarel.security.commandcentremobile.waitFor(what, timeoutMs, afterMiss = { if (runTimers) runNextTimer() }, condition = condition)

    /** The message of the newest dialog shown after [since], once it shows. */
    fun dialogMessage(since: Dialog?): String {
        var message: String? = null
        waitFor("a dialog") {
            val dialog = ShadowDialog.getLatestDialog()
            message = dialog?.takeIf { it !== since && it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()
            message != null
        }
        return message!!
    }

    /** Opens Add Server and types an enrolment code for a direct server at the stand-in's address, or a cloud server at its custom URL. */
    fun addServer(site: SiteServer, code: String, intent: Intent = Intent().putExtra(AddServerActivity.ALLOWS_EXIT, false)): AddServerActivity {
        rootedDeadline = SystemClock.uptimeMillis() + 5000
        val add = Robolectric.buildActivity(AddServerActivity::class.java, intent).setup().get()
        idle()
        if (site.cloud) {
            add.findViewById<View>(R.id.server_connection_type_clickable_view).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)      // Cloud
            add.findViewById<View>(R.id.server_cloud_region_clickable_view).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)      // Custom
            add.findViewById<EditText>(R.id.server_cloud_custom_url_textbox).setText(site.address)
        } else {
            add.findViewById<EditText>(R.id.server_address_textbox).setText(site.address)
        }
        // typed as a user would: lower case, no hyphens; the field formats it
        add.findViewById<EditText>(R.id.addserver_enrolment_code_textbox).setText(code.replace("-", "").lowercase())
        add.findViewById<Button>(R.id.addserver_enrol_button).performClick()
        return add
    }

    /** Enrols with a fresh code and returns the login screen it leads to. */
    fun enrol(site: SiteServer): LoginActivity {
        val add = addServer(site, site.issueEnrolmentCode())
        val next = nextStarted(add, LoginActivity::class.java)
        return Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
    }

    fun typeCredentialsAndLogOn(login: LoginActivity, username: String, password: String) {
        login.findViewById<EditText>(R.id.login_username_textbox).setText(username)
        login.findViewById<EditText>(R.id.login_password_textbox).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
    }

    /** Enrols, logs on, and returns the main menu. */
    fun enrolAndLogOn(site: SiteServer, username: String, password: String): MainMenuActivity {
        val login = enrol(site)
        typeCredentialsAndLogOn(login, username, password)
        val menu = nextStarted(login, MainMenuActivity::class.java)
        return Robolectric.buildActivity(MainMenuActivity::class.java, menu).setup().get()
    }

    /** Main menu -> Readers -> a search for "Reader"; returns the search screen once it lists "Front Door Reader". */
    fun openReaders(menu: Activity): Activity {
        val rows = menu.findViewById<RecyclerView>(R.id.mainmenu_toprecyclerview)
        waitFor("the Readers row") { rows.childCount > 0 }
        rowWithText(rows, menu.getString(R.string.title_readers)).performClick()
        val search = Robolectric.buildActivity(ItemSearchActivity::class.java, nextStarted(menu, ItemSearchActivity::class.java)).setup().get()
        search.findViewById<SearchView>(R.id.itemsearch_searchView).setQuery("Reader", true)
        val results = search.findViewById<RecyclerView>(R.id.itemsearch_recyclerview)
        waitFor("the readers found") { screenText(results).containsAll(listOf("Front Door Reader")) }
        return search
    }

    /** Main menu -> Readers -> the reader [name]; returns its details screen. */
    fun openReaderDetails(menu: Activity, name: String): ReaderDetailsActivity {
        val search = openReaders(menu)
        rowWithText(search.findViewById(R.id.itemsearch_recyclerview), name).performClick()
        return Robolectric.buildActivity(ReaderDetailsActivity::class.java, nextStarted(search, ReaderDetailsActivity::class.java)).setup().get()
    }

    /** Reader details (its Configure row showing) -> Configure; returns that screen once its six rows and Save are there. */
    fun openConfigure(details: Activity): ReaderConfigureActivity {
        rowWithText(details.findViewById(R.id.itemdetails_recyclerview), details.getString(R.string.reader_details_action_configure)).performClick()
        val screen = Robolectric.buildActivity(ReaderConfigureActivity::class.java, nextStarted(details, ReaderConfigureActivity::class.java)).setup().get()
        val config = screen.findViewById<RecyclerView>(R.id.readerconfigure_recyclerview)
        waitFor("the configuration", runTimers = true) { ReflectionHelpers.getField<MenuItem?>(screen, "mSaveButton") != null && config.childCount == 6 }
        return screen
    }

    fun rowWithText(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in screenText(it) }
}

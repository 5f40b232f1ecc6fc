package com.mellarel.security.commandcentremobile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mellarel.security.commandcentremobile.login.AddServerActivity
import com.mellarel.security.commandcentremobile.login.LoginActivity
import com.mellarel.security.commandcentremobile.login.ServerList
import com.mellarel.security.commandcentremobile.mainMenu.MainMenuActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import siteserver.SiteServer

/**
 * The steps a user takes against the stand-in site server (stubs/siteserver), through the app's
 * own screens. The main looper runs only what is due now: AddServerActivity's rooted-device
 * FatalError, due 5 s on, never comes.
 */
object SiteServerSteps {

    fun freshServerList() =
        ServerList::class.java.getDeclaredField("sServerList").apply { isAccessible = true }.set(null, null)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds: the server answers on its own threads. */
    fun waitFor(what: String, timeoutMs: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun nextStarted(from: Activity, cls: Class<*>): Intent {
        var found: Intent? = null
        waitFor(cls.simpleName) {
            found = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            found != null
        }
        return found!!
    }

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
}

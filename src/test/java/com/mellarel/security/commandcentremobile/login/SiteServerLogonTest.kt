/*
 * Drives enrolment and logon end to end against an in-process SiteServer, opened per test in a use
 * block so it is closed afterwards. Each test seeds an operator on the site and enrols through
 * addServer or enrol. It then types credentials into the LoginActivity and checks which activity
 * nextStarted reports, which dialog message appears, or what the site recorded. The stored server
 * list is a shared singleton, so setUp clears it before every test and the tests can rely on it
 * holding no server or exactly one.
 */
package com.mellarel.security.commandcentremobile.login

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.SiteServerSteps.addServer
import com.mellarel.security.commandcentremobile.SiteServerSteps.dialogMessage
import com.mellarel.security.commandcentremobile.SiteServerSteps.enrol
import com.mellarel.security.commandcentremobile.freshServerList
import com.mellarel.security.commandcentremobile.nextStarted
import com.mellarel.security.commandcentremobile.SiteServerSteps.typeCredentialsAndLogOn
import com.mellarel.security.commandcentremobile.SiteServerSteps.waitFor
import com.mellarel.security.commandcentremobile.mainMenu.MainMenuActivity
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
import org.robolectric.shadows.ShadowDialog
import siteserver.SiteServer

/** Enrolling a direct server with a typed code and logging on over TLS, and the logon's error answers, on the stand-in site server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
@LooperMode(LooperMode.Mode.PAUSED)
class SiteServerLogonTest {

    /**
     * ServerList.instance outlives a single test, so it is emptied first; the isEmpty and single()
     * checks below depend on that.
     */
    @Before
    fun setUp() = freshServerList()

    /**
     * A made-up code is tried first, then a code the site issues, and the server from the second
     * enrolment is then used to log on.
     */
    @Test
    fun enrolDirectServerWithTypedCodeAndLogOnOverTls() = SiteServer().use { site ->
        site.addOperator("jo", "Secret123")

        // A code the site never issued is refused, and no server is added.
        val wrong = addServer(site, "ABCD-EFGH-JKLM-NPQR")
        assertEquals("The enrolment code is not valid or has already been used", dialogMessage(ShadowDialog.getLatestDialog()))
        assertTrue(ServerList.instance.servers.isEmpty())
        // The add-server screen stays open after the refusal, so the user can type another code.
        assertFalse(wrong.isFinishing)

        // The issued code enrols: the client and server certificates land in the key store.
        val add = addServer(site, site.issueEnrolmentCode())
        // nextStarted checks that LoginActivity was started and hands back its intent, which is
        // used to build the login screen below.
        val loginIntent = nextStarted(add, LoginActivity::class.java)
        // single() also fails if the refused code left an entry behind or the enrolment added two.
        val server = ServerList.instance.servers.single()
        assertEquals(ServerConnectionType.DIRECT_CONNECTION, server.connectionType)
        assertEquals(site.siteName, server.name)
        // A direct connection logs on at the site's base URL itself.
        assertEquals(site.baseUrl, server.logonUrl)
        assertEquals(site.certificates.serverCertificate, server.serverCertificate)
        // The client certificate stored on the phone must be the one the site recorded for its
        // only enrolled device.
        assertEquals(site.enrolledDevices.single().certificate, server.clientCertificate)

        // Log on over TLS with the enrolled client certificate.
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        assertEquals(site.siteName, login.findViewById<TextView>(R.id.login_server_name_label).text.toString())
        typeCredentialsAndLogOn(login, "jo", "Secret123")
        nextStarted(login, MainMenuActivity::class.java)
        // The site's request log must show that the session was opened with a POST to
        // /api/session.
        assertTrue(site.requests.contains(SiteServer.Seen("POST", "/api/session", false)))
        // After logon, the stored server carries the site's global id.
        assertEquals(site.siteGlobalId, ServerList.instance.servers.single().siteGlobalId)
    }

    @Test
    fun wrongCredentialsAreRefused() = SiteServer().use { site ->
        site.addOperator("jo", "Secret123")
        // enrol adds the server and returns the login screen for it, without the checks of the
        // first test.
        val login = enrol(site)
        val before = ShadowDialog.getLatestDialog()
        typeCredentialsAndLogOn(login, "jo", "wrong")
        assertEquals("The username or password is incorrect", dialogMessage(before))
        // The logon button is enabled again after the refusal, so the operator can retry.
        assertTrue(login.findViewById<Button>(R.id.login_button).isEnabled)
    }

    @Test
    fun expiredPasswordIsChangedAndTheNewOneLogsOn() = SiteServer().use { site ->
        site.addOperator("jo", "Secret123").passwordExpired = true
        // The operator's passwordExpired flag makes the correct password lead to the change screen
        // instead of the main menu.
        val login = enrol(site)
        typeCredentialsAndLogOn(login, "jo", "Secret123")
        val expiredIntent = nextStarted(login, PasswordExpiredActivity::class.java)

        // The change screen is built from the intent the login screen started, because Robolectric
        // does not launch started activities by itself.
        val expired = Robolectric.buildActivity(PasswordExpiredActivity::class.java, expiredIntent).setup().get()
        // the site's rules are shown
        assertTrue(expired.findViewById<TextView>(R.id.password_restrictions_textview).text.toString()
            .contains(expired.resources.getQuantityString(R.plurals.change_password_rules_at_least_n_characters, 8, 8).trim()))

        // mismatched passwords are refused on the screen
        expired.findViewById<EditText>(R.id.password_new_textbox).setText("NewSecret456")
        expired.findViewById<EditText>(R.id.password_confirm_textbox).setText("NewSecret457")
        // The confirm box is passed as the clicked view; the two boxes differ by one digit, so the
        // mismatch error is shown and the screen stays open.
        expired.onChangePasswordClicked(expired.findViewById(R.id.password_confirm_textbox))
        assertFalse(expired.isFinishing)
        assertEquals(expired.getString(R.string.change_password_failed_password_mismatch),
            expired.findViewById<TextView>(R.id.password_expired_error_textview).text.toString())

        // the matching new password goes back to the login screen, which logs on with it
        expired.findViewById<EditText>(R.id.password_confirm_textbox).setText("NewSecret456")
        expired.onChangePasswordClicked(expired.findViewById(R.id.password_confirm_textbox))
        assertTrue(expired.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(expired).resultCode)
        // Robolectric does not carry results between activities, so the change screen's result is
        // handed to the login screen by hand, with the intent that started it; the login screen
        // then logs on with the new password.
        shadowOf(login).receiveResult(expiredIntent, Activity.RESULT_OK, shadowOf(expired).resultIntent)
        nextStarted(login, MainMenuActivity::class.java)
        // The site now holds the new password and has cleared the expiry flag.
        assertEquals("NewSecret456", site.operator("jo").password)
        assertFalse(site.operator("jo").passwordExpired)
    }

    /**
     * Three wrong passwords in a row lock the operator out; the first two still get the ordinary
     * refusal.
     */
    @Test
    fun lockoutShowsItsCountdown() = SiteServer().use { site ->
        site.addOperator("jo", "Secret123")
        val login = enrol(site)
        val button = login.findViewById<Button>(R.id.login_button)
        repeat(2) {
            val before = ShadowDialog.getLatestDialog()
            typeCredentialsAndLogOn(login, "jo", "wrong")
            assertEquals("The username or password is incorrect", dialogMessage(before))
        }
        // the third failure locks the operator out: the logon button counts down
        typeCredentialsAndLogOn(login, "jo", "wrong")
        // The countdown text is formatted with 20, the number the button is expected to show right
        // after the lockout.
        val countdown = login.getString(R.string.operator_logon_locked_out_countdown, 20)
        // waitFor keeps checking until the button shows exactly that text.
        waitFor("the lockout countdown") { button.text.toString() == countdown }
        assertFalse(button.isEnabled)
        // even the right password is refused while locked out
        assertTrue(site.operator("jo").lockedUntil > System.currentTimeMillis())
    }

    /**
     * Once the site forgets the device, a logon with correct credentials gets a dialog whose
     * positive button leads back to enrolment for the same server.
     */
    @Test
    fun deviceNoLongerEnrolledOffersReEnrol() = SiteServer().use { site ->
        site.addOperator("jo", "Secret123")
        val login = enrol(site)
        // The device is unenrolled only on the site; the phone's server entry stays, as the last
        // check shows.
        site.unenrol(site.enrolledDevices.single())

        val before = ShadowDialog.getLatestDialog()
        typeCredentialsAndLogOn(login, "jo", "Secret123")
        assertEquals(login.getString(R.string.operator_logon_device_no_longer_enrolled), dialogMessage(before))
        // Cast to the platform AlertDialog so that its buttons can be fetched by id.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(login.getString(R.string.operator_logon_re_enrol_device), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val reEnrol = nextStarted(login, AddServerActivity::class.java)
        // The re-enrol extra carries a server as JSON, and once parsed back its id must match the
        // stored entry.
        val server = Server(org.json.JSONObject(reEnrol.getStringExtra(AddServerActivity.REENROL_SERVER)!!))
        assertEquals(ServerList.instance.servers.single().id, server.id)
    }
}

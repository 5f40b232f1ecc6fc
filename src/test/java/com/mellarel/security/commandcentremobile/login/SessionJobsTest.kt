/*
 * Runs the session paths against the built-in demo site: log on to the main menu, cancel a logon,
 * restore a stored session by usercode or fingerprint, log off with and without queued requests,
 * the fingerprint setting and the diagnostics screen. setUp prepares the demo site before each
 * test. logOn returns the main menu's intent, which the tests build into a MainMenuActivity
 * themselves. A restart is imitated by stopping the session locker and clearing the current
 * session on ServiceLocator.sharedLocator, so only the stored session is left for the login screen
 * to find. nextStarted and waitFor let the paused looper run until the expected step has happened.
 */
package com.mellarel.security.commandcentremobile.login

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.Application
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.Settings
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.demoSiteInAFreshServerList
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.logOnAtTheLoginScreen
import com.mellarel.security.commandcentremobile.nextStarted
import com.mellarel.security.commandcentremobile.mainMenu.DiagnosticsActivity
import com.mellarel.security.commandcentremobile.mainMenu.LicencesActivity
import com.mellarel.security.commandcentremobile.mainMenu.MainMenuActivity
import com.mellarel.security.commandcentremobile.mainMenu.PrivacyPolicyActivity
import com.mellarel.security.commandcentremobile.mainMenu.SettingsActivity
import com.mellarel.security.commandcentremobile.screenText
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadow.api.Shadow
import java.net.URL

/** Log on, session lock and restore, log off, the main menu, settings and diagnostics on the built-in demo site. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class], qualifiers = "w411dp-h1400dp")
@LooperMode(LooperMode.Mode.PAUSED)
class SessionJobsTest {

    @Before
    fun setUp() = demoSiteInAFreshServerList()

    /**
     * The second value of the returned pair is the intent for the main menu.
     */
    private fun logOn() = logOnAtTheLoginScreen()

    /** A phone with fingerprint hardware and one enrolled finger. */
    private fun phoneWithAFingerprint(): ShadowFingerprintManager {
        val context = RuntimeEnvironment.getApplication()
        // Declares the fingerprint feature, so a check of the package manager's system features
        // finds it.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val fingerprints: ShadowFingerprintManager = Shadow.extract(context.getSystemService(FingerprintManager::class.java))
        fingerprints.setIsHardwareDetected(true)
        // One enrolled finger on hardware that is reported as present.
        fingerprints.setDefaultFingerprints(1)
        return fingerprints
    }

    private fun rows(recycler: RecyclerView) = (0 until recycler.adapter!!.itemCount).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }

    @Test
    fun logOnShowsTheMainMenu() {
        val (_, menuIntent) = logOn()
        assertTrue(ServiceLocator.sharedLocator.hasValidSession())
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java, menuIntent).setup().get()
        idle()
        val labels = screenText(menu.findViewById(R.id.mainmenu_toprecyclerview))
        assertEquals(listOf("Alarms", "Cardholders", "Evacuation"), labels.take(3))
        // Eight labels in all; only the first three are checked by name.
        assertEquals(8, labels.size)

        // the holder that ends a section, bound again to the row above it, shows no spacer there
        val rows = menu.findViewById<RecyclerView>(R.id.mainmenu_toprecyclerview)
        // Takes the first laid-out holder whose spacer is visible, the one that ends a section.
        val end = (0 until rows.adapter!!.itemCount).mapNotNull { rows.findViewHolderForAdapterPosition(it) }
            .first { it.itemView.findViewById<View>(R.id.mainmenu_spacer)?.visibility == View.VISIBLE }
        // Binding that holder to the position above it must hide the spacer again, since holders
        // are reused for other rows.
        rows.adapter!!.bindViewHolder(end, end.bindingAdapterPosition - 1)
        assertEquals(View.GONE, end.itemView.findViewById<View>(R.id.mainmenu_spacer).visibility)
    }

    @Test
    fun cancelDuringLogonReturnsToTheCleanState() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_password_textbox).setText("password")
        val logon = login.findViewById<Button>(R.id.login_button)
        val cancel = login.findViewById<View>(R.id.login_cancel_button)
        logon.performClick()
        // During a logon, the button is hidden and Cancel is shown in its place.
        assertEquals(View.INVISIBLE, logon.visibility)
        assertEquals(View.VISIBLE, cancel.visibility)
        cancel.performClick()
        assertEquals(View.VISIBLE, logon.visibility)
        assertTrue(logon.isEnabled)
        assertEquals(View.INVISIBLE, cancel.visibility)
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.login_progressbar).visibility)
        // The logon's answer would have arrived by now: it is dropped.
        Thread.sleep(1000)
        idle()
        // Drains every started activity; none of them may be the main menu.
        assertFalse(generateSequence { shadowOf(login).nextStartedActivity }.any { it.component?.className == MainMenuActivity::class.java.name })
    }

    @Test
    fun restartWithStoredSessionUnlocksWithUsercode() {
        logOn()
        // A restart: the stored session row is all that is left.
        ServiceLocator.sharedLocator.sessionLocker?.stop()
        ServiceLocator.sharedLocator.sessionLocker = null
        ServiceLocator.sharedLocator.currentSession = null

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With a stored session, the login screen goes straight to the unlock screen.
        val unlockIntent = nextStarted(login, SessionUnlockActivity::class.java)
        val unlock = Robolectric.buildActivity(SessionUnlockActivity::class.java, unlockIntent).setup().get()
        // The restore panel hides once the stored session has been read back.
        waitFor("session restored") { unlock.findViewById<View>(R.id.restoreSessionLinearLayout).visibility != View.VISIBLE }
        assertTrue(unlock.findViewById<View>(R.id.keypad).isShown)

        val keys = rows(unlock.findViewById(R.id.keypadInputRecyclerView))
        // Four key taps add four entries to the usercode row.
        listOf(0, 1, 2, 3).forEach { keys[it].performClick() }
        assertEquals(4, unlock.findViewById<android.view.ViewGroup>(R.id.usercodeLinearLayout).childCount)
        // The twelfth key then completes the unlock: the main menu is started and the unlock
        // screen finishes.
        keys[11].performClick()
        // The unlock screen starts the main menu, yet the start is found through login, so
        // nextStarted reads a queue that is not tied to one activity.
        nextStarted(login, MainMenuActivity::class.java)
        assertTrue(unlock.isFinishing)
        assertTrue(ServiceLocator.sharedLocator.hasValidSession())
    }

    @Test
    fun fingerprintUnlockWhenTheOperatorTurnedItOn() {
        val fingerprints = phoneWithAFingerprint()
        logOn()
        // The setting is saved while the session is still open, before the restart below clears
        // the session.
        ServiceLocator.session.settingsService.apply { enableFingerprintUnlock = true; saveSettings() }
        ServiceLocator.sharedLocator.sessionLocker?.stop()
        ServiceLocator.sharedLocator.sessionLocker = null
        ServiceLocator.sharedLocator.currentSession = null

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val unlock = Robolectric.buildActivity(SessionUnlockActivity::class.java,
            nextStarted(login, SessionUnlockActivity::class.java)).setup().get()
        waitFor("fingerprint prompt") { unlock.fragmentManager.findFragmentByTag(FingerprintAuthenticationDialog::class.java.name) != null }
        // The shadow reports a successful scan to the app's callback, which completes the unlock.
        fingerprints.authenticationSucceeds()
        nextStarted(login, MainMenuActivity::class.java)
        assertTrue(unlock.isFinishing)
    }

    @Test
    fun logOffFromTheMainMenu() {
        val (_, menuIntent) = logOn()
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java, menuIntent).setup().get()
        // The home button logs off.
        shadowOf(menu).clickMenuItem(android.R.id.home)
        val back = nextStarted(menu, LoginActivity::class.java)
        // The default passed here is true, so this passes only if the extra is set to false.
        assertFalse(back.getBooleanExtra(LoginActivity.INTENT_SHOULD_RESTORE_PREVIOUS_SESSION, true))
        // CLEAR_TASK clears the existing task when the login screen starts, so the main menu is
        // not left under it.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The session ends after the intent is sent, so the test waits for it.
        waitFor("logged off") { !ServiceLocator.sharedLocator.hasValidSession() }
    }

    @Test
    fun withQueuedActionsLogOffAsksFirst() {
        val (_, menuIntent) = logOn()
        // An action that cannot be sent yet stays in the queue.
        ServiceLocator.session.requestQueueService.enqueueRequest(URL("http://localhost:1/api/alarms/1"), "PATCH", JSONObject())
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java, menuIntent).setup().get()

        shadowOf(menu).clickMenuItem(android.R.id.home)
        idle()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(menu.getString(R.string.logoff_pending_actions_message), shadowOf(ask).message.toString())
        // The negative button keeps the session and starts nothing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(ServiceLocator.sharedLocator.hasValidSession())
        assertEquals(null, shadowOf(menu).nextStartedActivity)

        shadowOf(menu).clickMenuItem(android.R.id.home)
        idle()
        // Confirming logs off even with the request still queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        nextStarted(menu, LoginActivity::class.java)
        waitFor("logged off") { !ServiceLocator.sharedLocator.hasValidSession() }
    }

    @Test
    fun fingerprintSwitchIsSavedForTheOperator() {
        val fingerprints = phoneWithAFingerprint()
        logOn()

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        val rows = rows(settings.findViewById(R.id.settings_recyclerview))
        // Two rows: diagnostics first, then the fingerprint switch.
        assertEquals(2, rows.size)
        rows[1].findViewById<Switch>(R.id.settings_item_switch).performClick()
        val session = ServiceLocator.session
        // A new Settings object, read for the operator's link, shows the switch was stored and not
        // just held by the screen.
        assertTrue(Settings(session.databaseService, session.operator!!.link).enableFingerprintUnlock)

        rows[0].performClick()
        assertEquals(DiagnosticsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun diagnostics() {
        val context = RuntimeEnvironment.getApplication()
        // A mail app that takes the log files.
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.mail"; name = "org.example.mail.Compose" } })

        // With a resolver registered for a mail send intent, the send-logs row has an activity to
        // start.
        val diagnostics = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        idle()
        val rows = rows(diagnostics.findViewById(R.id.settingsRecyclerView))
        // Row 0 shows its label and the app's version.
        assertEquals(listOf("App version", "9.10.002"), screenText(rows[0]))

        rows[1].performClick()
        val send = shadowOf(diagnostics).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // The log files are passed as content URIs in EXTRA_STREAM.
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uris.isNotEmpty())
        // Every URI comes from the app's FileProvider authority.
        assertTrue(uris.all { it.authority == "com.mellarel.security.commandcentremobile.FileProvider" })

        // Row 2 asks first; confirming posts notification 1 on the alarm notifications channel.
        rows[2].performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertNotNull(posted)
        assertEquals(Application.alarmNotificationsChannelId, posted.channelId)

        rows[3].performClick()
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, shadowOf(diagnostics).nextStartedActivity).setup().get()
        // The privacy policy screen shows a single, non-empty text.
        assertTrue(screenText(policy.findViewById(android.R.id.content)).single().isNotEmpty())
        rows[4].performClick()
        val licences = Robolectric.buildActivity(LicencesActivity::class.java, shadowOf(diagnostics).nextStartedActivity).setup().get()
        // The licences text names RxJava.
        assertTrue(screenText(licences.findViewById(android.R.id.content)).single().contains("RxJava"))
    }
}

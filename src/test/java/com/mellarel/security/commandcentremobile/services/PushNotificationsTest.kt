/*
 * Drives FirebaseNotificationService, created through Robolectric, with RemoteMessage bundles
 * built by message(), as FCM would hand them over. It then checks what the push service does with
 * them: the notifications in the shadow NotificationManager and their saved content intents, the
 * stored alarm, and the dialogs shown by displayAlarmNotificationDetails. Tests that need a
 * logged-on session call logOnToTheDemo, which puts the server in ServerList and installs the
 * session in ServiceLocator. The @After method stops the demo host whichever path started it.
 */
package com.mellarel.security.commandcentremobile.services

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.mellarel.security.commandcentremobile.Application
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.alarms.AlarmDetailsActivity
import com.mellarel.security.commandcentremobile.alarms.AlarmNotification
import com.mellarel.security.commandcentremobile.await
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.demoSiteInAFreshServerList
import com.mellarel.security.commandcentremobile.logOnAtTheLoginScreen
import com.mellarel.security.commandcentremobile.login.LoginActivity
import com.mellarel.security.commandcentremobile.login.Server
import com.mellarel.security.commandcentremobile.login.ServerConnectionType
import com.mellarel.security.commandcentremobile.login.ServerList
import com.mellarel.security.commandcentremobile.mainMenu.MainMenuActivity
import com.mellarel.security.commandcentremobile.nextStarted
import com.mellarel.security.commandcentremobile.waitForTheDemoPort
import com.mellarel.security.commandcentremobile.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** An FCM message for an alarm, as FCM would hand it to the app (its servers are not reachable). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class PushNotificationsTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val push get() = ServiceLocator.sharedLocator.pushNotificationService

    /**
     * Only siteGlobalId varies between tests; it decides which server in ServerList the alarm
     * belongs to, and so whether a site switch is offered.
     */
    private fun message(site: String) = RemoteMessage(Bundle().apply {
        putString("google.message_id", "0:1700000000000000%demo")
        putString("href", "/api/alarms/5")
        putString("type", "alarm")
        putString("siteGlobalId", site)
        putString("siteName", "Head Office")
        putString("title", "Door Open Too Long")
        putString("body", "Lobby Front Door open too long.")
    })

    @After
    fun stopDemo() {
        DemoSiteHost.sharedHost().stopServer()
    }

    private fun logOnToTheDemo(siteGlobalId: String?): Server {
        // The name set here is the one the switch dialog reports as the site logged on to.
        val server = Server(ServerConnectionType.DEMO_SITE, "http://localhost:8901/api", DemoSiteHost.keyStoreAlias).apply {
            id = 1; name = "Built in Demo Site"; this.siteGlobalId = siteGlobalId
        }
        ServerList.instance.addOrReplaceServer(server)
        waitForTheDemoPort()
        DemoSiteHost.sharedHost().startServer(context, 8901)
        val session = DefaultSession(context)
        await(session.logon(server, "demo", "any", null))
        // displayAlarmNotificationDetails and ServiceLocator.session read this current session, so
        // it has to be installed before they run.
        ServiceLocator.sharedLocator.currentSession = session
        return server
    }

    /**
     * Gives the bare Activity the app's theme before the push service shows its dialogs on it.
     */
    private fun themedActivity(): Activity =
        Robolectric.buildActivity(Activity::class.java).create().get().apply { setTheme(R.style.AppTheme) }

    @Test
    fun messagePostsAnAlarmNotificationThatOpensLogon() {
        // With no network the token request failed as offline and the app carried on.
        assertNull(push.firebaseToken)

        val service = Robolectric.setupService(FirebaseNotificationService::class.java)
        service.onMessageReceived(message("site-1"))

        val manager = context.getSystemService(NotificationManager::class.java)
        // single() also asserts that exactly one notification was posted for the one message.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(Application.alarmNotificationsChannelId, notification.channelId)
        assertEquals("Door Open Too Long", shadowOf(notification).contentTitle)
        // The content intent opens LoginActivity and carries the alarm as extras, which
        // AlarmNotification.parse reads back to the same href.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertEquals("/api/alarms/5", AlarmNotification.parse(intent.extras!!)!!.href)

        // A message that is not an alarm posts nothing.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("google.message_id", "1") }))
        // A bundle with only google.message_id and no alarm fields posts nothing, so the count
        // stays at 1.
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun systemTrayExtrasAreAnAlarmToo() {
        // toIntent().extras is the same bundle that a system-tray tap would deliver, with
        // google.message_id in it.
        val extras = message("site-1").toIntent().extras!!
        assertNotNull("FCM's own notification carries google.message_id", AlarmNotification.parse(extras))
    }

    @Test
    fun aNewTokenIsKept() {
        Robolectric.setupService(FirebaseNotificationService::class.java).onNewToken("token-from-fcm")
        assertEquals("token-from-fcm", push.firebaseToken)
    }

    /** A new user logs on to the demo site; a message for one of its alarms then opens that alarm's details. */
    @Test
    fun aDemoAlarmOpensItsDetailsFromTheStart() {
        waitForTheDemoPort()
        demoSiteInAFreshServerList()
        logOnAtTheLoginScreen(stepMs = 20)

        Robolectric.setupService(FirebaseNotificationService::class.java).onMessageReceived(message("demo-site"))
        val manager = context.getSystemService(NotificationManager::class.java)
        val opened = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        // The saved intent relaunches LoginActivity; nextStarted polls up to 60000 ms, every 20
        // ms, for the activity it starts next, first the main menu and then the alarm's details.
        val again = Robolectric.buildActivity(LoginActivity::class.java, opened).setup().get()
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java, nextStarted(again, MainMenuActivity::class.java, 60000, 20)).setup().get()

        val details = Robolectric.buildActivity(AlarmDetailsActivity::class.java, nextStarted(menu, AlarmDetailsActivity::class.java, 60000, 20)).setup().get()
        val table = details.findViewById<RecyclerView>(R.id.alarmDetailsRecyclerView)
        // The details load after the activity starts, so the wait polls until the first row shows
        // the message's body text.
        waitUntil("the alarm from the notification") {
            val header = table.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.textViewDetail)
            header?.text?.toString() == "Lobby Front Door open too long."
        }
        // Opening the details uses up the stored alarm.
        assertFalse(push.hasAlarmNotification())
    }

    @Test
    fun anotherSiteOffersTheSwitch() {
        // Only this server has siteGlobalId "site-2"; that match gives the dialog its "Head
        // Office" name.
        ServerList.instance.addOrReplaceServer(Server(ServerConnectionType.DIRECT_CONNECTION, "https://head-office.example/api", "ho").apply {
            id = 2; name = "Head Office"; siteGlobalId = "site-2"
        })
        // The demo server gets no siteGlobalId, so the site-2 alarm cannot belong to the current
        // session.
        logOnToTheDemo(null)
        push.setAlarmNotification(AlarmNotification.parse(message("site-2").toIntent().extras!!))
        val activity = themedActivity()

        push.displayAlarmNotificationDetails(activity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().startsWith("This alarm is from Head Office, but you are logged on to Built in Demo Site"))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Log off ends asynchronously, so the wait polls until the switch to LoginActivity has
        // been started.
        waitUntil("log off and the switch to the other site") { shadowOf(activity).peekNextStartedActivity() != null }
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The default given here is true, so reading false proves the intent set the extra
        // explicitly.
        assertFalse(login.getBooleanExtra(LoginActivity.INTENT_SHOULD_RESTORE_PREVIOUS_SESSION, true))
        // The alarm travels on in the login intent's extras, with its site, for after the next
        // logon.
        assertEquals("site-2", AlarmNotification.parse(login.extras!!)!!.siteGlobalId)
    }

    @Test
    fun anOperatorWhoMayNotViewAlarmsIsTold() {
        logOnToTheDemo("site-1")
        // The operator's privileges leave the alarms feature out of the session.
        ServiceLocator.session.configuration!!.getJSONObject("features").remove("alarms")
        push.setAlarmNotification(AlarmNotification.parse(message("site-1").toIntent().extras!!))
        val activity = themedActivity()

        push.displayAlarmNotificationDetails(activity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("You are not authorised to view alarms.", shadowOf(dialog).message.toString())
        // Refused: no activity starts, and the stored alarm is dropped as well.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(push.hasAlarmNotification())
    }
}

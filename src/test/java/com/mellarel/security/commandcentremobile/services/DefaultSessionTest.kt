/*
 * Exercises DefaultSession against the in-process demo site host on port 8901: a logon and a later
 * restore from the stored cookie, the request queue's send all, and log off while actions are
 * still queued. Each test starts the host through demoServer, and the @After method stops it
 * again.
 */
package com.mellarel.security.commandcentremobile.services

import android.app.Activity
import android.content.DialogInterface
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.await
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.waitUntil
import com.mellarel.security.commandcentremobile.login.Server
import com.mellarel.security.commandcentremobile.login.ServerConnectionType
import org.json.JSONObject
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
import java.net.URL

/** The session with the built-in demo site: log on, restore from the stored cookie, log off. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class DefaultSessionTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * The URL's port must match the one passed to startServer, or the session reaches no server.
     */
    private fun demoServer(): Server {
        DemoSiteHost.sharedHost().startServer(context, 8901)
        return Server(ServerConnectionType.DEMO_SITE, "http://localhost:8901/api", DemoSiteHost.keyStoreAlias).apply { id = 1 }
    }

    /**
     * Stopping the host after each test frees port 8901, so the next test's startServer can bind
     * it again.
     */
    @After
    fun stopDemo() {
        DemoSiteHost.sharedHost().stopServer()
    }

    @Test
    fun logsOnToTheDemoSiteAndRestoresWithTheStoredCookie() {
        val server = demoServer()
        val session = DefaultSession(context)

        val response = await(session.logon(server, "demo", "any", null))

        assertEquals(201, response.StatusCode)
        assertEquals(300, session.lockTime)
        assertTrue(session.isUnlockableWithBiometrics)
        assertNotNull(session.linkUnlockWithUsercode)
        assertNotNull(session.linkUnlockWithPassword)
        assertEquals("demodemodemo", session.authenticationToken?.value)
        assertNotNull(session.urlForFeature("alarms", "alarms"))
        assertNull(session.urlForFeature("alarms", "noSuchFeature"))
        assertFalse(session.areMobileNotificationsEnabled())

        // a later start: the session is rebuilt from what was stored and asks the server again
        val restored = DefaultSession(context, server, session.databaseService, session.authenticationToken)
        assertNull(restored.configuration)
        val restoreResponse = await(restored.restore())
        // A restore answers 200, where the logon before it answered 201.
        assertEquals(200, restoreResponse.StatusCode)
        assertNotNull(restored.configuration)
        assertEquals(300, restored.lockTime)
    }

    /** Send all, while the request just queued is on its way, sends it once: the count ends at 0. */
    @Test
    fun sendAllFollowsTheSendAlreadyUnderWay() {
        val session = DefaultSession(context)
        await(session.logon(demoServer(), "demo", "any", null))
        val queue = session.requestQueueService
        // Clearing first means the single request enqueued next is the whole queue, so a final
        // count of 0 proves it was sent exactly once.
        queue.clearQueue()
        queue.enqueueRequest(URL("http://localhost:8901/api/alarms/1/view"), "POST", JSONObject())
        val counts = ArrayList<Int?>()
        var done = false
        queue.sendAll().subscribe({ counts.add(it) }, { throw it }, { done = true })
        waitUntil("send all to end") { done }
        // Keeps the main looper turning for about half a second (20 steps of 25 ms) after
        // completion, so any count still posted to it lands in counts before the last one is
        // checked.
        repeat(20) { idle(); Thread.sleep(25) }
        assertEquals(0, counts.last())
        assertEquals(0, queue.queueCount)
    }

    @Test
    fun logoffWithQueuedActionsAsksFirst() {
        val server = demoServer()
        val session = DefaultSession(context)
        await(session.logon(server, "demo", "any", null))
        // The queue table is written directly, and queueCount reads the same table: after the
        // delete and one insert it gives 1.
        session.databaseService.executeUpdate("delete from RequestQueue")
        session.databaseService.executeUpdate(
                "insert into RequestQueue (Url, Method, Body) values (?,?,?)",
                "http://localhost:8901/api/alarms/1/view", "POST", "{}")
        assertEquals(1, session.requestQueueService.queueCount)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val outcomes = ArrayList<String>()
        session.didLogOff.subscribe { outcomes.add(it) }
        var ranAfterLogoff = 0

        // With true and a non-empty queue, logoff asks first through a dialog instead of logging
        // off at once.
        session.logoff(activity, true) { ranAfterLogoff++ }
        idle()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(ask)
        assertEquals(context.getString(R.string.logoff_pending_actions_message), shadowOf(ask).message.toString())

        // Cancel keeps the session and its queue
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancel runs nothing: the after-logoff callback stays at 0, the queued row remains and
        // the configuration is kept.
        idle()
        assertEquals(0, ranAfterLogoff)
        assertEquals(1, session.requestQueueService.queueCount)
        assertNotNull(session.configuration)

        // Log Off drops the queue and logs off at the server
        session.logoff(activity, true) { ranAfterLogoff++ }
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls for up to 20 seconds of wall time until didLogOff emits, because logging off at
        // the server finishes off the main thread.
        val end = System.currentTimeMillis() + 20000
        while (outcomes.isEmpty() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertEquals(1, ranAfterLogoff)
        assertEquals(0, session.requestQueueService.queueCount)
        assertNull(session.configuration)
        // Exactly one outcome is emitted, and it is the successful one.
        assertEquals(listOf(Session.LOGOFF_SUCCESSFUL), outcomes)
    }
}

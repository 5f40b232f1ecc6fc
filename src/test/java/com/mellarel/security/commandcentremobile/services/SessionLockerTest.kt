/*
 * Checks that SessionLocker opens SessionUnlockActivity once the session's lockTime has passed
 * without activity, and that it leaves the session in DataStoreService under UNLOCK_SESSION_KEY
 * for the unlock screen. The locker is started before the activity's pause and resume, which it
 * sees as activity.
 */
package com.mellarel.security.commandcentremobile.services

import android.app.Activity
import android.os.Looper
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.login.SessionUnlockActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** Inactivity past the session's lock time locks the app: SessionUnlockActivity opens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class SessionLockerTest {

    @Test
    fun inactivityPastLockTimeOpensTheUnlockScreen() {
        val session = DefaultSession(RuntimeEnvironment.getApplication())
        session.lockTime = 2
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val locator = ServiceLocator.sharedLocator
        val locker = SessionLocker(session, locator.application, locator.pushNotificationService, DataStoreService.getInstance())
        locker.start()
        controller.pause().resume()

        // still within the lock time: nothing happens
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertNull(shadowOf(activity).nextStartedActivity)

        Thread.sleep(2100)
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SessionUnlockActivity::class.java.name, started.component?.className)
        assertSame(session, DataStoreService.getInstance().get(DataStoreService.UNLOCK_SESSION_KEY))
        locker.stop()
    }
}

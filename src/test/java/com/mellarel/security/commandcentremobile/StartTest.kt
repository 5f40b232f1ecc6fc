/*
 * Drives a cold start from the launcher with no servers saved. The launch intent must name
 * LoginActivity, which at once starts AddServerActivity. That screen's enrolment controls are
 * checked, and then the rooted-device dialog is found showing over it. The ShadowApp named in the
 * class's config runs the app's set-up without its checks, and show prints each screen's visible
 * text through screenText for reading in the test output.
 */
package com.mellarel.security.commandcentremobile

import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.mellarel.security.commandcentremobile.login.AddServerActivity
import com.mellarel.security.commandcentremobile.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The app's start from its launcher, behind the Application's checks. Prints what the screens show. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class StartTest {
    /**
     * Prints the activity's class name, then each visible text, or bracketed hint, from its window
     * in view order.
     */
    private fun show(activity: AppCompatActivity) {
        println("== ${activity.javaClass.simpleName}")
        screenText(activity.window.decorView).forEach { println("   $it") }
    }

    @Test
    fun launcherWithNoServersOpensAddServer() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the package has no launch intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        show(login)
        // nextStartedActivity takes the intent off the shadow's queue; LoginActivity started it
        // during setup because no server exists.
        val next = shadowOf(login).nextStartedActivity
        assertEquals(AddServerActivity::class.java.name, next.component!!.className)

        // Building from the captured intent gives AddServerActivity whatever extras LoginActivity
        // put on it.
        val add = Robolectric.buildActivity(AddServerActivity::class.java, next).setup().get()
        show(add)
        assertNotNull(add.findViewById(R.id.server_connection_type_clickable_view))
        assertNotNull(add.findViewById<EditText>(R.id.addserver_enrolment_code_textbox))
        assertNotNull(add.findViewById<Button>(R.id.addserver_enrol_button))

        // RootBeer finds su on this machine: the rooted-device dialog shows over the screen
        val rooted = ShadowDialog.getLatestDialog()
        // Only the most recent dialog is checked, so a later dialog would hide this one.
        assertTrue(rooted.isShowing)
        println("== dialog: ${screenText(rooted.window!!.decorView)}")
    }
}

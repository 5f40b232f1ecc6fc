/*
 * Checks the tagboard screen against the fresh demo site on port 8901, which each test logs on to
 * before and stops after. rowTexts and tap treat every row as its texts joined with " | ". A
 * single walk-through covers opening tagboards and zones, moving a cardholder from the details
 * screen through the zone picker, the move notification, and the server's update reaching both
 * open tagboards.
 */
package com.mellarel.security.commandcentremobile.tagboards

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.cardholders.CardholderDetailsActivity
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.logOnToAFreshDemoSite
import com.mellarel.security.commandcentremobile.mainMenu.SelectZoneFragment
import com.mellarel.security.commandcentremobile.rowsOf
import com.mellarel.security.commandcentremobile.screenText
import com.mellarel.security.commandcentremobile.services.DefaultSession
import com.mellarel.security.commandcentremobile.stopTheDemoSite
import com.mellarel.security.commandcentremobile.waitUntil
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Tagboards on the demo site: Lobby (zones 1-3, five cardholders) and Office (zone 4, one). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class TagboardsTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var session: DefaultSession

    @Before
    fun logOn() {
        session = logOnToAFreshDemoSite(8901)
    }

    @After
    fun stopDemo() = stopTheDemoSite(8901)

    /** Each row's texts, joined. */
    private fun rowTexts(list: RecyclerView) = rowsOf(list).map { screenText(it).joinToString(" | ") }

    /**
     * Taps the first row whose joined texts equal row exactly, and throws if no row matches; idle
     * then runs the work the click posted.
     */
    private fun tap(list: RecyclerView, row: String) {
        rowsOf(list).first { screenText(it).joinToString(" | ") == row }.performClick()
        idle()
    }

    private fun Activity.tagboardList() = findViewById<RecyclerView>(R.id.tagboardRecyclerView)

    @Test
    fun tagboardsShowCountsZonesAndCardholdersAndAMoveReachesTheServer() {
        val activity = Robolectric.buildActivity(TagboardContainerActivity::class.java).setup().get()
        val list = activity.tagboardList()
        waitUntil("the demo's tagboards with their counts", stepMs = 20) { rowTexts(list).containsAll(listOf("Lobby (5)", "Office (1)")) }
        // Row 0 is the header, ahead of the tagboards.
        assertEquals("Move to | Pick when moving", rowTexts(list)[0])

        // Opening a tagboard lists its zones with their counts; opening a zone lists its cardholders.
        tap(list, "Lobby (5)")
        waitUntil("Lobby's access zones", stepMs = 20) { rowTexts(list).contains("1 | Lobby Front Door Access Zone") }
        assertTrue(rowTexts(list).contains("3 | Lobby Rear Door Access Zone"))
        // Tapping a zone toggles it: the first tap lists John Spears under Lobby Front Door, the
        // second hides him, and the third opens the zone again for the tap on him further down.
        tap(list, "1 | Lobby Front Door Access Zone")
        assertEquals("JS | John Spears", rowTexts(list)[rowTexts(list).indexOf("1 | Lobby Front Door Access Zone") + 1])
        tap(list, "1 | Lobby Front Door Access Zone")
        assertFalse(rowTexts(list).contains("JS | John Spears"))
        tap(list, "1 | Lobby Front Door Access Zone")
        // Office open too: a move inside Lobby must leave its list as it is.
        tap(list, "Office (1)")
        waitUntil("Office's access zone", stepMs = 20) { rowTexts(list).contains("1 | Office Access Zone") }
        tap(list, "1 | Office Access Zone")
        // Lea MacDonald, the Office's one cardholder, must appear exactly once; the same count is
        // checked again after the move.
        assertEquals(1, rowTexts(list).count { it == "LM | Lea MacDonald" })

        // Cardholder details, move: back on the tagboard the zone is picked, another in Lobby.
        tap(list, "JS | John Spears")
        waitUntil("the cardholder's details", stepMs = 20) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CardholderDetailsActivity::class.java.name, started.intent.component?.className)
        assertEquals(TagboardContainerActivity.TAGBOARD_CARDHOLDER_DETAILS_REQUEST_CODE, started.requestCode)
        val details = Robolectric.buildActivity(CardholderDetailsActivity::class.java, started.intent).setup().get()
        val move = details.findViewById<View>(R.id.floatingActionButtonMoveCardholder)
        waitUntil("the move button", stepMs = 20) { move.visibility == View.VISIBLE }
        move.performClick()
        assertTrue(details.isFinishing)
        // Robolectric does not carry a finished activity's result back to the one that started it,
        // so RESULT_OK is delivered by hand.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()

        val selectZone = activity.supportFragmentManager.fragments.filterIsInstance<SelectZoneFragment>().single()
        val zones = selectZone.requireView().findViewById<RecyclerView>(R.id.tagboardAccessZoneRecyclerView)
        waitUntil("the zones to move to", stepMs = 20) { rowTexts(zones).contains("Outside of the system") }
        // The zone the cardholder is in can't be picked.
        assertFalse(rowsOf(zones).first { screenText(it) == listOf("Lobby Front Door Access Zone") }.isEnabled)
        assertTrue(rowsOf(zones).first { screenText(it) == listOf("Lobby Side Door Access Zone") }.isEnabled)
        tap(zones, "Lobby Side Door Access Zone")

        waitUntil("the move notification", stepMs = 20) { ShadowDialog.getLatestDialog() is TagboardMoveNotification }
        val notification = ShadowDialog.getLatestDialog()
        assertEquals(listOf("JS", "John Spears moved to", "Lobby Side Door Access Zone"), screenText(notification.window!!.decorView))
        // Back from the zone picker, the screen's title again.
        assertEquals("Evacuation", activity.supportActionBar!!.customView.findViewById<TextView>(R.id.textViewTitle).text.toString())

        // The server's update moves the cardholder from one zone to the other; Lobby's count stays.
        waitUntil("the emptied zone", stepMs = 20) { rowTexts(list).contains("0 | Lobby Front Door Access Zone") }
        assertTrue(rowTexts(list).containsAll(listOf("Lobby (5)", "2 | Lobby Side Door Access Zone")))
        // Office's poll, woken by the same change, asks on from where it was and adds nobody again.
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertEquals(1, rowTexts(list).count { it == "LM | Lea MacDonald" })

        // The notification goes after five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(notification.isShowing)
    }
}

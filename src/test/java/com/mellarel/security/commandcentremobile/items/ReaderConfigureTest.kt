/*
 * Drives one reader's configuration end to end on a local SiteServer under Robolectric: enrol and
 * log on, open the reader's details, check that an unsaved switch change makes Back ask first,
 * then open the configure screen, cancel a calibration and save a transmit-power change. The
 * looper is paused, so nothing queued on the main thread runs until idle, waitFor or settle is
 * called. Each step depends on the screen state the step before it left. Rows are found by their
 * visible text and switches by a recursive search, both over only the rows the RecyclerView has
 * laid out.
 */
package com.mellarel.security.commandcentremobile.items

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.Preferences
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.SiteServerSteps.enrolAndLogOn
import com.mellarel.security.commandcentremobile.freshServerList
import com.mellarel.security.commandcentremobile.SiteServerSteps.idle
import com.mellarel.security.commandcentremobile.SiteServerSteps.openConfigure
import com.mellarel.security.commandcentremobile.SiteServerSteps.openReaderDetails
import com.mellarel.security.commandcentremobile.SiteServerSteps.waitFor
import com.mellarel.security.commandcentremobile.screenText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import siteserver.SiteServer

/** Configure a reader: calibration dialog, and values saved as a PATCH to its edit link (stand-in site server). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class], qualifiers = "w411dp-h1400dp")
@LooperMode(LooperMode.Mode.PAUSED)
class ReaderConfigureTest {

    @Before
    fun setUp() = freshServerList()

    @Test
    fun configureCalibrateAndSave() = SiteServer().use { site ->
        site.addOperator("jo", "Secret123")
        site.addReader("Front Door Reader", "03C9-0001")
        val menu = enrolAndLogOn(site, "jo", "Secret123")
        // Set before the configure screen opens, so that screen starts with Advanced Settings off;
        // the tap on that switch further down turns it on.
        Preferences.shared.isBleReaderAdvancedConfigurationEnabled = false

        // Main menu -> Readers -> the reader -> Configure
        val details = openReaderDetails(menu, "Front Door Reader")
        val list = details.findViewById<RecyclerView>(R.id.itemdetails_recyclerview)
        val configure = details.getString(R.string.reader_details_action_configure)
        // Polls, running timers, until the third switch is enabled and the Configure action's text
        // is on screen. The third switch is the one tapped next, and index 2 depends on the
        // depth-first order that switches() returns.
        waitFor("the Configure row", runTimers = true) { switches(list).size == 3 && switches(list)[2].isEnabled && configure in screenText(list) }

        // An unsaved switch change makes Back ask first; Cancel stays on the screen.
        val advertise = switches(list)[2]
        advertise.performClick()
        details.onBackPressedDispatcher.onBackPressed()
        // With the looper paused, the confirmation dialog only appears once idle runs the queued
        // work.
        idle()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(details.getString(R.string.reader_calibration_confirm_unsaved_changes), shadowOf(ask).message.toString())
        // Back did not close the screen while the question is open.
        assertFalse(details.isFinishing)
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // A second tap restores the switch's original value, so no change is pending when
        // Configure is opened.
        advertise.performClick()
        settle(list)

        val screen = openConfigure(details)
        val config = screen.findViewById<RecyclerView>(R.id.readerconfigure_recyclerview)

        // The reader's values; with advanced settings off each distance is set by calibration.
        val manualPathLoss = screen.getString(R.string.reader_config_manual_connect_path_loss)
        assertEquals(listOf("Manual Connect", "Auto Connect", "Advanced Settings"), switchLabels(config))
        // screenText gives a list of the row's texts, so contains checks that one of them is
        // exactly 80.
        assertTrue(screenText(rowWithText(config, manualPathLoss)).contains("80"))
        // getField looks the field up by name at run time, so renaming mSaveButton breaks this
        // line only when the test runs.
        val save = ReflectionHelpers.getField<MenuItem>(screen, "mSaveButton")      // the toolbar's Save item
        assertTrue(save.isVisible)
        // Nothing has changed yet, so Save is shown but disabled.
        assertFalse(save.isEnabled)

        // Calibrate opens the calibration dialog for that distance; Cancel leaves the value as it was.
        rowWithText(config, manualPathLoss).findViewById<Button>(R.id.clbButton).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is ReaderCalibrationPopoverDialog && dialog.isShowing)
        assertEquals(screen.getString(R.string.reader_calibration_manual_connect), dialog.findViewById<TextView>(R.id.titleTextView).text.toString())
        dialog.findViewById<Button>(R.id.cancelButton).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // Still disabled: cancelling the dialog left no change to save.
        assertFalse(save.isEnabled)

        // Advanced settings: the transmit power is set on its slider and saved as a PATCH of that change only.
        switches(rowWithText(config, "Advanced Settings")).single().performClick()
        // Turning advanced settings on changes the rows. rowWithText only sees laid-out children,
        // so the list must settle before the transmit-power row can be found.
        settle(config)
        val txRow = rowWithText(config, screen.getString(R.string.reader_config_transmit_power))
        val slider = txRow.findViewById<AppCompatSeekBar>(R.id.clbSlider)
        assertEquals(View.VISIBLE, slider.visibility)
        slider.progress = slider.progress - 16                       // 4 dBm -> -12 dBm
        // Setting progress from code does not call onStopTrackingTouch, so the test calls the
        // listener itself to act as the end of a drag. Save becoming enabled shows the screen took
        // the new value there.
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
        settle(config)
        assertTrue(save.isEnabled)
        screen.onOptionsItemSelected(save)
        waitFor("the PATCH") { site.readerPatches.isNotEmpty() }
        assertEquals(-12, site.readerPatches.single().getInt("bleTxPower"))
        // One key only: the PATCH holds the changed field and none of the unchanged ones.
        assertEquals(1, site.readerPatches.single().length())
        assertEquals(-12, site.reader(1).settings!!["bleTxPower"])
        // After the save the screen finishes itself; the wait is needed because the PATCH and its
        // result come through queued work.
        waitFor("the screen to close") { screen.isFinishing }
    }

    /** Lets the list lay out its rows again after a change, as the screen does before the next tap. */
    private fun settle(list: RecyclerView) =
        waitFor("the list to settle", runTimers = true) { !list.isLayoutRequested && !list.hasPendingAdapterUpdates() }

    /**
     * Takes the first laid-out row whose texts include text exactly; first throws
     * NoSuchElementException when no such row is on screen.
     */
    private fun rowWithText(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in screenText(it) }

    /**
     * Depth-first, in child order, so the indices used above follow the on-screen order of the
     * switches.
     */
    private fun switches(view: View): List<Switch> = when (view) {
        is Switch -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { switches(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Labels of the laid-out rows that contain a switch, in row order. findViewById returns null
     * for a row without readerPropertyNameLabel, and the text access then throws.
     */
    private fun switchLabels(list: RecyclerView): List<String> =
        (0 until list.childCount).map { list.getChildAt(it) }.filter { switches(it).isNotEmpty() }
            .map { it.findViewById<TextView>(R.id.readerPropertyNameLabel).text.toString() }
}

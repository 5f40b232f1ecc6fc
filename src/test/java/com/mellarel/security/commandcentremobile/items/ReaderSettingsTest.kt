package com.mellarel.security.commandcentremobile.items

import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.SiteServerSteps.enrolAndLogOn
import com.mellarel.security.commandcentremobile.freshServerList
import com.mellarel.security.commandcentremobile.SiteServerSteps.openReaderDetails
import com.mellarel.security.commandcentremobile.SiteServerSteps.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import siteserver.SiteServer

/** A reader's Bluetooth settings switches and save (PATCH), on the stand-in site server (readers are no demo item). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class], qualifiers = "w411dp-h1400dp")
@LooperMode(LooperMode.Mode.PAUSED)
class ReaderSettingsTest {

    @Before
    fun setUp() = freshServerList()

    @Test
    fun readerBluetoothSettingsSwitchAndSave() = SiteServer().use { site ->
        site.addOperator("jo", "Secret123")
        site.addReader("Front Door Reader", "03C9-0001")
        site.addReader("Lift Reader", null, bluetooth = false)
        val menu = enrolAndLogOn(site, "jo", "Secret123")

        // Main menu -> Readers -> search -> the Bluetooth reader
        val details = openReaderDetails(menu, "Front Door Reader")

        // The edit link says which settings may change; the switches show the reader's values.
        val list = details.findViewById<RecyclerView>(R.id.itemdetails_recyclerview)
        waitFor("the Bluetooth switches", runTimers = true) { switches(list).size == 3 && switches(list)[2].isEnabled }
        val (siteDefault, enabled, advertise) = switches(list)
        assertFalse(siteDefault.isChecked)
        assertTrue(enabled.isChecked)
        assertFalse(advertise.isChecked)
        val save = details.mSaveButton      // the toolbar's Save item
        assertTrue(save.isVisible)
        assertFalse(save.isEnabled)

        // Switch "advertise reader name" on and save: only the change is sent, as a PATCH.
        advertise.performClick()
        assertTrue(save.isEnabled)
        details.onOptionsItemSelected(save)
        waitFor("the PATCH") { site.readerPatches.isNotEmpty() }
        assertEquals("{\"bleAdvertiseReaderName\":true}", site.readerPatches.single().toString())
        assertEquals(true, site.reader(1).settings!!["bleAdvertiseReaderName"])

        // The reader's update comes back through the subscription: nothing is pending, so Back leaves at once.
        waitFor("the reader's update", runTimers = true) { (details.displayItem() as Reader).bleAdvertiseReaderName == true }
        assertFalse(save.isEnabled)

        details.onBackPressedDispatcher.onBackPressed()
        assertTrue(details.isFinishing)

        // the switch holder with the section header, bound again to another switch's row, drops it
        val holders = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<ReaderSwitchViewHolder>()
        val first = holders.single { it.itemView.findViewById<View>(R.id.header).visibility == View.VISIBLE }
        list.adapter!!.bindViewHolder(first, holders.first { it !== first }.bindingAdapterPosition)
        assertEquals(View.GONE, first.itemView.findViewById<View>(R.id.header).visibility)
    }

    private fun switches(view: View): List<Switch> = when (view) {
        is Switch -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { switches(view.getChildAt(it)) }
        else -> emptyList()
    }
}

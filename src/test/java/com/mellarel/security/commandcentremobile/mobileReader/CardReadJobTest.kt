/*
 * Builds card images in NfcCards, opens the Scan card tab of the cardholder search and hands the
 * adapter a tag, then polls until the scan label or a started activity shows the outcome. The base
 * class has already logged on to a fresh demo site and turned NFC on. The shadows listed in Config
 * route MifareClassic and IsoDep calls to the in-memory images, keyed by the tag id's hex string.
 * A card image must be registered before its tag is presented, because the shadows look the image
 * up on every call and throw TagLostException when none is found.
 */
package com.mellarel.security.commandcentremobile.mobileReader

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mellarel.libcardreader.DecimalCardData
import com.mellarel.libcardreader.LocalReaderKeyProvider
import com.mellarel.libcardreader.Mifare
import com.mellarel.libcardreader.TirisCard
import com.mellarel.libcardreader.toHexString
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.cardholders.Cardholder
import com.mellarel.security.commandcentremobile.cardholders.CardholderDetailsActivity
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchActivity
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.screenText
import com.mellarel.security.commandcentremobile.services.DataStoreService
import com.mellarel.security.commandcentremobile.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Cardholder search -> Scan card -> a card laid on the phone's NFC reader is read by the
 * app's Mifare and Tiris code with the demo site's keys and facility codes -> the cardholder opens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class, ShadowMifareClassicCard::class, ShadowScriptedIsoDep::class, ShadowNfcAdapterIgnoring::class])
class CardReadJobTest : NfcDemoSiteTest() {


    /**
     * A Mifare Classic 1K card laid out as the reader expects: a MAD in sector 0 naming a CAD in
     * sector 1 and cardax data in sector 2; the CAD lists the facility; sector 2 holds the Tiris
     * encoded card under the site's classic key.
     */
    private fun classicCard(id: ByteArray, number: Long, facility: Int, issue: Int, classicKey: ByteArray = ByteArray(6)) {
        // Sectors 0 and 1 use the library's default MAD/CAD key and only sector 2 takes
        // classicKey, so a wrong classicKey lets the directory be read but not the card data.
        val madCadKey = LocalReaderKeyProvider.defaultMifareClassicMadCadKey
        val image = NfcCards.ClassicImage()

        // Each sector is 64 bytes, four 16-byte blocks, as ClassicImage.sector spreads them; block
        // 0 carries the card id.
        val sector0 = ByteArray(64)
        id.copyInto(sector0, 0)
        sector0[17] = 0x01
        sector0[18] = Mifare.CARDAX_CAD_CODE.toByte(); sector0[19] = Mifare.ACCESS_CONTROL.toByte()   // sector 1: CAD
        sector0[20] = Mifare.CARDAX_CODE.toByte(); sector0[21] = Mifare.ACCESS_CONTROL.toByte()       // sector 2: cardax
        // The CRC byte at offset 16 covers offsets 17 to 47, so it must be computed after the
        // directory entries are written.
        sector0[16] = Mifare.crc8(sector0, 17 until 48)
        image.sector(0, madCadKey, sector0)

        val cad = ByteArray(64)
        cad[2] = 0x00; cad[3] = 0x01
        val region = 0
        val sector = 2
        // Region, facility and sector are packed across bytes 4 to 7 as a 4-bit region, a 16-bit
        // facility and an 8-bit sector; for facility 11111 (0x2B67), region 0 and sector 2 the
        // bytes are 02 B6 70 20.
        cad[4] = ((region shl 4) or (facility shr 12)).toByte()
        cad[5] = ((facility shr 4) and 0xFF).toByte()
        cad[6] = (((facility and 0xF) shl 4) or (sector shr 4)).toByte()
        cad[7] = ((sector and 0xF) shl 4).toByte()
        // The CRC16 over offsets 2 to 47 is stored high byte first in offsets 0 and 1, once the
        // payload is final.
        val crc = Mifare.crc16(cad, 2 until 48)
        cad[0] = (crc shr 8).toByte(); cad[1] = crc.toByte()
        image.sector(1, madCadKey, cad)

        // Sector 2 holds the encoded number, facility, region and issue, followed by the bitwise
        // complement of the first eight encoded bytes.
        val tiris = TirisCard.encodeRaw(DecimalCardData(number, facility, region, issue))
        image.sector(2, classicKey, tiris + ByteArray(8) { tiris[it].toInt().inv().toByte() })

        // The image is registered under the id's hex string, the same key the MifareClassic shadow
        // looks up from the tag, so this must happen before the tag is presented.
        NfcCards.classicCards[id.toHexString()] = image
    }

    private fun openScanCard(): Pair<ActivityController<CardholderSearchActivity>, TextView> {
        val controller = Robolectric.buildActivity(CardholderSearchActivity::class.java).setup()
        val activity = controller.get()
        // Selecting the scan item switches the fragment in, and idle runs the pending main-thread
        // work so that the fragment's view exists before it is read.
        activity.findViewById<BottomNavigationView>(R.id.search_navigation_view).selectedItemId = R.id.action_scan
        idle()
        val label = activity.mScanCardFragment.requireView().findViewById<TextView>(R.id.card_reading_state_label)
        waitForReader(label)
        // Returns the controller and the label so tests can pause and resume the activity or watch
        // the read's outcome.
        return controller to label
    }

    private fun waitForReader(label: TextView) =
        waitUntil("the reader waits for a card") {
            // Waits for both the prompt text and reader mode on the adapter, so a tag presented
            // afterwards finds a reader waiting for it.
            label.text.toString() == context.getString(R.string.card_reader_present_card) && adapter.isInReaderMode
        }

    /**
     * isoDep picks the tag's technology list; classic-card tests leave it false so the
     * MifareClassic shadow serves the reads.
     */
    private fun present(id: ByteArray, isoDep: Boolean = false) = adapter.dispatchTagDiscovered(NfcCards.tag(id, isoDep))

    private fun openedCardholderHref(activity: CardholderSearchActivity): String? {
        // Null until the search screen has started another activity; Robolectric hands out each
        // started intent only once, so callers keep the first non-null result.
        val started = shadowOf(activity).nextStartedActivity ?: return null
        assertEquals(CardholderDetailsActivity::class.java.name, started.component?.className)
        // The opened cardholder is taken from the data store, where the search screen put it, and
        // reduced to its href URL.
        return (DataStoreService.getInstance().get(DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY) as Cardholder).href?.url.toString()
    }

    @Test
    fun aDemoCardOpensItsCardholderAndASecondCardItsOwn() {
        val (controller, _) = openScanCard()
        val activity = controller.get()
        val first = byteArrayOf(0x04, 0x11, 0x22, 0x33)
        classicCard(first, number = 1, facility = 11111, issue = 1)
        present(first)

        var href: String? = null
        // href is kept once found, because a second call would see no started activity and return
        // null.
        waitUntil("the card's cardholder opens") { href = href ?: openedCardholderHref(activity); href != null }
        // Card 1 of facility 11111 belongs to cardholder 2 on the demo site.
        assertEquals("$base/api/cardholders/2", href)

        // the details screen shows that cardholder
        val details = Robolectric.buildActivity(CardholderDetailsActivity::class.java).setup().get()
        val list = details.findViewById<RecyclerView>(R.id.cardholderDetailsRecyclerView)
        waitUntil("details show John Spears") {
            // Each poll measures and lays out the list at a fixed 1080 by 20000 size, so rows
            // bound after the data arrives are attached and their text can be searched.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 20000)
            (0 until list.childCount).flatMap { screenText(list.getChildAt(it)) }.contains("John Spears")
        }

        // back on the scan tab, a second card finds its own cardholder
        controller.pause().resume()
        // After pause and resume, the label is fetched again and the test waits for the reader to
        // be ready for the next card.
        val label = activity.mScanCardFragment.requireView().findViewById<TextView>(R.id.card_reading_state_label)
        waitForReader(label)
        val second = byteArrayOf(0x04, 0x55, 0x66, 0x77)
        classicCard(second, number = 2, facility = 49999, issue = 1)
        present(second)
        // Reset so that the wait below looks for the second opened cardholder, not the first.
        href = null
        waitUntil("the second card's cardholder opens") { href = href ?: openedCardholderHref(activity); href != null }
        // Card 2 of facility 49999 belongs to cardholder 3.
        assertEquals("$base/api/cardholders/3", href)
    }

    @Test
    fun aCardOfAnotherFacilityIsRefused() {
        val (controller, label) = openScanCard()
        val id = byteArrayOf(0x04, 0x01, 0x02, 0x03)
        // The demo site's reader does not accept facility 22222, so the read fails and no
        // cardholder opens.
        classicCard(id, number = 1, facility = 22222, issue = 1)
        present(id)
        waitUntil("the read is refused") { label.text.toString() == context.getString(R.string.card_reader_read_failed) }
        // No activity was started, so the refusal comes before any cardholder is opened.
        assertEquals(null, shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun aCardReadWithTheWrongKeyFails() {
        val (_, label) = openScanCard()
        val id = byteArrayOf(0x04, 0x09, 0x08, 0x07)
        // Sector 2 is keyed with 0x5A bytes, which differ from the default classicKey, so the data
        // sector fails to authenticate while the directory sectors still read.
        classicCard(id, number = 1, facility = 11111, issue = 1, classicKey = ByteArray(6) { 0x5A })
        present(id)
        waitUntil("the read fails") { label.text.toString() == context.getString(R.string.card_reader_read_failed) }
    }

    @Test
    fun aMifarePlusCardIsRefusedAsUnsupported() {
        val (_, label) = openScanCard()
        // SAK 0x10: Mifare Classic technology of type Plus
        adapter.dispatchTagDiscovered(NfcCards.tag(byteArrayOf(0x04, 0x0A, 0x0B, 0x0C), isoDep = false, sak = 0x10))
        // The tag still lists Mifare Classic technology, yet the label reports that the phone
        // cannot read it.
        waitUntil("the card is refused") { label.text.toString() == context.getString(R.string.card_reader_phone_lacks_capability) }
    }

    @Test
    fun aReadThatTimesOutSaysSo() {
        val (_, label) = openScanCard()
        // The main looper is advanced by 16 seconds with no card presented, and idle then runs
        // whatever the timeout queued before the label is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        idle()
        assertEquals(context.getString(R.string.card_reader_timed_out), label.text.toString())
        // Once the read times out, reader mode is switched off.
        assertTrue(!adapter.isInReaderMode)
    }

    @Test
    fun withNfcTurnedOffTheScanCardTabIsHidden() {
        // NFC is switched off before the search screen is built, so the screen starts without a
        // usable reader.
        adapter.setEnabled(false)
        val activity = Robolectric.buildActivity(CardholderSearchActivity::class.java).setup().get()
        val menu = activity.findViewById<BottomNavigationView>(R.id.search_navigation_view).menu
        // The tab may be hidden only after setup, so the test polls for it.
        waitUntil("the scan card tab is hidden") { !menu.findItem(R.id.action_scan).isVisible }
    }
}

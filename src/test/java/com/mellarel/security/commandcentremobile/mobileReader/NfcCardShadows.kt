package com.mellarel.security.commandcentremobile.mobileReader

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.os.Bundle
import android.os.Handler
import com.mellarel.libcardreader.toHexString
import com.mellarel.security.commandcentremobile.logOnToAFreshDemoSite
import com.mellarel.security.commandcentremobile.stopTheDemoSite
import com.mellarel.security.commandcentremobile.services.DefaultSession
import java.io.IOException
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBasicTagTechnology
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/** Logged on to a demo site of its own (fresh database) on a phone whose NFC reader is on. */
abstract class NfcDemoSiteTest {
    protected val context get() = RuntimeEnvironment.getApplication()
    // a port of its own, so test runs side by side do not share one demo site
    protected val base = "http://localhost:8931"
    protected lateinit var session: DefaultSession
    protected lateinit var adapter: ShadowNfcAdapter

    @Before
    fun logOnWithNfc() {
        session = logOnToAFreshDemoSite(8931)

        NfcCards.reset()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        adapter = Shadow.extract(NfcAdapter.getDefaultAdapter(context))
        adapter.setEnabled(true)
    }

    @After
    fun stopDemo() {
        stopTheDemoSite(8931)
        ShadowNfcAdapter.reset()
    }
}

/**
 * Stands in for the phone's NFC hardware: cards laid on the reader are in-memory images, found by
 * the tag's id.
 */
object NfcCards {
    /** A Mifare Classic 1K card: 64 blocks and the key A of each of its 16 sectors. */
    class ClassicImage {
        val blocks = Array(64) { ByteArray(16) }
        val keyA = Array(16) { ByteArray(6) { 0xFF.toByte() } }

        fun sector(sector: Int, key: ByteArray, data: ByteArray) {
            keyA[sector] = key
            for (i in data.indices) blocks[sector * 4 + i / 16][i % 16] = data[i]
        }
    }

    val classicCards = mutableMapOf<String, ClassicImage>()

    /** An ISO-DEP card: its historical bytes and the answer it gives to each frame. */
    class IsoDepCard(val historicalBytes: ByteArray, val answer: (ByteArray) -> ByteArray)

    val isoDepCards = mutableMapOf<String, IsoDepCard>()

    /** A tag as the adapter hands it over: NFC-A plus Mifare Classic or ISO-DEP. */
    fun tag(id: ByteArray, isoDep: Boolean, sak: Short = if (isoDep) 0x20 else 0x08): Tag {
        val nfcA = Bundle().apply {
            putShort("sak", sak)
            putByteArray("atqa", byteArrayOf(0x04, 0x00))
        }
        val second = Bundle()
        return Tag.createMockTag(id, intArrayOf(1, if (isoDep) 3 else 8), arrayOf(nfcA, second), 0L)
    }

    fun reset() {
        classicCards.clear()
        isoDepCards.clear()
    }
}

@Implements(MifareClassic::class)
class ShadowMifareClassicCard : ShadowBasicTagTechnology() {
    @RealObject lateinit var real: MifareClassic
    private var authenticatedSector = -1

    private fun card() = NfcCards.classicCards[real.tag.id.toHexString()] ?: throw TagLostException()

    @Implementation
    fun authenticateSectorWithKeyA(sector: Int, key: ByteArray): Boolean {
        val ok = card().keyA[sector].contentEquals(key)
        authenticatedSector = if (ok) sector else -1
        return ok
    }

    @Implementation
    fun authenticateSectorWithKeyB(sector: Int, key: ByteArray): Boolean {
        card()
        authenticatedSector = -1
        return false
    }

    @Implementation
    fun readBlock(blockIndex: Int): ByteArray {
        if (real.blockToSector(blockIndex) != authenticatedSector) throw IOException("sector not authenticated")
        return card().blocks[blockIndex].clone()
    }
}

@Implements(IsoDep::class)
class ShadowScriptedIsoDep : ShadowIsoDep() {
    @RealObject lateinit var real: IsoDep

    private fun card() = NfcCards.isoDepCards[real.tag.id.toHexString()] ?: throw TagLostException()

    @Implementation
    override fun transceive(data: ByteArray): ByteArray = card().answer(data)

    @Implementation
    fun getHistoricalBytes(): ByteArray = card().historicalBytes
}

/**
 * The real adapter asks the NFC service to ignore a tag just read; here it is ignored at once.
 * Reader mode with no callback (a screen that swallows taps) gets a callback that drops the tag.
 */
@Implements(NfcAdapter::class)
class ShadowNfcAdapterIgnoring : ShadowNfcAdapter() {
    @Implementation
    override fun enableReaderMode(activity: Activity, callback: NfcAdapter.ReaderCallback?, flags: Int, extras: Bundle?) {
        super.enableReaderMode(activity, callback ?: NfcAdapter.ReaderCallback { }, flags, extras)
    }

    @Implementation
    fun ignore(tag: Tag, debounceMs: Int, tagRemovedListener: NfcAdapter.OnTagRemovedListener?, handler: Handler?): Boolean = true
}

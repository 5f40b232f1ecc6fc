/*
 * Drives AndroidNfcCardReaderDevice directly, without a screen. Each test registers an ISO-DEP
 * card under its uid in NfcCards, lets the device enable reader mode, presents the tag and keeps
 * the last state the device reports. The scripted IsoDep shadow passes every frame the device
 * sends to the card's answer function and returns its reply, so a card is just a function from
 * command frame to response frame. The DESFire card runs an AES authentication and an encrypted
 * read keyed from the same seed the key provider gets, and the PIV card answers two fixed APDUs
 * with a CHUID. Cards that read successfully are then searched for on the demo site through the
 * logged-on session.
 */
package com.mellarel.security.commandcentremobile.mobileReader

import android.app.Activity
import com.mellarel.libcardreader.CardData
import com.mellarel.libcardreader.CardType
import com.mellarel.libcardreader.DecimalCardData
import com.mellarel.libcardreader.Desfire
import com.mellarel.libcardreader.LocalReaderKeyProvider
import com.mellarel.libcardreader.TirisCard
import com.mellarel.libcardreader.toHexString
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.await
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.services.CardReadContext
import com.mellarel.security.commandcentremobile.services.CardReadState
import com.mellarel.security.commandcentremobile.services.ReaderDevice
import java.security.SecureRandom
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.params.KeyParameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * ISO-DEP cards on the phone's reader: a DESFire EV1 card and a PIV card answer the app's own
 * exchanges frame by frame, and what they yield is searched for on the demo site.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class, ShadowMifareClassicCard::class, ShadowScriptedIsoDep::class, ShadowNfcAdapterIgnoring::class])
class IsoDepCardReadTest : NfcDemoSiteTest() {

    /**
     * Shared by the reader's key provider and DesfireCard, so both derive the same AES key; its
     * bytes run 3, 10, 17 and upward by 7.
     */
    private val seed = ByteArray(16) { (it * 7 + 3).toByte() }

    /**
     * Records every state the device reports, in order; it accepts facility codes 11111 and 49999,
     * so 22222 is not accepted.
     */
    private class Reads(override val activity: Activity) : AndroidNfcCardReaderDeviceDelegate {
        val contexts = mutableListOf<CardReadContext>()
        override fun readerDeviceCardReadStateChanged(device: ReaderDevice, context: CardReadContext) { contexts += context }
        override fun deviceConnectionStatusChanged(device: ReaderDevice) {}
        override val deviceName = "phone"
        override val facilityCodes = listOf(11111, 49999)
        override val cardSerialNumberFacilityCode: Int? = null
        override val bleFacilityId: Int? = null
        override val enabledCardTypes = CardType.DEFAULT_CARD_TYPES
    }

    /** Reads the tag with the phone's reader device and returns the final read state. */
    private fun read(id: ByteArray): CardReadState {
        // The device needs a real activity to put the adapter into reader mode.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val reads = Reads(activity)
        val device = AndroidNfcCardReaderDevice(reads, LocalReaderKeyProvider().apply { configure(ByteArray(6), seed) })
        idle()
        device.read()
        assertTrue(adapter.isInReaderMode)
        adapter.dispatchTagDiscovered(NfcCards.tag(id, isoDep = true))
        // The states are checked only after idle and close, so any work the read queued on the
        // main thread has run.
        idle()
        device.close()
        // The first state must be Start, and the last one is the outcome the tests cast to Done or
        // Error.
        assertTrue(reads.contexts.first().state is CardReadState.Start)
        return reads.contexts.last().state
    }

    /**
     * CBC without padding, so data must be a whole number of 16-byte blocks.
     */
    private fun aes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").run { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv)); doFinal(data) }

    /**
     * Rotates left by one byte, so 01 02 03 becomes 02 03 01.
     */
    private fun rotl(b: ByteArray) = b.copyOfRange(1, b.size) + b[0]

    /** A DESFire EV1 card holding cardax data in application F48120, file 0, read with AES key 2. */
    private inner class DesfireCard(uid: ByteArray, private val data: ByteArray) {
        /**
         * The key is diversified from the seed, this card's uid, key number 2 and the application
         * id, so a reader with another seed cannot authenticate.
         */
        private val key = Desfire.diversifyKey(seed, uid, 2, Desfire.AppId.CARDAX_APPID)
        /**
         * selected, rndB, challenge and sessionKey carry the exchange from one frame to the next,
         * so frames must come in the order select, authenticate, continue, read.
         */
        private var selected = false
        private var rndB = ByteArray(16)
        private var challenge = ByteArray(16)
        private var sessionKey: ByteArray? = null

        /**
         * The frame's first byte picks the step, and the first byte of every reply is a status
         * byte, 0x00 on the success paths here.
         */
        fun answer(frame: ByteArray): ByteArray = when (frame[0].toInt() and 0xFF) {
            0x5A -> {
                // Selection holds only when bytes 1 to 3 are exactly 20 81 F4; any other
                // application clears it.
                selected = frame.copyOfRange(1, 4).contentEquals(byteArrayOf(0x20, 0x81.toByte(), 0xF4.toByte()))
                byteArrayOf(if (selected) 0x00 else 0xA0.toByte())
            }
            // Authentication is refused unless an application is selected and byte 1 asks for key
            // 2; otherwise a fresh rndB is drawn and sent encrypted with a zero IV.
            0xAA -> if (!selected || frame[1] != 2.toByte()) byteArrayOf(0x40) else {
                SecureRandom().nextBytes(rndB)
                challenge = aes(Cipher.ENCRYPT_MODE, key, ByteArray(16), rndB)
                byteArrayOf(0xAF.toByte()) + challenge
            }
            0xAF -> {
                // The 32-byte token is decrypted with the challenge as IV, continuing the CBC
                // chain from the last block the card sent, and it must end in rndB rotated by one
                // byte.
                val token = frame.copyOfRange(1, 33)
                val plain = aes(Cipher.DECRYPT_MODE, key, challenge, token)
                val rndA = plain.copyOfRange(0, 16)
                if (!plain.copyOfRange(16, 32).contentEquals(rotl(rndB))) byteArrayOf(0xAE.toByte()) else {
                    // The 16-byte session key is rndA[0..3], rndB[0..3], rndA[12..15] and
                    // rndB[12..15].
                    sessionKey = rndA.copyOfRange(0, 4) + rndB.copyOfRange(0, 4) + rndA.copyOfRange(12, 16) + rndB.copyOfRange(12, 16)
                    // The reply encrypts rndA rotated by one byte, with the token's last block as
                    // IV.
                    byteArrayOf(0x00) + aes(Cipher.ENCRYPT_MODE, key, token.copyOfRange(16, 32), rotl(rndA))
                }
            }
            // Reads are answered only after authentication; before it, sessionKey is null and the
            // reply is 0xAE.
            0xBD -> sessionKey?.let { sk ->
                val mac = CMac(AESEngine.newInstance()).apply { init(KeyParameter(sk)); update(frame, 0, frame.size) }
                // The CMAC of the whole command frame under the session key becomes the IV for the
                // reply.
                val iv = ByteArray(16).also { mac.doFinal(it, 0) }
                // CRC32 covers the data plus one zero byte and is appended low byte first.
                val crc = CRC32().apply { update(data + byteArrayOf(0)) }.value
                // Data plus 4 CRC bytes plus 12 zero bytes comes to the data size plus 16, so with
                // no padding the data must be a multiple of 16 bytes long.
                val plain = data + byteArrayOf(crc.toByte(), (crc shr 8).toByte(), (crc shr 16).toByte(), (crc shr 24).toByte()) + ByteArray(12)
                byteArrayOf(0x00) + aes(Cipher.ENCRYPT_MODE, sk, iv, plain)
            } ?: byteArrayOf(0xAE.toByte())
            else -> byteArrayOf(0x1C)
        }
    }

    private fun tiris(card: DecimalCardData): ByteArray {
        val raw = TirisCard.encodeRaw(card)
        // Appends the bitwise complement of the first eight encoded bytes, the same layout the
        // Mifare Classic test writes to sector 2.
        return raw + ByteArray(8) { raw[it].toInt().inv().toByte() }
    }

    @Test
    fun aDesfireCardIsReadAndItsCardholderFound() {
        val uid = byteArrayOf(0x04, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76)
        val card = DesfireCard(uid, tiris(DecimalCardData(3, 11111, 0, 1)))
        // The DESFire card reports historical bytes 0x80; the PIV card below reports 0x00.
        NfcCards.isoDepCards[uid.toHexString()] = NfcCards.IsoDepCard(byteArrayOf(0x80.toByte()), card::answer)

        val state = read(uid) as CardReadState.Done
        // The Tiris data comes back as decimal card data equal to what was encoded.
        val decimal = state.cardDataExtended.card as CardData.Decimal
        assertEquals(DecimalCardData(3, 11111, 0, 1), decimal.data)
        assertEquals(CardType.MIFARE_DESFIRE, state.cardDataExtended.type)

        val search = session.searchService
        // The search uses the href from the search metadata and the card data as read; card 3 of
        // facility 11111 belongs to Steve.
        val found = await(search.cardholderSearch(search.getCardholderSearchMetadata()!!.href, state.cardDataExtended))
        assertEquals("Steve", found.items.single().firstName)
    }

    @Test
    fun aDesfireCardOfAnotherFacilityIsRefused() {
        val uid = byteArrayOf(0x04, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01)
        // Same card layout as above, but with facility 22222, which Reads does not list.
        val card = DesfireCard(uid, tiris(DecimalCardData(3, 22222, 0, 1)))
        NfcCards.isoDepCards[uid.toHexString()] = NfcCards.IsoDepCard(byteArrayOf(0x80.toByte()), card::answer)

        val state = read(uid) as CardReadState.Error
        // The error is the library's ReaderError with the facility-mismatch code.
        assertEquals(com.mellarel.libcardreader.ReaderError.Code.CAD_FACILITY_CODE_NO_MATCH,
            (state.error as com.mellarel.libcardreader.ReaderError).code)
    }

    /** FASC-N as 40 five-bit characters (4 data bits low first, odd parity), packed high bit first. */
    private fun fascn(vararg fields: String): ByteArray {
        // The list opens with 0xB and each field's digits follow; 0xD follows each of the first
        // five fields, then 0xF and a final 0 close the list.
        val chars = mutableListOf(0xB)
        fields.forEachIndexed { i, f ->
            f.forEach { chars += it - '0' }
            // No separator follows the sixth field, whose end is marked by 0xF instead.
            if (i < 5) chars += 0xD
        }
        chars += 0xF
        chars += 0
        // With the fields used below, 1 + 32 digits + 5 separators + 2 gives 40 characters, 200
        // bits, which fill 25 bytes exactly.
        val out = ByteArray(25)
        chars.forEachIndexed { idx, c ->
            val parity = if (Integer.bitCount(c) % 2 == 0) 1 else 0
            val v = c or (parity shl 4)
            for (k in 0 until 5) {
                val p = idx * 5 + k
                // Bit k of character idx lands at bit position idx*5+k, counted from the high bit
                // of out[0]; character 0, 0x0B, puts bits 1,1,0,1,0 into the top of the first
                // byte.
                if ((v shr k) and 1 != 0) out[p / 8] = (out[p / 8].toInt() or (0x80 ushr (p % 8))).toByte()
            }
        }
        return out
    }

    @Test
    fun aPivCardIsReadAndSearchedByItsFascn() {
        val uid = byteArrayOf(0x08, 0x12, 0x34, 0x56)
        val fascn = fascn("1234", "5678", "901234", "1", "1", "1234567890" + "1" + "1234" + "1")
        val guid = ByteArray(16) { (it + 1).toByte() }
        // The CHUID is built from tag-length-value items: 25 FASC-N bytes under 0x30, a 16-byte
        // GUID under 0x34 and an 8-character date under 0x35, 55 bytes in all, so one length byte
        // suffices.
        val chuid = byteArrayOf(0x30, 25) + fascn + byteArrayOf(0x34, 16) + guid + byteArrayOf(0x35, 8) + "20301231".toByteArray()
        val answers = mutableListOf<String>()
        // The card logs the first four bytes of each APDU and answers only the two headers below,
        // wrapping the CHUID in a 0x53 object; anything else gets 6D00.
        NfcCards.isoDepCards[uid.toHexString()] = NfcCards.IsoDepCard(byteArrayOf(0x00)) { apdu ->
            answers += apdu.copyOfRange(0, 4).toHexString()
            when (apdu.copyOfRange(0, 4).toHexString()) {
                "00a40400" -> byteArrayOf(0x90.toByte(), 0x00)
                "00cb3fff" -> byteArrayOf(0x53, chuid.size.toByte()) + chuid + byteArrayOf(0x90.toByte(), 0x00)
                else -> byteArrayOf(0x6D, 0x00)
            }
        }

        val state = read(uid) as CardReadState.Done
        // Exactly these two APDUs are sent, in this order.
        assertEquals(listOf("00a40400", "00cb3fff"), answers)
        val piv = state.cardDataExtended.card as CardData.Piv
        // The first three fields are joined by hyphens, and the last three, 1, 1 and 1234567890 1
        // 1234 1, run together.
        assertEquals("1234-5678-901234-11123456789011234" + "1", piv.data.formattedFascn)

        // the demo site holds no PIV cards, so the search it asks for finds nobody
        val search = session.searchService
        val found = await(search.cardholderSearch(search.getCardholderSearchMetadata()!!.href, state.cardDataExtended))
        // The search still completes, with an empty result.
        assertTrue(found.items.isEmpty())
    }
}

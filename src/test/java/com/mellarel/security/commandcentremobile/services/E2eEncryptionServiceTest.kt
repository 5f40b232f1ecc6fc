package com.mellarel.security.commandcentremobile.services

import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.libasn.AsnObject
import com.mellarel.security.libasn.AsnTag
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The end-to-end wrapping through the app's own service and its DER codec: a message encrypted
 * to the client's own key (standing in for the site's) comes back, and a tampered one is refused.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class E2eEncryptionServiceTest {

    private val service get() = ServiceLocator.sharedLocator.e2eEncryptionService

    @Test
    fun aWrappedMessageIsTheDocumentedDerAndUnwrapsAgain() {
        val message = "GET /api/cardholders?top=100".toByteArray()
        val wrapped = service.encrypt(message, service.getClientPublicKey())

        val e2e = AsnObject.derDecode(wrapped)!!
        assertEquals(AsnTag.Simple.SEQUENCE, e2e.tag)
        assertEquals("1.2.999.6.9.1", AsnObject.decodeObjectIdentifier(e2e.children!![0].value!!))
        assertEquals(listOf("1.2.999.6.9.1.3", "1.2.999.6.9.1.2", "1.2.999.6.9.1.1", "1.2.999.6.9.1.4"),
            e2e.children!!.drop(1).map { AsnObject.decodeObjectIdentifier(it.children!![0].value!!) })
        assertEquals(AsnTag.Simple.BIT_STRING, e2e.children!![3].children!![1].tag)
        assertEquals(65, e2e.children!![3].children!![1].value!!.size) // uncompressed P-256 point

        assertArrayEquals(message, service.decrypt(wrapped))
    }

    @Test
    fun aTamperedMessageIsRefused() {
        val wrapped = service.encrypt(ByteArray(40) { it.toByte() }, service.getClientPublicKey())
        // Flip a byte inside the ciphertext bit string (after the outer headers and the message OID).
        wrapped[30] = (wrapped[30].toInt() xor 1).toByte()
        val error = try { service.decrypt(wrapped); null } catch (e: Exception) { e }
        assertTrue(error?.message, error?.message?.contains("HMAC") == true)
    }
}

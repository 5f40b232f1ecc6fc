/*
 * Stand-in for: the site server's end-to-end encryption layer of a cloud connection. The site
 * holds an EC P-256 key pair; a request is wrapped with an ephemeral client key against the site
 * key, a response with an ephemeral site key against the device's registered E2E public key. Each
 * message: SHA-256 of the ECDH secret gives the AES-128-CBC key (first half) and the HMAC-SHA256
 * key (second half, over ciphertext, IV, ephemeral public key), packed as DER under the
 * 1.2.999.6.9.1 OIDs. The inner HTTP request and response are DER under the 1.2.999.6.11 OIDs.
 */
package siteserver

import org.bouncycastle.asn1.ASN1BitString
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERUTF8String
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SiteE2e {
    private val siteKeyPair: KeyPair = newKeyPair()

    /** The site's public key as an uncompressed EC point, as the client parses it. */
    val siteKey: ByteArray = encodePoint(siteKeyPair.public as ECPublicKey)

    class InnerRequest(val method: String, val pathAndQuery: String, val headers: List<Pair<String, String>>, val body: ByteArray?)

    /** Unwraps a request the client sent to {base}/e2e. Throws if it is not one, or fails its HMAC. */
    fun decryptRequest(message: ByteArray): InnerRequest {
        val clear = open(message, siteKeyPair.private)
        val outer = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(clear))
        require(oid(outer.getObjectAt(0)) == "1.2.999.6.11.1.1") { "not an E2E request" }
        var method: String? = null
        var path: String? = null
        var body: ByteArray? = null
        val headers = ArrayList<Pair<String, String>>()
        for (i in 1 until outer.size()) {
            val pair = outer.getObjectAt(i) as? ASN1Sequence ?: continue
            val value = pair.getObjectAt(1)
            when (oid(pair.getObjectAt(0))) {
                "1.2.999.6.11.2.1" -> path = (value as ASN1String).string
                "1.2.999.6.11.2.2" -> method = (value as ASN1String).string
                "1.2.999.6.11.2.3" -> body = (value as ASN1BitString).bytes
                "1.2.999.6.11.2.5" -> {
                    val list = (value as ASN1Sequence).map { (it as ASN1String).string }
                    for (h in 0 until list.size / 2) headers.add(list[h * 2] to list[h * 2 + 1])
                }
            }
        }
        return InnerRequest(method ?: error("E2E request without method"), path ?: error("E2E request without path"), headers, body)
    }

    /** Wraps a response for the device whose E2E public key (an uncompressed point) is given. */
    fun encryptResponse(status: Int, headers: List<Pair<String, String>>, body: ByteArray?, devicePublicKey: ByteArray): ByteArray {
        val parts = arrayListOf<ASN1Encodable>(
            ASN1ObjectIdentifier("1.2.999.6.11.1.2"),
            pair("1.2.999.6.11.2.4", ASN1Integer(status.toLong())),
            pair("1.2.999.6.11.2.5", DERSequence(headers.flatMap { listOf(DERUTF8String(it.first), DERUTF8String(it.second)) }.toTypedArray())))
        if (body != null) parts.add(pair("1.2.999.6.11.2.3", DERBitString(body)))
        return seal(DERSequence(parts.toTypedArray()).encoded, decodePoint(devicePublicKey))
    }

    private fun seal(data: ByteArray, recipient: PublicKey): ByteArray {
        val ephemeral = newKeyPair()
        val secret = sharedSecret(ephemeral.private, recipient)
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, 0, 16, "AES"), IvParameterSpec(iv))
        val cipherText = cipher.doFinal(data)
        val ephemeralPoint = encodePoint(ephemeral.public as ECPublicKey)
        val mac = hmac(secret.copyOfRange(16, 32), cipherText + iv + ephemeralPoint)
        return DERSequence(arrayOf<ASN1Encodable>(
            ASN1ObjectIdentifier("1.2.999.6.9.1"),
            pair("1.2.999.6.9.1.3", DERBitString(cipherText)),
            pair("1.2.999.6.9.1.2", DERBitString(iv)),
            pair("1.2.999.6.9.1.1", DERBitString(ephemeralPoint)),
            pair("1.2.999.6.9.1.4", DERBitString(mac)))).encoded
    }

    private fun open(message: ByteArray, recipient: PrivateKey): ByteArray {
        val outer = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(message))
        require(oid(outer.getObjectAt(0)) == "1.2.999.6.9.1") { "not an E2E message" }
        val parts = HashMap<String, ByteArray>()
        for (i in 1 until outer.size()) {
            val pair = outer.getObjectAt(i) as? ASN1Sequence ?: continue
            parts[oid(pair.getObjectAt(0))] = (pair.getObjectAt(1) as ASN1BitString).bytes
        }
        val cipherText = parts["1.2.999.6.9.1.3"] ?: error("E2E message without ciphertext")
        val iv = parts["1.2.999.6.9.1.2"] ?: error("E2E message without IV")
        val senderPoint = parts["1.2.999.6.9.1.1"] ?: error("E2E message without public key")
        val mac = parts["1.2.999.6.9.1.4"] ?: error("E2E message without HMAC")
        val secret = sharedSecret(recipient, decodePoint(senderPoint))
        require(MessageDigest.isEqual(mac, hmac(secret.copyOfRange(16, 32), cipherText + iv + senderPoint))) { "E2E HMAC mismatch" }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(secret, 0, 16, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(cipherText)
    }

    companion object {
        private val curve: ECParameterSpec = AlgorithmParameters.getInstance("EC")
            .apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)

        private fun newKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        private fun sharedSecret(privateKey: PrivateKey, publicKey: PublicKey): ByteArray {
            val agreement = KeyAgreement.getInstance("ECDH")
            agreement.init(privateKey)
            agreement.doPhase(publicKey, true)
            return MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret())
        }

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

        private fun pair(oid: String, value: ASN1Encodable) = DERSequence(arrayOf(ASN1ObjectIdentifier(oid), value))

        private fun oid(value: ASN1Encodable): String = ASN1ObjectIdentifier.getInstance(value).id

        fun encodePoint(key: ECPublicKey): ByteArray =
            byteArrayOf(4) + fixed(key.w.affineX) + fixed(key.w.affineY)

        fun decodePoint(point: ByteArray): PublicKey {
            require(point.size == 65 && point[0] == 4.toByte()) { "not an uncompressed P-256 point" }
            val w = ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65)))
            return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, curve))
        }

        private fun fixed(n: BigInteger): ByteArray {
            val bytes = n.toByteArray()
            return when {
                bytes.size == 32 -> bytes
                bytes.size > 32 -> bytes.copyOfRange(bytes.size - 32, bytes.size)
                else -> ByteArray(32 - bytes.size) + bytes
            }
        }
    }
}

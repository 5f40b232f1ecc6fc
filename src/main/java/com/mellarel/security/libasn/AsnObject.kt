package com.mellarel.security.libasn

import org.bouncycastle.asn1.ASN1BitString
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1Set
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERUTF8String
import java.io.IOException
import java.math.BigInteger

/**
 * One ASN.1 value, DER encoded and decoded by Bouncy Castle's ASN.1 classes.
 *
 * A SEQUENCE or SET has [children] and no [value]. Any other value has its content octets in
 * [value] and no children; for a BIT STRING these are the string's bytes without the unused-bits
 * octet.
 */
class AsnObject private constructor(private val mPrimitive: ASN1Primitive) {

    val tag: AsnTag
    val value: ByteArray?
    val children: List<AsnObject>?

    init {
        val encoded = mPrimitive.getEncoded(ASN1Encoding.DER)
        val identifier = encoded[0].toInt() and 0xFF
        var number = identifier and 0x1F
        if (number == 0x1F) {
            // High tag number form: base-128 digits, bit 8 set on all but the last.
            number = 0
            var i = 1
            do {
                number = (number shl 7) or (encoded[i].toInt() and 0x7F)
            } while (encoded[i++].toInt() and 0x80 != 0)
        }
        tag = if (identifier and 0xC0 == 0) {
            AsnTag.Simple.values().firstOrNull { it.number == number } ?: AsnTag.Other(0, number)
        } else {
            AsnTag.Other(identifier and 0xC0, number)
        }
        when (mPrimitive) {
            is ASN1Sequence -> {
                children = mPrimitive.map { AsnObject(it.toASN1Primitive()) }
                value = null
            }
            is ASN1Set -> {
                children = mPrimitive.map { AsnObject(it.toASN1Primitive()) }
                value = null
            }
            is ASN1BitString -> {
                children = null
                value = mPrimitive.bytes
            }
            else -> {
                children = null
                value = contentOctets(encoded)
            }
        }
    }

    fun derEncode(): ByteArray = mPrimitive.getEncoded(ASN1Encoding.DER)

    companion object {
        fun sequence(vararg children: AsnObject): AsnObject = sequence(children.toList())

        fun sequence(children: List<AsnObject>): AsnObject =
            AsnObject(DERSequence(children.map<AsnObject, ASN1Encodable> { it.mPrimitive }.toTypedArray()))

        fun objectIdentifier(identifier: String): AsnObject = AsnObject(ASN1ObjectIdentifier(identifier))

        fun bitString(bytes: ByteArray): AsnObject = AsnObject(DERBitString(bytes))

        fun utf8String(string: String): AsnObject = AsnObject(DERUTF8String(string))

        /**
         * @return the decoded value, or null when the bytes are not one whole ASN.1 value.
         */
        fun derDecode(bytes: ByteArray): AsnObject? {
            return try {
                AsnObject(ASN1Primitive.fromByteArray(bytes))
            } catch (e: IOException) {
                null
            } catch (e: IllegalArgumentException) {
                null
            } catch (e: IllegalStateException) {
                null
            }
        }

        /**
         * @param contents The content octets of an OBJECT IDENTIFIER.
         * @return the dotted form, e.g. "1.2.999.6.9.1", or "" when the octets are no identifier.
         */
        fun decodeObjectIdentifier(contents: ByteArray): String {
            return try {
                ASN1ObjectIdentifier.fromContents(contents).id
            } catch (e: IllegalArgumentException) {
                ""
            }
        }

        /**
         * @param contents The content octets of an INTEGER (big-endian two's complement).
         */
        fun decodeInteger(contents: ByteArray): Int = BigInteger(contents).toInt()

        /**
         * Strips the identifier and length octets from one DER encoding.
         */
        private fun contentOctets(encoded: ByteArray): ByteArray {
            var i = 1
            if (encoded[0].toInt() and 0x1F == 0x1F) {
                // High tag number form: the number continues while bit 8 is set.
                while (encoded[i].toInt() and 0x80 != 0) i++
                i++
            }
            val lengthOctet = encoded[i].toInt() and 0xFF
            i += if (lengthOctet and 0x80 == 0) 1 else 1 + (lengthOctet and 0x7F)
            return encoded.copyOfRange(i, encoded.size)
        }
    }
}

package com.mellarel.libcardreader

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Cryptographic utilities
 */
object ReaderUtil {
    private const val AESBlockSize = 16

    private val XCardHistoricalBytes = byteArrayOf(
        0xC1.toByte(), 0x05.toByte(), 0x2F.toByte(), 0x2F.toByte(), 0x01.toByte(), 0xBC.toByte(), 0xD6.toByte()
    )
    private val SCardHistoricalBytes = byteArrayOf(
        0xC1.toByte(), 0x05.toByte(), 0x2F.toByte(), 0x2F.toByte(), 0x00.toByte(), 0x35.toByte(), 0xC7.toByte()
    )
    private val DESFireEV1HistoricalBytes = byteArrayOf(
        0x80.toByte()
    )

    private val DebugCardEmulatorHistoricalBytes = byteArrayOf(
        0x01.toByte(), 0x01.toByte(), 0x01.toByte(), 0x01.toByte(), 0x01.toByte(), 0x01.toByte(), 0x01.toByte()
    )

    private val CardaxDesfireHistoricalBytes = "Cardax Desfire".toByteArray(Charsets.US_ASCII)

    fun aes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray, range: IntRange? = null): ByteArray {
        // With NoPadding the processed length must be a multiple of 16 bytes, otherwise doFinal
        // throws.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        // The range's last value is used as an exclusive end: length is last minus first, so the
        // default 0..data.size covers the whole array and 0..16 covers 16 bytes.
        val rangeToUse = range ?: IntRange(0, data.size)
        return cipher.doFinal(data, rangeToUse.first, rangeToUse.last - rangeToUse.first)
    }

    fun des(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("DES/CBC/NoPadding")
        // Take only first 8 bytes (64-bit) of `iv` as DES is 64-bit.
        val iv2 = if (iv.size > 8) iv.copyOf(8) else iv
        cipher.init(mode, SecretKeySpec(key, "DES"), IvParameterSpec(iv2))
        return cipher.doFinal(data)
    }

    fun tripleDes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
        // Take only first 8 bytes (64-bit) of `iv` as DESede uses 64-bit segments.
        val iv2 = if (iv.size > 8) iv.copyOf(8) else iv
        cipher.init(mode, SecretKeySpec(key, "DESede"), IvParameterSpec(iv2))
        return cipher.doFinal(data)
    }

    fun twoKeyTripleDes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        if (key.size != 16) throw IllegalArgumentException("expecting 16 byte key for 2k3des")
        val key3k = ByteArray(24)
        key.copyInto(key3k, 0, 0, 16)
        key.copyInto(key3k, 16, 0, 8)

        return tripleDes(mode, key3k, iv, data)
    }

    /**
     * AES-CMAC, keyed with siteKey, of 0x01 followed by the input, over exactly two 16-byte
     * blocks. Only the first 32 bytes take part, so input beyond 31 bytes is ignored.
     */
    fun diversifyKey(input: ByteArray, siteKey: ByteArray): ByteArray {
        /* diversifyKey must be given at least one byte */
        if (input.isEmpty()) throw IllegalArgumentException("input size is empty")

        // Constant used when deriving the CMAC subkeys for a 16 byte block
        val xor: ByteArray = byteArrayOf(
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0x87.toByte()
        )
        val uniquesKey = mutableListOf<Byte>()
        uniquesKey.add(0x01.toByte()) // Prepend 0x01

        for (b in input) {
            uniquesKey.add(b)  // Append the input
        }

        // Padding applies when the input is 30 bytes or fewer; e.g. 7 bytes gives 0x01, the 7
        // bytes, 0x80, then 23 zeros. A 31-byte input fills both blocks exactly and is not padded.
        val pad = uniquesKey.count() < AESBlockSize * 2

        if (pad) {
            uniquesKey.add(0x80.toByte())  // Padding byte for CMAC
        }

        // Fill up to two AES blocks with zeros
        while (uniquesKey.size < 2 * AESBlockSize) {
            uniquesKey.add(0x00)
        }

        // Encrypt a zero block with the site key to derive the CMAC subkeys
        val zero = aes(Cipher.ENCRYPT_MODE, siteKey, ByteArray(AESBlockSize), ByteArray(AESBlockSize))

        // First subkey: the encrypted zero block shifted left one bit, XORed with the constant
        // when its top bit was set.
        val l = CMACLeftShift(zero)

        val m1: ByteArray = if ((zero[0].toInt() and 0x80) != 0) XorBuf(l, xor) else l

        // Second subkey, derived the same way from the first.
        val m2 = CMACLeftShift(m1)

        val cmacKey = if ((m1[0].toInt() and 0x80) != 0) XorBuf(m2, xor) else m2

        val uniquesX = ByteArray(AESBlockSize)
        for (i in 0 until AESBlockSize) {
            uniquesX[i] = uniquesKey[i]
        }
        val uniquesKey1 = aes(
            Cipher.ENCRYPT_MODE,
            siteKey,
            ByteArray(AESBlockSize),
            uniquesX
        )

        var uniquesY = ByteArray(AESBlockSize)
        for (i in 0 until AESBlockSize) {
            uniquesY[i] = uniquesKey[i + AESBlockSize]
        }

        // A complete final block is masked with the first subkey, a padded one with the second.
        uniquesY =
            if (pad) XorBuf(uniquesY, cmacKey) else XorBuf(uniquesY, m1)

        // CBC chaining with a zero IV: the second block is XORed with the first block's ciphertext
        // before the final encryption, whose output is the diversified key.
        uniquesY = XorBuf(uniquesY, uniquesKey1)

        return aes(
            Cipher.ENCRYPT_MODE,
            siteKey,
            ByteArray(AESBlockSize),
            uniquesY
        )
    }

    /**
     * Shifts a 16-byte big-endian value left by one bit; the top bit of byte 0 is dropped and each
     * byte's top bit carries into the byte before it. Example: ...00 80 becomes ...01 00.
     */
    fun CMACLeftShift(input: ByteArray): ByteArray {
        if (input.size != AESBlockSize) throw IllegalArgumentException("CMACLeftShift only works on arrays of length $AESBlockSize")
        val output: ByteArray = ByteArray(input.size)
        var overflow = 0

        // Note, bytes are signed in Java, so a value with the high bit set (0x80) is negative.
        for (i in 15 downTo 0) {
            output[i] = ((input[i].toInt() shl 1) or overflow).toByte()
            overflow = if ((input[i].toInt() and 0x80) != 0) 0x01 else 0x00
        }

        return output
    }

    /**
     * Returns a new array and leaves both inputs unchanged. with needs at least 16 bytes or
     * indexing throws.
     */
    fun XorBuf(data: ByteArray, with: ByteArray): ByteArray {
        if (data.size != AESBlockSize) throw IllegalArgumentException("XorBuf only works on arrays of length $AESBlockSize")
        val result: ByteArray = data.copyOf()
        for (i in data.indices) {
            result[i] = (result[i].toInt() xor with[i].toInt()).toByte()
        }
        return result
    }

    /**
     * Determines whether we should check the historical bytes of a card when inferring card type.
     */
    fun needToCheckHistoricalBytes(cardType: Int): Boolean {
        // Card type 0x20 always requires checking the historical bytes.
        if ((cardType and 0x20) != 0) {
            return true
        }

        // Since 0x20 has already returned, the result is true exactly when two or more of 0x02,
        // 0x04 and 0x08 are set: 0x06 gives true, 0x02 or 0x03 gives false.
        val typesToCheck = intArrayOf(0x02, 0x04, 0x08, 0x20)

        // Count the number of available types we may need to check
        val array = typesToCheck.filter { (it and cardType) != 0 }

        // If multiple types are available, check the historical bytes
        return array.count() > 1 && (cardType and 0x2e) != 0
    }

    /**
     * Whole-array exact match; any other length or content returns 0. Two different patterns both
     * return 8.
     */
    fun inferCardTypeFromHistoricalBytes(bytes: ByteArray): Int {
        if (bytes.contentEquals(SCardHistoricalBytes)) return 2
        if (bytes.contentEquals(XCardHistoricalBytes)) return 4
        if (bytes.contentEquals(DESFireEV1HistoricalBytes)) return 8
        if (bytes.contentEquals(CardaxDesfireHistoricalBytes)) return 8
        if (bytes.contentEquals(DebugCardEmulatorHistoricalBytes)) return 16
        return 0
    }
}

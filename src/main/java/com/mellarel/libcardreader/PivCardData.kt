package com.mellarel.libcardreader

import java.math.BigInteger
import java.util.UUID

/// Holds information read from a CHUID.

class PivCardData(

    /// The FASC-N value, expanded from its 25 encoded bytes into digits.
    val fascn: String,

    // The GUID, or the empty UUID if not present.
    val uuid: UUID,

    // The card's expiration date, as read from the CHUID.
    val expiry: ByteArray
) {
    /// Determines if this is a PIV-I card, judged by the prefix of its FASC-N.
    fun isPivI(): Boolean {
        return fascn.startsWith(PIV.PIVI_FASCN32_PREFIX)
    }

    /// The formatted version of the FASC-N. Not available on PIV-I cards.
    val formattedFascn: String?
        get() {
            if (isPivI()) {
                return null
            }

            return arrayOf(
                fascn.substring(0 until 4),
                fascn.substring(4 until 8),
                fascn.substring(8 until 14),
                fascn.substring(14)
            ).joinToString(separator = "-")
        }

    /// The formatted version of the UUID. This is the decimal representation; if the uuid is zero, returns null.
    val formattedUuid: String?
        get() {
            val msBits = longToUnsignedBigInteger(uuid.getMostSignificantBits()).shiftLeft(64)
            val lsBits = longToUnsignedBigInteger(uuid.getLeastSignificantBits())
            val uuidValue = msBits.or(lsBits)
            if (uuidValue == BigInteger.ZERO) {
                return null
            }

            return uuidValue.toString()
        }

    private fun longToUnsignedBigInteger(i:Long):BigInteger {
        if (i >= 0) {
            return BigInteger.valueOf(i)
        }
        else {
            val upperInt = (i shr 32 ) and 0xFFFFFFFFL
            val hi = BigInteger.valueOf(upperInt)
            val lower = (BigInteger.valueOf(i and 0xFFFFFFFFL))
            return hi.shiftLeft(32).add(lower)
        }
    }

    /// A formatted version of either the FASC-N or UUID, or an error text if neither is present.
    val formattedCardNumber: String
        get() {
            val formattedFascn = formattedFascn
            if (formattedFascn != null) {
                return formattedFascn
            }

            val formattedUuid = formattedUuid
            if (formattedUuid != null) {
                return formattedUuid
            }

            return "invalid card with neither FASCN nor UUID"
        }


    companion object {
        val emptyUuid = UUID(0, 0)
    }
}

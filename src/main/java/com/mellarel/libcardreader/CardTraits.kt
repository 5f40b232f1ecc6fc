package com.mellarel.libcardreader

/**
 * Bit set of what was found on a card while reading it: 1 MAD readable, 2 MAD lists a CAD,
 * 4 MAD lists cardax sectors, 8 CAD readable, 16 CAD lists cardax data with a known facility code,
 * 32 cardax data readable, 64 card number taken from the card serial number.
 */
class CardTraits(private var value: Int = 0) {

    /** Sets the given bits on this object. */
    fun insert(flag: Int) {
        value = value or flag
    }

    /** Returns a copy with the given bits also set; this object is unchanged. */
    fun inserting(flag: Int): CardTraits = CardTraits(value or flag)

    /** True when every bit of flag is set. */
    fun hasFlag(flag: Int): Boolean = (value and flag) == flag

    override fun toString(): String = "CardTraits($value)"

    companion object {
        const val CARDAX_DATA_READABLE = 32
    }
}

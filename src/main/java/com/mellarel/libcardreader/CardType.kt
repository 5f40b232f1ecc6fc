package com.mellarel.libcardreader

/**
 * Card type bits; values may be OR-combined into a set of enabled or supported types.
 */
object CardType {
    const val MIFARE_CLASSIC = 1
    const val MIFARE_PLUS_S = 1 shl 1
    const val MIFARE_PLUS_X = 1 shl 2
    const val MIFARE_DESFIRE = 1 shl 3
    const val CARDAX_DEBUG = 1 shl 4
    const val PIV = 1 shl 5

    /** The types read when the caller enables nothing else: Classic, DESFire and PIV. */
    const val DEFAULT_CARD_TYPES = MIFARE_CLASSIC or MIFARE_DESFIRE or PIV
}

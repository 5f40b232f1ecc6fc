package com.mellarel.libcardreader

/**
 * A card read result: the card data with the card's serial number, its CardType bits and the
 * CardTraits gathered while reading it.
 */
class CardDataExtended(
    serialNumber: ByteArray?,
    cardData: CardData,
    selectedDbFormat: Int,
    cardTraits: CardTraits
) {
    val cardSerialNumber: ByteArray? = serialNumber
    val card: CardData = cardData
    val type: Int = selectedDbFormat
    val traits: CardTraits = cardTraits

    override fun toString(): String =
        "CardDataExtended(csn=${cardSerialNumber?.toHexString()}, card=$card, type=$type, traits=$traits)"
}

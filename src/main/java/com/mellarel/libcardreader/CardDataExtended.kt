package com.mellarel.libcardreader

/**
 * A card read result: the card data with the card's serial number, its CardType bits and the
 * CardTraits gathered while reading it.
 */
class CardDataExtended(
    serialNumber: ByteArray?,
    cardData: CardData,
    selectedDbFormat: Int,
    traits: CardTraits
) {
    val cardSerialNumber: ByteArray? = serialNumber
    val card: CardData = cardData
    val type: Int = selectedDbFormat
    val traits: CardTraits = traits

    /** For callers that name every argument and call the traits cardTraits. */
    constructor(cardTraits: CardTraits, serialNumber: ByteArray?, cardData: CardData, selectedDbFormat: Int) :
        this(serialNumber, cardData, selectedDbFormat, cardTraits)

    override fun toString(): String =
        "CardDataExtended(csn=${cardSerialNumber?.toHexString()}, card=$card, type=$type, traits=$traits)"
}

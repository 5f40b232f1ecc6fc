package com.mellarel.libcardreader

/**
 * What a read produced: decimal (Tiris) card data, PIV data, an SMB card or the error that ended
 * the read. Open rather than sealed, so a `when` over it needs only the cases its caller handles.
 */
abstract class CardData {
    class Error(val error: Throwable) : CardData() {
        override fun toString() = "Error($error)"
    }

    class Decimal(val data: DecimalCardData) : CardData() {
        override fun toString() = "Decimal($data)"
    }

    class Piv(val data: PivCardData) : CardData() {
        override fun toString() = "Piv(fascn=${data.fascn}, uuid=${data.uuid})"
    }

    class Smb : CardData() {
        override fun toString() = "Smb"
    }
}

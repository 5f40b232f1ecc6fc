package com.mellarel.libcardreader

/**
 * SMB cards carry the SMB directory application; every other card is read the enterprise way.
 */
enum class CardFamily {
    SMB,
    ENTERPRISE
}

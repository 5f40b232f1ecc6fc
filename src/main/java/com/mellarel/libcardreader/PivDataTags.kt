package com.mellarel.libcardreader

object PivDataTags {
    // CHUID tag IDs. Note how the FASC-N is a BLOB, not a TLV
    const val CHUID_TAG_FASCN = 0x30
    const val CHUID_TAG_GUID = 0x34
    const val CHUID_TAG_RFU_EXPIRATION = 0x35
}

package com.mellarel.security.libasn

/**
 * The tag of an [AsnObject]: one of the universal types by name, or any other class and number.
 */
sealed interface AsnTag {
    enum class Simple(val number: Int) : AsnTag {
        INTEGER(0x02),
        BIT_STRING(0x03),
        OCTET_STRING(0x04),
        NULL(0x05),
        OBJECT_IDENTIFIER(0x06),
        UTF8_STRING(0x0C),
        SEQUENCE(0x10),
        SET(0x11)
    }

    /**
     * @param tagClass The class bits of the identifier octet, e.g. 0x80 for context-specific.
     */
    data class Other(val tagClass: Int, val number: Int) : AsnTag
}

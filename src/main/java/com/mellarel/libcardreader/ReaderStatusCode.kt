/*
 * Gives read failures a detailed reason. The first six values are not card status bytes; the rest
 * name DESFire reply status bytes. fromDesfireStatus maps one status byte to its value, and
 * Desfire wraps the result in ReaderError.StatusCode when a native reply lacks the status or
 * length a step expects.
 */
package com.mellarel.libcardreader

/**
 * Detailed status of a failed read, carried by ReaderError.StatusCode.
 */
enum class ReaderStatusCode {
    CARD_NOT_SUPPORTED,
    MAD_TOO_SHORT,
    MAD_CORRUPT,
    CAD_CORRUPT,
    CAD_INDICATES_NOT_ACCESS_CONTROL_CARD,
    /**
     * Also the fallback for any status byte the table below does not list.
     */
    NO_STATUS_CODE_FROM_CARD,

    // Status bytes returned by a DESFire card
    CARD_OPERATION_OK,
    CARD_NO_CHANGES,
    CARD_OUT_OF_EEPROM_ERROR,
    CARD_ILLEGAL_COMMAND_CODE,
    CARD_INTEGRITY_ERROR,
    CARD_NO_SUCH_KEY,
    CARD_LENGTH_ERROR,
    CARD_PERMISSION_DENIED,
    CARD_PARAMETER_ERROR,
    CARD_APPLICATION_NOT_FOUND,
    CARD_APP_INTEGRITY_ERROR,
    CARD_AUTHENTICATION_ERROR,
    CARD_ADDITIONAL_FRAME,
    CARD_BOUNDARY_ERROR,
    CARD_PICC_INTEGRITY_ERROR,
    CARD_COMMAND_ABORTED,
    CARD_PICC_DISABLED_ERROR,
    CARD_COUNT_ERROR,
    CARD_DUPLICATE_ERROR,
    CARD_EEPROM_ERROR,
    CARD_FILE_NOT_FOUND,
    CARD_FILE_INTEGRITY_ERROR;

    companion object {
        /** The status of a DESFire native reply, from its first byte. */
        fun fromDesfireStatus(status: Byte): ReaderStatusCode = when (status.toUnsignedInt()) {
            // toUnsignedInt turns the byte into 0..255, so a reply byte 0xAF, which is -81 as a
            // signed Byte, still matches the 0xAF branch.
            0x00 -> CARD_OPERATION_OK
            0x0C -> CARD_NO_CHANGES
            0x0E -> CARD_OUT_OF_EEPROM_ERROR
            0x1C -> CARD_ILLEGAL_COMMAND_CODE
            0x1E -> CARD_INTEGRITY_ERROR
            0x40 -> CARD_NO_SUCH_KEY
            0x7E -> CARD_LENGTH_ERROR
            0x9D -> CARD_PERMISSION_DENIED
            0x9E -> CARD_PARAMETER_ERROR
            0xA0 -> CARD_APPLICATION_NOT_FOUND
            0xA1 -> CARD_APP_INTEGRITY_ERROR
            0xAE -> CARD_AUTHENTICATION_ERROR
            // Means the card has more frames; it surfaces as an error when a step such as
            // authenticate's second exchange gets it where it expects 0x00.
            0xAF -> CARD_ADDITIONAL_FRAME
            0xBE -> CARD_BOUNDARY_ERROR
            0xC1 -> CARD_PICC_INTEGRITY_ERROR
            0xCA -> CARD_COMMAND_ABORTED
            0xCD -> CARD_PICC_DISABLED_ERROR
            0xCE -> CARD_COUNT_ERROR
            0xDE -> CARD_DUPLICATE_ERROR
            0xEE -> CARD_EEPROM_ERROR
            0xF0 -> CARD_FILE_NOT_FOUND
            0xF1 -> CARD_FILE_INTEGRITY_ERROR
            else -> NO_STATUS_CODE_FROM_CARD
        }
    }
}

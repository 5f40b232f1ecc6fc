package com.mellarel.libcardreader

/**
 * cardSerialNumber is mutable, so it can be attached after the error is created.
 */
open class ReaderError(
    val code: ReaderError.Code,
    // Optional custom error message that overrides the default message based on `Code`
    message: String? = null,
    // The card serial number associated with the error, if available
    var cardSerialNumber: ByteArray? = null
) : Exception(message) {
    /**
     * Never null: without an explicit message this falls back to "Reader Error: " plus the code
     * name, e.g. "Reader Error: INVALID_CARD".
     */
    override val message: String
        get() = super.message ?: "Reader Error: $code"

    enum class Code {
        INVALID_CARD,
        INVALID_DIVERSIFIED_KEYS,
        MIFARE_NOT_SUPPORTED,
        DESFIRE_NOT_SUPPORTED,
        CRYPT_OPERATION_FAILED,
        CARD_APPLICATION_NOT_FOUND,
        CAD_FACILITY_CODE_NO_MATCH,
        MIFARE_INVALID_MAD,
        MIFARE_INVALID_CAD,
        MIFARE_PROTOCOL_ERROR,
        DESFIRE_PROTOCOL_ERROR,
        PIV_PROTOCOL_ERROR,
        TIRIS_INTEGRITY_CHECK_FAILED,
        CARD_TYPE_NOT_SUPPORTED,
        SMB_ENCODING_ERROR,
        SMB_READ_ERROR,
    }

    /**
     * Always passes its own message, so the code-based default text is never used for this
     * subclass.
     */
    class StatusCode(code: Code, val readerStatusCode: ReaderStatusCode) :
        ReaderError(code, "ReaderError.StatusCode code=$code statusCode=$readerStatusCode")

    // Code.CARD_APPLICATION_NOT_FOUND error raised when no key is configured for the card's type.
    class NoKeyForCard(keyType: String) :
        ReaderError(Code.CARD_APPLICATION_NOT_FOUND, "No key for card of type $keyType")
}

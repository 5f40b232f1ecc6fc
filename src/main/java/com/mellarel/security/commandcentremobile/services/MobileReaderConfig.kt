package com.mellarel.security.commandcentremobile.services

/**
 * Represents site set parameters for each reader on the mobile application for a given operator
 */
class MobileReaderConfig(
        /**
         * The key used for reading Mifare Classic technologies
         */
        val mifareClassicKey : ByteArray,

        /**
         * An object that contains information about the key used for reading Mifare Plus and Desfire
         */
        val mifarePlusDesfireKey : MifarePlusDesfireKeyMethod,

        /**
         * A list of valid facility codes.
         */
        val facilityCodes : List<Int>,

        /**
         * A bitfield of enabled card technologies
         */
        val cardTechnologies : Int,

        /**
         * Whether a server has specified card technologies for this particular operator
         */
        val didServerSpecifyCardTechnologies : Boolean,

        /**
         * Whether the preference for the native NFC reader is enabled.
         * This does not necessarily mean that native NFC is enabled.
         */
        val isNativeNfcReaderEnabled : Boolean,

        /**
         * If this is provided then the mobile credential reader is enabled with this facility code
         */
        val bleFacilityId  : Int?,

        /**
         * The name of the device to display in the Mobile Credential field of the card for this reader.
         */
        val deviceName : String,

        /**
         * The facility code to use in a card serial number if one is being generated for this site.
         */
        val allowCardSerialNumberFacilityCode: Int?
) {
    /**
     * Computed once at construction from bleFacilityId. Any non-null value, including 0, counts as
     * enabled. Both are vals, so the flag cannot drift from the id. isNativeNfcReaderEnabled and
     * cardTechnologies play no part in it.
     */
    val isMobileCredentialReaderEnabled = bleFacilityId != null
}

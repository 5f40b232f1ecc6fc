package com.mellarel.security.commandcentremobile.services

import com.mellarel.libcardreader.ReaderKeyProvider
import java.io.Closeable

/**
 * A reader device that can read cards.
 */
interface CardReaderDevice: ReaderDevice, Closeable {

    /** The key provider used by the card reader library */
    var keyProvider: ReaderKeyProvider?

    /** The card types this device supports */
    val supportedCardTypes: Int

    /**
     * Required when any configuration changes that's outside of the providers control is made, such as
     * enabled card types or facility code changes
     */
    fun needsConfigRefresh()
}

package com.mellarel.security.commandcentremobile.services

/**
 * ReaderDevice represents any device that can read NFC cards or barcodes
 */
interface ReaderDevice {
    /**
     * Can this device continuously read.
     */
    val isContinuousReadSupported: Boolean

    /**
     * The current connection status of the reader device
     */
    val connectionStatus : ReaderDeviceConnectionStatus

    /**
     * The read timeout period, in seconds.
     */
    var readTimeout: Double

    /**
     * Whether this reader is for use with an external accessory
     */
    val isExternal: Boolean

    /**
     * This is the event handler that will be called when a card or barcode has been read.
     */
    var delegate: CardReaderDeviceDelegate?

    /**
     * Instructs the device to read a card or barcode
     */
    fun read()

    /**
     * Instructs the device to stop reading
     */
    fun stopRead()
}

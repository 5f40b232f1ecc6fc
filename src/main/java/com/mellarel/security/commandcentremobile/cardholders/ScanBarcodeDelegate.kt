package com.mellarel.security.commandcentremobile.cardholders

/**
 * Receives the result of a barcode scan from ScanBarcodeFragment.
 */
interface ScanBarcodeDelegate {
    fun scanCompleted(barcode: String)

    fun scanCancelled(error: BarcodeScanError)
}

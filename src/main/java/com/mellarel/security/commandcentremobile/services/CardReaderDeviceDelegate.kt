/*
 * Callbacks for changes in read state and connection status, plus the delegate's name, facility
 * codes and enabled card types.
 */
package com.mellarel.security.commandcentremobile.services

interface CardReaderDeviceDelegate {
    fun readerDeviceCardReadStateChanged(device: ReaderDevice, context: CardReadContext)

    fun deviceConnectionStatusChanged(device: ReaderDevice)

    val deviceName: String

    val facilityCodes: List<Int>

    val cardSerialNumberFacilityCode: Int?
    val bleFacilityId: Int?

    val enabledCardTypes: Int
}

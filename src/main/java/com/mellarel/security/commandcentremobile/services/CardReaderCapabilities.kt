/*
 * Integer capability codes; BLE and card reading use separate bits, NONE is zero.
 */
package com.mellarel.security.commandcentremobile.services

object CardReaderCapabilities {
    const val NONE = 0
    const val BLE_CREDENTIAL_READING = 1
    const val CARD_READING = 2
}

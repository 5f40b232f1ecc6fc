/*
 * Two-state status exposed through ReaderDevice.connectionStatus, with no intermediate state.
 */
package com.mellarel.security.commandcentremobile.services

enum class ReaderDeviceConnectionStatus {
    CONNECTED,
    DISCONNECTED
}

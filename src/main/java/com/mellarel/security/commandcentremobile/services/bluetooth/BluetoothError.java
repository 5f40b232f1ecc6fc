/*
 * A checked exception that carries only a message string.
 */
package com.mellarel.security.commandcentremobile.services.bluetooth;

class BluetoothError extends Exception {
    public BluetoothError(String message) {
        super(message);
    }
}

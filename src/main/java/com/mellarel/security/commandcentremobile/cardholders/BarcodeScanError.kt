/*
 * An exception that carries only a message and no other state.
 */
package com.mellarel.security.commandcentremobile.cardholders

class BarcodeScanError(message: String) : Exception(message)

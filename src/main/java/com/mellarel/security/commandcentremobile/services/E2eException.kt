/*
 * Sealed, so its only subtype is SiteE2eKeyMissingException, which has no message.
 */
package com.mellarel.security.commandcentremobile.services

sealed class E2eException (message: String? = null) : Exception(message) {
    class SiteE2eKeyMissingException : E2eException()
}

/*
 * Credential classes, each paired with the string value used in JSON.
 */
package com.mellarel.security.commandcentremobile.items

enum class CredentialClass(val value: String) {
    DigitalId("digitalId"),
    FIDO2("fido2"),
}

/*
 * Integer-coded read modes, 0 to 3, whose toString gives display text; the when must cover every
 * constant.
 */
package com.mellarel.security.commandcentremobile.services

enum class AccessMode(val value: Int) {
    ACCESS(0),
    CHALLENGE(1),
    EVAC(2),
    SEARCH(3);

    override fun toString(): String = when (this) {
        ACCESS -> "Access"
        CHALLENGE -> "Access with Challenge"
        SEARCH -> "Cardholder Lookup"
        EVAC -> "Mobile Evacuation"
    }
}

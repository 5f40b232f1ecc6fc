/*
 * Holds a row and section pair; construction rejects sections below 0 and rows below -1.
 */
package com.mellarel.security.commandcentremobile.common

data class IndexPath(val row: Int, val section: Int) {
    init {
        if (row < -1) {
            throw IllegalArgumentException("Row cannot be negative")
        }
        if (section < 0) {
            throw IllegalArgumentException("Section cannot be negative")
        }
    }
}

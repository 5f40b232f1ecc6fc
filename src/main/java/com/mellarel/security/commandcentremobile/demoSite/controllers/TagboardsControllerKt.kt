/*
 * Cursor helpers that read integer columns by index or by name, returning null rather than a
 * number when the cell is SQL NULL.
 */
package com.mellarel.security.commandcentremobile.demoSite.controllers

import android.database.Cursor

fun Cursor.optInt(columnIndex: Int): Int? {
    if ( getType(columnIndex) == Cursor.FIELD_TYPE_NULL) {
        return null
    }
    return getInt(columnIndex)
}

fun Cursor.getInt(columnName: String): Int {
    return getInt(getColumnIndex(columnName))
}

fun Cursor.optInt(columnName: String): Int? {
    return optInt(getColumnIndex(columnName))
}

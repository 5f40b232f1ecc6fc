package com.mellarel.security.commandcentremobile.demoSite

/**
 * Database column types.
 */
enum class ColumnType {
    STRING,
    INT,
    BLOB,
    BOOL
}

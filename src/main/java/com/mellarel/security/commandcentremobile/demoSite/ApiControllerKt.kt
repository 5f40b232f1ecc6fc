package com.mellarel.security.commandcentremobile.demoSite

/**
 * Moves the value under oldKey to newKey through transformer; a null value or a null result
 * leaves no entry under newKey.
 */
fun MutableMap<String, Any?>.transform(oldKey: String, newKey: String, transformer: (Any) -> Any?) {
    val value = this[oldKey]
    remove(oldKey)
    if (value == null) {
        return
    }
    val newValue = transformer(value)
    if (newValue != null) {
        this[newKey] = newValue
    }
}

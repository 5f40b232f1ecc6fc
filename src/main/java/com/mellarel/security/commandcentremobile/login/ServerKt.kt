@file:JvmName("ServerKt")

package com.mellarel.security.commandcentremobile.login

import org.json.JSONArray

/**
 * Returns a list containing the results of applying the given [transform] function to each element
 * in the original array.
 */
fun <R> JSONArray.map(transform: (Any) -> R): List<R> {
    // Reserving length() slots up front avoids resizing. The result has the same size and order as
    // the array.
    val destination = ArrayList<R>().apply { ensureCapacity(length()) }
    for (i in 0 until length()) {
        val item = get(i)
        destination.add(transform(item))
    }
    return destination
}

/*
 * Callbacks the search toolbar uses to report searches and selection.
 */
package com.mellarel.security.commandcentremobile.cardholders

interface CardholderSearchToolbarDelegate: SearchByTypeSelected {
    fun searchForText(text: String)
    fun abandonSearch()
}

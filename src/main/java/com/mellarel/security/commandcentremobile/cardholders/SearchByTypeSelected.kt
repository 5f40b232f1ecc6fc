package com.mellarel.security.commandcentremobile.cardholders

/**
 * Exposes the current cardholder search-by type, which callers can both read and change. Null
 * means no type is selected.
 */
interface SearchByTypeSelected {
    fun getSelectedSearchByType(): CardholderSearchByItem?
    fun setSelectedSearchByType(newValue: CardholderSearchByItem?)
}

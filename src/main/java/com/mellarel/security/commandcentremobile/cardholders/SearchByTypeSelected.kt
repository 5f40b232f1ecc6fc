package com.mellarel.security.commandcentremobile.cardholders

/**
 * Exposes the current cardholder search-by type, which callers can both read and change.
 */
interface SearchByTypeSelected {
    var selectedSearchByType: CardholderSearchByItem
}

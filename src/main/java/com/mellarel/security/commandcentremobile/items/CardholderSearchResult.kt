/*
 * Cardholder search page that keeps the raw "authenticate" JSON beside SearchResult's items and
 * next link. The no-argument form is an empty page with no next link.
 */
package com.mellarel.security.commandcentremobile.items

import com.mellarel.security.commandcentremobile.cardholders.Cardholder
import com.mellarel.security.commandcentremobile.common.Link
import org.json.JSONObject

class CardholderSearchResult(
        items: List<Cardholder>, nextLink: Link?, authenticate: JSONObject?): SearchResult<Cardholder>(items, nextLink) {
    constructor(): this(emptyList(), null, null)

    val authenticate = authenticate
}

package com.mellarel.security.commandcentremobile.items

import com.mellarel.security.commandcentremobile.common.Link

/**
 * Search result object
 * Represents the results of a search request
 */
open class SearchResult<T>(val items: List<T>, val nextLink: Link?) {
    /**
     * Empty item list with no next link.
     */
    constructor() : this(listOf<T>(), null)
}

/*
 * Holds one page of search results together with the link to the following page; the no-argument
 * constructor gives an empty list and no link, marking an empty last page.
 */
package com.mellarel.security.commandcentremobile.items;

import com.mellarel.security.commandcentremobile.common.Link;

import java.util.Collections;
import java.util.List;

public class SearchResults<T> {

    private final Link m_next;              // pagination link. null if last page.
    private final List<T> m_items;

    public SearchResults() {
        m_next = null;
        m_items = Collections.emptyList();
    }

    public SearchResults(List<T> items, Link next) {
        m_next = next;
        m_items = items;
    }

    public Link getNextLink() { return m_next; }
    public List<T> getItems() { return m_items; }
}

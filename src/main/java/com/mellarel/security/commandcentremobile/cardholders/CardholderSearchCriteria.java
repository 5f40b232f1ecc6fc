/*
 * Pairs a search filter with the text to search for; both are stored as given and returned
 * unchanged by the getters.
 */
package com.mellarel.security.commandcentremobile.cardholders;

import androidx.annotation.NonNull;

public class CardholderSearchCriteria {
    private CardholderSearchFilter m_filter;
    private String m_value;

    public CardholderSearchCriteria(@NonNull final CardholderSearchFilter filter, String value) {
        m_filter = filter;
        m_value = value;
    }

    public String getValue() {
        return m_value;
    }

    @NonNull
    public CardholderSearchFilter getFilter() {
        return m_filter;
    }
}

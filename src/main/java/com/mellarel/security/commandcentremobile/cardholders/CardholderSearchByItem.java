/*
 * Extends a search filter with a label and a selection flag, so a filter can appear as a pickable
 * entry in a list. The key and search type come from the parent and cannot change, while the
 * selection can be flipped after construction.
 */
package com.mellarel.security.commandcentremobile.cardholders;

import androidx.annotation.NonNull;

import com.mellarel.security.commandcentremobile.items.SearchType;

public class CardholderSearchByItem extends CardholderSearchFilter {
    @NonNull
    private final String mDisplayName;
    private boolean mSelected;

    CardholderSearchByItem(@NonNull final String key, @NonNull final SearchType searchType, @NonNull final String displayName, final boolean selected) {
        super(key, searchType);

        mDisplayName = displayName;
        mSelected = selected;
    }

    @NonNull
    String getDisplayName() {
        return mDisplayName;
    }

    public boolean isSelected() {
        return mSelected;
    }

    void setIsSelected(final boolean selected) {
        mSelected = selected;
    }
}

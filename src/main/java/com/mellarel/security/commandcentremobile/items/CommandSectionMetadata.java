/*
 * Holds one command section's display name and sort order, which the metadata provider stores
 * under the section identifier used as its key.
 */
package com.mellarel.security.commandcentremobile.items;

public class CommandSectionMetadata {
    private String mIdentifier = "";
    private String mName;
    private int mSortOrder;

    /**
     * A higher sortOrder puts the section nearer the top, because CommandSection.compareTo sorts
     * in descending order.
     */
    public CommandSectionMetadata(String name, int sortOrder) {
        mName = name;
        mSortOrder = sortOrder;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getName() {
        return mName;
    }

    public int getSortOrder() {
        return mSortOrder;
    }
}

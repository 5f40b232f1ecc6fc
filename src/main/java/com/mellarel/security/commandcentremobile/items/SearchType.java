/*
 * Enumerates the categories a search can filter on and maps each one, through getKey, to a fixed
 * string key, with all card and credential fields sharing the dotted "cards." form.
 */
package com.mellarel.security.commandcentremobile.items;

import com.mellarel.security.commandcentremobile.FatalError;

public enum SearchType {
    ANY,
    NAME,
    DIVISION_IDS,
    CARD_NUMBER,
    PDF_VALUE,
    CARD_ISSUE_LEVEL,
    CARD_FACILITY_CODE,
    CARD_HEX_UNIQUE_ID,
    PIV_FASCN,
    PIV_UUID;
    public String getKey() {
        switch (this) {
            case NAME:
                return "name";
            case DIVISION_IDS:
                return "division";
            case CARD_NUMBER:
                return "cards.number";
            case CARD_ISSUE_LEVEL:
                return "cards.issueLevel";
            case CARD_FACILITY_CODE:
                return "cards.facilityCode";
            case CARD_HEX_UNIQUE_ID:
                return "cards.hexUniqueId";
            case PIV_FASCN:
                return "cards.pivFascn";
            case PIV_UUID:
                return "cards.pivUuid";
            case PDF_VALUE:
                return "pdf_";
            case ANY:
                return "all";
            // Every constant above has its own case, so this FatalError is reached only if a
            // constant is added without a matching key.
            default:
                throw new FatalError("Unhandled enum case for searchType of " + this);
        }
    }

}

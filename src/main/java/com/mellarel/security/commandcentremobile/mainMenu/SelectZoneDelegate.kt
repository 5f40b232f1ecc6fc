package com.mellarel.security.commandcentremobile.mainMenu

import com.mellarel.security.commandcentremobile.items.SearchCriteria

import rx.Observable

/**
 * Interface which acts as a delegate, providing a mechanism to search and select access zones.
 */
interface SelectZoneDelegate {

    /**
     * Both searchText and state may be null when reporting the chosen zone.
     */
    fun accessZoneSelected(result: SelectZoneResult, searchText: String?, state: Any?)

    fun search(criteria: SearchCriteria): Observable<AccessZoneSearchResult>

}

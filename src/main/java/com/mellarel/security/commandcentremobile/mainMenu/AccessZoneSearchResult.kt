/*
 * Pairs an access zone search result with a separate, possibly null, "outside the system" access
 * zone.
 */
package com.mellarel.security.commandcentremobile.mainMenu

import com.mellarel.security.commandcentremobile.items.AccessZone
import com.mellarel.security.commandcentremobile.items.SearchResult

class AccessZoneSearchResult(val searchResult: SearchResult<AccessZone>, val outsideTheSystem: AccessZone?)

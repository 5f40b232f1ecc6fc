/*
 * Site group predicate that rejects every identifier.
 */
package com.mellarel.libcardreader

internal object NoSiteGroupIdMatcher : (Int) -> Boolean {
    override fun invoke(siteGroupId: Int): Boolean {
        return false
    }
}

/*
 * Site group predicate that accepts an identifier only when it appears in the given list.
 */
package com.mellarel.libcardreader

internal class SiteGroupIdMatcher(private val siteGroupIdentifiers: List<Int>) : (Int) -> Boolean {
    override fun invoke(siteGroupId: Int): Boolean {
        return siteGroupIdentifiers.contains(siteGroupId)
    }
}

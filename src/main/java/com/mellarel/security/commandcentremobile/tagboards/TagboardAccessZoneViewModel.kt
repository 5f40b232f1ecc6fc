/*
 * Wraps a tagboard access zone with list state, namely whether it is expanded and the cardholder
 * rows under it, and orders itself by the wrapped zone.
 */
package com.mellarel.security.commandcentremobile.tagboards

import com.mellarel.security.commandcentremobile.items.FTItem
import com.mellarel.security.commandcentremobile.items.TagboardAccessZone

internal class TagboardAccessZoneViewModel(val accessZoneDM: TagboardAccessZone) : DisplayedItem(),
    Comparable<TagboardAccessZoneViewModel> {

    var isExpanded = false
    var cardholders = ArrayList<DisplayedItem.Cardholder>()

    override fun compareTo(other: TagboardAccessZoneViewModel): Int {
        return accessZoneDM.compareTo(other.accessZoneDM as FTItem)
    }
}

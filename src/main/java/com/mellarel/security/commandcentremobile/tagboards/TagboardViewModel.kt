/*
 * Keeps one tagboard's display state: a view model per access zone, plus a flattened row list in
 * which each access zone is followed by its cardholders while it is expanded. populateAccessZones
 * rebuilds both lists with one row per zone. Expanding or collapsing a zone turns its cardholders
 * into TagboardUpdate records, which processUpdates applies to both lists while recording the
 * flattened row each one touched. Row positions come from walking the zones in order, so
 * accessZoneVms and displayedItems must always be changed together.
 */
package com.mellarel.security.commandcentremobile.tagboards

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.items.Tagboard
import com.mellarel.security.commandcentremobile.items.TagboardAccessZone
import com.mellarel.security.commandcentremobile.items.TagboardCardholder
import com.mellarel.security.commandcentremobile.items.TagboardUpdate

@Suppress("MemberVisibilityCanBePrivate")
internal class TagboardViewModel(var tagboard: Tagboard) : DisplayedItem(), Comparable<TagboardViewModel> {
    var isExpanded = false
    var initialLoadComplete = false
    /**
     * Ordering is delegated entirely to the wrapped tagboards.
     */
    override fun compareTo(other: TagboardViewModel): Int {
        return tagboard.compareTo(other.tagboard)
    }

    var count: Int? = null
    /** One view model per access zone of the tagboard **/
    var accessZoneVms: MutableList<TagboardAccessZoneViewModel> = arrayListOf()
    /**
     * Flattened list of the access zones and, for each expanded access zone,
     * the cardholders within it.
     *
     * This implementation provides easier processing for adding/removing
     * items from the list based on updates. */
    var displayedItems: MutableList<DisplayedItem> = arrayListOf()

    /**
     * New zone view models replace the old ones, so expansion state held by earlier ones is not
     * carried over.
     */
    fun populateAccessZones() {
        displayedItems.clear()
        accessZoneVms.clear()
        tagboard.accessZones.forEach {
            val vm = TagboardAccessZoneViewModel(it)
            accessZoneVms.add(vm)
            displayedItems.add(DisplayedItem(vm))
        }
    }

    fun clearStoredViewModelData() {
        displayedItems.clear()
        accessZoneVms.clear()
    }

    /**
     * Throws FatalError if no view model here matches the zone's id or the zone has a null id. The
     * returned list is in the order the updates were applied, each carrying its zone-local index
     * and resulting row.
     */
    fun toggleAccessZoneExpandedAndReturnUpdates(accessZoneDM: TagboardAccessZone): ArrayList<TagboardUpdate> {
        val targetVag = accessZoneVms.find {
            it.accessZoneDM.id == accessZoneDM.id
        } ?: throw FatalError("Access Zone View Model not found when toggling expansion")
        val updates = arrayListOf<TagboardUpdate>()
        var i = 0
        accessZoneDM.cardholders.forEach {
            val update = TagboardUpdate(it)
            update.cardholderIndex = i
            updates.add(update)
            update.zoneID = accessZoneDM.id ?: throw FatalError("Access Zone does not have an ID")
            i++
        }
        // Removals run while the zone is still marked expanded, and adds run after it is marked
        // expanded, because processUpdates edits rows only for expanded zones.
        if (targetVag.isExpanded) {
            //Collapse
            if (updates.size > 1) {
                // Highest index first, so each removal leaves the positions of the remaining ones
                // unchanged; adds are sorted ascending for the same reason.
                updates.sortByDescending { it.cardholderIndex }
            }
            processUpdates(listOf(),updates)
            targetVag.isExpanded = !targetVag.isExpanded
        } else {
            //Expand
            targetVag.isExpanded = !targetVag.isExpanded
            if (updates.size > 1) {
                updates.sortBy { it.cardholderIndex }
            }
            processUpdates(updates, listOf())
        }
        return updates
    }

    /**
     * Removes are applied before adds. Updates for a collapsed or unknown zone change neither list
     * but still receive a displayedCardholderIndex.
     */
    fun processUpdates(adds: List<TagboardUpdate>, removes: List<TagboardUpdate>) {
        removes.forEach {
            val updateRemovalIndex = it.cardholderIndex ?: throw FatalError("TagboardViewModel passed update with no cardholder index")
            // Row = zone-local index + 1 for the zone's own row + the rows of all earlier zones.
            // Example: zone A is expanded with 2 cardholders and target zone B gets index 0, so
            // the row is 1 + 3 = 4 (A is row 0, its cardholders are rows 1–2 and B is row 3).
            var i = updateRemovalIndex + 1
            var containsUpdate = false
            for (accessZoneViewModel in accessZoneVms) {
                if (accessZoneViewModel.accessZoneDM.id == it.zoneID) {
                    containsUpdate = accessZoneViewModel.isExpanded
                    if (accessZoneViewModel.isExpanded)
                        accessZoneViewModel.cardholders.removeAt(updateRemovalIndex)
                    break
                }
                i += if (accessZoneViewModel.isExpanded)
                    accessZoneViewModel.cardholders.size + 1 //Access Zone itself + its contained cardholders
                else
                    1 //Just the itself
            }
            if (containsUpdate) {
                displayedItems.removeAt(i)
            }
            it.displayedCardholderIndex = i
        }

        adds.forEach {
            val updateRemovalIndex = it.cardholderIndex ?: throw FatalError("TagboardViewModel passed update with no cardholder index")
            var i = updateRemovalIndex + 1
            var containsUpdate = false
            for (accessZoneViewModel in accessZoneVms) {
                if (accessZoneViewModel.accessZoneDM.id == it.zoneID) {
                    containsUpdate = accessZoneViewModel.isExpanded
                    if (accessZoneViewModel.isExpanded) {
                        accessZoneViewModel.cardholders.add(updateRemovalIndex, DisplayedItem(it.cardholder))
                    }
                    break
                }
                i += if (accessZoneViewModel.isExpanded) {
                    accessZoneViewModel.cardholders.size + 1 //Access Zone itself + its contained cardholders
                } else {
                    1 //Just the itself
                }
            }
            if (containsUpdate) {
                displayedItems.add(i, DisplayedItem(it.cardholder))
            }
            it.displayedCardholderIndex = i
        }
    }

    /**
     * Maps each zone view model to its row in the flattened list, counting the data model's
     * cardholders for expanded zones.
     */
    fun getIndexesOfAccessZones(): HashMap<TagboardAccessZoneViewModel, Int> {
        val indexes = hashMapOf<TagboardAccessZoneViewModel, Int>()
        var i = 0
        accessZoneVms.forEach {
            indexes[it] = i
            if(it.isExpanded) {
                i += it.accessZoneDM.cardholders.size + 1
            } else {
                i+=1
            }
        }
        return indexes
    }
}

/**
 * These factories are named like the type, so call sites read DisplayedItem(...) for either kind
 * of row.
 */
internal fun DisplayedItem(accessZone: TagboardAccessZoneViewModel): DisplayedItem.AccessZone {
    return DisplayedItem.AccessZone(accessZone)
}

internal fun DisplayedItem(cardholder: TagboardCardholder): DisplayedItem.Cardholder {
    return DisplayedItem.Cardholder(cardholder)
}

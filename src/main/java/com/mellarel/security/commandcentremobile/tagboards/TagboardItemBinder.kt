package com.mellarel.security.commandcentremobile.tagboards

import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.common.IndexPath

/**
 * Binder for a tagboard row showing either a cardholder or an access zone.
 */
internal class TagboardItemBinder (private val tagboardItems: List<DisplayedItem>, private val indexPath: IndexPath, private val canViewThumbnails: Boolean): (RecyclerView, TagboardViewHolder, IndexPath) -> Unit {
    /**
     * Uses the row captured at construction, not the indexPath argument, so each binder belongs to
     * one position.
     */
    override fun invoke(recyclerView: RecyclerView, viewHolder: TagboardViewHolder, indexPath: IndexPath) {
        val item = tagboardItems[this.indexPath.row]
        // Resetting translationX clears a swipe offset a recycled view may still carry from its
        // previous row.
        if(item is DisplayedItem.Cardholder) {
            viewHolder.setCardholderWithVisitorInfo(item.cardholder, canViewThumbnails)
        } else if(item is DisplayedItem.AccessZone) {
            viewHolder.setAccessZone(item.accessZone)
        }

        // Ensure there is nothing weird with the swipe state.
        viewHolder.getSwipeableView().translationX = 0f
    }
}

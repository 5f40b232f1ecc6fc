package com.mellarel.security.commandcentremobile.tagboards

import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.cardholders.Cardholder
import com.mellarel.security.commandcentremobile.common.IndexPath

/**
 * Binder for a cardholder row showing the last access zone entered.
 */
internal class CardholderBinder (private val cardholder: Cardholder,
                        private val canViewThumbnails: Boolean): (RecyclerView, TagboardViewHolder, IndexPath) -> Unit {
    /**
     * Binds the cardholder given at construction and ignores indexPath. Resetting translationX
     * clears any swipe offset left on a recycled view.
     */
    override fun invoke(recyclerView: RecyclerView, viewHolder: TagboardViewHolder, indexPath: IndexPath) {
        viewHolder.setCardholderWithLastAccessZoneEntered(cardholder, canViewThumbnails)

        // Ensure there is nothing weird with the swipe state.
        viewHolder.getSwipeableView().translationX = 0f
    }
}

/*
 * Builds the view holder for a zone-selection row by inflating its layout into the given parent.
 */
package com.mellarel.security.commandcentremobile.tagboards

import android.view.LayoutInflater
import android.view.ViewGroup
import com.mellarel.security.commandcentremobile.R

/**
 * Constructor for view holders for TagboardFragment.SelectMoveToZoneViewHolder.
 */
internal object SelectMoveToZoneViewHolderFactory: (ViewGroup) -> TagboardFragment.SelectMoveToZoneViewHolder {
    override fun invoke(parent: ViewGroup): TagboardFragment.SelectMoveToZoneViewHolder {
        // With attachToRoot false, inflate returns the row itself, sized by the parent's layout
        // params, without adding it to the parent.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_tagboard_select_zone, parent, false)
        return TagboardFragment.SelectMoveToZoneViewHolder(view)
    }
}

/*
 * Builds a tagboard row view holder by inflating the row layout into the given parent.
 */
package com.mellarel.security.commandcentremobile.tagboards

import android.view.LayoutInflater
import android.view.ViewGroup
import com.mellarel.security.commandcentremobile.R

/**
 * Constructor for view holders for TagboardViewHolder.
 */
internal object TagboardViewHolderFactory: (ViewGroup) -> TagboardViewHolder {
    override fun invoke(parent: ViewGroup): TagboardViewHolder {
        // The view is not attached to the parent here; inflate returns the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.viewholder_tagboard, parent, false)
        return TagboardViewHolder(view)
    }
}

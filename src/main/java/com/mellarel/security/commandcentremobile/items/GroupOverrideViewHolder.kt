package com.mellarel.security.commandcentremobile.items

import android.view.View

/**
 * View holder for a group override item.
 */
class GroupOverrideViewHolder(itemView: View) : BasicOverrideViewHolder(itemView) {

    /**
     * Sets only the name label text; other fields are left unchanged.
     */
    fun setName(name: String) {
        mItemNameLabel.text = name
    }
}

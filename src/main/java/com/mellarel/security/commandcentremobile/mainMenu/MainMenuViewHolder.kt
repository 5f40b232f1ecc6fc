package com.mellarel.security.commandcentremobile.mainMenu

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentremobile.R

class MainMenuViewHolder (v: View) : RecyclerView.ViewHolder(v) {
    val textView: TextView = v.findViewById(R.id.mainmenu_item_label)
    val icon: ImageView = v.findViewById(R.id.mainmenu_icon)
    private val mSpacer: View = v.findViewById(R.id.mainmenu_spacer)

    /**
     * Shows the spacer below the row that ends a section, visually separating it from the next
     * section, and hides it on any other row.
     */
    fun setLastInSection(lastInSection: Boolean) {
        mSpacer.visibility = if (lastInSection) View.VISIBLE else View.GONE
    }
}

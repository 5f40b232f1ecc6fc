/*
 * Binds the icon and label of a plain settings row, plus a spacer after the last row.
 */
package com.mellarel.security.commandcentremobile.mainMenu

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R

class SettingsItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val mLabel: TextView = v.findViewById(R.id.settings_item_label)
    private val mIcon: ImageView = v.findViewById(R.id.settings_icon)
    private val mSpacer = v.findViewById<View>(R.id.settings_spacer)

    fun setLabel(name: String) {
        mLabel.text = name
    }

    fun setIcon(resource: Int) {
        mIcon.setImageResource(resource)
    }

    fun setLastInSection() {
        // The spacer is only ever made visible, never hidden; the activity calls this on every
        // bind because each section has just one row.
        mSpacer.visibility = View.VISIBLE
    }
}

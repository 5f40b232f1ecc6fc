/*
 * Binds a settings row whose label is the switch's own text, alongside an icon, a description line
 * and a spacer shown after the last row in a section.
 */
package com.mellarel.security.commandcentremobile.mainMenu

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R

class SettingsSwitchViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val mSwitch: Switch = v.findViewById(R.id.settings_item_switch)
    private val mDescription: TextView = v.findViewById(R.id.settings_item_description)
    private val mIcon: ImageView = v.findViewById(R.id.settings_icon)
    private val mSpacer = v.findViewById<View>(R.id.settings_spacer)

    fun setLabel(name: String) {
        // The label is the switch's text, so tapping the label also toggles the switch.
        mSwitch.text = name
    }

    fun setChecked(checked: Boolean) {
        mSwitch.isChecked = checked
    }

    fun setChangeListener(listener: (CompoundButton, Boolean) -> Unit) {
        // Each call replaces the switch's previous listener; the Kotlin lambda is adapted to
        // Android's OnCheckedChangeListener.
        mSwitch.setOnCheckedChangeListener { buttonView, isChecked -> listener(buttonView, isChecked) }
    }

    fun setDescription(description: String) {
        mDescription.text = description
    }

    fun setIcon(resource: Int) {
        mIcon.setImageResource(resource)
    }

    fun setLastInSection() {
        // Only makes the spacer visible; nothing here hides it again.
        mSpacer.visibility = View.VISIBLE
    }
}

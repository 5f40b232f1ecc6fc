/*
 * Holds one settings row with a name, a value text, an optional switch, a clickable area and a
 * spacer, and lets the binder set each piece independently. The switch starts hidden and stays
 * hidden until setSwitchVisible(true) is called.
 */
package com.mellarel.security.commandcentremobile.mainMenu

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R

class SettingsItemRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val mSettingNameTextView: TextView = itemView.findViewById(R.id.setting_label)
    private val mSettingValueTextView = itemView.findViewById<TextView>(R.id.setting_value)
    private val mSwitch = itemView.findViewById<Switch>(R.id.switch_row_switch)
    private val mClickableView = itemView.findViewById<View>(R.id.clickable_view)
    private val mSpacer = itemView.findViewById<View>(R.id.settings_spacer)

    init {
        mSwitch.setVisibility(View.GONE)
    }

    fun setSwitchOn(on: Boolean) {
        mSwitch.setChecked(on)
    }

    fun setSwitchVisible(visible: Boolean) {
        mSwitch.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    fun setSwitchChangeAction(listener: ((CompoundButton?, Boolean) -> Unit)?) {
        // Passing null clears any previous listener; otherwise the Kotlin lambda is wrapped in an
        // Android OnCheckedChangeListener, which replaces the one set before.
        mSwitch.setOnCheckedChangeListener(listener?.let { listener ->
            CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                listener(buttonView, isChecked)
            }
        })
    }

    fun setSettingName(settingName: String) {
        mSettingNameTextView.text = settingName
    }

    fun setSettingValue(settingValue: String?) {
        // A null value shows as empty text, so a recycled row does not keep the previous row's
        // value.
        mSettingValueTextView.text = settingValue ?: ""
    }

    fun setLastInSection(isLastInSection: Boolean) {
        // Unlike the other settings holders, this both shows and hides the spacer, so the spacer
        // can be reset when a row is rebound.
        mSpacer.visibility = if (isLastInSection) View.VISIBLE else View.GONE
    }

    fun setClickable(clickable: Boolean) {
        // Clickability is controlled by enabling the clickable view, not the whole item view.
        mClickableView.isEnabled = clickable
    }
}

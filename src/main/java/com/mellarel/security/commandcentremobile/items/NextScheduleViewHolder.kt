/*
 * Shows one selectable list row whose item text is always the next-schedule-change string.
 * setHeader fills the header text, and select switches the row between a grey, checked state and a
 * white, unchecked state. select can be called any number of times as the selection changes,
 * because each call overwrites every colour and image it touches.
 */
package com.mellarel.security.commandcentremobile.items

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R

class NextScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val mIndicator = itemView.findViewById<ImageView>(R.id.selectableButton)
    private val mLayout = itemView.findViewById<RelativeLayout>(R.id.selectableLayout)
    private val mHeaderText = itemView.findViewById<TextView>(R.id.textViewHeader)
    private val mItemText = itemView.findViewById<TextView>(R.id.selectableItemName)

    init {
        mItemText.setText(R.string.next_schedule_change)
        val dps = 12f
        // Converts 12 dp to whole pixels, rounding to the nearest value: at density 2.0 this gives
        // (24 + 0.5).toInt() = 24 px of left padding for the header.
        val margin = (dps * itemView.resources.displayMetrics.density + 0.5f).toInt()
        mHeaderText.setPadding(margin, 0, 0, 0)
    }

    fun setHeader(commandGroupName: String) {
        mHeaderText.text = commandGroupName
    }

    /**
     * Both branches set the row background and the indicator background together, so the indicator
     * always matches its row's colour.
     */
    fun select(show: Boolean) {
        if (show) {
            mLayout.setBackgroundColor(Color.parseColor("#EEEEEE"))
            mIndicator.setImageResource(R.drawable.ic_orange_check)
            mIndicator.setBackgroundColor(Color.parseColor("#EEEEEE"))
        } else {
            mLayout.setBackgroundColor(Color.parseColor("#FFFFFF"))
            mIndicator.setImageResource(R.drawable.ic_no_selection)
            mIndicator.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
    }
}

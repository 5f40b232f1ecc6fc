/*
 * Presents a shared item layout as a plain, non-interactive label. The constructor hides the
 * header and an extra view once, and after that setName only swaps the displayed text.
 */
package com.mellarel.security.commandcentremobile.items

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R

class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val mNameLabel: TextView = itemView.findViewById(R.id.itemName)
    private val mHeader: RelativeLayout = itemView.findViewById(R.id.header)
    private val mLabel: RelativeLayout = itemView.findViewById(R.id.itemBottomLayout)

    init {
        mHeader.visibility = View.GONE
        // Turning off clicks on the bottom layout keeps taps on the label row from doing anything.
        mLabel.isClickable = false
        itemView.findViewById<View>(R.id.invisibleView).visibility = View.GONE
    }

    fun setName(name: String) {
        mNameLabel.text = name
    }
}

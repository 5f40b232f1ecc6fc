/*
 * Holds the title, detail and divider views of one detail row. Callers set each part separately,
 * and setColor paints only the title's background.
 */
package com.mellarel.security.commandcentremobile.cardholders.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R

class ItemDetailViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

    private val mTextViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)
    private val mTextViewDetail: TextView = itemView.findViewById(R.id.textViewDetail)
    private val mViewDivider: View = itemView.findViewById(R.id.viewDivider)

    fun setTitle(title: String) {
        mTextViewTitle.text = title
    }

    fun setDetail(detail: String) {
        mTextViewDetail.text = detail
    }

    fun setColor(color: Int) {
        mTextViewTitle.setBackgroundColor(color)
    }

    /**
     * INVISIBLE, unlike GONE, keeps the divider's space, so a row has the same height whether or
     * not its divider shows.
     */
    fun setDividerVisible(visible: Boolean) {
        if (visible) {
            mViewDivider.visibility = View.VISIBLE
        } else {
            mViewDivider.visibility = View.INVISIBLE
        }
    }
}

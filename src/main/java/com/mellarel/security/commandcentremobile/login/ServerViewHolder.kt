/*
 * Holds the views of one row in a server list and sets that row's label text and whether the row's
 * checkmark shows. The info button is public so that other code can attach its own click handling.
 */
package com.mellarel.security.commandcentremobile.login

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentremobile.R

class ServerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val mTextView: TextView = view.findViewById(R.id.serverlist_servername_label)
    private val mCurrentServerCheckmark: ImageView = view.findViewById(R.id.serverlist_checkmark)
    val infoButton: ImageButton = view.findViewById(R.id.serverlist_info_button)

    fun setName(name: String) {
        mTextView.text = name
    }

    fun setCurrentServerCheckmark(visible: Boolean) {
        if (visible) {
            mCurrentServerCheckmark.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the checkmark's space, so labels stay aligned
            // whether or not a row is marked.
            mCurrentServerCheckmark.visibility = View.INVISIBLE
        }
    }
}

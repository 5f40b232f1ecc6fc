/*
 * Groups menu items that share one row layout and view-holder creator, giving each new item a
 * reference back to the section so it can find its own position. Equality and hashing use only the
 * identifier, so sections with the same identifier are equal whatever their items or layout.
 */
package com.mellarel.security.commandcentremobile.mainMenu

import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter.IndexPath
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter.ViewHolderCreator

import rx.functions.Action1
import rx.functions.Action3

class MenuSection(private val mIdentifier: String,
                  val layoutResourceId: Int,
                  val viewHolderClass: ViewHolderCreator) {

    private val mItems = ArrayList<MenuItem>()

    val itemCount: Int
        get() = mItems.count()

    fun addItem(name: String, iconResourceId: Int, `object`: Any?, binder: Action3<MenuItem, ViewHolder, IndexPath>, didSelectAction: Action1<MenuItem>) {
        // Items are appended in call order, which is the order getItem and indexOf report.
        mItems.add(MenuItem(this, name, iconResourceId, `object`, binder, didSelectAction))
    }

    fun getItem(idx: Int): MenuItem {
        // Throws IndexOutOfBoundsException unless idx is in 0 until itemCount.
        return mItems[idx]
    }

    fun indexOf(item: MenuItem): Int {
        // Returns -1 for an item that belongs to another section.
        return mItems.indexOf(item)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other !is MenuSection -> false
            else -> mIdentifier == (other as MenuSection).mIdentifier
        }
    }

    override fun hashCode(): Int {
        return mIdentifier.hashCode()
    }

}

/*
 * One row of a sectioned menu: it keeps its display data and hands binding and tap handling to
 * callbacks given at construction.
 */
package com.mellarel.security.commandcentremobile.mainMenu

import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter.IndexPath

import rx.functions.Action1
import rx.functions.Action3

class MenuItem(private val mSection: MenuSection,
               val name: String,
               val iconResourceId: Int,
               val `object`: Any?,
               private val mBinder: Action3<MenuItem, ViewHolder, IndexPath>,
               private val mDidSelectAction: Action1<MenuItem>) {

    fun isLastInSection(): Boolean {
        // MenuItem does not override equals, so indexOf matches by reference; in a three-item
        // section only index 2 returns true.
        return mSection.indexOf(this) == (mSection.itemCount - 1)
    }

    fun bindViewHolder(viewHolder: ViewHolder, indexPath: IndexPath) {
        // Passing this lets one shared binder read the name, icon and object of whichever item it
        // binds.
        mBinder.call(this, viewHolder, indexPath)
    }

    fun didSelect() {
        mDidSelectAction.call(this)
    }

}

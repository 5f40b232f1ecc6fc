package com.mellarel.security.commandcentremobile.common

import android.graphics.Canvas

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Passes ItemTouchHelper swipe events to RecyclerViewTableAdapter2, which moves the row's swipe
 * view itself (the twin of RecyclerViewSwipeSupport for RecyclerViewTableAdapter).
 */
class RecyclerViewSwipeSupport2(private val tableAdapter: RecyclerViewTableAdapter2, allowedDirs: Int) :
    ItemTouchHelper.SimpleCallback(0, allowedDirs) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Specify no moving allowed
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        tableAdapter.onSwipedOut(viewHolder, direction)
    }

    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // The default drawing gets no offset; the adapter translates the swipe view itself
        super.onChildDraw(canvas, recyclerView, viewHolder, 0f, 0f, actionState, isCurrentlyActive)
        ViewCompat.setElevation(viewHolder.itemView, 0f)
        tableAdapter.onSwipe(viewHolder, dX)
    }
}

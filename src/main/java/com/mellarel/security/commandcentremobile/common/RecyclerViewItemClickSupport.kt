/*
 * Adds item click and long-click callbacks to a RecyclerView by giving each child view listeners
 * when it attaches to the window. One instance per RecyclerView is kept in a view tag: addTo
 * reuses or creates it, and removeFrom unregisters the attach listener and clears the tag.
 * Callbacks receive the clicked holder's bindingAdapterPosition. Set callbacks before children
 * attach, since only views attached afterwards get listeners.
 */
package com.mellarel.security.commandcentremobile.common

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R

class RecyclerViewItemClickSupport private constructor(
    private val mRecyclerView: RecyclerView
) {
    /**
     * bindingAdapterPosition may be RecyclerView.NO_POSITION (-1) when the holder has no current
     * adapter position.
     */
    private val mOnClickListener = View.OnClickListener { v ->
        if (mOnItemClickListener != null) {
            val holder = mRecyclerView.getChildViewHolder(v)
            mOnItemClickListener!!.onItemClicked(
                mRecyclerView,
                holder.bindingAdapterPosition,
                v
            )
        }
    }
    /**
     * Returns the callback's result, or false when none is set, leaving the long press unconsumed.
     */
    private val mOnLongClickListener = View.OnLongClickListener { v ->
        if (mOnItemLongClickListener != null) {
            val holder = mRecyclerView.getChildViewHolder(v)
            mOnItemLongClickListener!!.onItemLongClicked(
                mRecyclerView,
                holder.bindingAdapterPosition,
                v
            )
        } else false
    }
    private val mAttachListener: RecyclerView.OnChildAttachStateChangeListener =
        object : RecyclerView.OnChildAttachStateChangeListener {
            // Checks the callbacks at attach time, so a view attached before a setter call gets no
            // listener until it reattaches.
            override fun onChildViewAttachedToWindow(view: View) {
                if (mOnItemClickListener != null) {
                    view.setOnClickListener(mOnClickListener)
                }
                if (mOnItemLongClickListener != null) {
                    view.setOnLongClickListener(mOnLongClickListener)
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        }
    /**
     * The lambdas above read these only when they fire, which is after construction.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnItemLongClickListener: OnItemLongClickListener? = null

    init {
        // The instance is stored as a view tag so addTo/removeFrom can find it again.
        mRecyclerView.setTag(R.id.item_click_support, this)
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener)
    }

    fun setOnItemClickListener(listener: OnItemClickListener): RecyclerViewItemClickSupport {
        mOnItemClickListener = listener
        return this
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener): RecyclerViewItemClickSupport {
        mOnItemLongClickListener = listener
        return this
    }

    /**
     * Stops new children from getting listeners; children that already have them keep them.
     */
    private fun detach(view: RecyclerView) {
        view.removeOnChildAttachStateChangeListener(mAttachListener)
        view.setTag(R.id.item_click_support, null)
    }

    fun interface OnItemClickListener {
        fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View)
    }

    fun interface OnItemLongClickListener {
        fun onItemLongClicked(recyclerView: RecyclerView, position: Int, v: View): Boolean
    }

    companion object {
        @JvmStatic
        fun addTo(view: RecyclerView): RecyclerViewItemClickSupport {
            // as? gives null for a missing or foreign tag; the new instance's init stores itself
            // in the tag.
            var support = view.getTag(R.id.item_click_support) as? RecyclerViewItemClickSupport
            if (support == null) {
                support = RecyclerViewItemClickSupport(view)
            }
            return support
        }

        @JvmStatic
        fun removeFrom(view: RecyclerView): RecyclerViewItemClickSupport? {
            val support = view.getTag(R.id.item_click_support) as? RecyclerViewItemClickSupport
            if (support != null) {
                support.detach(view)
            }
            return support
        }
    }

}

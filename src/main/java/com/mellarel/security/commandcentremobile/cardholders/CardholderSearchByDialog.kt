/*
 * Shows a modal list of search-by options with single selection, tracking the choice both in the
 * item models and in the highlighted view holder. Clicking a row moves the selection, and only the
 * OK button passes the current choice, which may be null, to the delegate before dismissing. The
 * list height grows with the item count up to a cap based on screen height.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.FilterByViewHolder
import com.mellarel.security.commandcentremobile.common.RecyclerViewItemClickSupport

class CardholderSearchByDialog(
        context: Context,
        delegate: SearchByTypeSelected?,
        private val mSearchByItems: List<CardholderSearchByItem>,
        private var mSelectedItem: CardholderSearchByItem?
) : Dialog(context), RecyclerViewItemClickSupport.OnItemClickListener {

    /**
     * The holder currently drawn as selected. It is set while binding the selected item and on
     * each click, so that the next click can clear its highlight.
     */
    private var mPreviousSelectionViewHolder: FilterByViewHolder? = null
    private val mRecyclerView: RecyclerView

    init {

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_cardholder_search_by_options)

        mRecyclerView = findViewById(R.id.recyclerView)
        mRecyclerView.adapter = SearchByItemAdapter()
        mRecyclerView.layoutManager = GridLayoutManager(context, 1)
        RecyclerViewItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(this)

        findViewById<Button>(R.id.buttonOk).setOnClickListener {
            if (delegate != null) {
                // Passes the last clicked item, or the initial selection if no row was clicked.
                delegate.setSelectedSearchByType(mSelectedItem)
            }
            dismiss()
        }

        calculateRecyclerHeight()
    }

    override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {

        // Clears the old model flag first, so only one item reports itself as selected.
        mSelectedItem?.setIsSelected(false)
        val item = mSearchByItems[position]
        mSelectedItem = item
        item.setIsSelected(true)

        val filterByViewHolder = recyclerView.getChildViewHolder(v) as FilterByViewHolder
        mPreviousSelectionViewHolder?.let { previous ->

            if (previous != filterByViewHolder) {
                previous.setSelected(false)
            }
        }

        filterByViewHolder.setSelected(true)
        mPreviousSelectionViewHolder = filterByViewHolder
    }

    inner class SearchByItemAdapter : RecyclerView.Adapter<FilterByViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterByViewHolder {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_filterby, parent, false)
            return FilterByViewHolder(view)
        }

        override fun onBindViewHolder(holder: FilterByViewHolder, position: Int) {

            val item = mSearchByItems[position]
            holder.textView.text = item.displayName
            holder.setSelected(item.isSelected())

            // When a holder is bound to the selected item, for example after recycling, it becomes
            // the holder that the next click clears.
            if (item.isSelected()) {
                mPreviousSelectionViewHolder = holder
            }
        }

        override fun getItemCount(): Int {

            return mSearchByItems.size
        }

    }

    private fun calculateRecyclerHeight() {
        val displayMetrics = context.resources.displayMetrics
        // Worked example at density 2 and 1920 px screen height: the cap is 1920 - 400 = 1520 px.
        // Five items give 5 * 50 * 2 = 500 px, which is used as is, while 40 items give 4000 px
        // and are cut to 1520.
        val maxDialogHeight = displayMetrics.heightPixels - 200 * displayMetrics.density
        val listHeight = mSearchByItems.size * 50 * displayMetrics.density
        mRecyclerView.layoutParams.height = Math.min(listHeight, maxDialogHeight).toInt()
    }
}

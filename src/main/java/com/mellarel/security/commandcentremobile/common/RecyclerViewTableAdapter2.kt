/*
 * Adapts a sectioned, table-style data source (sections, rows and optional headers) to the flat
 * list of positions a RecyclerView works with. The nested section manager converts between flat
 * positions and IndexPath values; a section's header takes the section's first position and
 * appears as row -1. View types come from ViewHolderMetadata: getItemViewType records each
 * metadata under its number, and onCreateViewHolder and onBindViewHolder look it up again, with
 * type 0 kept for a built-in title header. Clicks and optional swipes are turned into IndexPaths
 * before they reach the caller's interfaces, and the notify helpers turn section or IndexPath
 * changes into flat-position notifications.
 */
package com.mellarel.security.commandcentremobile.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.R

/**
 * Creating the adapter is enough to wire it in, because it installs itself on the given
 * RecyclerView; the caller's interface is queried again on every count, type and position lookup.
 */
class RecyclerViewTableAdapter2(private val recyclerView: RecyclerView, private val recyclerInterface: RecyclerViewTableAdapterInterface, private val swipeInterface: RecyclerViewTableAdapterSwipeInterface? = null): RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    RecyclerViewItemClickSupport.OnItemClickListener {

    /**
     * All position arithmetic goes through this object, which keeps no copy of the counts, so its
     * answers change as soon as the interface reports different numbers.
     */
    private val sectionManager = SectionManager(recyclerInterface)

    companion object {
        private val TAG = "RecyclerViewTableAdapter2"
    }

    /**
     * Holder for the built-in header layout; the label view is looked up once, when the holder is
     * made.
     */
    class HeaderRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val label = itemView.findViewById<TextView>(R.id.labelTextView)
    }

    init {
        // A one-column GridLayoutManager lays the items out as a list, and getVisibleCells relies
        // on it being a LinearLayoutManager subclass.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 1)
        recyclerView.adapter = this
        RecyclerViewItemClickSupport.addTo(recyclerView).setOnItemClickListener(this)
        // Swipe handling is attached only when a swipe interface is given, and its allowed
        // directions are read once, here.
        swipeInterface?.let {
            ItemTouchHelper(RecyclerViewSwipeSupport2(this, it.allowedSwipeDirections())).attachToRecyclerView(recyclerView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The metadata must already be recorded for this viewType by getItemViewType, which
        // RecyclerView calls before it creates a holder; type 0 is always present as the built-in
        // header.
        val viewHolderMetadata = sectionManager.viewTypeMap[viewType] ?: throw FatalError("No ViewHolderMetadata for ViewType/Section $viewType")
        return viewHolderMetadata.create(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The view type is worked out again from the position, which also refreshes viewTypeMap
        // for it.
        val viewType = getItemViewType(position)
        val viewHolderMetadata = sectionManager.viewTypeMap[viewType] ?: throw FatalError("No ViewHolderMetadata for ViewType/Section $viewType")
        val indexPath = sectionManager.getIndexPathFromPosition(position) ?: throw FatalError("Couldn't get IndexPath for position $position")
        // bindPrivate casts the holder unchecked to the metadata's holder type, so the same
        // metadata must both create and bind a holder.
        viewHolderMetadata.bindPrivate(recyclerView, holder, indexPath)
    }

    override fun getItemCount(): Int {
        return sectionManager.getTotalNumberOfItems()
    }

    override fun getItemViewType(position: Int): Int {
        return sectionManager.getItemViewType(position)
    }

    override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
        val holder = recyclerView.getChildViewHolder(v)
        // Header positions reach didSelectRowAtIndexPath too, as row -1; positions that fall
        // outside every section are ignored.
        val indexPath = sectionManager.getIndexPathFromPosition(position) ?: return
        recyclerInterface.didSelectRowAtIndexPath(holder, indexPath)
    }

    fun invalidateSection(section: Int) {
        // Start and count are read from the interface at call time; for example, when section 0
        // has a header and 3 rows, section 1 starts at position 4.
        notifyItemRangeChanged(sectionManager.getStartPositionFromSection(section), sectionManager.numberOfItemsInSection(section))
    }

    fun removeSection(section: Int) {
        notifyItemRangeRemoved(sectionManager.getStartPositionFromSection(section), sectionManager.numberOfItemsInSection(section))
    }

    fun addSection(section: Int) {
        notifyItemRangeInserted(sectionManager.getStartPositionFromSection(section), sectionManager.numberOfItemsInSection(section))
    }

    fun invalidateItemAtIndexPath(indexPath: IndexPath) {
        // The position accounts for the section's header, which is row -1 when it exists.
        notifyItemChanged(sectionManager.getPositionFromIndexPath(indexPath))
    }

    fun removeItemAtIndexPath(indexPath: IndexPath) {
        notifyItemRemoved(sectionManager.getPositionFromIndexPath(indexPath))
    }

    fun insertItemAtIndexPath(indexPath: IndexPath) {
        notifyItemInserted(sectionManager.getPositionFromIndexPath(indexPath))
    }

    // Each position is measured within its own section, counting that section's header.
    fun moveItemAtIndexPath(fromIndexPath: IndexPath, toIndexPath: IndexPath) {
        // Both are flat adapter positions counted across all sections; for example, row 1 of
        // section 1 is position 5 when section 0 has a header and 3 rows and section 1 has none.
        val fromPosition = sectionManager.getPositionFromIndexPath(fromIndexPath)
        val toPosition = sectionManager.getPositionFromIndexPath(toIndexPath)
        notifyItemMoved(fromPosition, toPosition)
        // Rebinds the moved item at its destination so that its content matches its new IndexPath.
        notifyItemChanged(toPosition)
    }

    fun onSwipe(holder: RecyclerView.ViewHolder, dX: Float) {
        if (swipeInterface == null) { return }
        // A negative layout position means the holder is not laid out, so there is no row to map.
        if (holder.layoutPosition < 0) { return }
        val indexPath = sectionManager.getIndexPathFromPosition(holder.layoutPosition) ?: return
        val swipeView = swipeInterface.swipeViewForViewHolderAtIndexPath(holder, indexPath)
        // A null swipe view means this row does not move with the swipe.
        swipeView?.apply {
            translationX = dX
        }
    }

    fun onSwipedOut(holder: RecyclerView.ViewHolder, direction: Int) {
        if (swipeInterface != null) {
            val indexPath = sectionManager.getIndexPathFromPosition(holder.layoutPosition) ?: return
            swipeInterface.onViewHolderSwipedOut(holder, indexPath)
        }
        // Rebinds the swiped row once the caller has been told; when the position maps to no
        // IndexPath, the method returns before reaching this.
        notifyItemChanged(holder.adapterPosition)
    }

    fun getStartPositionForSection(section: Int) = sectionManager.getStartPositionFromSection(section)

    fun getIndexPathForPosition(position: Int) = sectionManager.getIndexPathFromPosition(position)

    fun invalidateSectionHeader(section: Int) {
        if (sectionManager.headerExistsForSection(section)) {
            // Row -1 maps to the header's own position, which is the first in the section.
            invalidateItemAtIndexPath(IndexPath(row= -1, section = section))
        }
    }

    fun getPositionForIndexPath(indexPath: IndexPath) = sectionManager.getPositionFromIndexPath(indexPath)

    fun getVisibleCells(): ArrayList<RecyclerView.ViewHolder?> {
        // The cast holds because init installs a GridLayoutManager; putting in a layout manager
        // that is not a LinearLayoutManager would make it throw.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        var firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

        if (firstVisiblePosition == RecyclerView.NO_POSITION || lastVisiblePosition == RecyclerView.NO_POSITION) {
            return arrayListOf()
        }

        val visibleCells: ArrayList<RecyclerView.ViewHolder?> = arrayListOf()
        // A position in the visible range whose view cannot be found is skipped, so the list can
        // be shorter than the range.
        while (firstVisiblePosition <= lastVisiblePosition) {
            val view = layoutManager.findViewByPosition(firstVisiblePosition)
            if (view != null) {
                visibleCells.add(recyclerView.getChildViewHolder(view))
            }
            firstVisiblePosition += 1
        }

        return visibleCells
    }

    fun headerViewForSection(section: Int): RecyclerView.ViewHolder? {
        // Returns null when the section has no header or when the header is not currently laid
        // out.
        if (!sectionManager.headerExistsForSection(section)) { return null }
        val layoutManager = recyclerView.layoutManager
        val headerView = layoutManager?.findViewByPosition(getPositionForIndexPath(IndexPath(row = -1, section = section)))
        return recyclerView.getChildViewHolder(headerView ?: return null)
    }

    /**
     * Each query walks the sections from 0 and asks the interface for row counts and header
     * existence, so every result costs a pass over the sections before it.
     */
    class SectionManager(private val recyclerInterface: RecyclerViewTableAdapterInterface) {
        /**
         * Key 0 holds the built-in title header, used when a section has a header because of its
         * height or title but headerViewForSection gives null; allocated view types start at 2, so
         * they never clash with it.
         */
        val viewTypeMap = mutableMapOf<Int, ViewHolderMetadata<*>>(
                0 to ViewHolderMetadata(
                        identifier = "recyclerViewTableAdapter.header",
                        create = {
                            parent -> LayoutInflater.from(parent.context).inflate(R.layout.recycler_table_adapter_header_viewholder, parent, false)
                                .let { HeaderRowViewHolder(it) }
                        },
                        bind = {
                            _: RecyclerView, holder: HeaderRowViewHolder, indexPath: IndexPath ->
                            holder.itemView.layoutParams.height = recyclerInterface.heightForHeaderInSection(indexPath.section)
                            holder.label.text = recyclerInterface.titleForHeaderInSection(indexPath.section)
                        }
                )
        )

        fun getTotalNumberOfItems(): Int {
            // Do this properly by summing over the sections.
            val numSections = recyclerInterface.numberOfSections()
            var totalNumItems = 0
            // Each section adds its rows, plus one when it has a header.
            for (section in 0 until numSections) {
                totalNumItems += if (headerExistsForSection(section)) 1 else 0
                totalNumItems += recyclerInterface.numberOfRowsInSection(section)
            }

            return totalNumItems
        }

        fun getIndexPathFromPosition(position: Int): IndexPath? {
            // Insert the header at the start of the section, and shift the section rows by 1 by adding one to it.
            val numSections = recyclerInterface.numberOfSections()
            if (numSections > 0) {
                var prevSectionEndPosition = 0
                for (section in 0 until numSections) {
                    val headerExists = headerExistsForSection(section)
                    val sectionRows = recyclerInterface.numberOfRowsInSection(section) + (if (headerExists) 1 else 0)
                    // Each section covers positions from its start up to start + rows + header,
                    // end excluded; for example, section 0 with a header and 3 rows covers 0 to 3,
                    // so position 0 gives row -1 and position 2 gives row 1.
                    if (position >= prevSectionEndPosition && position < prevSectionEndPosition + sectionRows) {
                        val effectiveRow = if (headerExists) position - 1 else position
                        return IndexPath(effectiveRow - prevSectionEndPosition, section)
                    }
                    prevSectionEndPosition += sectionRows
                }
                return null
            }
            return null
        }

        fun getPositionFromIndexPath(indexPath: IndexPath): Int {
            // The IndexPath actually excludes the header, since it is provided by the interface methods. The array position will include a header for the section.
            var prevSectionEndPosition = 0

            // A header slot is added for every section up to and including the target, but rows
            // only for earlier sections, so row -1 lands on the target's header: row -1 of a
            // section 0 that has a header gives 1 + -1 = 0. A negative section skips the loop and
            // returns the row itself.
            if (indexPath.section >= 0) {
                for (section in 0..indexPath.section) {
                    val headerExists = headerExistsForSection(section)
                    val sectionRows = recyclerInterface.numberOfRowsInSection(section)
                    prevSectionEndPosition += if (headerExists) 1 else 0

                    if (section != indexPath.section) {
                        prevSectionEndPosition += sectionRows
                    }
                }
            }

            return prevSectionEndPosition + indexPath.row
        }

        fun getViewIdentifier(position: Int): String {
            val indexPath = getIndexPathFromPosition(position) ?: return ""
            if (indexPath.row == -1) { return "recyclerViewTableAdapter.header" }
            return recyclerInterface.viewHolderForRowAtIndexPath(indexPath).identifier
        }

        fun getItemViewType(position: Int): Int {
            // A position with no IndexPath falls back to type 0.
            val indexPath = getIndexPathFromPosition(position)?: return 0
            if (indexPath.row == -1) {
                // A header without its own metadata uses type 0, the built-in title header.
                val meta = recyclerInterface.headerViewForSection(indexPath.section) ?: return 0
                // Recording the metadata here is what lets onCreateViewHolder find it by type
                // later.
                viewTypeMap[meta.viewType] = meta
                return meta.viewType
            } else {
                val meta = recyclerInterface.viewHolderForRowAtIndexPath(indexPath)
                viewTypeMap[meta.viewType] = meta
                return meta.viewType
            }
        }

        fun getStartPositionFromSection(section: Int): Int {
            // Insert the header at the start of the section, and shift the section rows by 1 by adding one to it.
            if (section > 0) {
                var prevSectionEndPosition = 0
                for (existingSection in 0 until section) {
                    val headerExists = headerExistsForSection(existingSection)
                    val sectionRows = recyclerInterface.numberOfRowsInSection(existingSection) + (if (headerExists) 1 else 0)
                    prevSectionEndPosition += sectionRows
                }
                return prevSectionEndPosition
            } else {
                return 0
            }
        }

        /** The section's rows, plus its header when it has one. */
        fun numberOfItemsInSection(section: Int) = recyclerInterface.numberOfRowsInSection(section) + (if (headerExistsForSection(section)) 1 else 0)

        fun headerExistsForSection(section: Int): Boolean {
            // With the default height and headerViewForSection methods, this is true exactly when
            // the section's title is non-empty.
            return recyclerInterface.heightForHeaderInSection(section) != 0 || recyclerInterface.headerViewForSection(section) != null
        }

    }

    /**
     * Pairs a holder factory with a binder for one kind of item, typed so that bind receives the
     * kind of holder create produced.
     */
    class ViewHolderMetadata<TViewHolder: RecyclerView.ViewHolder>(
        val identifier: String,
        val create: (ViewGroup) -> TViewHolder,
        val bind: (recyclerView: RecyclerView, holder: TViewHolder, indexPath: IndexPath) -> Unit
    ) {
        companion object {
            /**
             * Shared by every instance in the process, so one identifier maps to one view type
             * across all adapters.
             */
            private var viewIdentifierTypes = mutableMapOf<String, Int>()
            private var viewTypeAllocator = 1
        }

        /**
         * Looked up or allocated when the instance is built; the counter is bumped before use, so
         * the first new identifier gets 2 and the next 3, and a repeated identifier reuses its
         * number.
         */
        val viewType = viewIdentifierTypes[identifier] ?: run {
            viewTypeAllocator += 1
            viewIdentifierTypes[identifier] = viewTypeAllocator
            viewTypeAllocator
        }

        internal fun bindPrivate(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
            @Suppress("UNCHECKED_CAST")
            bind(recyclerView, holder as TViewHolder, indexPath)
        }
    }

    /**
     * Only the count methods, the row metadata and selection have no default; with the defaults,
     * no section has a header.
     */
    interface RecyclerViewTableAdapterInterface {
        fun numberOfSections(): Int
        fun numberOfRowsInSection(section: Int): Int
        fun heightForHeaderInSection(section: Int): Int {
            // The default height is non-zero only when a title exists, which is what makes the
            // built-in header appear; the built-in header writes this value to its layout height.
            val titleHeightDefault = if (titleForHeaderInSection(section).isNullOrEmpty()) { 0 } else { -2 }
            return titleHeightDefault
        }
        fun titleForHeaderInSection(section: Int): String? { return null }
        fun headerViewForSection(section: Int): ViewHolderMetadata<*>? { return null }
        fun viewHolderForRowAtIndexPath(indexPath: IndexPath): ViewHolderMetadata<*>
        fun didSelectRowAtIndexPath(holder: RecyclerView.ViewHolder, indexPath: IndexPath)
    }

    /**
     * Callbacks receive IndexPaths from the same position mapping as row selection, so a swiped
     * header would arrive as row -1.
     */
    interface RecyclerViewTableAdapterSwipeInterface {
        /**
         * Return null to not support swipe. Uses IndexPaths from the RecyclerViewTableAdapterInterface numberOfRowsInSection etc
         */
        fun swipeViewForViewHolderAtIndexPath(holder: RecyclerView.ViewHolder, indexPath: IndexPath): View?
        fun allowedSwipeDirections(): Int // Like ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
        fun onViewHolderSwipedOut(holder: RecyclerView.ViewHolder, indexPath: IndexPath)
    }
}

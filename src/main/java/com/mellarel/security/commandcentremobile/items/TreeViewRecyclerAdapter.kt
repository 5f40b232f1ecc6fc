/*
 * Shows a tree of TreeNode values as a flat, indented RecyclerView list with expand/collapse
 * arrows and selection icons. The constructor and both click listeners fill listData the same way:
 * each child of the root adds its flattenElements() result in order, and the root itself is never
 * a row. Rows bind from listData by position. A tap toggles a node's isExpanded or isSelected,
 * climbs parent links to the root, rebuilds listData from scratch and calls notifyDataSetChanged.
 * Listeners find their node by the position they were bound with.
 */
package com.mellarel.security.commandcentremobile.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.TreeNode

class TreeViewRecyclerAdapter(
    rootNode: TreeNode
) : RecyclerView.Adapter<TreeViewRecyclerAdapter.ViewHolder>() {

    /**
     * Holds the expander's layout padding from the first bound row, where -1 means it has not been
     * read yet. Every row indents from this base rather than from its own current padding, which
     * an earlier bind may already have changed.
     */
    private var mInitialLeftPad = -1 // to be initialized on first item accessed
    var rootNode: TreeNode = rootNode
        private set
    var listData: ArrayList<TreeNode> = arrayListOf()
        private set

    init {
        for (childNode in rootNode.children) {
            listData.addAll(childNode.flattenElements())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.division_itemview,
                parent,
                false
        )

        val viewHolder = ViewHolder(view)
        view.tag = viewHolder
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]

        if (mInitialLeftPad == -1) {
            mInitialLeftPad = holder.expandCollapse.paddingLeft
        }

        val levelDepth = item.levelDepth()
        // Depth 1 gets the base padding and each deeper level adds 75 px. For example, with a base
        // of 16 px a node at depth 3 is padded 16 + 75 × 2 = 166 px.
        val leftPaddingInPx = mInitialLeftPad + LEVEL_INDENT * (levelDepth - 1)
        holder.expandCollapse.setPaddingRelative(
                leftPaddingInPx,
                holder.expandCollapse.paddingTop,
                holder.expandCollapse.paddingEnd,
                holder.expandCollapse.paddingBottom
        )

        holder.text.text = item.value

        // A leaf's expander is INVISIBLE rather than GONE, so it still takes its space in the
        // layout.
        if (item.hasChildren()) {
            holder.expandCollapse.visibility = View.VISIBLE
            holder.expandCollapse.setImageResource(
                    if (!item.isExpanded) R.drawable.ic_expander_collapsed else R.drawable.ic_expander_expanded
            )
        } else {
            holder.expandCollapse.setImageResource(R.drawable.ic_expander_expanded)
            holder.expandCollapse.visibility = View.INVISIBLE
        }

        // Implicit selection through a parent takes precedence over the node's own flag, then
        // explicit selection; otherwise the empty icon is shown.
        holder.checkbox.setImageResource(
            when {
                item.isParentSelected -> R.drawable.ic_implicit_selection
                item.isSelected -> R.drawable.ic_orange_check
                else -> R.drawable.ic_no_selection
        })

        // New listeners are attached on every bind because a recycled holder now shows a different
        // position. The checkbox, the text and the whole row all toggle selection.
        holder.expandCollapse.setOnClickListener(this.ExpandCollapseClickListener(this, position))
        holder.checkbox.setOnClickListener(this.SelectClickListener(this, position))
        holder.text.setOnClickListener(this.SelectClickListener(this, position))
        holder.layout.setOnClickListener(this.SelectClickListener(this, position))
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    /**
     * Ids are just positions, so they change meaning whenever listData is rebuilt.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.divisions_textview)
        val checkbox: ImageView = itemView.findViewById(R.id.divisions_checkbox)
        val expandCollapse: ImageView = itemView.findViewById(R.id.divisions_expander)
        val layout: RelativeLayout = itemView.findViewById(R.id.divisions_layout)
    }

    /**
     * Toggles a node's selection unless its direct parent is selected, then rebuilds the flattened
     * list from the top of the tree.
     */
    private inner class SelectClickListener(
            private val mAdapter: TreeViewRecyclerAdapter,
            private val mPosition: Int
    ): View.OnClickListener {

        override fun onClick(v: View) {
            val node = listData[mPosition]

            // Only the immediate parent's isSelected is checked here.
            node.parent?.let {
                if (it.isSelected) {
                    // Don't allow the user to deselect things which have already been implicitly
                    // selected by their parent
                    return
                }
            }

            node.isSelected = !node.isSelected
            // nodeHierarchicallySelected receives the state after the flip.
            node.nodeHierarchicallySelected(node.isSelected)

            // Jump to the top of the tree so we can flatten it all as the state has changed on >= 1 node
            listData = arrayListOf()
            // The climb starts at the parent, so for a node directly under the root the loop ends
            // at once. The tapped node must have a parent, which holds because listData never
            // contains the root.
            var topOfTree: TreeNode = node.parent!!
            while (!topOfTree.isRoot) {
                topOfTree = topOfTree.parent!!
            }
            rootNode = topOfTree

            for (childNode in rootNode.children) {
                listData.addAll(childNode.flattenElements())
            }

            mAdapter.notifyDataSetChanged()
        }
    }

    private inner class ExpandCollapseClickListener(
            private val mAdapter: TreeViewRecyclerAdapter,
            private val mPosition: Int
    ): View.OnClickListener {

        override fun onClick(v: View) {
            val node = listData[mPosition]
            // Flips expansion, then calls refreshFlattenElements before the whole list is rebuilt
            // below.
            node.isExpanded = !listData[mPosition].isExpanded
            // Jump to the top of the tree so we can flatten it all as expansions mean that
            // the children of possibly multiple nodes have changed
            node.refreshFlattenElements()

            listData = arrayListOf()
            var topOfTree: TreeNode = node.parent!!
            while (!topOfTree.isRoot) {
                topOfTree = topOfTree.parent!!
            }
            rootNode = topOfTree

            for (childNode in rootNode.children) {
                listData.addAll(childNode.flattenElements())
            }

            mAdapter.notifyDataSetChanged()
        }
    }

    companion object {
        // Extra left padding in pixels for each level of depth in the tree
        private const val LEVEL_INDENT = 75
    }
}

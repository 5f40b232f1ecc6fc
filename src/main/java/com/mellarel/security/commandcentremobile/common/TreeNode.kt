/*
 * Models a tree of string values whose children stay sorted by value, and flattens it into a list
 * in display order that includes only the children of expanded nodes. addChild sets the child's
 * parent and re-sorts; flattenElements builds the list and caches it on each node it visits. The
 * caches are not cleared when children are added or isExpanded changes, so callers must then call
 * refreshFlattenElements.
 */
package com.mellarel.security.commandcentremobile.common

import java.util.Collections

@Suppress("unused")
public class TreeNode(value: String, itemReference: String?) :
    Comparable<TreeNode> {
    var isExpanded = false
    var isSelected = false

    val itemReference: String?
    private var mFlattenedTreeCache: ArrayList<TreeNode>? = null

    val value: String
    val children: ArrayList<TreeNode>

    var parent: TreeNode? = null
        private set

    val isRoot: Boolean
        get() = parent == null

    val isParentSelected: Boolean
        get() = parent?.isSelected ?: false

    override fun compareTo(other: TreeNode): Int {
        return value.compareTo(other.value)
    }

    init {
        children = ArrayList()
        this.value = value
        this.itemReference = itemReference
    }

    fun addChild(newChild: TreeNode) {
        newChild.parent = this
        children.add(newChild)
        // Re-sorts on every add using compareTo, so siblings stay ordered by value; equal values
        // are kept side by side.
        Collections.sort(children)
    }

    /**
     * Counts visible descendants only: zero unless this node is expanded, and a child's own
     * children count only if that child is expanded too.
     */
    private fun descendantCount(): Int {
        var count = 0
        for (child in children) {
            if (isExpanded) {
                count++
                if (child.children.size > 0) {
                    count += child.descendantCount()
                }
            }
        }
        return count
    }

    fun levelDepth(): Int {
        if (parent != null) {
            // Depth counts hops to the root: a root's grandchild returns 2.
            return parent!!.levelDepth() + 1
        }
        return 0
    }

    fun flattenElements(): ArrayList<TreeNode> {
        return flattenElementsWithCacheRefresh(false)
    }

    private fun flattenElementsWithCacheRefresh(refresh: Boolean): ArrayList<TreeNode> {
        if (mFlattenedTreeCache != null && !refresh) {
            // Returns the shared cached list, so changes a caller makes to it change the cache.
            return mFlattenedTreeCache as ArrayList<TreeNode>
        }
        val output = ArrayList<TreeNode>(this.descendantCount())
        output.add(this)
        if (isExpanded) {
            for (child in children) {
                val childElements: ArrayList<TreeNode> =
                    child.flattenElementsWithCacheRefresh(refresh)
                output.addAll(childElements)
            }
        }
        mFlattenedTreeCache = output
        return output
    }

    fun hasChildren(): Boolean {
        return children.size > 0
    }

    fun nodeHierarchicallySelected(selected: Boolean) {
        isSelected = selected
        for (child in children) {
            child.nodeHierarchicallySelected(selected)
        }
    }

    fun refreshFlattenElements() {
        val parent: TreeNode? = parent
        // Climbs to the root, which then rebuilds the caches of every node reached through
        // expanded nodes.
        parent?.refreshFlattenElements() ?: flattenElementsWithCacheRefresh(true)
    }
}

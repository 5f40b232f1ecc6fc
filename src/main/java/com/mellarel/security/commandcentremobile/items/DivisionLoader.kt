package com.mellarel.security.commandcentremobile.items

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.TreeNode
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.services.Session

import java.net.URL

import org.json.JSONException

import rx.Observable

/**
 * Builds a tree of divisions from a loaded map and works out which divisions are selected from a
 * list of division references.
 */
class DivisionLoader {

    private val mSession: Session
    var divisionsLookup: MutableMap<String, Division>? = null
        private set
    var rootNode: TreeNode? = null
        private set
    private var mSelectedDivisionRefs: ArrayList<Link> = arrayListOf()

    val selectedDivisions: List<Division>
        get() {
            // Throws until loadDivisions has emitted at least once, because rootNode stays null
            // until then.
            val rootNode = this.rootNode ?: throw FatalError("Can't access selectedDivisions before LoadDivisions completes successfully")
            return selectedDivisionsFromNode(rootNode)
        }

    init {

        mSession = ServiceLocator.session
    }

    fun loadDivisions(url: URL): Observable<Map<String, Division>> {
        try {

            //load the divisions
            val observable = mSession.loadDivisionsWithURL(url)
            // The tree is rebuilt before subscribers get each emitted map, so rootNode and
            // divisionsLookup are replaced on every emission.
            return observable.doOnNext({ allDivisions ->
                /**
                 * construct a tree node of divisions and assign to rootNode
                 */
                val rootNode = TreeNode("HiddenRootNode", null)
                divisionsLookup = allDivisions.toMutableMap()
                this.rootNode = rootNode

                for (divisionHref in allDivisions.keys) {
                    // Returning here leaves the whole callback, so any later keys in this emission
                    // are not added to the tree.
                    val division = allDivisions[divisionHref] ?: return@doOnNext
                    //if division parent doesn't exist in allAlarmsDivisions build the division tree node and attach it to the rootNode
                    if (division.getParent() == null || !allDivisions.containsKey(division.getParent().toString())) {
                        nodeForDivision(division, rootNode)
                    }//otherwise the division will be taken care of by it's parent division
                }

                //expand the first level of the tree
                rootNode.isExpanded = true
                rootNode.children.forEach { it.isExpanded = true }

                //now that we populated the data we can refresh the table view
                //reload data down the line
            })
        }catch (e: JSONException) {
            // A JSONException thrown while starting the load is returned as an error Observable
            // instead of being thrown to the caller.
            val observable = Observable.error<Map<String, Division>>(e)
            return observable
        }

    }

    fun setSelectedDivisionsRefs(selectedDivisionsRefs: ArrayList<Link>) {
        // The list is stored, not copied. It must be set before loadDivisions for selection to
        // apply to the built tree.
        mSelectedDivisionRefs = selectedDivisionsRefs
    }

    private fun nodeForDivision(division: Division, parentNode: TreeNode): Boolean {
        val name = division.name ?: throw FatalError("nodeForDivision called on division with no name")
        val divisionsLookup = this.divisionsLookup ?: throw FatalError("Can't call nodeForDivision when divisionsLookup is not yet assigned")
        val node = TreeNode(name, division.href.toString())
        parentNode.addChild(node)

        // A node is selected if its parent is selected or its division is directly selected.
        // Returns true if this node or any of its descendants is selected.
        val isEnabled = parentNode.isSelected || mSelectedDivisionRefs.contains(division.href)
        node.isSelected = isEnabled

        // `or` is not short-circuiting, so every child subtree is built even after one reports a
        // selection.
        val contains = division.childrenRefs.asSequence().mapNotNull { divisionsLookup[it.toString()] }
                                                         .fold(false) { acc, division -> acc or nodeForDivision(division, node)}
        // Only an unselected node with a selected descendant is expanded, so that the selection
        // can be seen. A selected node's whole subtree is already selected.
        node.isExpanded = contains && !isEnabled
        return isEnabled || contains
    }

    private fun selectedDivisionsFromNode(node: TreeNode): List<Division> {
        //divisionsLookup is a lookup table of all divisions from allAlarmsDivisions using reference as keys
        val divisionsLookup = this.divisionsLookup ?: throw FatalError("Can't call selectedDivisionsFromNode when divisionsLookup is not yet assigned")
        val parent = node.parent
        // Returns only the topmost selected nodes. For example, if A and its child B are both
        // selected, only A is returned. The hidden root has no parent, so it is never returned.
        if(node.isSelected && parent != null) {
            if (!parent.isSelected) {//If the node is selected and its parent is not don't go any deeper
                val division = divisionsLookup[node.itemReference]
                if (division != null) {
                    return listOf(division)
                }
            }
        }
        return node.children.flatMap { selectedDivisionsFromNode(it) }
    }
}

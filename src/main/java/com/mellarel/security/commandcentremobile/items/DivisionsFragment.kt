/*
 * Shows the division tree in a RecyclerView and hands loading and selection to a DivisionLoader it
 * owns. Callers set the selected division refs, subscribe to loadDivisions and then call
 * reloadView. The loader reads those refs while it builds the tree during the load, so refs set
 * after the observable emits do not change the tree already built.
 */
package com.mellarel.security.commandcentremobile.items

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.TreeNode

import java.net.URL

import rx.Observable

class DivisionsFragment : Fragment() {

    private lateinit var mRecyclerView: RecyclerView

    private var mTreeAdapter: TreeViewRecyclerAdapter? = null

    private val mDivisionLoader = DivisionLoader()

    /**
     * Throws FatalError if read before the loadDivisions observable has emitted, because the
     * loader has no root node until then.
     */
    val selectedDivisions: List<Division>
        get() = mDivisionLoader.selectedDivisions

    val divisionsLookup: Map<String, Division>?
        get() = mDivisionLoader.divisionsLookup

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_divisions, container, false) ?: return null

        mRecyclerView = view.findViewById<View>(R.id.recyclerView) as RecyclerView
        return view
    }

    fun setSelectedDivisionsRefs(selectedDivisionsRefs: ArrayList<Link>) =
            mDivisionLoader.setSelectedDivisionsRefs(selectedDivisionsRefs)

    fun loadDivisions(url: URL): Observable<Map<String, Division>> = mDivisionLoader.loadDivisions(url)

    fun reloadView() {

        // Returns without touching the view until a load has emitted. mRecyclerView is lateinit,
        // so onCreateView must also have run first.
        val rootNode: TreeNode = mDivisionLoader.rootNode ?: return
        mTreeAdapter = TreeViewRecyclerAdapter(rootNode)
        // A one-column grid, so the tree rows stack like a list.
        mRecyclerView.layoutManager = GridLayoutManager(activity, 1)
        mRecyclerView.adapter = mTreeAdapter
    }
}

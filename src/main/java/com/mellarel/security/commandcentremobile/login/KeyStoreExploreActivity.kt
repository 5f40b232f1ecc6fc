/*
 * Lists the local key store's proxy entries in a one-section table and deletes an entry when its
 * row is swiped out. The activity acts as data source and swipe handler for
 * RecyclerViewTableAdapter through its two interfaces. The adapter asks for the section and row
 * counts, view holders, bindings and swipe views through these callbacks. All of them read the
 * shared mKeyStoreEntries snapshot, which is reloaded from LocalKeyStore after each delete.
 */
package com.mellarel.security.commandcentremobile.login

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.LocalKeyStore
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter

class KeyStoreExploreActivity : AppCompatActivity(),
        RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface,
        RecyclerViewTableAdapter.RecyclerViewTableAdapterSwipeInterface {

    private lateinit var mTableViewAdapter: RecyclerViewTableAdapter
    /**
     * Row indexes in section 0 map straight onto this list, so it must be rebuilt whenever the
     * store changes.
     */
    private val mKeyStoreEntries: ArrayList<LocalKeyStore.ProxyKeyStoreEntry> = ArrayList()

    class KeyStoreExploreItemViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        private val mAliasTextView: TextView = rootView.findViewById(R.id.aliasTextView)
        private val mEntryTypeTextView: TextView = rootView.findViewById(R.id.entryTypeTextView)
        private val mDescriptionTextView: TextView = rootView.findViewById(R.id.descriptionTextView)
        val swipeableView: View = rootView.findViewById(R.id.keystoreItemSwipeable)

        // Copies the entry's alias, type and description into the row's three text views.
        fun setEntry(entry: LocalKeyStore.ProxyKeyStoreEntry) {

            mAliasTextView.text = entry.Alias
            mEntryTypeTextView.text = entry.EntryType
            mDescriptionTextView.text = entry.Description

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keystore_explore)

        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        mTableViewAdapter = RecyclerViewTableAdapter(recyclerView, this, this)
        recyclerView.adapter = mTableViewAdapter

        mKeyStoreEntries.addAll(LocalKeyStore.getProxyEntries())
    }

    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {
        // Registers one holder type for section 0, which is the only section that
        // numberOfSectionsInRecyclerView reports.
        adapter.registerViewHolderForSection(R.layout.viewholder_keystore_explore_item,
                { view: View -> KeyStoreExploreItemViewHolder(view) }, 0)
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        val keyStoreItemViewHolder = holder as KeyStoreExploreItemViewHolder
        // A recycled holder may keep the offset from an earlier swipe, so the offset is cleared
        // before a new entry is shown.
        keyStoreItemViewHolder.swipeableView.translationX = 0f
        keyStoreItemViewHolder.setEntry(mKeyStoreEntries[indexPath.row])
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return 1
    }

    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        return
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        return mKeyStoreEntries.size
    }

    override fun swipeViewForViewHolderAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath): View? {
        return (holder as KeyStoreExploreItemViewHolder).swipeableView
    }

    override fun onViewHolderSwipedOut(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        // Deletes the entry by alias, then rereads the whole store rather than removing a single
        // index. For example, swiping row 2 of 5 leaves 4 entries, which are reread and redrawn.
        LocalKeyStore.deleteEntry(mKeyStoreEntries[indexPath.row].Alias)

        mKeyStoreEntries.clear()
        mKeyStoreEntries.addAll(LocalKeyStore.getProxyEntries())

        mTableViewAdapter.notifyDataSetChanged()
    }

    override fun allowedSwipeDirections(recyclerView: RecyclerView): Int {
        // Allows swipes only toward the start or left edge.
        return ItemTouchHelper.START or ItemTouchHelper.LEFT
    }

}

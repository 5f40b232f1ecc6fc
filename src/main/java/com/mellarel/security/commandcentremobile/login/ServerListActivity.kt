/*
 * Shows the shared server list as a one-section table and lets the user pick, inspect or add a
 * server. The table adapter calls back into this activity for the section count, the row count and
 * the binding of each row, and every row reads from ServerList.instance. Tapping a row sets
 * selectedIndex, which also saves the list, and then closes the screen. onResume refreshes the
 * table so that changes made on other screens show up.
 */
package com.mellarel.security.commandcentremobile.login

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter.IndexPath
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.mainMenu.DiagnosticsActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ServerListActivity : CenterTitleActivity(), RecyclerViewTableAdapterInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_list)

        findViewById<FloatingActionButton>(R.id.serverlist_add_server_FAB).setOnClickListener {
            val addServerActivity = Intent(this, AddServerActivity::class.java)
            // True when any stored server has the same key store alias as the demo host.
            val demoSiteAdded = mServerList.servers.any { DemoSiteHost.keyStoreAlias == it.keyStoreAlias }

            // Pass along a flag that indicates that a demo server is already added
            if (demoSiteAdded) {
                addServerActivity.putExtra("AddServerActivity.DEMO_SERVER_EXISTS", true)
            }

            startActivity(addServerActivity)
        }

        val recyclerview : RecyclerView = findViewById(R.id.serverlist_recyclerview)
        // The adapter needs the RecyclerView from the layout set above, and onResume relies on
        // this lateinit field having been assigned here.
        mTableAdapter = RecyclerViewTableAdapter(recyclerview, this)
    }

    private lateinit var mTableAdapter: RecyclerViewTableAdapter
    /**
     * This is the shared singleton, so edits that other activities save are seen here once the
     * table is refreshed.
     */
    private val mServerList = ServerList.instance

    override fun onResume() {
        super.onResume()
        // Rebinds every row so that added or removed servers and a changed selection appear.
        mTableAdapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.serverlist_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()

            R.id.serverlist_diagnostics_button -> startActivity(Intent(this, DiagnosticsActivity::class.java))
        }
        // Returns true for every item, including ones not matched above.
        return true
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return 1
    }

    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {
        // Uses section 0 only, matching the single section reported above.
        adapter.registerViewHolderForSection(R.layout.viewholder_server, { ServerViewHolder(it) }, 0)
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        return mServerList.servers.size
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        val serverHolder = holder as ServerViewHolder
        val row = indexPath.row
        setupServer(serverHolder, mServerList.servers[row].name, row)
    }

    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        val row = indexPath.row
        // The setter throws FatalError for an out-of-range row and writes the list to file before
        // finish runs.
        mServerList.selectedIndex = row

        finish()
    }

    private fun setupServer(holder: ServerViewHolder, name: String, row: Int) {
        holder.setName(name)
        // Only the row equal to selectedIndex gets the checkmark.
        holder.setCurrentServerCheckmark(row == mServerList.selectedIndex)
        holder.infoButton.setOnClickListener {
            val nextScreen = Intent(this, ServerDetailsActivity::class.java)
            // The server is passed as a JSON string. The row is captured when the row is bound, so
            // the server is looked up by that position when the button is tapped.
            nextScreen.putExtra("focusedServer", mServerList.servers[row].toJson().toString())
            startActivity(nextScreen)
        }
    }
}

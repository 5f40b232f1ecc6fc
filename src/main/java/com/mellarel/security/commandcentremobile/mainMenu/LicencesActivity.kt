package com.mellarel.security.commandcentremobile.mainMenu

import android.os.Bundle
import android.view.MenuItem
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.Util

/**
 * Lists the open source libraries the app uses and their licences. Started from the Diagnostics screen.
 */
class LicencesActivity : CenterTitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licences)
        setTitle(R.string.diagnostics_open_source_licences)
        Util.setDisplayHomeAsUpEnabled(true, this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

package com.mellarel.security.commandcentremobile.mainMenu

import android.os.Bundle
import android.view.MenuItem
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.Util

/**
 * A screen of fixed text under a title, with an up arrow that closes it. Started from the
 * Diagnostics screen.
 */
abstract class TextScreenActivity(private val layout: Int, private val titleId: Int) : CenterTitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
        setTitle(titleId)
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

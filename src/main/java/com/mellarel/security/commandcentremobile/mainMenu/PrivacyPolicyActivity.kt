package com.mellarel.security.commandcentremobile.mainMenu

import android.os.Bundle
import android.view.MenuItem
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.Util

/**
 * Shows the privacy policy text. Started from the Diagnostics screen.
 */
class PrivacyPolicyActivity : CenterTitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        setTitle(R.string.diagnostics_privacy_policy)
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

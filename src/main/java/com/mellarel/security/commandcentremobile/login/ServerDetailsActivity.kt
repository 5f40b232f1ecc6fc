package com.mellarel.security.commandcentremobile.login

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import com.mellarel.security.commandcentremobile.PopupDialog
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.Util

import java.net.URI
import java.net.URISyntaxException

class ServerDetailsActivity : CenterTitleActivity() {
    private val mServerList = ServerList.instance

    private lateinit var mServer: Server
    private lateinit var mServerNameTextBox: EditText

    private lateinit var mServerConnectionDetailsView: ServerConnectionDetailsView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_details)
        Util.setDisplayHomeAsUpEnabled(true, this)

        val serverJson = intent.getStringExtra("focusedServer")
        // The screen cannot work without the server passed in the "focusedServer" extra, so a
        // missing or unparseable value fails here instead of leaving the fields blank.
        mServer = Server.fromJsonString(serverJson)!!

        mServerNameTextBox = findViewById(R.id.serverdetails_server_name_textbox)

        val connDetailsView = findViewById<View>(R.id.severdetails_connection_details)
        this.mServerConnectionDetailsView =
            ServerConnectionDetailsView(this, connDetailsView, mServer, false)

        mServerNameTextBox.setText(mServer.name)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.serverdetails_menu, menu)
        return true
    }

    fun onDeleteServerButtonClicked(view: View) {
        val dialog = PopupDialog(this, R.style.AppTheme_Light_Dialog)
        dialog.setTitle(getString(R.string.server_details_delete_title))
        dialog.setMessage(getString(R.string.server_details_delete_message, mServer.name))
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { di, _ ->
            di.dismiss()
        }
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(R.string.server_details_delete_button)
        ) { di, _ ->
            di.dismiss()
            // The dialog is dismissed before the removal and finish() so no dialog is left showing
            // when the activity closes.
            mServerList.removeServer(mServer)
            finish()
        }
        dialog.show()
    }

    // Saves any details the user has entered. Called when the user hits the save button from this
    // activity.
    private fun saveServerDetails() {
        var hasServerListChanged = false

        // Find the equivalent item in the actual server list, so that we can alter it.
        val thisServerIndex = mServerList.findServerIndex(mServer)
        // Edits go to the list's own entry, not to mServer, which was built from the intent's JSON
        // string and is a separate object.
        val serverToAlter = mServerList.servers[thisServerIndex]

        // Save any name changes made.
        val name: String? = userInputItemNameToSave(mServerNameTextBox.text.toString(), 32)
        if (name != null && serverToAlter.name != name) {
            serverToAlter.name = name
            hasServerListChanged = true
        }

        // Save any connection details changes made.
        if (serverToAlter.connectionType != mServerConnectionDetailsView.connectionType) {
            serverToAlter.connectionType = mServerConnectionDetailsView.connectionType
            hasServerListChanged = true
        }

        // This tests the type just copied from the view, so only the address fields for the chosen
        // connection type are saved.
        if (serverToAlter.connectionType == ServerConnectionType.DIRECT_CONNECTION) {
            val address = userInputItemNameToSave(mServerConnectionDetailsView.address, 255)
            if (address != null) {
                try {
                    // Comparing URI objects rather than strings means a difference only in the
                    // case of the scheme or host is not treated as a change.
                    val uriFromDB = URI(serverToAlter.serverAddress)
                    val uriUserInput = URI(ServerUrlPair.parse(address).baseUrl)
                    if (uriFromDB != uriUserInput) {
                        serverToAlter.serverAddress = uriUserInput.toString()
                        hasServerListChanged = true
                    }
                } catch (e: URISyntaxException) {
                    // Malformed URL, so don't save.
                }
            }
        } else {
            // The cloud region is saved even when the region is CUSTOM and the custom URL below
            // turns out to be unusable.
            if (serverToAlter.cloudRegion != mServerConnectionDetailsView.cloudRegion) {
                serverToAlter.cloudRegion = mServerConnectionDetailsView.cloudRegion
                hasServerListChanged = true
            }

            if (mServerConnectionDetailsView.cloudRegion == CloudRegion.CUSTOM) {
                val customCloudUrl = userInputItemNameToSave(mServerConnectionDetailsView.customCloudUrl, 255)
                if (customCloudUrl != null) {
                    try {
                        // When no custom URL is stored this is null, which never equals the parsed
                        // input, so the first valid entry is always saved.
                        val customCloudUrlFromDB = if (serverToAlter.customCloudUrl != null) URI(serverToAlter.customCloudUrl!!)
                            else null as URI?
                        val customCloudUrlFromUserInput = URI(ServerUrlPair.parse(customCloudUrl, true).baseUrl)
                        if (customCloudUrlFromDB != customCloudUrlFromUserInput) {
                            serverToAlter.customCloudUrl = customCloudUrlFromUserInput.toString()
                            hasServerListChanged = true
                        }
                    } catch (e: URISyntaxException) {
                        // Malformed URL, so don't save.
                    }
                }
            }
        }

        // The list is written out only when at least one field really differs.
        if (hasServerListChanged) {
            mServerList.save()
        }
    }

    // Gets text which a user has entered into a field, and prepares it to be saved after user exits
    // this activity. The text is trimmed and if it is longer than maxLength then it is truncated.
    // Returns null if the text is null or empty after trimming.
    private fun userInputItemNameToSave(text: String?, maxLength: Int): String? {
        if (text == null) {
            return null
        }
        val trimmed = text.trim()
        return when {
            trimmed.isEmpty() -> // Don't save empty text.
                null
            // For example, "  abc  " becomes "abc", and a 40-character entry with maxLength 32
            // keeps only its first 32 characters.
            trimmed.length > maxLength -> // String is too long to save, truncate it.
                trimmed.substring(0, maxLength)
            else -> trimmed
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        if (item.itemId == R.id.serverdetails_save) {
            saveServerDetails()
        }
        // Every menu item closes the screen, but only the save item keeps the edits. Any other
        // item, such as up, discards them.
        finish()
        return true
    }
}

/*
 * Shows a settings-style screen of three sections (an app info row, diagnostic actions and policy
 * pages) through a RecyclerViewTableAdapter for which this activity is the data source. Rows are
 * SettingsItem entries kept in per-section lists; the adapter asks this class for section and row
 * counts, binds each row from its item, and on a tap runs that item's action. The diagnostic
 * actions either share all log files by email through content URIs or post a test notification on
 * the alarm channel after a confirmation dialog. Both the system back button and the toolbar Up
 * button finish the screen with RESULT_OK.
 */
package com.mellarel.security.commandcentremobile.mainMenu

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentremobile.Application
import com.mellarel.security.commandcentremobile.Preferences
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.login.ServerListActivity

import ch.qos.logback.classic.Level

import java.io.File
import java.util.UUID

import org.slf4j.LoggerFactory

class DiagnosticsActivity : CenterTitleActivity(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {
    /**
     * One table row: a label, a tag that selects extra bind-time behaviour, an optional generator
     * that supplies the value text each time the row is bound, and an optional action that makes
     * the row tappable.
     */
    private class SettingsItem(val name: String, val tag: Int, private val mValueGenerator: (() -> String)?, private val mAction: (() -> Unit)?) {

        fun getValue(): String {
            // Rows without a generator show an empty value.
            mValueGenerator?.let { return it() ?: "" }
            return ""
        }

        fun runActionIfSet() {
            mAction?.let { it() }
        }

        fun hasAction(): Boolean { return mAction != null }
    }

    public lateinit var mTableAdapter: RecyclerViewTableAdapter

    /**
     * One list per section, indexed by the section constants below, so the position in this array
     * is the on-screen section order and each list's size is that section's row count.
     */
    private val mSections: Array<ArrayList<SettingsItem>> = arrayOf(ArrayList(), ArrayList(), ArrayList())

    /** Handle system "back" button. */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // The result intent names ServerListActivity as its target, and finish() then closes
            // the screen so the caller receives RESULT_OK.
            setResult(Activity.RESULT_OK, Intent(this@DiagnosticsActivity, ServerListActivity::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostics)

        // Passing this activity as the lifecycle owner means the callback is only active while the
        // activity is.
        this.onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        val list:RecyclerView = findViewById(R.id.settingsRecyclerView)
        // This activity is the adapter's interface, so row layouts, counts, binding and taps are
        // all answered by the overrides below.
        mTableAdapter = RecyclerViewTableAdapter(list, this)
        list.adapter = mTableAdapter

        // The info row has a value and no action, so it is not clickable; every other row has an
        // action and no value, so it shows an empty value and responds to taps.
        mSections[INFO_SECTION].add(SettingsItem(resources.getString(R.string.diagnostics_app_version_label), 0, { "9.10.002" }, null))
        mSections[DIAGNOSTICS_SECTION].add(SettingsItem(resources.getString(R.string.diagnostics_export_log_files), 0, null, {  emailLogFiles()  }))
        mSections[DIAGNOSTICS_SECTION].add(SettingsItem(resources.getString(R.string.diagnostics_test_notification_alerts), 0, null, {  testLocalNotification()  }))
        mSections[POLICY_SECTION].add(SettingsItem(resources.getString(R.string.diagnostics_privacy_policy), 0, null, {  startActivity(Intent(this, PrivacyPolicyActivity::class.java))  }))
        mSections[POLICY_SECTION].add(SettingsItem(resources.getString(R.string.diagnostics_open_source_licences), 0, null, {  startActivity(Intent(this, LicencesActivity::class.java))  }))

        Util.setDisplayHomeAsUpEnabled(true, this)
    }

    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {
        // Every section uses the same layout and holder type, which is what lets the bind method
        // cast each holder to SettingsItemRowViewHolder.
        adapter.registerViewHolderForSection(R.layout.viewholder_settings_item_row, { v -> SettingsItemRowViewHolder(v) }, INFO_SECTION )
        adapter.registerViewHolderForSection(R.layout.viewholder_settings_item_row, { v -> SettingsItemRowViewHolder(v) }, DIAGNOSTICS_SECTION )
        adapter.registerViewHolderForSection(R.layout.viewholder_settings_item_row, { v -> SettingsItemRowViewHolder(v) }, POLICY_SECTION )
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        val item = mSections[indexPath.section][indexPath.row]
        val section = mSections[indexPath.section]
        val itemHolder = holder as SettingsItemRowViewHolder

        itemHolder.setSettingName(item.name)
        itemHolder.setSettingValue(item.getValue())
        // Holders are reused across rows, so the switch and click state from an earlier row are
        // reset here before any tag-specific setup.
        itemHolder.setSwitchChangeAction(null)
        itemHolder.setSwitchVisible(false)
        itemHolder.setSwitchOn(false)
        itemHolder.setClickable(item.hasAction())
        // For example, the diagnostics section has 2 rows, so row 1 (1 == 2 - 1) is marked last
        // and row 0 is not.
        itemHolder.setLastInSection(indexPath.row == section.count() - 1)

        // A row tagged for verbose logging shows a switch instead of being clickable. Toggling it
        // saves the preference, sets the logger to TRACE or INFO, and rebinds every row.
        when (item.tag) {
            R.string.diagnostics_verbose_logging -> {
                val pref = Preferences.shared
                itemHolder.setSwitchVisible(true)
                itemHolder.setClickable(false)
                itemHolder.setSwitchOn(pref.isVerboseLoggingEnabled)
                itemHolder.setSwitchChangeAction { buttonView, _ ->
                    val isChecked = buttonView!!.isChecked
                    pref.isVerboseLoggingEnabled = isChecked
                    (application as Application).logger.setLevel(if (isChecked) Level.TRACE else Level.INFO)
                    mTableAdapter.notifyDataSetChanged()
                }
            }
            else -> {

            }
        }
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        return mSections[section].size
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return mSections.size
    }

    /**
     * Rows without an action ignore the tap.
     */
    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        val item = mSections[indexPath.section][indexPath.row]
        item.runActionIfSet()
    }

    /**
     * Builds a content URI for every entry in the log directory and sends them all in one
     * ACTION_SEND_MULTIPLE intent with read permission granted, or shows an alert when there is no
     * directory, a failure occurs or no app can handle the intent.
     */
    private fun emailLogFiles() {
        // Try to open all files in log dir with Sending Intent
        // Using ACTION_SEND_MULTIPLE for sending multiple files
        val files: ArrayList<File> = ArrayList()
        val uris = ArrayList<Uri>()

        val logDir = Application.getLogFilesDir(this) ?: run {
            Util.showAlertWithMessage(this, null, "Cannot get log files dir!")
            return
        }

        // Any exception while listing files or building a URI aborts the whole share after logging
        // it and alerting the user, so a partial attachment list is never sent.
        try {
            val logFiles = logDir.listFiles()

            files.clear()

            // A null listing leaves the URI list empty, and the intent is still sent with no
            // attachments.
            if (logFiles != null) {
                // listFiles() returns null if an IO error occurs
                for (file in logFiles) {
                    files.add(file)
                    val uri: Uri = FileProvider.getUriForFile(this, "com.mellarel.security.commandcentremobile.FileProvider", file)
                    uris.add(uri)
                }
            }
        }
        catch (e: Exception) {
            LOG.error(e.message, e)
            Util.showAlertWithMessage(this, null, "reading log files in '${logDir}' folder failed, got error ${e.localizedMessage}")
            return
        }

        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        emailIntent.type = "message/rfc822"

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.diagnostics_export_log_files_subject))
        emailIntent.putExtra(Intent.EXTRA_TEXT, "")
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // This assignment replaces all other flags; the read grant lets the receiving app open the
        // FileProvider URIs.
        emailIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // resolveActivity returns null when no installed app can handle the intent.
        if (emailIntent.resolveActivity(this.getApplicationContext().packageManager) != null) {
            this.startActivity(emailIntent)
        }
        else {
            Util.showAlertWithMessage(this, null, this.getString(R.string.diagnostics_email_not_available_on_device))
        }
    }

    private fun testLocalNotification() {
        // The notification is posted only after the user confirms the dialog, on the alarm
        // notifications channel. A fresh random group on each test keeps it from being bundled
        // with other notifications.
        AlertDialog.Builder(this).setMessage(R.string.test_notification_pre_message).setPositiveButton(
            R.string.ok) { dialog, which ->
                val builder = NotificationCompat.Builder(this, Application.alarmNotificationsChannelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(getString(R.string.test_notification_title))
                    .setAutoCancel(true)
                    .setGroup(UUID.randomUUID().toString())
                    .setContentText(getString(R.string.test_notification_message))


                (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.let {
                    // The fixed id 1 means each new test replaces the previous test notification
                    // instead of adding another.
                    it.notify(1, builder.build())
                }
            }.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up goes through the back dispatcher, so it produces the same RESULT_OK result and finish
        // as the system back button.
        if (item.itemId == android.R.id.home) {
            this.onBackPressedDispatcher.onBackPressed()
        }

        // Returning true marks every menu item as handled, including ones other than Up.
        return true
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DiagnosticsActivity::class.java)

        /**
         * These values index mSections and are also the section numbers registered with the
         * adapter, so the two must stay in step.
         */
        private const val INFO_SECTION        = 0
        private const val DIAGNOSTICS_SECTION = 1
        private const val POLICY_SECTION      = 2
        private const val SECTION_COUNT       = 3
    }
}

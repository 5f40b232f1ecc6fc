/*
 * Shows the settings screen as a sectioned table: section 0 holds a diagnostics row that opens
 * DiagnosticsActivity when selected, and section 1 holds a fingerprint-unlock switch that appears
 * only when the device and the session allow it. The activity serves as both data source and event
 * handler for RecyclerViewTableAdapter. The switch writes straight to the session's settings
 * service and saves on each toggle.
 */
package com.mellarel.security.commandcentremobile.mainMenu

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.Settings
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter
import com.mellarel.security.commandcentremobile.login.FingerprintAuthenticationManager
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.services.Session

/**
 * Manages settings in the application.
 */
class SettingsActivity : CenterTitleActivity(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {

    /**
     * Section numbers match the adapter's section indices; fingerprint is 1 so it can be dropped
     * just by reporting one section instead of two.
     */
    private var SECTION_DIAGNOSTICS = 0
    private val SECTION_FINGERPRINT = 1

    private var mTableAdapter: RecyclerViewTableAdapter? = null
    private val mSession: Session = ServiceLocator.session
    /**
     * Read when binding the switch and written by its listener, both through this one instance
     * taken from the session.
     */
    internal val mSettings: Settings = mSession.settingsService

    /**
     * Decided once in onCreate and drives numberOfSectionsInRecyclerView; it is not rechecked
     * while the screen stays open.
     */
    private var showFingerprintSection = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Only show the fingerprint section if the device can authenticate and the session can be unlocked with biometrics
        showFingerprintSection = FingerprintAuthenticationManager(this).canAuthenticate() && mSession.isUnlockableWithBiometrics

        // Built after showFingerprintSection is set, because the adapter takes this activity as
        // its data source and the section count depends on that flag.
        mTableAdapter = RecyclerViewTableAdapter(findViewById(R.id.settings_recyclerview), this)
    }

    override fun registerViewHolders(
            recyclerView: RecyclerView,
            adapter: RecyclerViewTableAdapter) {
        // Each section gets its own layout and holder type, so bindViewHolderForRowAtIndexPath can
        // cast the holder by section number alone.
        adapter.registerViewHolderForSection(R.layout.viewholder_settings_item,
                { v -> SettingsItemViewHolder(v) }, SECTION_DIAGNOSTICS)
        adapter.registerViewHolderForSection(R.layout.viewholder_settings_switch,
                { v ->
                    val holder = SettingsSwitchViewHolder(v)
                    // Attached once when the holder is created, not at bind time, and saves each
                    // toggle immediately.
                    holder.setChangeListener { _, isChecked ->
                        mSettings.enableFingerprintUnlock = isChecked
                        mSettings.saveSettings()
                    }
                    holder
                },
                SECTION_FINGERPRINT)
    }

    override fun bindViewHolderForRowAtIndexPath(
            recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {

        if (indexPath.section == SECTION_DIAGNOSTICS) {
            (holder as SettingsItemViewHolder).apply {
                setIcon(R.drawable.ic_maintenance)
                setLabel(getString(R.string.action_diagnostics))
                setLastInSection()
            }
        } else if (indexPath.section == SECTION_FINGERPRINT) {
            (holder as SettingsSwitchViewHolder).apply {
                setIcon(R.drawable.ic_fingerprint)
                setLabel(getString(R.string.settings_unlock_fingerprint))
                // Setting the checked state can fire the listener attached in registerViewHolders,
                // which then writes back and saves the value just read.
                setChecked(mSettings.enableFingerprintUnlock)
                setDescription(getString(R.string.settings_unlock_fingerprint_description))
                setLastInSection()
            }
        }
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        // Example: a capable device with a biometric-unlockable session gives 2 (diagnostics,
        // fingerprint); otherwise only section 0 appears.
        return if (showFingerprintSection) 2 else 1
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        // Each section holds exactly one row, so indexPath.section alone identifies the row.
        return 1
    }

    override fun didSelectRowAtIndexPath(
            recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        // Only the diagnostics row reacts to selection; the fingerprint row changes through its
        // switch listener instead.
        if (indexPath.section == SECTION_DIAGNOSTICS) {
            startActivity(Intent(this, DiagnosticsActivity::class.java))
        }
    }
}

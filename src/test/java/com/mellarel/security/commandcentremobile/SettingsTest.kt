/*
 * Saves a fingerprint-unlock flag through Settings and reads it back with new Settings objects on
 * the same DefaultDatabase. The test checks the default, the saved value, isolation between two
 * operator links, and that a later save of false overwrites true.
 */
package com.mellarel.security.commandcentremobile

import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.services.DefaultDatabase
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The operator's settings are stored per operator in the server's database and read back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class SettingsTest {

    @Test
    fun fingerprintSettingIsSavedForTheOperator() {
        val db = DefaultDatabase(RuntimeEnvironment.getApplication(), 7)
        val operator = Link("http://localhost:8901/api/cardholders/1")
        val other = Link("http://localhost:8901/api/cardholders/2")

        val settings = Settings(db, operator)
        // A new operator starts with the flag off.
        assertFalse(settings.enableFingerprintUnlock)
        settings.enableFingerprintUnlock = true
        settings.saveSettings()

        // Each check builds a fresh Settings, so the value must come from the database, not from
        // the object that saved it.
        assertTrue(Settings(db, operator).enableFingerprintUnlock)
        assertFalse(Settings(db, other).enableFingerprintUnlock)

        val again = Settings(db, operator)
        // A second save for the same operator replaces the stored true instead of adding to it.
        again.enableFingerprintUnlock = false
        again.saveSettings()
        assertFalse(Settings(db, operator).enableFingerprintUnlock)
        db.close()
    }
}

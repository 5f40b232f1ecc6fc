/*
 * Holds one operator's preferences, loaded from the Settings table by the operator link's string
 * form as soon as the object is built. Setters add a key to a dirty set only when the value
 * actually changes. saveSettings upserts just the dirty keys in one transaction and then clears
 * the set, so unchanged values cause no writes.
 */
package com.mellarel.security.commandcentremobile

import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.services.Database

class Settings(private val mDatabase: Database, private val mOperatorLink: Link) {

  /**
   * Keys whose in-memory value differs from what is stored; putSetting writes only these.
   */
  private val mDirty: HashSet<String> = HashSet()
  /**
   * Booleans are stored as these two strings; on load any value other than "yes" reads as false.
   */
  private val mStringYes = "yes"
  private val mStringNo = "no"

  private var mEnableFingerprintUnlock = false
  private var mShowAcknowledgeAlarmPrompt = true
  /**
   * Stays null when no row was found, and a null is written back as the stored value.
   */
  private var mTagboardMoveToZoneSearchText: String? = null
  private var mTagboardPromptMoveToZoneSearchText: String? = null
  private var mShowProcessAlarmPrompt = true

  var enableFingerprintUnlock: Boolean
    get() = mEnableFingerprintUnlock
    set(value) {
      // Compares against the field before it is assigned, so setting false when it is already
      // false leaves the key clean.
      markDirtyIfChanged(value, mEnableFingerprintUnlock, "enableFingerprintUnlock")
      mEnableFingerprintUnlock = value
    }

  var tagboardMoveToZoneSearchText: String?
    get() = mTagboardMoveToZoneSearchText
    set(value) {
      markDirtyIfChanged(value, mTagboardMoveToZoneSearchText, "tagboardMoveToZoneSearchText")
      mTagboardMoveToZoneSearchText = value
    }

  var tagboardPromptMoveToZoneSearchText: String?
    get() = mTagboardPromptMoveToZoneSearchText
    set(value) {
      markDirtyIfChanged(value, mTagboardPromptMoveToZoneSearchText, "tagboardPromptMoveToZoneSearchText")
      mTagboardPromptMoveToZoneSearchText = value
    }

  init {
    loadSettings()
  }

  private fun loadSettings() {
    // The fingerprint setting stays dirty unless a stored row is found, so it is always written on save
    mDirty.add("enableFingerprintUnlock")
    // Column 1 is read as the key and column 2 as the value, so this relies on the column order of
    // select *.
    val cursor = mDatabase.executeQuery("select * from Settings where Operator = ?", mOperatorLink.toString())
    try {
      while (cursor.moveToNext()) {
        val key = cursor.getString(1)
        val stringValue = cursor.getString(2)
        // Every stored key leaves the dirty set; keys the when below does not know are simply
        // ignored.
        mDirty.remove(key)
        when (key) {
          "showAcknowledgeAlarmPrompt" -> mShowAcknowledgeAlarmPrompt = stringValue == mStringYes
          "showProcessAlarmPrompt" -> mShowProcessAlarmPrompt = stringValue == mStringYes
          "tagboardMoveToZoneSearchText" -> mTagboardMoveToZoneSearchText = stringValue
          "tagboardPromptMoveToZoneSearchText" -> mTagboardPromptMoveToZoneSearchText = stringValue
          "enableFingerprintUnlock" -> mEnableFingerprintUnlock = stringValue == mStringYes
        }
      }
    } finally {
      // Closed in finally so the cursor is released even if a read throws.
      cursor.close()
    }
  }

  private fun markDirtyIfChanged(newValue: Any?, oldValue: Any?, key: String) {
    // Uses equals, so null to null is no change, but null to an empty string is a change.
    if (newValue != oldValue) {
      mDirty.add(key)
    }
  }

  fun saveSettings() {
    val op = mOperatorLink.toString()
    // All five puts share one transaction committed through it.commit(); clean keys are skipped
    // inside putSetting.
    mDatabase.inTransaction {
      putSetting(op, "showAcknowledgeAlarmPrompt", if (mShowAcknowledgeAlarmPrompt) mStringYes else mStringNo)
      putSetting(op, "showProcessAlarmPrompt", if (mShowProcessAlarmPrompt) mStringYes else mStringNo)
      putSetting(op, "enableFingerprintUnlock", if (mEnableFingerprintUnlock) mStringYes else mStringNo)
      putSetting(op, "tagboardMoveToZoneSearchText", mTagboardMoveToZoneSearchText)
      putSetting(op, "tagboardPromptMoveToZoneSearchText", mTagboardPromptMoveToZoneSearchText)
      it.commit()
    }
    // Reached only if the transaction block returns normally; if it throws, dirty keys stay marked
    // for a later save.
    mDirty.clear()
  }

  private fun putSetting(op: String, key: String, value: String?) {
    if (mDirty.contains(key)) {
      mDatabase.executeUpdate("insert or replace into Settings (Operator, Key, Value) values (?, ?, ?)", op, key, value)
    }
  }

}

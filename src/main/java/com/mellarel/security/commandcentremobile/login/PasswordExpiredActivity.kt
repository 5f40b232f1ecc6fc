/*
 * Lets an operator whose password has expired enter and confirm a new one, then returns it to the
 * activity that launched this screen. onCreate needs both the serialized password info and an
 * error message in the intent. It parses the info, shows the error and the password restrictions,
 * and wires up the Done key. The change handler checks that the two fields match and returns the
 * new password in a RESULT_OK intent.
 */
package com.mellarel.security.commandcentremobile.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

class PasswordExpiredActivity : CenterTitleActivity() {

    private var mErrorMessage: String? = null
    private lateinit var mErrorLabel: TextView
    private lateinit var mNewPasswordField: EditText
    private lateinit var mConfirmPasswordField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_expired)

        // Both extras must be present. If either is missing, or the JSON fails to parse,
        // passwordInfo is null and none of the views below are set up.
        val passwordInfo: ChangeOperatorPasswordInfo? = if (intent.hasExtra(PASSWORD_INFO_INTENT_KEY) &&
                intent.hasExtra(ERROR_MESSAGE_INTENT_KEY)) {
            try {
                val passwordInfoJSON = JSONObject(intent.getStringExtra(PASSWORD_INFO_INTENT_KEY)!!)
                // The error message is stored only after ChangeOperatorPasswordInfo has been built
                // without an exception.
                ChangeOperatorPasswordInfo(passwordInfoJSON).also { mErrorMessage = intent.getStringExtra(ERROR_MESSAGE_INTENT_KEY) }
            } catch (e: JSONException) {
                LOG.warn("Unexpected error deserializing intent: {}", e.localizedMessage)
                null
            }
        } else {
            LOG.error("Intent does not contain password info and error message")
            null
        }
        // The lateinit fields are assigned only inside this block, and onChangePasswordClicked
        // reads them.
        passwordInfo?.let {
            mErrorLabel = findViewById(R.id.password_expired_error_textview)
            mErrorLabel.text = mErrorMessage

            mNewPasswordField = findViewById(R.id.password_new_textbox)
            mConfirmPasswordField = findViewById(R.id.password_confirm_textbox)
            findViewById<TextView>(R.id.password_restrictions_textview).let {
                it.text = passwordInfo.getPasswordRestrictions(resources)
            }

            // Pressing Done on the confirm field runs the same handler as the change button and
            // returns true to consume the action. Any other action returns false.
            mConfirmPasswordField.setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onChangePasswordClicked(v)
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * The view argument is never read; it only gives the method the shape of a click handler.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onChangePasswordClicked(view: View) {
        val firstValue = mNewPasswordField.text.toString()
        val secondValue = mConfirmPasswordField.text.toString()
        // The only check here is that the two entries are equal. On a mismatch it shows an error
        // and keeps the screen open.
        if (firstValue != secondValue) {
            mErrorLabel.setText(R.string.change_password_failed_password_mismatch)
            return
        }
        // Reaches the caller through setResult, with the new password stored under
        // NEW_PASSWORD_INTENT_KEY.
        val intent = Intent(applicationContext, LoginActivity::class.java)
        intent.putExtra(NEW_PASSWORD_INTENT_KEY, mNewPasswordField.text.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object {
        const val PASSWORD_INFO_INTENT_KEY = "passwordInfo"
        const val ERROR_MESSAGE_INTENT_KEY = "errorMessage"
        const val NEW_PASSWORD_INTENT_KEY = "newPassword"
        private val LOG = LoggerFactory.getLogger(PasswordExpiredActivity::class.java)
    }
}

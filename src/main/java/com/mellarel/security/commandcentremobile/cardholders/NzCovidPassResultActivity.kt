/*
 * Shows either a failed scan's error or a verified pass, and lets the user save the pass's expiry
 * to the cardholder. onCreate reads the "contents" parcelable from the intent. When it is present,
 * onCreate fills the labels and wires the save button to saveCompetency. saveCompetency takes the
 * cardholder and competency links from the intent, builds a PATCH body and sends it through the
 * shared session. mSaveSubscription holds that request until it ends or the activity is destroyed.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode
import com.mellarel.security.commandcentremobile.JsonHttpResponse
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.parcelable
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import org.json.JSONArray
import org.json.JSONObject
import rx.subscriptions.SerialSubscription
import java.net.HttpURLConnection
import java.net.URL

/**
 * Shows the outcome of an NZ COVID Pass scan: the error message, or the verified pass's holder
 * and expiry, which can be saved as the cardholder's NZ Covid Pass competency. RESULT_OK tells the
 * caller the competency was saved.
 */
class NzCovidPassResultActivity : CenterTitleActivity() {

    /**
     * Holds the pending save request; onDestroy unsubscribes it so setResult and finish do not run
     * on a destroyed activity.
     */
    private val mSaveSubscription = SerialSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nz_covid_pass_result)
        setTitle(R.string.nz_covid_pass_title)
        Util.setDisplayHomeAsUpEnabled(true, this)

        val statusLabel = findViewById<TextView>(R.id.nzCovidPassStatusLabel)
        val contents = intent.parcelable<NzCovidPassContents>("contents")
        // No contents means the scan failed: the caller sends "errorMessage" instead, the details
        // layout is hidden and the save button gets no listener.
        if (contents == null) {
            statusLabel.text = intent.getStringExtra("errorMessage")
            statusLabel.setTextColor(ContextCompat.getColor(this, R.color.nz_covid_pass_invalid))
            findViewById<View>(R.id.nzCovidPassDetailsLayout).visibility = View.GONE
            return
        }
        statusLabel.setText(R.string.nz_covid_pass_verified)
        statusLabel.setTextColor(ContextCompat.getColor(this, R.color.nz_covid_pass_valid))
        // listOfNotNull drops a missing part: given name "Ana" with no family name shows "Ana",
        // and with both missing the label is empty.
        findViewById<TextView>(R.id.nzCovidPassNameLabel).text = listOfNotNull(contents.givenName, contents.familyName).joinToString(" ")
        findViewById<TextView>(R.id.nzCovidPassDateOfBirthLabel).text = contents.dateOfBirth
        findViewById<TextView>(R.id.nzCovidPassExpiryLabel).text = Util.formattedShortDate(contents.expiry)
        findViewById<Button>(R.id.nzCovidPassSaveButton).setOnClickListener { saveCompetency(it, contents) }
    }

    override fun onDestroy() {
        super.onDestroy()
        mSaveSubscription.unsubscribe()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Updates the cardholder's membership of the competency when there is one, else adds it, with
     * the pass's expiry.
     */
    private fun saveCompetency(saveButton: View, contents: NzCovidPassContents) {
        // Without a cardholder link the tap does nothing, and the button stays enabled.
        val modifyCardholderLink = intent.getStringExtra("modifyCardholderLink") ?: return
        val membershipLink = intent.getStringExtra("competencyMembershipLink")
        val membership = JSONObject().put("expiry", Util.stringFromDate(contents.expiry))
        // put returns the same object, so membership gains the link:
        // {"competencies":{"update":[{"expiry":…,"href":membershipLink}]}}, or for a new
        // competency {"add":[{"expiry":…,"competency":{"href":definitionLink}}]}.
        val competencies = if (membershipLink != null) {
            JSONObject().put("update", JSONArray().put(membership.put("href", membershipLink)))
        } else {
            val definition = JSONObject().put("href", intent.getStringExtra("competencyDefinitionLink"))
            JSONObject().put("add", JSONArray().put(membership.put("competency", definition)))
        }
        // Disabled so a second tap cannot send another PATCH; it is re-enabled only when the
        // request fails.
        saveButton.isEnabled = false
        // Only a 204 reply counts as success; any other status reaches the error handler.
        mSaveSubscription.set(ServiceLocator.session
            .request(URL(modifyCardholderLink), "PATCH", JSONObject().put("competencies", competencies))
            .lift(ExpectHttpStatusCode<JsonHttpResponse>(HttpURLConnection.HTTP_NO_CONTENT))
            .subscribe({
                // The caller sees RESULT_OK only after the server accepted the change.
                setResult(RESULT_OK)
                finish()
            }, { error ->
                saveButton.isEnabled = true
                Util.showAlertWithMessage(this, null, error.message)
            }))
    }
}

package com.mellarel.security.commandcentremobile.cardholders

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mellarel.nzcovidpass.PassVerifier
import com.mellarel.nzcovidpass.WellKnownIssuerNames
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.SiteServerSteps.enrolAndLogOn
import com.mellarel.security.commandcentremobile.freshServerList
import com.mellarel.security.commandcentremobile.SiteServerSteps.idle
import com.mellarel.security.commandcentremobile.SiteServerSteps.waitFor
import com.mellarel.security.commandcentremobile.login.ScanBarcodeActivity
import com.mellarel.security.commandcentremobile.services.DataStoreService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import siteserver.SiteServer
import java.util.Date

/**
 * Barcode scanning on the stand-in site server: a scanned plain barcode is searched with the site's facility
 * code and a 16-digit QR access token with its own facility and card number; the pass scanned on
 * cardholder details is refused unless its issuer is trusted, and a verified pass is saved as the
 * cardholder's NZ Covid Pass competency on the server. The camera is a device, so each scan hands
 * the app's own detector processor what a camera frame would give it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
@LooperMode(LooperMode.Mode.PAUSED)
class StandInScanTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /** The published specification's valid example pass, signed by its test issuer. */
    private val examplePass = "NZCP:/1/2KCEVIQEIVVWK6JNGEASNICZAEP2KALYDZSGSZB2O5SWEOTOPJRXALTDN53GSZBRHEXGQZLBNR2GQLTOPICRUYMBTIFAIGTUKBAAUYTWMOSGQQDDN5XHIZLYOSBHQJTIOR2HA4Z2F4XXO53XFZ3TGLTPOJTS6MRQGE4C6Y3SMVSGK3TUNFQWY4ZPOYYXQKTIOR2HA4Z2F4XW46TDOAXGG33WNFSDCOJONBSWC3DUNAXG46RPMNXW45DFPB2HGL3WGFTXMZLSONUW63TFGEXDALRQMR2HS4DFQJ2FMZLSNFTGSYLCNRSUG4TFMRSW45DJMFWG6UDVMJWGSY2DN53GSZCQMFZXG4LDOJSWIZLOORUWC3CTOVRGUZLDOSRWSZ3JOZSW4TTBNVSWISTBMNVWUZTBNVUWY6KOMFWWKZ2TOBQXE4TPO5RWI33CNIYTSNRQFUYDILJRGYDVAYFE6VGU4MCDGK7DHLLYWHVPUS2YIDJOA6Y524TD3AZRM263WTY2BE4DPKIF27WKF3UDNNVSVWRDYIYVJ65IRJJJ6Z25M2DO4YZLBHWFQGVQR5ZLIWEQJOZTS3IQ7JTNCFDX"

    @Before
    fun setUp() {
        freshServerList()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
    }

    /** What the detector hands its processor when a camera frame holds [code]. */
    private fun scan(scanner: ScanBarcodeFragment, code: String) {
        val barcode = Barcode().apply { rawValue = code; displayValue = code; format = Barcode.QR_CODE }
        scanner.receiveDetections(Detector.Detections(SparseArray<Barcode>().apply { put(0, barcode) }, Frame.Metadata(), true))
    }

    private fun scannerOf(fragments: List<androidx.fragment.app.Fragment>) = fragments.filterIsInstance<ScanBarcodeFragment>().single()

    /** Cardholder search -> barcode, scans [code]; returns the search screen. */
    private fun scanOnCardholderSearch(code: String): CardholderSearchActivity {
        val activity = Robolectric.buildActivity(CardholderSearchActivity::class.java).setup().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.search_navigation_view)
        assertTrue(navigation.menu.findItem(R.id.action_barcode).isVisible)
        navigation.selectedItemId = R.id.action_barcode
        idle()
        scan(scannerOf(activity.mBarcodeFragment.childFragmentManager.fragments), code)
        return activity
    }

    /** Scans [code] and returns the cardholder whose details it opens. */
    private fun cardholderFoundBy(code: String): Cardholder {
        val activity = scanOnCardholderSearch(code)
        var details: Intent? = null
        waitFor("details open") { details = shadowOf(activity).nextStartedActivity; details != null }
        assertEquals(CardholderDetailsActivity::class.java.name, details!!.component?.className)
        return DataStoreService.getInstance().get(DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY) as Cardholder
    }

    @Test
    fun aBarcodeAndAQrTokenFindTwoCardholdersAndTheSavedPassSetsTheCompetency() = SiteServer().use { site ->
        site.addOperator("jo", "Secret123")
        val passCompetency = site.addCompetency("NZ Covid Pass")
        // the same card number at two facilities: the site's own, and the one a QR token names
        val barcodeHolder = site.addCardholder("Ann", "Barcode").apply { cards.add(site.codeScanFacilityCode to "4567") }
        val tokenHolder = site.addCardholder("Quinn", "Token").apply { cards.add(123 to "4567") }
        enrolAndLogOn(site, "jo", "Secret123")

        val byBarcode = cardholderFoundBy("4567")
        assertEquals("Ann Barcode", byBarcode.displayName)
        val byToken = cardholderFoundBy("0000012300004567")
        assertEquals("Quinn Token", byToken.displayName)
        assertTrue(byBarcode.href!!.url.toString().endsWith("/cardholders/${barcodeHolder.id}"))
        assertTrue(byToken.href!!.url.toString().endsWith("/cardholders/${tokenHolder.id}"))

        // a code that matches nobody says so, and nothing opens
        val nobody = scanOnCardholderSearch("9999")
        waitFor("the not-found message") {
            ShadowToast.getTextOfLatestToast() == context.getString(R.string.cardholder_barcode_scanning_could_not_find)
        }
        assertNull(shadowOf(nobody).nextStartedActivity)

        // the pass, on the details of the cardholder the barcode found
        val details = Robolectric.buildActivity(CardholderDetailsActivity::class.java).setup().get()
        val passButton = details.findViewById<View>(R.id.floatingActionButtonScanCovidPass)
        waitFor("the pass button", runTimers = true) { passButton.visibility == View.VISIBLE }
        passButton.performClick()
        val request = shadowOf(details).nextStartedActivity
        assertEquals(ScanBarcodeActivity::class.java.name, request.component?.className)
        val scanner = Robolectric.buildActivity(ScanBarcodeActivity::class.java, request).setup().get()
        idle()
        scan(scannerOf(scanner.supportFragmentManager.fragments), examplePass)
        shadowOf(details).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        idle()
        val refused = shadowOf(details).nextStartedActivity
        assertEquals(NzCovidPassResultActivity::class.java.name, refused.component?.className)
        assertEquals("This pass was not issued by the Ministry of Health.", refused.getStringExtra("errorMessage"))

        // trusting the test issuer, the example verifies; the result screen saves it on the server
        val token = PassVerifier(listOf(WellKnownIssuerNames.NZCP_TEST)).verify(examplePass, Date(1638316800000L))
        val subject = token.payload.credential.credentialSubject
        val verified = Intent(context, NzCovidPassResultActivity::class.java)
            .putExtra("contents", NzCovidPassContents(subject.givenName, subject.familyName, subject.dateOfBirth, token.payload.expiry))
            .putExtra("modifyCardholderLink", "${site.baseUrl}/cardholders/${barcodeHolder.id}")
            .putExtra("competencyDefinitionLink", "${site.baseUrl}/competencies/$passCompetency")
        val result = Robolectric.buildActivity(NzCovidPassResultActivity::class.java, verified).setup().get()
        assertEquals(context.getString(R.string.nz_covid_pass_verified), result.findViewById<TextView>(R.id.nzCovidPassStatusLabel).text.toString())
        assertEquals("Jack Sparrow", result.findViewById<TextView>(R.id.nzCovidPassNameLabel).text.toString())
        result.findViewById<Button>(R.id.nzCovidPassSaveButton).performClick()
        waitFor("the pass saved") { result.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(result).resultCode)
        val held = site.cardholder(barcodeHolder.id).competencies.values.single()
        assertEquals(passCompetency, held.first)
        assertTrue(held.second, held.second.startsWith("2031-11-0"))
        assertTrue(site.cardholder(tokenHolder.id).competencies.isEmpty())
    }
}

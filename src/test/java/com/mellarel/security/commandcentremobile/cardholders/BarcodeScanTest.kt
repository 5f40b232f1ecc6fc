package com.mellarel.security.commandcentremobile.cardholders

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.SparseArray
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.await
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.logOnToAFreshDemoSite
import com.mellarel.security.commandcentremobile.screenText
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.login.AddServerActivity
import com.mellarel.security.commandcentremobile.login.ScanBarcodeActivity
import com.mellarel.security.commandcentremobile.services.DataStoreService
import com.mellarel.security.commandcentremobile.services.DefaultSession
import com.mellarel.security.commandcentremobile.stopTheDemoSite
import com.mellarel.security.commandcentremobile.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Barcode scanning and the camera half of enrolment: the camera and the Play vision detector are devices, so each
 * scan hands the app's own detector processor (ScanBarcodeFragment) what a camera frame would
 * give it, and the flow runs from there on the built-in demo site.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class BarcodeScanTest {

    private val context get() = RuntimeEnvironment.getApplication()
    // a port of its own, so demo sites of other test classes running at the same time stay apart
    private val port = 8923
    private val base = "http://localhost:$port"
    private lateinit var session: DefaultSession

    /** The published specification's valid example pass, signed by its test issuer. */
    private val examplePass = "NZCP:/1/2KCEVIQEIVVWK6JNGEASNICZAEP2KALYDZSGSZB2O5SWEOTOPJRXALTDN53GSZBRHEXGQZLBNR2GQLTOPICRUYMBTIFAIGTUKBAAUYTWMOSGQQDDN5XHIZLYOSBHQJTIOR2HA4Z2F4XXO53XFZ3TGLTPOJTS6MRQGE4C6Y3SMVSGK3TUNFQWY4ZPOYYXQKTIOR2HA4Z2F4XW46TDOAXGG33WNFSDCOJONBSWC3DUNAXG46RPMNXW45DFPB2HGL3WGFTXMZLSONUW63TFGEXDALRQMR2HS4DFQJ2FMZLSNFTGSYLCNRSUG4TFMRSW45DJMFWG6UDVMJWGSY2DN53GSZCQMFZXG4LDOJSWIZLOORUWC3CTOVRGUZLDOSRWSZ3JOZSW4TTBNVSWISTBMNVWUZTBNVUWY6KOMFWWKZ2TOBQXE4TPO5RWI33CNIYTSNRQFUYDILJRGYDVAYFE6VGU4MCDGK7DHLLYWHVPUS2YIDJOA6Y524TD3AZRM263WTY2BE4DPKIF27WKF3UDNNVSVWRDYIYVJ65IRJJJ6Z25M2DO4YZLBHWFQGVQR5ZLIWEQJOZTS3IQ7JTNCFDX"

    @Before
    fun logOn() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        session = logOnToAFreshDemoSite(port)
    }

    @After
    fun stopDemo() = stopTheDemoSite(port)

    /** What the detector hands its processor when a camera frame holds [code]. */
    private fun scan(scanner: ScanBarcodeFragment, code: String) {
        val barcode = Barcode().apply { rawValue = code; displayValue = code; format = Barcode.QR_CODE }
        scanner.receiveDetections(Detector.Detections(SparseArray<Barcode>().apply { put(0, barcode) }, Frame.Metadata(), true))
    }

    private fun scannerOf(fragments: List<androidx.fragment.app.Fragment>) = fragments.filterIsInstance<ScanBarcodeFragment>().single()

    /** Runs ScanBarcodeActivity as [from] started it, scans [code] and returns its result to [from]. */
    private fun scanWithActivity(from: Activity, code: String) {
        val request = shadowOf(from).nextStartedActivity
        assertEquals(ScanBarcodeActivity::class.java.name, request.component?.className)
        val scannerActivity = Robolectric.buildActivity(ScanBarcodeActivity::class.java, request).setup().get()
        idle(20)
        scan(scannerOf(scannerActivity.supportFragmentManager.fragments), code)
        assertTrue(scannerActivity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scannerActivity).resultCode)
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, shadowOf(scannerActivity).resultIntent)
        idle(20)
    }

    @Test
    fun aScannedCardBarcodeOpensADemoCardholder() {
        val activity = Robolectric.buildActivity(CardholderSearchActivity::class.java).setup().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.search_navigation_view)
        assertTrue(navigation.menu.findItem(R.id.action_barcode).isVisible)
        navigation.selectedItemId = R.id.action_barcode
        idle(20)
        val scanner = scannerOf(activity.mBarcodeFragment.childFragmentManager.fragments)
        assertTrue(!scanner.isPaused)

        scan(scanner, "4567")
        var details: Intent? = null
        waitFor("details open", 60000, 20) { details = shadowOf(activity).nextStartedActivity; details != null }
        assertEquals(CardholderDetailsActivity::class.java.name, details!!.component?.className)
        val cardholder = DataStoreService.getInstance().get(DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY) as Cardholder
        assertTrue(cardholder.displayName.orEmpty().isNotBlank())
    }

    @Test
    fun aScannedCovidPassIsVerifiedAndTheResultScreenOpens() {
        val config = await(session.searchService.loadCardholderSearchConfig(), 60000, 20)
        val store = DataStoreService.getInstance()
        store.put(DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY, Cardholder(Link("$base/api/cardholders/2")))
        store.put(DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY, config)
        store.put(DataStoreService.CARDHOLDER_DETAILS_DISPLAY_MODE_KEY, CardholderScreenOption.MANUAL_SEARCH)
        store.put(DataStoreService.CARDHOLDER_DETAILS_MOVE_TO_ZONE_KEY, null)
        val details = Robolectric.buildActivity(CardholderDetailsActivity::class.java).setup().get()
        idle(20)

        // the demo offers no pass competency, so its screen hides the pass button: its handler is
        // run as the button would. The spec's example pass is signed by its test issuer, and the
        // app trusts the live issuer only.
        details.onScanCovidPassClicked()
        scanWithActivity(details, examplePass)
        var result = shadowOf(details).nextStartedActivity
        assertEquals(NzCovidPassResultActivity::class.java.name, result.component?.className)
        assertEquals("This pass was not issued by the Ministry of Health.", result.getStringExtra("errorMessage"))

        // a code that is no pass says so
        details.onScanCovidPassClicked()
        scanWithActivity(details, "4567")
        result = shadowOf(details).nextStartedActivity
        assertEquals("This is not an NZ Covid Pass QR Code.", result.getStringExtra("errorMessage"))
        val screen = Robolectric.buildActivity(NzCovidPassResultActivity::class.java, result).setup().get()
        assertTrue(screenText(screen.findViewById(android.R.id.content)).contains("This is not an NZ Covid Pass QR Code."))
    }

    @Test
    fun aScannedEnrolmentCodeReachesAddServer() {
        val add = Robolectric.buildActivity(AddServerActivity::class.java, Intent().putExtra(AddServerActivity.ALLOWS_EXIT, false)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val field = add.findViewById<EditText>(R.id.addserver_enrolment_code_textbox)

        add.onUseCameraClicked(field)
        scanWithActivity(add, "ABCD-EFGH-JKLM-NPQR")
        assertEquals("ABCD-EFGH-JKLM-NPQR", field.text.toString())

        // a code that is not 19 characters gets its alert
        val before = ShadowDialog.getLatestDialog()
        add.onUseCameraClicked(field)
        scanWithActivity(add, "ABCD-EFGH")
        val alert = ShadowDialog.getLatestDialog()
        assertTrue(alert !== before && alert.isShowing)
        assertEquals(context.getString(R.string.invalid_enrolment_code), alert.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals("ABCD-EFGH-JKLM-NPQR", field.text.toString())
    }
}

/*
 * Hosts a ScanBarcodeFragment and turns its outcome into this activity's result. A successful scan
 * returns RESULT_OK with the barcode. A scanner error returns RESULT_CANCELED with the error text.
 * Back or the Up button returns RESULT_CANCELED with no data, so callers can tell a user cancel
 * from a failure.
 */
package com.mellarel.security.commandcentremobile.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.cardholders.BarcodeScanError
import com.mellarel.security.commandcentremobile.cardholders.ScanBarcodeDelegate
import com.mellarel.security.commandcentremobile.cardholders.ScanBarcodeFragment
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import org.slf4j.LoggerFactory

class ScanBarcodeActivity : CenterTitleActivity(), ScanBarcodeDelegate {

    /**
     * Created with every activity instance, but added to the container only when no fragment was
     * restored there.
     */
    private val mScanBarcodeFragment: ScanBarcodeFragment = ScanBarcodeFragment.newInstance()

    private val onBackPressedCallback = object : OnBackPressedCallback(true /* enabled by default */) {
        override fun handleOnBackPressed() {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_barcode)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // After recreation, the fragment manager has already restored the earlier fragment, so
        // adding another would put two scanners in the container. The delegate is then set on
        // whichever fragment is live.
        val restoredFragment = supportFragmentManager.findFragmentById(R.id.scanner_activity_container) as? ScanBarcodeFragment
        if (restoredFragment == null) {
            supportFragmentManager.beginTransaction().add(R.id.scanner_activity_container, mScanBarcodeFragment).commit()
        }

        (restoredFragment ?: mScanBarcodeFragment).barcodeDelegate = this
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up is routed through the dispatcher, so it ends the same way as Back, through
            // onBackPressedCallback.
            onBackPressedDispatcher.onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // region ScanBarcodeDelegate

    override fun scanCompleted(barcode: String) {
        val intent = Intent()
        intent.putExtra(BARCODE_INTENT_KEY, barcode)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Reports a failure as RESULT_CANCELED with an error extra, unlike Back, which sends no
     * intent.
     */
    override fun scanCancelled(error: BarcodeScanError) {
        LOG.error("barcode scanner failed: {}", error.message)

        val intent = Intent()
        intent.putExtra(ERROR_MESSAGE_INTENT_KEY, error.message)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    // endregion

    companion object {
        const val BARCODE_INTENT_KEY = "barcode"
        const val ERROR_MESSAGE_INTENT_KEY = "error"

        private val LOG = LoggerFactory.getLogger(ScanBarcodeActivity::class.java)
    }
}

/*
 * Hosts DivisionsFragment so the user can pick divisions, then hands the choice back to
 * ItemSearchActivity as an activity result. onCreate passes the incoming selected links to the
 * fragment and parses the search metadata from the "data" extra. When the metadata has a divisions
 * href, it starts loading behind a delayed progress bar. A successful load refreshes the menu so
 * Done becomes usable, and a failure shows the error in the banner. Done returns the selection
 * plus the metadata; back and home return only the metadata.
 */
package com.mellarel.security.commandcentremobile.items

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.BannerController
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.Util
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory
import rx.Subscription
import java.io.Serializable

class DivisionContainerActivity : CenterTitleActivity() {
    companion object {
        private val LOG = LoggerFactory.getLogger(DivisionContainerActivity::class.java)
        private val TAG = "DivisionContainerActivity"
        /**
         * How long loading may run before the progress bar appears.
         */
        private val PROGRESS_DELAY_MILLISECONDS = 300
    }

    private lateinit var mDivisionsFragment: DivisionsFragment
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mBannerController: BannerController
    private var mHideBanner: Subscription? = null
    private var mLoadDivisions: Subscription? = null
    /**
     * Set once divisions have loaded; onPrepareOptionsMenu reads it to enable the Done item.
     */
    private var isFinalized = false
    /**
     * Set in onCreate from the "data" extra. Both result paths serialize it, so it must be set
     * before the user can leave.
     */
    private lateinit var mMetadata : ItemSearchMetadata

    private val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Back returns RESULT_OK with the metadata but no "selectedDivisions" extra, so the
            // caller gets no selection from this path.
            val data = Intent(this@DivisionContainerActivity, ItemSearchActivity::class.java)
            data.putExtra("item", mMetadata.toJson().toString())
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_division_container)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        mDivisionsFragment = supportFragmentManager.findFragmentById(R.id.fragmentDivisions) as DivisionsFragment
        mBannerController = BannerController(findViewById<RelativeLayout>(R.id.bannerView))

        // Must come after the fragment lookup, since it writes into mDivisionsFragment. The
        // metadata must also be parsed before divisionsHref is checked below.
        loadAndSetSelectedDivisionsRefs()
        loadAndSetDivisionsMetadataAndUrl()
        mProgressBar = findViewById<ProgressBar>(R.id.divisionsProgressBar) as ProgressBar

        if (mMetadata.divisionsHref != null) {
            // Wait before showing the progressbar, so it stays hidden if loading finishes quickly
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({mProgressBar.visibility = View.VISIBLE}, PROGRESS_DELAY_MILLISECONDS.toLong())

            mLoadDivisions = mDivisionsFragment.loadDivisions(mMetadata.divisionsHref!!.url).doOnTerminate{
                // Cancels the pending show on both success and failure, so a load that finishes
                // within 300 ms never shows the bar.
                handler.removeCallbacksAndMessages(null)
            }.subscribe(
                    { divisionMapIdDivision -> // onNext
                        isFinalized = true
                        // Triggers onPrepareOptionsMenu, which now sees isFinalized and enables
                        // the first menu item.
                        invalidateOptionsMenu()
                        mDivisionsFragment.reloadView()
                        mProgressBar.visibility = View.INVISIBLE
                    },

                    { error -> // onError
                        error.printStackTrace()
                        mProgressBar.visibility = View.INVISIBLE
                        // The returned subscription is kept so that onDestroy can unsubscribe it.
                        mHideBanner = mBannerController.pushContent(error)
                    }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribing stops later callbacks from touching this activity's views after
        // destruction.
        Util.safeUnsubscribe(mHideBanner)
        Util.safeUnsubscribe(mLoadDivisions)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.divisions_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (isFinalized) {
            // This code only ever enables the item, and never does so when divisionsHref is null
            // and no load runs.
            menu.getItem(0).isEnabled = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.divisions_done -> {
                onDoneButtonClicked()
                LOG.info("{}: Done was pressed", TAG)
            }
            // Home goes through the same back callback, so it also returns only the metadata.
            android.R.id.home -> onBackPressedDispatcher.onBackPressed()
        }
        return true
    }

    /**
     * Button Handler for when the user is done selecting, returns back to Item Search
     */
    private fun onDoneButtonClicked() {
        val selectedDivisionsRefs = mDivisionsFragment.selectedDivisions
        val data = Intent(applicationContext, ItemSearchActivity::class.java)
        val parcelText = ArrayList<String>()

        for(division in selectedDivisionsRefs)
            // Each selected entry is sent as its toJson() text, whereas the incoming extra with
            // the same key is read as link strings.
            parcelText.add(division.toJson().toString())

        data.putExtra("selectedDivisions", parcelText as Serializable)
        data.putExtra("item", mMetadata.toJson().toString())
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Loads the Links from the intent and sets the list within DivisionsFragment
     */
    private fun loadAndSetSelectedDivisionsRefs() {

        val incomingIntent = intent
        val parcelList = ArrayList<Link>()
        if (incomingIntent.hasExtra("selectedDivisions")) {
            // Each string is wrapped in a Link as it is. A missing extra or null list gives the
            // fragment an empty selection.
            val selectedDivisionStrings : ArrayList<String>? = incomingIntent.getStringArrayListExtra("selectedDivisions")
            if (selectedDivisionStrings != null) {
                for (divisionLinkString in selectedDivisionStrings) {
                    LOG.info("{}: Selected Link: {}", TAG, divisionLinkString)
                    parcelList.add(Link(divisionLinkString))
                }

            }
        }
        mDivisionsFragment.setSelectedDivisionsRefs(parcelList)
    }

    private fun loadAndSetDivisionsMetadataAndUrl() {
        val incomingIntent = intent

        try {
            val extraBundle = incomingIntent.getStringExtra("data")
            var json: Any = JSONObject.NULL
            json = JSONObject(extraBundle!!)
            mMetadata = ItemSearchMetadata(json)
        } catch (e: JSONException) {
            e.printStackTrace()
            // A JSONException while parsing, such as a "data" extra that is not valid JSON, ends
            // the screen with FatalError.
            throw FatalError(e.localizedMessage ?: e.toString())
        }
    }
}

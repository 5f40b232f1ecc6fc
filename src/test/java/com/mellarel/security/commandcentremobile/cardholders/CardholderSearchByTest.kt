package com.mellarel.security.commandcentremobile.cardholders

import android.view.View
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.logOnToAFreshDemoSite
import com.mellarel.security.commandcentremobile.rowsOf
import com.mellarel.security.commandcentremobile.screenText
import com.mellarel.security.commandcentremobile.stopTheDemoSite
import com.mellarel.security.commandcentremobile.waitFor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * J25 "search by" a personal data field on the built-in demo site: the field is chosen in the
 * Search-by dialog and only the cardholder holding the typed value is listed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class CardholderSearchByTest {

    private val context get() = RuntimeEnvironment.getApplication()
    // a port of its own, so demo sites of other test classes running at the same time stay apart
    private val port = 8927

    @Before
    fun logOn() {
        logOnToAFreshDemoSite(port)
    }

    @After
    fun stopDemo() = stopTheDemoSite(port)

    @Test
    fun searchByAPersonalDataFieldListsOnlyTheHolderOfThatValue() {
        val activity = Robolectric.buildActivity(CardholderSearchActivity::class.java).setup().get()
        val fragmentView = activity.mSearchFragment.requireView()
        val searchView = fragmentView.findViewById<SearchView>(R.id.searchView)
        val list = fragmentView.findViewById<RecyclerView>(R.id.cardholderSearchRecyclerView)
        waitFor("search config loads", 60000, 20) { searchView.alpha == 1f }

        // the demo's personal data fields are offered in the Search-by dialog: choose Mobile
        val searchBy = fragmentView.findViewById<View>(R.id.searchByButton)
        assertTrue(searchBy.visibility == View.VISIBLE)
        searchBy.performClick()
        idle(20)
        val dialog = ShadowDialog.getLatestDialog()
        rowsOf(dialog.findViewById(R.id.recyclerView)).first { screenText(it).contains("Mobile") }.performClick()
        dialog.findViewById<View>(R.id.buttonOk).performClick()
        idle(20)

        // John Spears' mobile number lists him, and not Emma Bennett (same company, another number)
        searchView.setQuery("+44 020 7946 0601", true)
        waitFor("only John Spears is listed", 60000, 20) {
            val shown = rowsOf(list).flatMap { screenText(it) }
            shown.contains("John Spears") && !shown.contains("Emma Bennett")
        }
    }
}

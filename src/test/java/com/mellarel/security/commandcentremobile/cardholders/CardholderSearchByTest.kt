package com.mellarel.security.commandcentremobile.cardholders

import android.view.View
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.SiteServerSteps.enrolAndLogOn
import com.mellarel.security.commandcentremobile.SiteServerSteps.waitFor
import com.mellarel.security.commandcentremobile.freshServerList
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.rowsOf
import com.mellarel.security.commandcentremobile.screenText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import siteserver.SiteServer

/**
 * Cardholder "search by" a personal data field on the stand-in site server, which marks its Mobile field
 * for an exact search: the field is chosen in the Search-by dialog and only the cardholder holding
 * the typed value is listed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class CardholderSearchByTest {

    @Test
    fun searchByAPersonalDataFieldListsOnlyTheHolderOfThatValue() = SiteServer().use { site ->
        freshServerList()
        site.addOperator("jo", "Secret123")
        site.addCardholder("John", "Spears").mobile = "+44 020 7946 0601"
        site.addCardholder("Emma", "Bennett").mobile = "+44 020 7946 0602"
        enrolAndLogOn(site, "jo", "Secret123")

        val activity = Robolectric.buildActivity(CardholderSearchActivity::class.java).setup().get()
        val fragmentView = activity.mSearchFragment.requireView()
        val searchView = fragmentView.findViewById<SearchView>(R.id.searchView)
        val list = fragmentView.findViewById<RecyclerView>(R.id.cardholderSearchRecyclerView)
        waitFor("search config loads") { searchView.alpha == 1f }

        // the site's searchable personal data field is offered in the Search-by dialog: choose Mobile
        val searchBy = fragmentView.findViewById<View>(R.id.searchByButton)
        assertTrue(searchBy.visibility == View.VISIBLE)
        searchBy.performClick()
        idle(20)
        val dialog = ShadowDialog.getLatestDialog()
        rowsOf(dialog.findViewById(R.id.recyclerView)).first { screenText(it).contains("Mobile") }.performClick()
        dialog.findViewById<View>(R.id.buttonOk).performClick()
        idle(20)

        // John Spears' mobile number lists him, and not Emma Bennett (another number)
        searchView.setQuery("+44 020 7946 0601", true)
        waitFor("only John Spears is listed") {
            val shown = rowsOf(list).flatMap { screenText(it) }
            shown.contains("John Spears") && !shown.contains("Emma Bennett")
        }
    }
}

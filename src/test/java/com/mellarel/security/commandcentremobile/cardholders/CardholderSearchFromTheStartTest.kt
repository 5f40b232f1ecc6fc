/*
 * Drives cardholder search the way a new user reaches it, on the app's built-in demo site. The
 * log-on screen's result starts the main menu, and the menu's Cardholders row starts the search
 * screen. A name query must then list the matching cardholder and not another. Before each run the
 * test waits for port 8901 to be free and puts the demo site into a fresh server list. Afterwards
 * it stops the shared demo host and waits for that port to be released again.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.demoSiteInAFreshServerList
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.logOnAtTheLoginScreen
import com.mellarel.security.commandcentremobile.mainMenu.MainMenuActivity
import com.mellarel.security.commandcentremobile.screenText
import com.mellarel.security.commandcentremobile.nextStarted
import com.mellarel.security.commandcentremobile.waitFor
import com.mellarel.security.commandcentremobile.waitForPort
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Cardholder search as a new user reaches it: log on to the built-in demo site, pick Cardholders on the main
 * menu and search by name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class], qualifiers = "w411dp-h1400dp")
class CardholderSearchFromTheStartTest {

    @Before
    fun demoSiteInTheServerList() {
        // the log-on screen starts the demo site on its fixed port: wait until no other run holds it
        waitForPort(8901, false, 60000, 100)
        demoSiteInAFreshServerList()
    }

    @After
    fun stopDemo() {
        DemoSiteHost.sharedHost().stopServer()
        waitForPort(8901, false)
    }

    /**
     * Collects the screen text of each child view the list holds right now, so only rows that are
     * laid out count, not every adapter item.
     */
    private fun texts(list: RecyclerView) = (0 until list.childCount).flatMap { screenText(list.getChildAt(it)) }

    @Test
    fun searchByNameFromTheMainMenu() {
        // The second value of the log-on helper's result is used as the intent that starts the
        // main menu.
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java, logOnAtTheLoginScreen(stepMs = 20).second).setup().get()
        idle(20)

        val rows = menu.findViewById<RecyclerView>(R.id.mainmenu_toprecyclerview)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { screenText(it).contains("Cardholders") }.performClick()
        val search = Robolectric.buildActivity(CardholderSearchActivity::class.java, nextStarted(menu, CardholderSearchActivity::class.java, 60000, 20)).setup().get()

        val page = search.mSearchFragment.requireView()
        val searchView = page.findViewById<SearchView>(R.id.searchView)
        val list = page.findViewById<RecyclerView>(R.id.cardholderSearchRecyclerView)
        // The search view counts as ready once its alpha reaches 1; until then the search config
        // is still loading.
        waitFor("search config loads", 60000, 20) { searchView.alpha == 1f }
        searchView.setQuery("Spears", true)
        waitFor("John Spears is found", 60000, 20) { texts(list).contains("John Spears") }
        // The list's texts are passed as the failure message, so a wrong match shows what was
        // listed.
        assertTrue(texts(list).toString(), texts(list).none { it == "Emma Bennett" })
    }
}

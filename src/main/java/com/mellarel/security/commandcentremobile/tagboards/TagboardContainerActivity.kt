/*
 * Hosts the tagboard screen: one TagboardFragment, with SelectZoneFragment instances stacked over
 * it, and back presses offered to the topmost fragment before the activity finishes.
 * transitionToCardholderDetails puts the cardholder, search config, display mode and target zone
 * into the shared DataStoreService and starts CardholderDetailsActivity for a result.
 * onActivityResult reads the cardholder and zone back from the same keys and asks a topmost
 * TagboardFragment to move the cardholder.
 */
package com.mellarel.security.commandcentremobile.tagboards

import android.content.Intent
import android.os.Bundle
import android.transition.Slide
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.cardholders.Cardholder
import com.mellarel.security.commandcentremobile.cardholders.CardholderDetailsActivity
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchConfig
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.items.FTItem
import com.mellarel.security.commandcentremobile.mainMenu.SelectZoneFragment
import com.mellarel.security.commandcentremobile.services.DataStoreService
import org.slf4j.LoggerFactory

class TagboardContainerActivity : CenterTitleActivity() {
    private lateinit var mView: View
    /**
     * Set on a details launch and cleared in onActivityResult, so repeated taps start one details
     * screen.
     */
    private var mIgnoreClicks = false

    private val mFragment = TagboardFragment()

    /** Object used to communicate with the [CardholderDetailsActivity]. */
    private val mDataStore = DataStoreService.getInstance()

    // Handle the back button using the AndroidX backwards compatible back press callback.
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        // Finishes only when the topmost fragment is not a BackPressHandler or declines the press.
        override fun handleOnBackPressed() {
            // get top level fragment
            val fragment = getTopmostFragment()

            // if the fragment handles the back press, don't finish the activity.
            if (fragment is BackPressHandler && fragment.onBackPressed()) {
                return
            }

            this@TagboardContainerActivity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tagboard_container)

        // If a fragment whose tag contains TagboardFragment was restored, showFragment replaces it
        // rather than adding a second one.
        showFragment(mFragment)

        mView = findViewById(R.id.tagboard_fragment_container)

        Util.setDisplayHomeAsUpEnabled(true, this)
        setTitle(R.string.title_evacuation)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // Up goes through the dispatcher, so it behaves exactly like the back button.
            onBackPressedDispatcher.onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Util function for getting the top most fragment.
     *
     * @return Fragment
     */
    private fun getTopmostFragment(): Fragment? {
        val topFragTag = supportFragmentManager.backStackEntryCount - 1
        val topFrag: Fragment?
        if (topFragTag >= 0) {
            // Entries are named with the fragment's tag in showFragment, so the top entry's name
            // finds the fragment; an empty stack gives -1 and skips this branch.
            val backEntry: FragmentManager.BackStackEntry = supportFragmentManager.getBackStackEntryAt(topFragTag)
            val tag = backEntry.name
            topFrag = supportFragmentManager.findFragmentByTag(tag)
        } else {
            val fragmentList = supportFragmentManager.fragments
            // With no entries, the last added fragment is used, or null when there is none.
            topFrag = fragmentList.lastOrNull()
        }
        return topFrag
    }

    fun showFragment(fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // The tag also names the back stack entry that getTopmostFragment looks up.
        val tag = fragment.toString()
        when (fragment) {
            is TagboardFragment -> {
                if (supportFragmentManager.fragments.any { it.tag?.contains("TagboardFragment") == true }) {
                    // Pops the top entry, such as a stacked SelectZoneFragment, and replaces the
                    // old instance so only one TagboardFragment stays.
                    supportFragmentManager.popBackStack()
                    fragmentTransaction.replace(R.id.tagboard_fragment_container, fragment, tag)
                } else {
                    fragmentTransaction.add(R.id.tagboard_fragment_container, fragment, tag)
                }
            }
            is SelectZoneFragment -> {
                fragmentTransaction.add(R.id.tagboard_fragment_container, fragment, tag)
                fragment.enterTransition = Slide()
                // Being on the back stack makes it the fragment getTopmostFragment returns while
                // shown.
                fragmentTransaction.addToBackStack(tag)
            }
        }
        // A commit after onSaveInstanceState does not throw here, though that change can be lost
        // on recreation.
        fragmentTransaction.commitAllowingStateLoss()
        fragment.userVisibleHint = true
    }

    fun transitionToCardholderDetails(
            cardholder: Cardholder,
            searchConfig: CardholderSearchConfig,
            screenOption: Int,
            moveToAccessZone: FTItem?
    ) {
        // Drops calls until onActivityResult clears the flag.
        if (mIgnoreClicks) return
        mIgnoreClicks = true

        // The intent carries no extras, so these entries are the details screen's input; the
        // cardholder and zone keys are read back in onActivityResult.
        mDataStore.put("DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY", cardholder)
        mDataStore.put("DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY", searchConfig)
        mDataStore.put("DataStoreService.CARDHOLDER_DETAILS_DISPLAY_MODE_KEY", screenOption)
        mDataStore.put("DataStoreService.CARDHOLDER_DETAILS_MOVE_TO_ZONE_KEY", moveToAccessZone)

        val intent = Intent(this, CardholderDetailsActivity::class.java)
        startActivityForResult(intent, TAGBOARD_CARDHOLDER_DETAILS_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cleared for every result, including cancels and other request codes.
        mIgnoreClicks = false
        if (requestCode == TAGBOARD_CARDHOLDER_DETAILS_REQUEST_CODE && resultCode == RESULT_OK) {
            // This cast throws if the entry is missing; a null zone passes the nullable cast.
            val cardholder = mDataStore.get("DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY") as Cardholder
            val moveToAccessZone = mDataStore.get("DataStoreService.CARDHOLDER_DETAILS_MOVE_TO_ZONE_KEY") as FTItem?

            val topFrag = getTopmostFragment()
            // With a SelectZoneFragment on top, the result is not applied.
            if (topFrag is TagboardFragment) {
                topFrag.moveCardholder(cardholder, moveToAccessZone)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The companion object allows us treat it as a static class and access separate fields.
     */
    companion object {
        /**
         * Matched in onActivityResult to pick out the details screen's result.
         */
        const val TAGBOARD_CARDHOLDER_DETAILS_REQUEST_CODE = 721
        private val LOG = LoggerFactory.getLogger(TagboardContainerActivity::class.java)
    }
}

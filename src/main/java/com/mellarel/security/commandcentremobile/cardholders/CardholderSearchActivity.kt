/*
 * Hosts cardholder lookup as pages of a ViewPager that a bottom navigation menu drives. Each menu
 * item's index in the menu is its page position, and the adapter maps that position back to one of
 * three fragments created once per activity. A card reader capability stream hides or shows the
 * card-scan item, and may switch the user back to search. Selecting a cardholder puts it and the
 * search settings in the shared data store, then opens the details screen, whose result can
 * trigger a thumbnail reload.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.services.CardReaderService
import com.mellarel.security.commandcentremobile.services.DataStoreService
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.services.Session
import com.google.android.material.bottomnavigation.BottomNavigationView
import rx.subscriptions.SerialSubscription

class CardholderSearchActivity : CenterTitleActivity(), CardholderTransitionDelegate {

    companion object {
        /**
         * Bundle key for the pager position that onSaveInstanceState writes and onCreate reads
         * back to re-check the matching menu item.
         */
        const val PAGER_INDEX = "pager_index"
        /**
         * Request code passed to startActivityForResult in transition; onActivityResult only
         * reacts to results carrying it.
         */
        const val CARDHOLDER_DETAILS_REQUEST_CODE = 1

        /**
         * Returns the position of a specific Menu Item inside of a menu.
         */
        private fun getPagerIndexForId(m: Menu, itemId: Int): Int {
            // Indexes every menu item, hidden ones included, matching the adapter, which also
            // counts all items. For a three-item menu with the target last, i=0 and i=1 miss while
            // j stays below 3, then i=2 matches and returns 2. An empty menu or an absent id falls
            // through to the exception.
            val size = m.size()
            if (size > 0) {
                var i = 0
                while (true) {
                    val j = i + 1
                    if (m.getItem(i).itemId == itemId) {
                        return i
                    } else if (j >= size) {
                        break
                    }
                    i = j
                }
            }
            throw IllegalArgumentException("Expected $itemId to be in specified menu")
        }
    }

    private lateinit var mPager: ViewPager
    /**
     * Read from the launching intent; when true, pressing Up sets result code 1 before finishing.
     */
    private var mFromCardRead: Boolean = false
    /**
     * Guards transition against repeated taps: set when the details screen is launched and cleared
     * again in onResume.
     */
    private var mIgnoreClicks: Boolean = false
    /**
     * Created from the session in onCreate and closed in onDestroy.
     */
    private lateinit var mCardReaderService: CardReaderService

    private val mDataStore: DataStoreService = DataStoreService.getInstance()
    private val mSession: Session = ServiceLocator.session
    /**
     * Holds the reader-capabilities subscription so onDestroy can unsubscribe it before the reader
     * service is closed.
     */
    private val mCardReaderSubscription: SerialSubscription = SerialSubscription()

    /**
     * These instances live as long as the activity and the pager adapter hands them back by
     * position, so onActivityResult can call the search fragment directly.
     */
    internal val mSearchFragment = CardholderListSearchFragment.newInstance()
    internal val mBarcodeFragment = CardholderScanBarcodeFragment.newInstance()
    internal val mScanCardFragment = LookupCardReaderFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mCardReaderService = mSession.createCardReaderService(this)

        setContentView(R.layout.activity_cardholder_search)

        mPager = findViewById(R.id.container) ?: throw FatalError("Can't find viewPager")

        // Show the Up icon in the action bar
        Util.setDisplayHomeAsUpEnabled(true, this)

        // Falls back to page 0 both on a fresh start and when the bundle lacks the key.
        val pagerIndex = savedInstanceState?.getInt(PAGER_INDEX, 0) ?: 0

        val navigationView: BottomNavigationView =
                findViewById(R.id.search_navigation_view)
        val menu = navigationView.menu

        // Check the restored menu item before the ViewPager is configured with an adapter
        menu.getItem(pagerIndex).isChecked = true

        // Hide the barcode menu item if barcode scanning is disabled
        if (!mSession.isBarcodeScanningEnabled) {
            // The item is only hidden and keeps its index, so the pager positions of the other
            // items do not shift.
            menu.findItem(R.id.action_barcode).isVisible = false
        }

        // Hide the "Look up card" menu item if the card reader reports no capabilities.
        mCardReaderSubscription.set(
                mCardReaderService.readerCapabilities
                        .subscribe { readerCapabilities ->

                            if (readerCapabilities == 0) {
                                // Hide 'Scan card' action
                                val item = menu.findItem(R.id.action_scan)
                                item.isVisible = false

                                // Switch to search if the scan card page is currently displayed
                                if (mPager.currentItem == getPagerIndexForId(menu, item.itemId)) {
                                    // Setting selectedItemId fires the item-selected listener once
                                    // it is installed below, which moves the pager to search and
                                    // resets the orientation.
                                    navigationView.selectedItemId = R.id.action_search
                                }
                            } else {
                                // Enable 'Scan card' action
                                menu.findItem(R.id.action_scan).isVisible = true
                            }
                            // Re-run on every capability change, since the number of visible items
                            // may have changed.
                            updateBottomNavigationView(navigationView, menu)
                        })


        // Hide Bottom Navigation View if there's only a single menu item
        updateBottomNavigationView(navigationView, menu)

        val fragmentManager = supportFragmentManager
        // With this behaviour only the current page's fragment is moved to the resumed state.
        mPager.adapter = object : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return when (menu.getItem(position).itemId) {
                    R.id.action_barcode -> mBarcodeFragment
                    R.id.action_scan -> mScanCardFragment
                    R.id.action_search -> mSearchFragment
                    // This shouldn't happen.
                    else -> throw IllegalStateException("Unable to instantiate fragment for ViewPager. Invalid item ID specified")
                }
            }

            // Counts hidden menu items as well, keeping page positions equal to menu indices.
            override fun getCount() = menu.size()
        }

        navigationView.setOnNavigationItemSelectedListener { item ->
            val itemId = item.itemId
            // The index in the full menu, which is the same page position the adapter uses.
            val position = getPagerIndexForId(menu, itemId)
            when (item.itemId) {
                R.id.action_barcode, R.id.action_scan -> {
                    // When in barcode scanning or card scanning mode, we always scan in portrait.
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                    // Make sure we're not focused on anything.
                    mPager.clearFocus()
                    mPager.currentItem = position
                    mPager.invalidate()
                    // Returning true marks the tapped item as selected in the navigation view.
                    true
                }
                else -> {
                    // Otherwise we stay in sensor-based orientation
                    mPager.currentItem = position
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    true
                }
            }

        }

        // Remember whether the activity was started because of a card read
        mFromCardRead = intent.getBooleanExtra("fromReadCard", false)

    }


    override fun onDestroy() {
        super.onDestroy()
        mCardReaderSubscription.unsubscribe()
        mCardReaderService.close()
    }

    override fun onResume() {
        super.onResume()
        // Just in case this has somehow got stuck
        mIgnoreClicks = false
    }

    private fun updateBottomNavigationView(navigationView: BottomNavigationView, menu: Menu) {
        // Example: with barcode scanning disabled and reader capabilities 0, only search stays
        // visible, so the count is 1 and the bar is hidden.
        val menuItemCount = (0 until menu.size()).count { (menu.getItem(it).isVisible) }

        with(navigationView) {
            visibility = if (menuItemCount <= 1) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized check writes page 0 when mPager was never assigned.
        outState.putInt(PAGER_INDEX, if (::mPager.isInitialized) mPager.currentItem else 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle back button
        val id = item.itemId

        // This is the Back button, which we display as Up
        if (id == android.R.id.home) {
            if (mFromCardRead) {
                setResult(1)
            }
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun transition(searchConfig: CardholderSearchConfig, cardholder: Cardholder, cardholderScreenOption: Int) {

        if (mIgnoreClicks) return

        // Cleared only in onResume, so taps that arrive before the details screen appears are
        // dropped.
        mIgnoreClicks = true

        // The selection goes to the details screen through the shared data store under these keys,
        // not as intent extras.
        mDataStore.put("DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY", cardholder)
        mDataStore.put("DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY", searchConfig)
        mDataStore.put("DataStoreService.CARDHOLDER_DETAILS_DISPLAY_MODE_KEY", cardholderScreenOption)

        val intent = Intent(this, CardholderDetailsActivity::class.java)
        startActivityForResult(intent, CARDHOLDER_DETAILS_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CARDHOLDER_DETAILS_REQUEST_CODE) {
            // 3 signals that the cardholder's photo was modified
            if (resultCode == 3) {
                mSearchFragment.reloadCardholderThumbnail()
            }
        }
    }
}

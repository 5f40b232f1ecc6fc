package com.mellarel.security.commandcentremobile.cardholders;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import android.view.Menu;

import com.mellarel.security.commandcentremobile.R;

/**
 * Adapts the menu of fragments to be used in the CardholderList ViewPager.
 *
 * Allows the ViewPager to be flexible in relation to the fragments it displays within it.
 */
class CardholderViewPagerAdapter extends FragmentPagerAdapter {

    private final Menu mMenu;

    /**
     * Constructor.
     *
     * @param fm  The current activity's FragmentManager.
     * @param menu  The current activity's options menu.
     */
    CardholderViewPagerAdapter(FragmentManager fm, Menu menu) {
        super(fm);
        mMenu = menu;
    }

    /**
     * Instantiate a fragment based on its menu tab ordering.
     *
     * @param position  The position/menu tab ordering of the desired fragment.
     * @return  An instance of the desired fragment.
     */
    @Override
    public Fragment getItem(int position) {

        // Page order follows menu item order, so reordering the menu reorders the pages. Position
        // must be within 0 to getCount() - 1.
        int itemId = mMenu.getItem(position).getItemId();

        switch (itemId) {
            case R.id.action_search:
                return CardholderListSearchFragment.newInstance();
            case R.id.action_barcode:
                return ScanBarcodeFragment.newInstance();
            default:
                // Only the search and barcode menu items map to a page. Any other item in the menu
                // fails here when its page is first built.
                throw new IllegalStateException("Unable to instantiate fragment for ViewPager. Invalid item ID specified");
        }
    }

    /**
     * Return the number of possible pages.
     *
     * @return  The number of possible pages.
     */
    @Override
    public int getCount() {
        // One page per menu item, so every item in the menu needs a case in getItem.
        return mMenu.size();
    }
}

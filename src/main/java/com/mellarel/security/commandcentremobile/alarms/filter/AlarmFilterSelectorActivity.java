/*
 * Hosts a three-page tabbed editor for the shared alarm filter. onCreate reads the master filter
 * and the last selected tab from the data store under fixed string keys, builds the pager with the
 * priority, status and division fragments, and binds the tab layout to it. The fragments reach the
 * filter through getMasterAlarmFilter. onDestroy writes the filter and the pager's current page
 * back under the same keys, so the summary screen and the next opening of this screen can read
 * them. Tab icons are picked from mTabIcons by page index, so that array must follow the order of
 * the addFragment calls.
 */
package com.mellarel.security.commandcentremobile.alarms.filter;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.MasterAlarmFilter;
import com.mellarel.security.commandcentremobile.alarms.filter.fragments.AlarmFilterDivisionsFragment;
import com.mellarel.security.commandcentremobile.alarms.filter.fragments.AlarmFilterPriorityFragment;
import com.mellarel.security.commandcentremobile.alarms.filter.fragments.AlarmFilterStatusFragment;
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.DataStoreService;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmFilterSelectorActivity extends CenterTitleActivity {
    private static final Logger LOG = LoggerFactory.getLogger(AlarmFilterSelectorActivity.class);

    private final DataStoreService mDataStore = DataStoreService.getInstance();

    /**
     * Indexed by page position in setupTabIcons, so entry i belongs to the i-th fragment added in
     * setupViewPager; a fourth page without a fourth entry would throw
     * ArrayIndexOutOfBoundsException.
     */
    private final int [] mTabIcons = {R.drawable.ic_swap_vert, R.drawable.ic_alert, R.drawable.ic_donut_small_black};
    /**
     * Page to open on; stays 0 when the data store holds no tab.
     */
    private int mSelectedTab = 0;

    private MasterAlarmFilter mMasterAlarmFilter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_filter_selector);

        // Initialise the master alarm filter
        mMasterAlarmFilter = (MasterAlarmFilter) mDataStore.get("DataStoreService.MASTER_ALARM_FILTER_DATA_STORE_KEY");

        // Restore the selected tab
        Integer selectedTab = (Integer) mDataStore.get("DataStoreService.SELECTED_FILTER_TAB_KEY");
        // A missing entry (null) falls back to the first page. The summary screen writes this key
        // before opening this screen, so a tap on its status section lands on page 1.
        mSelectedTab = selectedTab == null ? 0 : selectedTab;

        // Setup the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Util.setDisplayHomeAsUpEnabled(true, this);

        // Setup the tab view pager
        mViewPager = findViewById(R.id.viewpager);
        setupViewPager(mViewPager);
        // Must follow setupViewPager, because ViewPager ignores setCurrentItem while it has no
        // adapter or zero pages.
        mViewPager.setCurrentItem(mSelectedTab);

        // Setup the tab Layout
        mTabLayout = findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, titled from getPageTitle, so
        // setupTabIcons has to run after it to find those tabs.
        mTabLayout.setupWithViewPager(mViewPager);
        setupTabIcons();

        // For Lollipop, set the status bar color to match the header color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect when the window draws its own system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pass back the master alarm filter
        mDataStore.put("DataStoreService.MASTER_ALARM_FILTER_DATA_STORE_KEY", mMasterAlarmFilter);

        // Pass back the selected tab
        mSelectedTab = mViewPager.getCurrentItem();
        // Stores the page showing at close, so reopening without a section tap returns to it.
        mDataStore.put("DataStoreService.SELECTED_FILTER_TAB_KEY", mSelectedTab);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.alarm_filter_selector_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the Home/Up button and the complete selection item close this screen
        int id = item.getItemId();
        // Home/Up and the complete item both go through the back dispatcher, so any registered
        // back callback runs exactly as for the system Back key.
        if (id == android.R.id.home || id == R.id.itemCompleteSelection) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            LOG.warn("Unknown id {} - Should not get here!", id);
        }

        // Returns true for every item, unknown ids included, so no item selection passes on to
        // other handlers.
        return true;
    }

    /**
     * Returns the master alarm filter associated with all the fragments
     * @return the master alarm filter
     */
    public MasterAlarmFilter getMasterAlarmFilter() {
        return mMasterAlarmFilter;
    }

    /**
     * Setup the view pager
     * @param viewPager the view pager
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new AlarmFilterPriorityFragment(), getString(R.string.alarm_list_filter_type_priority));
        adapter.addFragment(new AlarmFilterStatusFragment(), getString(R.string.alarm_list_filter_type_status));
        adapter.addFragment(new AlarmFilterDivisionsFragment(), getString(R.string.alarm_list_filter_type_division));
        // With three pages the farthest page is two away, so a limit of 3 keeps every fragment
        // alive and its state kept while switching tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
    }

    /**
     * Setup the tab icons
     */
    private void setupTabIcons() {
        // A ColorStateList lets each icon follow the tab text's selected and unselected colours.
        ColorStateList tabTextColors = mTabLayout.getTabTextColors();

        for(int i = 0; i < mViewPager.getAdapter().getCount(); ++i) {
            Drawable tabIcon;

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The theme-aware getDrawable overload only exists from Lollipop on; wrapping lets
                // the tint list apply on every API level.
                tabIcon = DrawableCompat.wrap(getResources().getDrawable(mTabIcons[i], getTheme()));
            } else {
                tabIcon = DrawableCompat.wrap(getResources().getDrawable(mTabIcons[i]));
            }

            DrawableCompat.setTintList(tabIcon, tabTextColors);

            // getTabAt returns null for an index with no tab, so a page without a tab is skipped.
            if(mTabLayout.getTabAt(i) != null) {
                mTabLayout.getTabAt(i).setIcon(tabIcon);
            }
        }
    }

    /**
     * Pager adapter
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * The two lists are parallel: index i in each belongs to the same page, and both are
         * filled only through addFragment.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in setupViewPager rather than a new one;
            // FragmentPagerAdapter calls this only when the fragment manager has no fragment for
            // the position yet.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Must be called before setAdapter, since the pager reads getCount when the adapter is
         * attached.
         */
        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}

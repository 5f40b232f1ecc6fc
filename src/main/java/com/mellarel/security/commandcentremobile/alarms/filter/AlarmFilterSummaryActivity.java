/*
 * Shows the current alarm filter as a sectioned table: one section per filter type, whose rows are
 * that filter's values, then a footer section holding a "remove all" button. The user can swipe a
 * value left to remove it, clear everything through a confirm dialog, or tap a row to open the
 * selector on that type's tab. The filter is read from the data store in onCreate and written back
 * before the selector opens and in onDestroy. Back navigation hands it to the session's alarms
 * service and finishes. The RecyclerViewTableAdapter calls back into this activity for counts,
 * binding, taps and swipes, and section indices are FilterType ordinals, with BUTTON_SECTION after
 * them.
 */
package com.mellarel.security.commandcentremobile.alarms.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.AlarmDivisionFilter;
import com.mellarel.security.commandcentremobile.alarms.AlarmFilterInterface;
import com.mellarel.security.commandcentremobile.alarms.AlarmStatusFilter;
import com.mellarel.security.commandcentremobile.alarms.MasterAlarmFilter;
import com.mellarel.security.commandcentremobile.cardholders.viewholders.ActionableViewHolder;
import com.mellarel.security.commandcentremobile.common.ActionDialog;
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.Division;
import com.mellarel.security.commandcentremobile.services.DataStoreService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class AlarmFilterSummaryActivity extends CenterTitleActivity
        implements RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, View.OnClickListener,
        RecyclerViewTableAdapter.RecyclerViewTableAdapterSwipeInterface {

    private final static Logger LOG = LoggerFactory.getLogger(AlarmFilterSummaryActivity.class);

    /**
     * The footer section index. numberOfSectionsInRecyclerView returns the FilterType count plus
     * one, so the footer is the last section only while FilterType has exactly three constants
     * (ordinals 0 to 2).
     */
    private final static int BUTTON_SECTION = 3;

    private final DataStoreService mDataStore = DataStoreService.getInstance();
    /**
     * Enabled from the start, so system Back and the Home/Up item both apply the edited filter to
     * the alarms service before the screen closes.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            ServiceLocator.getSession().getAlarmsService().setAlarmFilter(mMasterAlarmFilter);
            finish();
        }
    };

    private MasterAlarmFilter mMasterAlarmFilter;
    private RecyclerViewTableAdapter mRecyclerAdapter;

    private TextView mTextViewHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_filter);
        // Registered against this activity's lifecycle, so the callback is removed when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Initialise the master alarm filter
        mMasterAlarmFilter = (MasterAlarmFilter) mDataStore.get("DataStoreService.MASTER_ALARM_FILTER_DATA_STORE_KEY");

        // Setup the toolbar
        Util.setDisplayHomeAsUpEnabled(true, this);

        // Setup the recycler view
        final RecyclerView recyclerView = findViewById(R.id.alarmFilterSummaryRecyclerView);
        mRecyclerAdapter = new RecyclerViewTableAdapter(recyclerView, this, this);
        recyclerView.setAdapter(mRecyclerAdapter);

        // Setup the footer
        mTextViewHint = findViewById(R.id.textViewHint);
        // Hidden at first; onResume sets the real visibility once the filter is known.
        mTextViewHint.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Save the master alarm filter
        mDataStore.put("DataStoreService.MASTER_ALARM_FILTER_DATA_STORE_KEY", mMasterAlarmFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button closes this screen
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                getOnBackPressedDispatcher().onBackPressed();
                break;
            default: {
                LOG.warn("Unknown id {} - Should not get here!", id);
            }

        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the front, for example after the selector closes,
        // so the hint and every section are re-read from the filter.
        mTextViewHint.setVisibility(mMasterAlarmFilter.isFilterSet() ? View.GONE : View.VISIBLE);
        mRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Show a confirm dialog
        ActionDialog dialog = new ActionDialog(this,
                R.string.action_please_confirm, 0,
                Arrays.asList(R.string.ok, R.string.cancel), false);

        // which is the index into the button list, so 0 is OK and 1 is Cancel.
        dialog.setOnClickListener((actionDialog, which) -> {
            if (which == 0) {
                // Remove all the filters
                mMasterAlarmFilter.clearFilterValues();
                // A full refresh re-queries every row count, so emptied sections and the footer
                // drop out of the table.
                mRecyclerAdapter.notifyDataSetChanged();
                mTextViewHint.setVisibility(View.VISIBLE);
            }
            // Dismissed on both OK and Cancel.
            actionDialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Takes a View so it can serve as a click handler; the view is never read, which lets
     * didSelectRowAtIndexPath pass null.
     */
    public void onAddFilterActionButtonClicked(View view) {
        // Write the filter to the data store
        mDataStore.put("DataStoreService.MASTER_ALARM_FILTER_DATA_STORE_KEY", mMasterAlarmFilter);
        // The filter is stored first, because the selector reads it from the data store in its
        // onCreate.
        startActivity(new Intent(this, AlarmFilterSelectorActivity.class));
    }

    @Override
    public void registerViewHolders(RecyclerView recyclerView, RecyclerViewTableAdapter adapter) {
        // All three filter sections share one layout and holder type; only the footer section
        // differs.
        adapter.registerViewHolderForSections(R.layout.viewholder_filter_summary, AlarmFilterSummaryViewHolder::new,
                MasterAlarmFilter.FilterType.PRIORITY.ordinal(),
                MasterAlarmFilter.FilterType.STATUS.ordinal(),
                MasterAlarmFilter.FilterType.DIVISION.ordinal());

        // For the footer
        adapter.registerViewHolderForSection(R.layout.viewholder_actionable, ActionableViewHolder::new, BUTTON_SECTION);
    }

    @Override
    public void bindViewHolderForRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder holder,
                                                RecyclerViewTableAdapter.IndexPath indexPath) {
        // Special logic for the footer
        if (indexPath.getSection() == BUTTON_SECTION) {
            final int buttonColour = ContextCompat.getColor(this, R.color.colorPrimary);
            ((ActionableViewHolder) holder)
                    .setupForAction(R.string.alarm_filter_action_remove_all, buttonColour, this, indexPath.getRow());
            return;
        }

        // The section index is used directly as a FilterType ordinal.
        MasterAlarmFilter.FilterType filterType = MasterAlarmFilter.FilterType.values()[indexPath.getSection()];
        AlarmFilterSummaryViewHolder viewHolder = (AlarmFilterSummaryViewHolder) holder;

        // Configure the view holder
        AlarmFilterInterface filter = mMasterAlarmFilter.getFilter(filterType);
        int row = indexPath.getRow();
        String [] filterValues = filter.getFilterValues(getResources());

        // Set the title and the content
        viewHolder.setTitle(titleForSectionType(filterType), row);
        // The row count comes from getFilterValuesCount, which may differ from the length of this
        // array; e.g. a count of 3 with two strings shows "..." on row 2 instead of throwing.
        viewHolder.setContent(row >= filterValues.length ? "..." : filterValues[row]);
        // Set the divider visibility
        viewHolder.setDividerVisible(holder.getLayoutPosition() != 0);
        // And make sure this row is swiped back in
        viewHolder.getSwipeableView().setTranslationX(0.f);
    }

    @Override
    public int numberOfRowsInSection(RecyclerView recyclerView, int section) {
        // Special logic for the footer
        if (section == BUTTON_SECTION) {
            // The footer has one row only while some filter is set; otherwise the section is
            // empty.
            return mMasterAlarmFilter.isFilterSet() ? 1 : 0;
        }
        MasterAlarmFilter.FilterType type = MasterAlarmFilter.FilterType.values()[section];
        // An unset filter contributes no rows, whatever value count it reports.
        AlarmFilterInterface filter = mMasterAlarmFilter.getFilter(type);
        //noinspection ConstantConditions
        return filter.isFilterSet() ? filter.getFilterValuesCount() : 0;
    }

    /**
     * With three filter types this gives four sections, and the last, index 3, is BUTTON_SECTION.
     */
    @Override
    public int numberOfSectionsInRecyclerView(RecyclerView recyclerView) {
        // Add 1 for the footer
        return MasterAlarmFilter.FilterType.values().length + 1;
    }

    @Override
    public void didSelectRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerViewTableAdapter.IndexPath indexPath) {
        // Footer taps are left to the button's own listener.
        if (indexPath.getSection() == BUTTON_SECTION) {
            return;
        }
        // Note the section (actually the filter type) and jump to the main filter activity
        mDataStore.put("DataStoreService.SELECTED_FILTER_TAB_KEY", indexPath.getSection());
        // The section index just stored becomes the selector's starting page, which holds only
        // while FilterType ordinals follow the selector's page order of priority, status,
        // division.
        onAddFilterActionButtonClicked(null);
    }

    @Override
    public int allowedSwipeDirections(RecyclerView recyclerView) {
        // Rows can only be swiped toward the start/left edge.
        return ItemTouchHelper.START | ItemTouchHelper.LEFT;
    }

    /**
     * Returning null for the footer section keeps its button row from being swiped away.
     */
    @Override
    public View swipeViewForViewHolderAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerViewTableAdapter.IndexPath index) {
        // Block disabling of footer cells
        return index.getSection() < BUTTON_SECTION ? ((AlarmFilterSummaryViewHolder) holder).getSwipeableView() : null;
    }

    @Override
    public void onViewHolderSwipedOut(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerViewTableAdapter.IndexPath indexPath) {
        // Construct the filter type - filter out the wrong section -
        // tables can have sections without items - but then no filters in these sections can be disabled
        int filterTypeId = indexPath.getSection();
        // Guards the footer section, whose index has no matching FilterType.
        if (filterTypeId >= MasterAlarmFilter.FilterType.values().length) {
            return;
        }

        MasterAlarmFilter.FilterType filterType = MasterAlarmFilter.FilterType.values()[indexPath.getSection()];
        int row = indexPath.getRow();

        boolean invalidateFirstRow = false;

        switch (filterType) {
            case PRIORITY: {
                // All priority so just clear filter
                mMasterAlarmFilter.getFilter(filterType).clearFilterValues();
                break;
            }
            case DIVISION: {
                // Remove the appropriate division as specified by the index path
                AlarmDivisionFilter filter = (AlarmDivisionFilter) mMasterAlarmFilter.getFilter(filterType);

                // The swiped row is used as an index into this list, so the displayed division
                // rows must follow its order.
                List<Division> selectedDivisions = filter.getSelectedDivisions();

                //noinspection ConstantConditions
                filter.deselectDivision(selectedDivisions.get(row));

                // Removing row 0 moves the next division into the first slot, which must be
                // rebound to show the section header.
                if (row == 0) {
                    invalidateFirstRow = true;
                }
                break;
            }
            case STATUS: {
                // Special logic - could be activity or acknowledge status
                AlarmStatusFilter filter = (AlarmStatusFilter) mMasterAlarmFilter.getFilter(filterType);

                // When an acknowledge status is set it is shown as row 0, so only a swipe on row 0
                // clears it; e.g. with both statuses set, row 1 is the activity status, and with
                // only an activity status, row 0 clears activity.
                boolean hasSetAcked = row == 0 && filter.getAcknowledgeStatus() != AlarmStatusFilter.AcknowledgeStatus.NONE;

                if (hasSetAcked) {
                    filter.setAcknowledgedStatus(AlarmStatusFilter.AcknowledgeStatus.NONE);

                    // Flag that the first cell needs updating due to the text change
                    invalidateFirstRow = true;
                } else {
                    filter.setActivityStatus(AlarmStatusFilter.ActivityStatus.NONE);
                }

                break;
            }
            default: {
                LOG.warn("Unknown type {} - should not get here!", filterType);
            }
        }

        // The lambda below can only capture an effectively final local.
        final boolean invalidate = invalidateFirstRow;

        // Remove the item after the row has animated off the screen
        Observable.timer(100, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
                .subscribe(tick -> {
                    // Runs 100 ms later on the main thread so the swipe animation finishes first.
                    // Invalidating the same index path after the removal rebinds the row that
                    // moved into that slot.
                    mRecyclerAdapter.removeItemAtIndexPath(indexPath);
                    if (invalidate) {
                        mRecyclerAdapter.invalidateItemAtIndexPath(indexPath);
                    }

                    // Remove the footer
                    if (!mMasterAlarmFilter.isFilterSet()) {
                        // Once the last value is gone the footer's single row, row 0 of
                        // BUTTON_SECTION, is removed and the empty-filter hint shown.
                        mRecyclerAdapter.removeItemAtIndexPath(new RecyclerViewTableAdapter.IndexPath(0, BUTTON_SECTION));
                        mTextViewHint.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Returns a localised string given the section type
     * @param sectionType the section type
     * @return the section title
     */
    private String titleForSectionType(MasterAlarmFilter.FilterType sectionType) {
        // A type with no case here gets an empty title.
        String result = "";

        switch (sectionType) {
            case PRIORITY:
                result = getString(R.string.alarm_list_filter_type_priority);
                break;
            case STATUS:
                result = getString(R.string.alarm_list_filter_type_status);
                break;
            case DIVISION:
                result = getString(R.string.alarm_list_filter_type_division);
                break;
        }

        return result;
    }

}

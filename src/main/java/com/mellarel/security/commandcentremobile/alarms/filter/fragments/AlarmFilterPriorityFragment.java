/*
 * Shows a single-choice list of alarm priority thresholds and keeps the shared priority filter's
 * level in step with taps. onStart builds eight rows from priority 9 down to 2, so row r stands
 * for priority 9 - r. Labels and colours come from the alarms service. The table adapter then asks
 * for counts, binds rows and reports taps through the interface methods. The selected row's view
 * holder is remembered so a new tap can deselect it without rebinding, and tapping the selected
 * row clears the filter.
 */
package com.mellarel.security.commandcentremobile.alarms.filter.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.AlarmPriorityFilter;
import com.mellarel.security.commandcentremobile.common.FilterByViewHolder;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.services.AlarmsService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarm Priority filter (single selection, 8 options). Priority 9 is shown on its own,
 * priorities 2 to 8 represent "Priority n and above".
 */
public class AlarmFilterPriorityFragment extends AlarmFilterBaseFragment
        implements RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {

    private AlarmsService mAlarmsService;
    private AlarmPriorityFilter mAlarmPriorityFilter;

    /**
     * Holds a label and colour per row: index 0 is priority 9 and index 7 is priority 2. Until
     * onStart fills it, the adapter reports zero rows.
     */
    private List<Pair<String, Integer>> mPriorityValues = new ArrayList<>();
    /**
     * Holder of the row currently drawn as selected, or null when none is. It is set when the
     * selected row is bound and when a row is tapped.
     */
    private FilterByViewHolder mLastViewHolder;

    public AlarmFilterPriorityFragment() {
        // The service is fetched once at construction, so a session must already exist when this
        // fragment is created.
        mAlarmsService = ServiceLocator.getSession().getAlarmsService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        View convertView = inflater
                .inflate(R.layout.fragment_alarm_filter_priority, container, false);

        RecyclerView recyclerView = convertView.findViewById(R.id.alarmFilterPriorityRecyclerView);
        RecyclerViewTableAdapter tableAdapter = new RecyclerViewTableAdapter(recyclerView, this);
        recyclerView.setAdapter(tableAdapter);

        return convertView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mAlarmPriorityFilter = getPriorityFilter();

        // Cleared first so that repeated starts rebuild the list instead of appending a second set
        // of rows.
        mPriorityValues.clear();
        for (int priority = 9; priority > 1; priority--) {
            String priorityName =
                    mAlarmsService.getAlarmPriorityNameForNumericPriority(priority);
            // Only priority 9 keeps its bare name. For example, priority 5 becomes the "and above"
            // string formatted with priority 5's name.
            if (priority != 9) {
                priorityName = getString(R.string.alarm_priority_and_above_filter, priorityName);
            }

            Integer priorityColor = mAlarmsService.getAlarmPriorityColorForNumericPriority(priority);
            mPriorityValues.add(new Pair<>(priorityName, priorityColor));
        }
    }

    // ------------------ RecyclerViewTableAdapterInterface ------------------

    @Override
    public void registerViewHolders(RecyclerView recyclerView, RecyclerViewTableAdapter adapter) {
        adapter.registerViewHolderForSection(R.layout.viewholder_filterby, FilterByViewHolder::new, 0);
    }

    @Override
    public void bindViewHolderForRowAtIndexPath(RecyclerView recyclerView,
                                                RecyclerView.ViewHolder viewHolder,
                                                RecyclerViewTableAdapter.IndexPath indexPath) {
        FilterByViewHolder filterByViewHolder = (FilterByViewHolder) viewHolder;
        Pair<String, Integer> priorityValue = mPriorityValues.get(indexPath.getRow());
        filterByViewHolder.getTextView().setText(priorityValue.first);
        filterByViewHolder.setLeftDetailingVisible(true);
        filterByViewHolder.setLeftDetailingColor(priorityValue.second);

        // Maps the row back to a priority: row 0 is 9 and row 7 is 2. A filter level of 6
        // therefore marks row 3 as selected.
        boolean isSelected = (9 - indexPath.getRow()) == mAlarmPriorityFilter.getPriorityLevel();
        filterByViewHolder.setSelected(isSelected);
        if (isSelected) {
            mLastViewHolder = filterByViewHolder;
        }
    }

    @Override
    public int numberOfRowsInSection(RecyclerView recyclerView, int section) {
        return mPriorityValues.size();
    }

    @Override
    public void didSelectRowAtIndexPath(RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder,
                                        RecyclerViewTableAdapter.IndexPath indexPath) {
        int priority = 9 - indexPath.getRow();
        FilterByViewHolder filterByViewHolder = (FilterByViewHolder) viewHolder;
        // Tapping the priority that is already set clears the filter instead of setting it. This
        // branch expects mLastViewHolder to have been set when that row was bound.
        if (priority == mAlarmPriorityFilter.getPriorityLevel()) {
            mLastViewHolder.setSelected(false);
            mLastViewHolder = null;
            mAlarmPriorityFilter.clearFilterValues();
        } else {
            // No previous holder exists when nothing was selected, so there is nothing to
            // deselect.
            if (mLastViewHolder != null) {
                mLastViewHolder.setSelected(false);
            }
            filterByViewHolder.setSelected(true);
            mLastViewHolder = filterByViewHolder;
            mAlarmPriorityFilter.setPriorityLevel(priority);
        }
    }

    @Override
    public int numberOfSectionsInRecyclerView(RecyclerView recyclerView) {
        return 1;
    }
}

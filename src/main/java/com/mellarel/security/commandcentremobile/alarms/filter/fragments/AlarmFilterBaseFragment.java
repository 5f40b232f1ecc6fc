/*
 * Gives alarm filter pages access to the MasterAlarmFilter held by the hosting
 * AlarmFilterSelectorActivity, along with typed views of its priority, status and division
 * sub-filters. Pages built on it therefore read and edit the same filter state.
 */
package com.mellarel.security.commandcentremobile.alarms.filter.fragments;

import androidx.fragment.app.Fragment;

import com.mellarel.security.commandcentremobile.alarms.AlarmDivisionFilter;
import com.mellarel.security.commandcentremobile.alarms.AlarmPriorityFilter;
import com.mellarel.security.commandcentremobile.alarms.AlarmStatusFilter;
import com.mellarel.security.commandcentremobile.alarms.MasterAlarmFilter;
import com.mellarel.security.commandcentremobile.alarms.filter.AlarmFilterSelectorActivity;

/**
 * Common base class for all Alarm Filter Fragments
 */
public class AlarmFilterBaseFragment extends Fragment {

    /**
     * Casts the host activity, so this works only while the fragment is attached to an
     * AlarmFilterSelectorActivity. When detached, getActivity() returns null and the method call
     * throws.
     */
    protected MasterAlarmFilter getMasterAlarmFilter() {
        return ((AlarmFilterSelectorActivity) getActivity()).getMasterAlarmFilter();
    }

    protected AlarmPriorityFilter getPriorityFilter() {
        // Each typed getter casts whatever sub-filter the master filter stores under that type
        // key. The cast fails if a different class is stored there.
        return (AlarmPriorityFilter) getMasterAlarmFilter()
                .getFilter(MasterAlarmFilter.FilterType.PRIORITY);
    }

    protected AlarmStatusFilter getStatusFilter() {
        return (AlarmStatusFilter) getMasterAlarmFilter()
                .getFilter(MasterAlarmFilter.FilterType.STATUS);
    }

    protected AlarmDivisionFilter getDivisionFilter() {
        return (AlarmDivisionFilter) getMasterAlarmFilter()
                .getFilter(MasterAlarmFilter.FilterType.DIVISION);
    }
}

/*
 * Keeps one optional minimum priority, from 1 to 9, and lets through alarms whose priority is at
 * or above it, or every alarm while no level is set. The level is saved and restored as a
 * one-element JSON array. It is shown to the user as a localized phrase built from the priority
 * name that the AlarmsService supplies. Unset is stored as level 0, so getFilterConfig writes
 * "[0]", and reading that back leaves the filter unset because setPriorityLevel ignores 0.
 */
package com.mellarel.security.commandcentremobile.alarms;

import android.content.res.Resources;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.AlarmsService;

import java.util.Locale;

import org.json.JSONArray;

/*
    Filter based on the alarm priorities.
 */
public class AlarmPriorityFilter implements AlarmFilterInterface {
    /**
     * Level 0 marks an unset filter and lies outside the accepted 1 to 9 range.
     */
    public static final int ALARM_PRIORITY_INVALID = 0;
    public static final int ALARM_PRIORITY_MIN = 1;
    public static final int ALARM_PRIORITY_MAX = 9;

    private int mPriorityLevel;
    private boolean mFilterSet;
    
    // Filter must be aware of the existence of an AlarmService in order to
    // discover the names corresponding to the priority ID number.
    private AlarmsService mAlarmService;
    
    public AlarmPriorityFilter(AlarmsService service)
    {
        mPriorityLevel = ALARM_PRIORITY_INVALID;
        mFilterSet = false;
        
        mAlarmService = service;
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof AlarmPriorityFilter) {
            AlarmPriorityFilter other = (AlarmPriorityFilter) o;
            // Only the level is compared, which suffices because the level is 0 exactly when
            // mFilterSet is false.
            return mPriorityLevel == other.getPriorityLevel();
        }
        else {
            return super.equals(o);
        }
    }

    public AlarmFilterInterface copy() {
        // The copy shares the same AlarmsService reference as this filter.
        AlarmPriorityFilter newNameFilter = new AlarmPriorityFilter(this.mAlarmService);
        newNameFilter.mPriorityLevel = mPriorityLevel;
        newNameFilter.mFilterSet = mFilterSet;

        return newNameFilter;
    }

    /**
     * Expects a JSON array whose first element is the level, for example "[5]". An empty or
     * malformed array throws FatalError. Any previous value is cleared before the level is validated.
     */
    public void readFilterConfig(String filterConfig)
    {
        try {
            JSONArray configArray = new JSONArray(filterConfig);
            // Clearing comes after the parse, so text that isn't a JSON array throws before any
            // change. "[12]" clears the filter and then leaves it unset because setPriorityLevel
            // rejects 12.
            clearFilterValues();
            int receivedPriority = configArray.getInt(0);
            setPriorityLevel(receivedPriority);
        } catch (Exception e) {
            e.printStackTrace();
            throw new FatalError("AlarmPriorityFilter failed to readFilterConfig : " + e.getMessage());
        }
    }

    /**
     * With at most one value, any index here, and any index list below, clears it.
     */
    public void removeFilterValueAtIndex(int index)
    {
        clearFilterValues();
    }

    public void removeFilterValuesAtIndexes(int[] indexes)
    {
        clearFilterValues();
    }

    public void clearFilterValues() {
        mFilterSet = false;
        mPriorityLevel = ALARM_PRIORITY_INVALID;
    }

    public String getFilterConfig() {
        JSONArray configArray = new JSONArray();
        configArray.put(mPriorityLevel);
        String ret = configArray.toString();
        return ret;
    }

    public boolean matchesAlarm(Alarm alarm)
    {
        // An unset filter matches every alarm; otherwise the alarm must be
        // at or above the filter's priority level.
        if (!isFilterSet())
            return true;
        return alarm.getPriority() >= mPriorityLevel;
    }

    public int getFilterValuesCount() {
        return mFilterSet? 1 : 0;
    }

    public boolean isFilterSet()
    {
        return mFilterSet;
    }

    public String[] getFilterValues(Resources resources)
    {
        if (mFilterSet)
        {
            Util.ParameterAssert(mAlarmService, "AlarmPriorityFilter has outlived the containing AlarmService");
            // "..." is passed as the fallback for the looked-up priority name.
            String priorityName = Util.isSetOr(mAlarmService.getAlarmPriorityNameForNumericPriority(mPriorityLevel), "...");
            // At level 9 nothing lies above, so the bare name is shown instead of being placed in
            // the localized format string.
            String fmt = mPriorityLevel != ALARM_PRIORITY_MAX ? resources.getString(R.string.alarm_priority_and_above_filter) : "%s";
            String alarmPriorityDescription =  String.format(Locale.getDefault(), fmt, priorityName);

            String[] ret = new String[1];
            ret[0] = alarmPriorityDescription;

            return ret;
        }
        else
            return new String[0];
    }

    public int getPriorityLevel() {
        return mPriorityLevel;
    }

    public void setPriorityLevel(int priorityLevel) {
        // Out-of-range values keep the previous level, so 10 or 0 change nothing. Any accepted
        // value is non-zero, so mFilterSet always becomes true here.
        if (priorityLevel >= ALARM_PRIORITY_MIN && priorityLevel <= ALARM_PRIORITY_MAX) {
            this.mPriorityLevel = priorityLevel;
            mFilterSet = (mPriorityLevel != ALARM_PRIORITY_INVALID);
        }
    }

}

package com.mellarel.security.commandcentremobile.alarms;

import android.content.res.Resources;

/**
 * Common contract for alarm list filters. The string from getFilterConfig is what gets persisted
 * and later passed back to readFilterConfig. The index-based remove methods address values by
 * position among the current filter values, so an implementation's ordering of those values has to
 * stay stable between a read and a removal.
 */
public interface AlarmFilterInterface
{
    /**
     * Copies this AlarmFilterInterface.
     * If the AlarmFilterInterface is mutable, any subsequent modifications must not modify the copied AlarmFilterInterface.
     * @return The copied AlarmFilterInterface from this AlarmFilterInterface (potentially sharing the same object nested instances)
     */
    AlarmFilterInterface copy();

    /**
     * Loads the config preset, asynchronously fetches any required values & re-populates the internals of the filter.
     * @param presetJson
     */
    void readFilterConfig(String presetJson);

    /**
     * Removes filter values calculated based on the current configuration.
     * @param indexes
     */
    void removeFilterValuesAtIndexes(int[] indexes);

    /**
     * Removes a single filter values calculated based on the current configuration.
     * @param index
     */
    void removeFilterValueAtIndex(int index);

    /**
     * Removes all filter values calculated based on the current configuration.
     */
    void clearFilterValues();

    /**
     * Returns the filter config that should be persisted to the database.
     */
    String getFilterConfig();

    /**
     * Determines whether this filter matches the supplied alarm. Filters must factor in the status of this.isFilterSet()
     * @param alarm
     * @return boolean
     */
    boolean matchesAlarm(Alarm alarm);

    /**
     * Returns the number of filter values.
     * @return number of filter values
     */
    int getFilterValuesCount();

    /**
     * Determines whether this filter has excluded alarms.
     * @return Boolean - true if the filter is set, otherwise false.
     */
    boolean isFilterSet();

    /**
     * Returns filter values.
     * @param res A Resources instance should non-static filter values need to be retrieved
     * @return A string array containing the filter values
     */
    String[] getFilterValues(Resources res);
}

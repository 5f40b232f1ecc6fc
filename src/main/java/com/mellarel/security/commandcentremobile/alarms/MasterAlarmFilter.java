/*
 * Combines status, priority and division filters into one filter: an alarm must pass all three. It
 * stores them per operator in the AlarmFilters table as one row per filter, holding a type number
 * and that filter's config string. readFilter replays the stored rows into the matching
 * sub-filters. writeFilter replaces an operator's rows inside a transaction. The single-string and
 * list-style interface methods either throw FatalError or return null, so callers reach the values
 * through the sub-filter getters or getFilter.
 */
package com.mellarel.security.commandcentremobile.alarms;

import android.content.res.Resources;
import android.database.Cursor;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.services.AlarmsService;
import com.mellarel.security.commandcentremobile.services.Database;

public class MasterAlarmFilter implements AlarmFilterInterface
{
    /**
     * The ordinal is what gets stored in the Type column, and fromInt must match that order, so
     * reordering constants would misread saved rows.
     */
    public enum FilterType
    {
        PRIORITY, STATUS, DIVISION;

        /**
         * Maps 0, 1 and 2 to PRIORITY, STATUS and DIVISION; any other number gives null.
         */
        public static FilterType fromInt(int type)
        {
            switch (type)
            {
                case 0:
                    return FilterType.PRIORITY;

                case 1:
                    return FilterType.STATUS;

                case 2:
                    return FilterType.DIVISION;
            }

            return null;
        }
    }

    /**
     * The service and database are kept so that copy can build a new instance with the same
     * collaborators.
     */
    private final AlarmsService mAlarmsService;
    private final Database      mDatabase;

    private AlarmPriorityFilter mPriorityFilter;
    private AlarmDivisionFilter mDivisionFilter;
    private AlarmStatusFilter   mStatusFilter;

    public MasterAlarmFilter(AlarmsService alarmsService, Database database)
    {
        mAlarmsService = alarmsService;
        mDatabase = database;

        mPriorityFilter = new AlarmPriorityFilter(alarmsService);

        mDivisionFilter = new AlarmDivisionFilter(alarmsService);

        mStatusFilter = new AlarmStatusFilter();
    }

    public AlarmPriorityFilter getPriorityFilter()
    {
        return mPriorityFilter;
    }

    public AlarmDivisionFilter getDivisionFilter()
    {
        return mDivisionFilter;
    }

    public AlarmStatusFilter getAlarmStatusFilter()
    {
        return mStatusFilter;
    }

    /**
     * Builds a fresh instance, then replaces its default sub-filters with copies of this one's, so
     * the result matches this filter without sharing the sub-filter objects.
     */
    @Override
    public MasterAlarmFilter copy()
    {
        MasterAlarmFilter copy = new MasterAlarmFilter(mAlarmsService, mDatabase);
        copy.mPriorityFilter = (AlarmPriorityFilter) mPriorityFilter.copy();
        copy.mStatusFilter = (AlarmStatusFilter) mStatusFilter.copy();
        copy.mDivisionFilter = (AlarmDivisionFilter) mDivisionFilter.copy();

        return copy;
    }

    /**
     * Equal only when all three sub-filters are equal pairwise; for any other type it falls back
     * to Object identity.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object instanceof MasterAlarmFilter)
        {
            MasterAlarmFilter alarmFilter = (MasterAlarmFilter) object;

            return mStatusFilter.equals(alarmFilter.mStatusFilter) &&
                   mPriorityFilter.equals(alarmFilter.mPriorityFilter) &&
                   mDivisionFilter.equals(alarmFilter.mDivisionFilter);
        }

        return super.equals(object);
    }

    /**
     * Rows are keyed by the link's URL string as the operator. Existing values are not cleared
     * first, so a sub-filter with no stored row keeps whatever it already held.
     */
    public void readFilter(Link url)
    {
        Cursor cursor = mDatabase.executeQuery(
                "select Operator, Type, Config from AlarmFilters where Operator = ?", url.getUrl().toString());

        int typeIndex = cursor.getColumnIndex("Type");
        int configIndex = cursor.getColumnIndex("Config");

        while (cursor.moveToNext())
        {
            readFilterConfig(FilterType.fromInt(cursor.getInt(typeIndex)), cursor.getString(configIndex));
        }
        cursor.close();
    }

    public void writeFilter(Link url)
    {
        // The delete and inserts run in one transaction that is committed at the end. For example,
        // if only priority is set, the operator ends up with one row of Type 0 holding the
        // priority config.
        mDatabase.inTransaction(transaction ->
                                {
                                    String operator = url.getUrl().toString();

                                    // Deleting first means a filter cleared since the last write
                                    // leaves no stale row behind.
                                    mDatabase.executeUpdate("delete from AlarmFilters where Operator = ?;", operator);

                                    if (mStatusFilter.isFilterSet())
                                    {
                                        mDatabase.executeUpdate(
                                                "insert into AlarmFilters (Operator, Type, Config) values (?, ?, ?);",
                                                operator, FilterType.STATUS.ordinal(),
                                                mStatusFilter.getFilterConfig());
                                    }

                                    if (mPriorityFilter.isFilterSet())
                                    {
                                        mDatabase.executeUpdate(
                                                "insert into AlarmFilters (Operator, Type, Config) values (?, ?, ?);",
                                                operator, FilterType.PRIORITY.ordinal(),
                                                mPriorityFilter.getFilterConfig());
                                    }

                                    if (mDivisionFilter.isFilterSet())
                                    {
                                        mDatabase.executeUpdate(
                                                "insert into AlarmFilters (Operator, Type, Config) values (?, ?, ?);",
                                                operator, FilterType.DIVISION.ordinal(),
                                                mDivisionFilter.getFilterConfig());
                                    }

                                    transaction.commit();
                                });
    }

    @Override
    public String getFilterConfig()
    {
        // The composite has no single config string; its state is saved as separate typed rows by
        // writeFilter.
        return null;
    }

    @Override
    public void readFilterConfig(String config)
    {
        // A lone string cannot say which sub-filter it belongs to, so only the private typed
        // overload below is used.
        throw new FatalError(
                "Do not call readFilterConfig(<String>). " + "Instead you should call readFilterConfig" +
                "(<FilterType>, <String>)");
    }

    /**
     * Sends the config to the sub-filter named by the type; readFilter is the only caller.
     */
    private void readFilterConfig(FilterType type, String config)
    {
        switch (type)
        {
            case PRIORITY:
                mPriorityFilter.readFilterConfig(config);
                break;

            case STATUS:
                mStatusFilter.readFilterConfig(config);
                break;

            case DIVISION:
                mDivisionFilter.readFilterConfig(config);
                break;
        }
    }

    @Override
    public void clearFilterValues()
    {
        mStatusFilter.clearFilterValues();
        mPriorityFilter.clearFilterValues();
        mDivisionFilter.clearFilterValues();
    }

    @Override
    public boolean matchesAlarm(Alarm alarm)
    {
        // The checks stop at the first sub-filter that rejects the alarm, starting with status.
        return mStatusFilter.matchesAlarm(alarm) && mPriorityFilter.matchesAlarm(alarm) &&
               mDivisionFilter.matchesAlarm(alarm);
    }

    @Override
    public boolean isFilterSet()
    {
        // True when at least one sub-filter has a value; this is the same test writeFilter uses
        // per sub-filter to decide which rows to write.
        return mStatusFilter.isFilterSet() || mPriorityFilter.isFilterSet() || mDivisionFilter.isFilterSet();
    }

    @Override
    public void removeFilterValueAtIndex(int index)
    {
        // These index operations have no meaning across three separate lists, so callers must go
        // through a sub-filter instead.
        throw new FatalError("Do not call removeFilterValueAtIndex(<int>).");
    }

    @Override
    public void removeFilterValuesAtIndexes(int[] indexes)
    {
        throw new FatalError("Do not call removeFilterValuesAtIndexes(<int[] indexes>).");
    }

    @Override
    public int getFilterValuesCount()
    {
        throw new FatalError("Do not call getFilterValuesCount().");
    }

    @Override
    public String[] getFilterValues(Resources resources)
    {
        throw new FatalError("Do not call getFilterValues().");
    }

    /**
     * Returns the live sub-filter rather than a copy, so changes made through it alter this
     * composite.
     */
    public AlarmFilterInterface getFilter(FilterType filterType)
    {
        switch (filterType)
        {
            case PRIORITY:
                return mPriorityFilter;

            case STATUS:
                return mStatusFilter;

            case DIVISION:
                return mDivisionFilter;
        }

        return null;
    }
}

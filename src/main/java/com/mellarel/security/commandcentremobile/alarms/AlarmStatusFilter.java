/*
 * Filters alarms on two independent criteria, acknowledgement and activity, each either NONE or
 * one chosen value. An alarm matches when it agrees with every criterion that is set, and every
 * alarm matches when neither is. The criteria are stored as a JSON object of integer codes and
 * shown as up to two localized strings, acknowledgement first. They are removed by their position
 * in that shown list, so removal logic depends on how many criteria are set.
 */
package com.mellarel.security.commandcentremobile.alarms;

import android.content.res.Resources;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters alarms by their acknowledgement and activity status.
 */
public class AlarmStatusFilter implements AlarmFilterInterface
{
    private static final Logger LOG = LoggerFactory.getLogger(AlarmStatusFilter.class);
    /**
     * Prefix for the log message written when readFilterConfig fails.
     */
    private static final String TAG = "AlarmStatusFilter";


    // Zero-indexed positions of the statuses in the filter values
    private static final int ACKNOWLEDGED_STATUS_INDEX = 0;
    private static final int ACTIVITY_STATUS_INDEX = 1;

    private AcknowledgeStatus mAcknowledgeStatus;
    private ActivityStatus mActivityStatus;

    public AlarmStatusFilter()
    {
        mAcknowledgeStatus = AcknowledgeStatus.NONE;
        mActivityStatus = ActivityStatus.NONE;
    }

    @Override
    public AlarmFilterInterface copy()
    {
        AlarmStatusFilter copiedFilter = new AlarmStatusFilter();
        copiedFilter.mAcknowledgeStatus = mAcknowledgeStatus;
        copiedFilter.mActivityStatus = mActivityStatus;

        return copiedFilter;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof AlarmStatusFilter)
        {
            AlarmStatusFilter otherFilter = (AlarmStatusFilter) obj;
            boolean sameAcknowledgeStatus =  mAcknowledgeStatus == otherFilter.getAcknowledgeStatus();
            boolean sameActivityStatus = mActivityStatus == otherFilter.getActivityStatus();
            return sameAcknowledgeStatus && sameActivityStatus;
        }
        else
        {
            return super.equals(obj);
        }
    }

    /**
     * A missing key leaves that criterion as it was and an unknown code becomes NONE, so
     * {"acknowledgement":1} sets only acknowledgement. Parse errors are logged rather than thrown,
     * and a failure on "activity" comes after acknowledgement may already have changed.
     */
    public void readFilterConfig(String filterConfig)
    {
        try
        {
            JSONObject obj = new JSONObject(filterConfig);

            if (obj.has("acknowledgement"))
            {
                int status = obj.getInt("acknowledgement");
                mAcknowledgeStatus = AcknowledgeStatus.fromInt(status);
            }

            if (obj.has("activity"))
            {
                int status = obj.getInt("activity");
                mActivityStatus = ActivityStatus.fromInt(status);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            LOG.error("{}: Failed to read alarm status.", TAG);
        }
    }

    /**
     * The index is a position in the array from getFilterValues. With both criteria set, 0 is
     * acknowledgement and 1 is activity. With only one set, its value sits at 0, so clearing both
     * removes it, since the other is already NONE.
     */
    @Override
    public void removeFilterValueAtIndex(int index)
    {
        // If all statuses are set we can selectively remove one.
        if (isActivityStatusSet() && isAcknowledgedStatusSet())
        {
            switch (index) {
                case ACKNOWLEDGED_STATUS_INDEX:
                    mAcknowledgeStatus = AcknowledgeStatus.NONE;
                    break;
                case ACTIVITY_STATUS_INDEX:
                    mActivityStatus = ActivityStatus.NONE;
                    break;
                default:
                    LOG.warn("Unknown index {} - Should not get here!", index);
                    break;
            }
        }
        // If there are any less than 2 statuses set we can clear them both out
        else
        {
            mAcknowledgeStatus = AcknowledgeStatus.NONE;
            mActivityStatus = ActivityStatus.NONE;
        }
    }

    @Override
    public void removeFilterValuesAtIndexes(int[] indexes) {
        // Each removal sees the state left by the one before, so positions shift. With both set,
        // [0, 1] clears acknowledgement, and then, with only activity left, the second call clears
        // both; [0, 0] also ends with both cleared.
        for (int removeThisIndex : indexes) {
            removeFilterValueAtIndex(removeThisIndex);
        }
    }

    @Override
    public void clearFilterValues() {
        // Removing positions 0 and 1 always leaves both criteria NONE, whatever was set before.
        removeFilterValuesAtIndexes(new int[] { ACKNOWLEDGED_STATUS_INDEX, ACTIVITY_STATUS_INDEX });
    }

    @Override
    public String getFilterConfig()
    {
        JSONObject json = new JSONObject();
        try {
            // Both keys are always written, NONE as 0, so readFilterConfig on this output restores
            // exactly this state.
            json.put("acknowledgement", mAcknowledgeStatus.getValue());
            json.put("activity", mActivityStatus.getValue());
        }
        catch (JSONException e) {
            e.printStackTrace();
            throw new FatalError("getFilterConfig should not get an error.");
        }
        return json.toString();
    }

    @Override
    public boolean matchesAlarm(Alarm alarm)
    {
        // Once any criterion is set, the alarm goes through both checks, and each check passes on
        // its own when its criterion is NONE.
        if (!isFilterSet()) {
            return true;
        } else {
            boolean matchesAck = matchesAlarmAcknowledgeStatus(alarm);
            boolean matchesActivity = matchesAlarmActivityStatus(alarm);
            return matchesAck && matchesActivity;
        }
    }

    @Override
    public int getFilterValuesCount() {
        return (isAcknowledgedStatusSet() ? 1 : 0) + (isActivityStatusSet() ? 1 : 0);
    }

    @Override
    public boolean isFilterSet() {
        return isAcknowledgedStatusSet() || isActivityStatusSet();
    }

    @Override
    public String[] getFilterValues(Resources resources) {
        // The length equals the number of set criteria. Acknowledgement, when set, always takes
        // slot 0, matching the positions that removeFilterValueAtIndex expects.
        String[] filterValues = new String[getFilterValuesCount()];

        {
            int arrayIndex = 0;
            if (isAcknowledgedStatusSet()) {
                String acknowledgeStatusString =
                        mAcknowledgeStatus == AcknowledgeStatus.ACKNOWLEDGED ?
                                resources.getString(R.string.alarm_status_acknowledged) :
                                resources.getString(R.string.alarm_status_unacknowledged);
                filterValues[arrayIndex++] = acknowledgeStatusString;
            }
            if (isActivityStatusSet()) {
                String activeStatusString =
                        mActivityStatus == ActivityStatus.ACTIVE ?
                                resources.getString(R.string.alarm_status_active) :
                                resources.getString(R.string.alarm_status_inactive);
                filterValues[arrayIndex] = activeStatusString;
            }
        }

        return filterValues;
    }

    public AcknowledgeStatus getAcknowledgeStatus()
    {
        return mAcknowledgeStatus;
    }

    public void setAcknowledgedStatus(AcknowledgeStatus status)
    {
        mAcknowledgeStatus = status;
    }

    public ActivityStatus getActivityStatus() {
        return mActivityStatus;
    }

    public void setActivityStatus(ActivityStatus status)
    {
        mActivityStatus = status;
    }

    protected boolean isAcknowledgedStatusSet()
    {
        return mAcknowledgeStatus != AcknowledgeStatus.NONE;
    }

    protected boolean isActivityStatusSet(){
        return mActivityStatus != ActivityStatus.NONE;
    }


    private boolean matchesAlarmAcknowledgeStatus(Alarm alarm)
    {
        Alarm.AlarmState state = alarm.getState();
        // A null state is treated as PROCESSED, which matches neither ACKNOWLEDGED nor
        // UNACKNOWLEDGED. While an acknowledgement criterion is set, such alarms are filtered out
        // like processed ones.
        if (state == null)
            state = Alarm.AlarmState.PROCESSED;

        boolean matchesAcknowledgeStatus = !isAcknowledgedStatusSet() ||
                (mAcknowledgeStatus == AcknowledgeStatus.ACKNOWLEDGED
                && state.equals(Alarm.AlarmState.ACKNOWLEDGED))
                || (mAcknowledgeStatus == AcknowledgeStatus.UNACKNOWLEDGED
                && state.equals(Alarm.AlarmState.UNACKNOWLEDGED));

        return matchesAcknowledgeStatus;
    }

    private boolean matchesAlarmActivityStatus(Alarm alarm)
    {
        boolean isActive = alarm.isActive();

        boolean matchesActivityStatus = !isActivityStatusSet() ||
                (mActivityStatus == ActivityStatus.ACTIVE && isActive) ||
                (mActivityStatus == ActivityStatus.INACTIVE && !isActive);

        return matchesActivityStatus;
    }

    /**
     * The integer codes are what getFilterConfig writes and readFilterConfig reads. toString
     * yields the code, for example "1" for ACKNOWLEDGED, not the constant name.
     */
    public enum AcknowledgeStatus
    {
        NONE(0),
        ACKNOWLEDGED(1),
        UNACKNOWLEDGED(2);

        private int mValue;

        AcknowledgeStatus(int value)
        {
            this.mValue = value;
        }

        /**
         * Any code other than 1 or 2, including 0 and negatives, maps to NONE, so an unknown
         * stored value clears the criterion rather than failing.
         */
        public static AcknowledgeStatus fromInt(int acknowledgeStatus)
        {
            switch (acknowledgeStatus)
            {
                case 1:
                    return ACKNOWLEDGED;
                case 2:
                    return UNACKNOWLEDGED;
                default:
                    return NONE;
            }
        }

        @Override
        public String toString()
        {
            return "" + mValue;
        }

        public int getValue()
        {
            return mValue;
        }
    }

    /**
     * Same coding as AcknowledgeStatus: 0 none, 1 active, 2 inactive, with toString giving the
     * number.
     */
    public enum ActivityStatus
    {
        NONE(0),
        ACTIVE(1),
        INACTIVE(2);

        private int mValue;

        ActivityStatus(int value)
        {
            this.mValue = value;
        }

        /**
         * Codes other than 1 and 2 give NONE.
         */
        public static ActivityStatus fromInt(int activityStatus)
        {
            switch (activityStatus)
            {
                case 1:
                    return ACTIVE;
                case 2:
                    return INACTIVE;
                default:
                    return NONE;
            }
        }

        @Override
        public String toString()
        {
            return "" + mValue;
        }

        public int getValue()
        {
            return mValue;
        }
    }
}

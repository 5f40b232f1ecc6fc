/*
 * Carries one monitor update as three lists: added alarms, plus removed and modified alarms each
 * paired with an index. The constructors chain, so any list not passed stays null, but the getters
 * never return null.
 */
package com.mellarel.security.commandcentremobile.alarms;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the alarms added, removed and modified by a monitor update.
 */
public class AlarmMonitorResponse {
    private List<Alarm> mAddedAlarms;
    private List<AlarmIndexPair> mRemovedAlarms;
    private List<AlarmIndexPair> mModifiedAlarms;

    public AlarmMonitorResponse(List<Alarm> addedAlarms) {
        mAddedAlarms = addedAlarms;
    }

    public AlarmMonitorResponse(List<Alarm> addedAlarms, List<AlarmIndexPair> removedAlarms) {
        this(addedAlarms);
        mRemovedAlarms = removedAlarms;
    }

    public AlarmMonitorResponse(List<Alarm> addedAlarms, List<AlarmIndexPair> removedAlarms,
                                List<AlarmIndexPair> modifiedAlarms) {
        this(addedAlarms, removedAlarms);
        mModifiedAlarms = modifiedAlarms;
    }

    public List<Alarm> getAdded() {
        // The empty list created here is stored, so later calls return that same list.
        if (mAddedAlarms == null)
            mAddedAlarms = new ArrayList<>();
        return mAddedAlarms;
    }

    public List<AlarmIndexPair> getRemoved() {
        return safeGet(mRemovedAlarms);
    }

    public List<AlarmIndexPair> getModified() {
        return safeGet(mModifiedAlarms);
    }

    /**
     * Unlike getAdded, a null list is replaced by a new empty list on every call and is not
     * stored, so changes to the returned list are not kept.
     */
    protected List<AlarmIndexPair> safeGet(List<AlarmIndexPair> alarms) {
        if(alarms == null)
            alarms = new ArrayList<>();
        return alarms;
    }

    /**
     * Pairs an alarm with an int index; both are set only by the constructor.
     */
    public static class AlarmIndexPair {
        private int mIndex;
        private Alarm mAlarm;

        public AlarmIndexPair(int index, Alarm alarm) {
            mIndex = index;
            mAlarm = alarm;
        }

        public int getIndex() {
            return mIndex;
        }

        public Alarm getAlarm() {
            return mAlarm;
        }
    }
}

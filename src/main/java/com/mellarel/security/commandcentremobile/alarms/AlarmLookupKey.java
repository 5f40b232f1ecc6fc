package com.mellarel.security.commandcentremobile.alarms;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellarel.security.commandcentremobile.common.Util;

import java.util.Date;
import java.util.Locale;

/**
 * An immutable key identifying an Alarm.
 * Convenient for passing between Activities.
 */
public class AlarmLookupKey implements AlarmKey, Parcelable {
    private final int mPriority;
    private final Date mTime;
    private final String mId;

    /**
     * Compares two AlarmKey's for ordering in an alarm list: higher priority first,
     * then newer time first, then higher id first.
     */
    public static int compare(AlarmKey lhs, AlarmKey rhs) {
        Util.ParameterAssert(lhs);
        Util.ParameterAssert(rhs);

        int ret = lhs.getPriority() - rhs.getPriority();
        if (ret != 0) {
            // Switching direction places higher priorities before lower priorities
            return -ret;
        }

        {
            ret = (lhs.getTime() != null && rhs.getTime() != null) ? lhs.getTime().compareTo(rhs.getTime()) : 0;
        }
        if (ret != 0) {
            // Switching direction places the newer alarm time first
            return -ret;
        }

        // Finally compare on the ID in descending order for complete ordering
        return -Alarm.alarmIdComparator.compare(lhs, rhs);
    }

    public AlarmLookupKey(Alarm alarm) {
        this.mPriority = alarm.getPriority();
        // A missing time is stored as the epoch. writeToParcel and toString call methods on mTime
        // directly.
        this.mTime = (alarm.getTime() == null) ? new Date(0) : alarm.getTime();
        this.mId = alarm.getId();
    }

    /**
     * Stores time as given, without the epoch substitution the Alarm constructor applies.
     */
    AlarmLookupKey(int priority, Date time, String id) {
        this.mPriority = priority;
        this.mTime = time;
        this.mId = id;
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public Date getTime() {
        return mTime;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public int compareTo(AlarmKey otherAlarm) {
        return compare(this, otherAlarm);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"AlarmKeyLookup priority=%d, time=%s, id=%s", mPriority, mTime.toString(), mId);
    }

    //region - Parcellable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mPriority);
        dest.writeLong(this.mTime.getTime());
        dest.writeString(this.mId);
    }

    public static final Parcelable.Creator<AlarmLookupKey> CREATOR = new Parcelable.Creator<AlarmLookupKey>() {
        public AlarmLookupKey createFromParcel(Parcel source) {
            return new AlarmLookupKey(source);
        }

        public AlarmLookupKey[] newArray(int size) {
            return new AlarmLookupKey[size];
        }
    };

    private AlarmLookupKey(Parcel in) {
        this.mPriority = in.readInt();
        this.mTime = new Date(in.readLong());
        this.mId = in.readString();
    }
    //endregion
}

package com.mellarel.security.commandcentremobile.alarms;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.common.Util;

import java.util.Comparator;
import java.util.Date;

public interface Alarm extends AlarmProperties {


    /**
     * Alarm state options
     */
    enum AlarmState {
        PROCESSED("processed"), ACKNOWLEDGED("acknowledged"), UNACKNOWLEDGED("unacknowledged");

        String mValue;

        AlarmState(String value) {
            mValue = value;
        }

        /**
         * Interface to get Enum for the server api string
         * @param alarmState alarm state received from server
         * @return an AlarmState enum; throws a FatalError if the alarm state is not recognised
         */
        public static AlarmState fromString(String alarmState) {
            // Compares against the server strings ignoring case. Any other value, including null,
            // throws FatalError.
            for (AlarmState suggestedState : values()) {
                if (suggestedState.toString().equalsIgnoreCase(alarmState)) {
                    return suggestedState;
                }
            }
            throw new FatalError(String.format("Can't parse alarmState from string %s", alarmState));
        }


        @Override
        public String toString() {
            return mValue;
        }
    }

    AlarmGroup groupAndAddAlarm(SingleAlarm alarm);

    /**
     * Get a string for the time related to this alarm
     * @param alarm alarm to get time string for
     * @param currentTime current time to compare to
     * @return a short date or time corresponding to the alarm, or null if there is no time information
     */
    static String formattedTimeFromAlarm(final Alarm alarm, final Date currentTime) {
        Util.ParameterAssert(alarm);
        Util.ParameterAssert(currentTime);

        // The cutoff is 18 hours before currentTime plus one minute. At 12:00 it is 18:01 the
        // previous day; anything later shows a time, anything earlier a date.
        final Date date = alarm.getTime();
        if (date == null) {
            return null;
        }

        // Current time with a minute's worth of grace
        final Date graceTime = new Date(currentTime.getTime()+ (1000*60));

        // Events within the last 18 hours show the time, older ones show the date
        Date cutoff = new Date(graceTime.getTime() - (1000 * 60 * 60 * 18));
        if (date.after(cutoff)) {
            return Util.formattedShortTime(date);
        }

        final String dateText = Util.formattedVeryShortDate(date);
        return dateText;
    }

    /**
     * Orders by the digits in each id, so "x9" sorts before "x10", and "A-12" equals "B12".
     */
    Comparator<AlarmKey> alarmIdComparator = (object1, object2) -> {
        long compareId1 = numericSearchLongFromString(object1.getId());
        long compareId2 = numericSearchLongFromString(object2.getId());
        return Long.compare(compareId1, compareId2);
    };

    /**
     * Keeps only ASCII digits: "AL-0042" gives 42. An id with no digits, or too many to fit a
     * long, makes parseLong throw NumberFormatException.
     */
    static long numericSearchLongFromString(final String input) {
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < input.length(); i++) {
            char digit = input.charAt(i);
            if('0' <= digit && digit <= '9') {
                result.append(digit);
            }
        }
        return Long.parseLong(result.toString());
    }
}

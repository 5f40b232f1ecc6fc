/*
 * Builds one alarm history record of time, action, comment and operator from a JSON object. create
 * reads time, comment and operator leniently, but the action must match a known wire value or
 * fromString throws. The constructor asserts that action and operator are present, and the getters
 * expose the fields unchanged.
 */
package com.mellarel.security.commandcentremobile.alarms;

import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.FTItem;

import java.util.Date;

import org.json.JSONObject;

public class AlarmHistoryEntry {
    private Date mTime;
    private AlarmHistoryAction mAction;
    private String mComment;
    private FTItem mOperator;

    /**
     * "time" is parsed only when it is a string; a missing or non-string value leaves the time
     * null.
     */
    public static AlarmHistoryEntry create(JSONObject json) {
        Date timeAsDate = null;
        final Object time = json.opt("time");
        if (time instanceof String) {
            timeAsDate = Util.dateFromJSONString((String) time);
        }

        // optString yields "" for a missing "action", which matches no constant, so fromString
        // throws a RuntimeException.
        final AlarmHistoryAction action = AlarmHistoryAction.fromString(json.optString("action"));

        final JSONObject operator = json.optJSONObject("operator");
        // optJSONObject returns null when "operator" is missing or not an object, and that null is
        // passed as-is to FTItem.Companion.create.
        final FTItem operatorFTItem = FTItem.Companion.create(operator);

        // optString gives an empty string, not null, when "comment" is missing.
        final String comment = json.optString("comment");

        return new AlarmHistoryEntry(timeAsDate, action, comment, operatorFTItem);
    }

    public AlarmHistoryEntry(Date time, AlarmHistoryAction action, String comment, FTItem operator) {
        // Action and operator are non-nullable.
        Util.ParameterAssert(action);
        Util.ParameterAssert(operator);

        mTime = time;
        mAction = action;
        mComment = comment;
        mOperator = operator;
    }

    public Date getTime() {
        return mTime;
    }

    public AlarmHistoryAction getAction() {
        return mAction;
    }

    public String getComment() {
        return mComment;
    }

    public FTItem getOperator() {
        return mOperator;
    }

    /**
     * Represents an action from the 'action' field in alarm history.
     */
    public enum AlarmHistoryAction {
        COMMENT("comment"),
        ACKNOWLEDGE("acknowledge"),
        PROCESS("process"),
        ACKNOWLEDGE_ACTIVE("acknowledgeActive"),
        ESCALATED("escalated"),
        VIEWED("viewed"),
        ACKNOWLEDGE_ACTIVE_OBSOLETE_720_SERVER("acknowledgE_ACTIVE") // Legacy spelling, mapped to ACKNOWLEDGE_ACTIVE in fromString.
        ;

        String mValue;

        AlarmHistoryAction(String value) {
            mValue = value;
        }

        /**
         * Case-sensitive exact match against each wire value; the legacy constant is folded into
         * ACKNOWLEDGE_ACTIVE, e.g. "acknowledgE_ACTIVE" yields ACKNOWLEDGE_ACTIVE.
         */
        public static AlarmHistoryAction fromString(String string) {
            for (AlarmHistoryAction action : AlarmHistoryAction.values()) {
                if (action.mValue.equals(string)) {
                    if (action == ACKNOWLEDGE_ACTIVE_OBSOLETE_720_SERVER) {
                        return ACKNOWLEDGE_ACTIVE;
                    }
                    return action;
                }
            }
            throw new RuntimeException("Invalid AlarmHistoryAction");
        }

        @Override
        public String toString() {
            return mValue;
        }
    }
}

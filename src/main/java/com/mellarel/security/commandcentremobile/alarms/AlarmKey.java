/*
 * Identifies an alarm by id, time and priority; keys are mutually comparable.
 */
package com.mellarel.security.commandcentremobile.alarms;

import java.util.Date;

public interface AlarmKey extends Comparable<AlarmKey> {
    String getId();
    Date getTime();
    int getPriority();
}

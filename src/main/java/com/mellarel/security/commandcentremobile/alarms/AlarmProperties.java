/*
 * Declares the read-only properties an alarm exposes: its state, type, message, division and
 * source, flags and counts, links for acknowledge, comment and process actions with or without a
 * comment, note presets, and an rx Observable of property-change strings.
 */
package com.mellarel.security.commandcentremobile.alarms;

import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.items.FTItem;

import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Package-private; id, time and priority are redeclared from AlarmKey.
 */
interface AlarmProperties extends AlarmKey
{
    Alarm.AlarmState getState();

    @Override
    String getId();

    @Override
    Date getTime();

    String getType();

    @Override
    int getPriority();

    String getMessage();

    FTItem getDivision();

    String getDivisionId();

    boolean isEscalated();

    boolean isFlooded();

    int getRevision();

    boolean isActive();

    int getAlarmCount();

    int getUnacknowledgedAlarmCount();

    FTItem getSource();

    String getServerDisplayName();

    boolean isGroup();

    Link getAcknowledge();

    Link getAcknowledgeWithComment();

    Link getComment();

    Link getProcess();

    Link getProcessWithComment();

    List<String> getNotePresets();

    Observable<String> getPropertyChanges();
}

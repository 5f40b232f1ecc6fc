/*
 * Fills an alarm header cell and treats a grouped alarm and a single alarm differently.
 * setupForAlarm picks the title, detail, count and date strings for each case, writes them to the
 * text views, then shows the remote server name when there is one. It takes an AlarmsService to
 * turn a numeric priority into a name. It is an overload and does not call the inherited
 * setupForAlarm(Alarm, int), so it sets no indicator colour, pulsing or accessory icons.
 */
package com.mellarel.security.commandcentremobile.alarms.viewHolders;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.Alarm;
import com.mellarel.security.commandcentremobile.alarms.SingleAlarm;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.FTItem;
import com.mellarel.security.commandcentremobile.services.AlarmsService;

import java.util.Date;

public class AlarmHeaderViewHolder extends AlarmAccessoryImageViewHolder
{
    private final TextView mTextViewTitle;
    private final TextView mTextViewDetail;
    private final TextView mTextViewRemoteServer;
    private final TextView mTextViewCount;
    private final TextView mTextViewDate;
    private final View mViewDivider;
    private final Resources mResources;

    public AlarmHeaderViewHolder(View root)
    {
        super(root);
        mTextViewTitle = root.findViewById(R.id.textViewTitle);
        mTextViewDetail = root.findViewById(R.id.textViewDetail);
        mTextViewRemoteServer = root.findViewById(R.id.textViewRemoteServer);
        mTextViewCount = root.findViewById(R.id.textViewCount);
        mTextViewDate = root.findViewById(R.id.textViewDate);
        mViewDivider = root.findViewById(R.id.alarmHeaderDivider);
        mResources = root.getResources();
    }

    public void setupForAlarm(Alarm alarm, AlarmsService service)
    {
        Util.ParameterAssert(alarm);
        Util.ParameterAssert(service);

        String title = "";
        String detail;
        String accessoryCount = "";
        FTItem source = alarm.getSource();

        Date alarmTimestamp = alarm.getTime();
        // With no timestamp, the date line is empty rather than the formatted last-at text.
        String date = alarmTimestamp != null ? mResources.getString(R.string.alarm_details_last_at_time, Util.formattedShortDateAndLongTime(alarmTimestamp)): "";

        if (alarm.isGroup()) {
            int unacknowledged = alarm.getUnacknowledgedAlarmCount();
            // Groups show how many alarms are still unacknowledged through a plural resource. For
            // example, 3 gives the plural text for 3, while 0 gives an empty string, which hides
            // the count view below.
            accessoryCount = unacknowledged != 0 ? mResources.getQuantityString(R.plurals.alarm_group_unacknowledged_alarms_count, unacknowledged, unacknowledged) : "";
            title = source != null ? source.getName() : "";
            detail = alarm.getType();
        } else {
            // Any alarm that is not a group must be a SingleAlarm, or this cast throws
            // ClassCastException.
            SingleAlarm singleAlarm = (SingleAlarm)alarm;
            int occurenceCount = singleAlarm.getOccurrences();
            accessoryCount = occurenceCount != 0 ? mResources.getQuantityString(R.plurals.alarm_list_flooded_alarm_occurrence_count, occurenceCount, occurenceCount): "";
            // Until the single alarm is loaded, the title shows the loading string instead of the
            // priority name.
            title = singleAlarm.isLoaded() ? service.getAlarmPriorityNameForNumericPriority(alarm.getPriority()) : mResources.getString(R.string.alarm_loading);
            detail = alarm.getMessage();
        }

        mTextViewTitle.setText(title);
        mTextViewDetail.setText(detail);
        mTextViewCount.setText(accessoryCount);
        mTextViewCount.setVisibility(accessoryCount.length() == 0 ? View.GONE : View.VISIBLE);
        mTextViewDate.setText(date);
        mViewDivider.setVisibility(View.GONE);
        setupServerDisplayNameForAlarm(alarm);
    }

    private void setupServerDisplayNameForAlarm(Alarm alarm)
    {
        String serverDisplayName = alarm.getServerDisplayName();
        mTextViewRemoteServer.setText(serverDisplayName);
        mTextViewRemoteServer.setVisibility(Util.isNullOrEmpty(serverDisplayName) ? View.GONE : View.VISIBLE);
    }
}

/*
 * Binds an alarm list cell in either full detail (source name, type, count and date) or partial
 * detail (message and date). It exposes the swipeable foreground and the leave-behind view beneath
 * it. Both setup methods first run the inherited indicator and accessory-icon setup, then record
 * whether the alarm can be acknowledged by swipe.
 */
package com.mellarel.security.commandcentremobile.alarms.viewHolders;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.Alarm;
import com.mellarel.security.commandcentremobile.items.FTItem;

import java.util.Date;

public class AlarmListViewHolder extends AlarmAccessoryImageViewHolder
{
    private Resources mResources;

    private RelativeLayout mRelativeLayoutParent;
    private RelativeLayout mRelativeLayoutSwipeable;
    private RelativeLayout mRelativeLayoutRightLeaveBehind;
    private RelativeLayout mRelativeLayoutContent;
    private LinearLayout mLinearLayoutAccessories;
    private TextView mTextViewTitle;
    private TextView mTextViewDetail;
    private TextView mTextViewAccessoryDate;
    private TextView mTextViewAccessoryQuantity;

    private boolean mCanSwipeToAck = false;

    public AlarmListViewHolder(View root)
    {
        super(root);
        mResources = root.getResources();

        mRelativeLayoutParent = root.findViewById(R.id.alarmListCell);
        mRelativeLayoutSwipeable = root.findViewById(R.id.viewholderRelativeLayoutSwipeable);
        mRelativeLayoutRightLeaveBehind = root.findViewById(R.id.relativeLayoutRightLeaveBehind);
        mRelativeLayoutContent = root.findViewById(R.id.relativeLayoutContent);
        mLinearLayoutAccessories = root.findViewById(R.id.linearLayoutAccessories);
        mTextViewTitle = root.findViewById(R.id.textViewTitle);
        mTextViewDetail = root.findViewById(R.id.textViewDetail);
        mTextViewAccessoryDate = root.findViewById(R.id.textViewAccessoryDate);
        mTextViewAccessoryQuantity = root.findViewById(R.id.textViewAccessoryQuantity);

        // Without this registration, the inherited attach and detach callbacks never run, so the
        // indicator would not leave or rejoin the pulse set as the cell scrolls.
        root.addOnAttachStateChangeListener(this);
    }

    public void setupForAlarmFullDetail(Alarm alarm, int colour)
    {
        super.setupForAlarm(alarm, colour);

        Alarm.AlarmState state = alarm.getState();
        if (state != null) {
            // The state name becomes the content description, which exposes it to accessibility
            // services. A null state leaves the previous description in place.
            mRelativeLayoutParent.setContentDescription(state.toString());
        }

        // Swiping to acknowledge is allowed when either acknowledge action is present.
        mCanSwipeToAck = alarm.getAcknowledge() != null || alarm.getAcknowledgeWithComment() != null;

        FTItem source = alarm.getSource();
        mTextViewTitle.setText(source != null ? source.getName() : "");

        mTextViewDetail.setText(alarm.getType());

        // The quantity text appears only for groups of more than one alarm. A count of 3 gives the
        // formatted count string, while a count of 1 gives an empty string.
        String accessoryQuantity = alarm.getAlarmCount() > 1 ? mResources.getString(R.string.alarm_group_alarm_count, alarm.getAlarmCount()): "";
        mTextViewAccessoryQuantity.setText(accessoryQuantity);

        mTextViewAccessoryDate.setText(Alarm.formattedTimeFromAlarm(alarm, new Date()));
    }

    public void setupForAlarmPartialDetail(Alarm alarm, int colour)
    {
        super.setupForAlarm(alarm, colour);

        mCanSwipeToAck = alarm.getAcknowledge() != null || alarm.getAcknowledgeWithComment() != null;

        // Partial detail hides the title and quantity views and shows the alarm message where the
        // type would be.
        mTextViewTitle.setVisibility(View.GONE);
        mTextViewAccessoryQuantity.setVisibility(View.GONE);
        mTextViewDetail.setText(alarm.getMessage());
        mTextViewAccessoryDate.setText(Alarm.formattedTimeFromAlarm(alarm, new Date()));
    }

    public View getSwipeableView()
    {
        return mRelativeLayoutSwipeable;
    }

    public View getRightLeaveBehindView()
    {
        return mRelativeLayoutRightLeaveBehind;
    }

    public boolean canSwipeToAck()
    {
        return mCanSwipeToAck;
    }
}

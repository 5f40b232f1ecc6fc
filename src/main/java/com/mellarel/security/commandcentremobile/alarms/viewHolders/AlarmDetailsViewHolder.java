/*
 * Fills a generic alarm details cell in one of three modes: an alarm's details text, a cardholder
 * name, or one alarm history entry. The same recycled cell can be bound in any mode, so each setup
 * method sets the header text and shows or hides the title, light and light-detail views itself.
 * Only setupForAlarm also runs the base indicator and pulsing setup.
 */
package com.mellarel.security.commandcentremobile.alarms.viewHolders;

import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.Alarm;
import com.mellarel.security.commandcentremobile.alarms.AlarmHistoryEntry;
import com.mellarel.security.commandcentremobile.alarms.SingleAlarm;
import com.mellarel.security.commandcentremobile.cardholders.Cardholder;
import com.mellarel.security.commandcentremobile.common.Util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmDetailsViewHolder extends AlarmBaseViewHolder
{
    private final static Logger LOG = LoggerFactory.getLogger(AlarmDetailsViewHolder.class);

    private TextView mTextViewTitle;
    private TextView mTextViewLight;
    private TextView mTextViewLightDetails;
    private TextView mTextViewDark;
    private View mViewDivider;
    protected RelativeLayout mHeader;
    private TextView mHeaderText;

    public AlarmDetailsViewHolder(View root)
    {
        super(root);
        mTextViewTitle = root.findViewById(R.id.textViewTitle);
        mTextViewLight = root.findViewById(R.id.textViewLight);
        mTextViewLightDetails = root.findViewById(R.id.textViewLight_details);
        mTextViewDark = root.findViewById(R.id.textViewDark);
        mViewDivider = root.findViewById(R.id.viewDivider);
        mHeader = root.findViewById(R.id.header);
        mHeaderText = root.findViewById(R.id.textViewHeader);
    }

    public void setupForHistoryEntry(int position, AlarmHistoryEntry history)
    {
        mHeaderText.setText(R.string.history);
        // Only the first entry shows the History header, so it appears once above the list of
        // entries.
        mHeader.setVisibility(position == 0 ? View.VISIBLE: View.GONE);


        mTextViewTitle.setVisibility(View.GONE);
        mViewDivider.setVisibility(View.GONE);
        Resources res = mTextViewDark.getResources();

        mTextViewLight.setVisibility(View.VISIBLE);
        mTextViewLight.setText(Util.formattedShortDateAndLongTime(history.getTime()));

        mTextViewDark.setTextColor(res.getColor(R.color.clickableText));

        mTextViewLightDetails.setVisibility(View.VISIBLE);
        // A null operator name is shown as an empty detail line.
        String operatorName = history.getOperator().getName() == null ? "" : history.getOperator().getName();
        mTextViewLightDetails.setText(operatorName);

        List<String> allLines = new ArrayList<>();

        AlarmHistoryEntry.AlarmHistoryAction action = history.getAction();
        // The dark text is built as a list of lines: first the status label for the action, then
        // any non-empty comment. For example, ACKNOWLEDGE with the comment "door checked" gives
        // the acknowledged label, a line separator, then "door checked". ACKNOWLEDGE and
        // ACKNOWLEDGE_ACTIVE share the same label.
        switch(action) {
            case ACKNOWLEDGE:
            case ACKNOWLEDGE_ACTIVE:
                allLines.add(res.getString(R.string.alarm_status_acknowledged));
                break;
                case PROCESS:
                    allLines.add(res.getString(R.string.alarm_status_processed));
                    break;

                case ESCALATED:
                    allLines.add(res.getString(R.string.alarm_status_escalated));
                    break;
                default:
                    // An unlisted action adds no status line and only logs a warning, so the
                    // comment, if there is one, is shown alone.
                    LOG.warn("Unknown action {} - Should not get here!", action);
        }

        String comment = history.getComment();
        if ((comment != null) && (!comment.isEmpty())) {
            allLines.add(comment);
        }

        mTextViewDark.setText(Util.joinString(allLines, System.lineSeparator()));
    }

    /**
     * Shows only the header and the cardholder's display name in the clickable colour. The light
     * texts are hidden because they hold history data in the other mode.
     */
    public void setupForCardholder(Cardholder cardholder)
    {
        mTextViewTitle.setVisibility(View.GONE);
        mTextViewLight.setVisibility(View.GONE);
        mTextViewLightDetails.setVisibility(View.GONE);
        mHeaderText.setText(R.string.cardholder);
        mHeader.setVisibility(View.VISIBLE);
        mTextViewDark.setText(cardholder.getDisplayName());
        mTextViewDark.setTextColor(mTextViewDark.getResources().getColor(R.color.clickableText));
    }

    @Override
    public void setupForAlarm(Alarm alarm, int colour)
    {
        super.setupForAlarm(alarm, colour);

        mHeaderText.setText(R.string.details);
        mHeader.setVisibility(View.VISIBLE);
        mTextViewTitle.setVisibility(View.GONE);
        mTextViewLight.setVisibility(View.GONE);
        mTextViewLightDetails.setVisibility(View.GONE);

        // Details text is set only for a SingleAlarm; other alarm types leave the dark text
        // unchanged here.
        if (alarm instanceof SingleAlarm) {
            SingleAlarm singleAlarm = (SingleAlarm) alarm;
            mTextViewDark.setText(singleAlarm.getDetails());
        }

        // Alarm details use the non-clickable colour, unlike history and cardholder rows.
        mTextViewDark.setTextColor(mTextViewDark.getResources().getColor(R.color.nonClickableText));

        mViewDivider.setVisibility(View.GONE);
    }
}

/*
 * Presents the shared status filter as two pairs of mutually exclusive choices, acknowledged or
 * unacknowledged and active or inactive, separated by a spacer section. The table adapter asks for
 * counts, binds each row from the filter's current state, and reports taps. A tap stores the
 * matching enum value, or NONE if that value was already chosen, and then invalidates the tapped
 * section so its rows rebind with the new selection. In both choice sections, row 0 is the first
 * option and row 1 the second.
 */
package com.mellarel.security.commandcentremobile.alarms.filter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.AlarmStatusFilter;
import com.mellarel.security.commandcentremobile.common.FilterByViewHolder;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmFilterStatusFragment extends AlarmFilterBaseFragment
        implements RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {

    private static final Logger LOG = LoggerFactory.getLogger(AlarmFilterStatusFragment.class);

    /**
     * Section indices follow display order; the gap section holds a single row that is drawn
     * invisible.
     */
    private static final int SECTION_ACK = 0;
    private static final int SECTION_GAP = 1;
    private static final int SECTION_ACT = 2;

    private static final int SECTION_COUNT = 3;

    /**
     * Counts include each enum's NONE value, which numberOfRowsInSection subtracts so that NONE
     * never gets a row of its own.
     */
    private static final int ACK_COUNT = AlarmStatusFilter.AcknowledgeStatus.values().length;
    private static final int ACT_COUNT = AlarmStatusFilter.ActivityStatus.values().length;

    private AlarmStatusFilter mAlarmStatusFilter;
    private RecyclerViewTableAdapter mTableAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        View convertView = inflater
                .inflate(R.layout.fragment_alarm_filter_status, container, false);

        RecyclerView recyclerView = convertView.findViewById(R.id.alarmFilterStatusRecyclerView);
        // Kept in a field because the tap handlers invalidate sections through it.
        mTableAdapter = new RecyclerViewTableAdapter(recyclerView, this);
        return convertView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The filter is fetched in onStart, and binding and tap handling read it from this field.
        mAlarmStatusFilter = getStatusFilter();
    }

    // ------------------ RecyclerViewTableAdapterInterface ------------------

    @Override
    public void registerViewHolders(RecyclerView recyclerView, RecyclerViewTableAdapter adapter) {
        adapter.registerViewHolderForSections(R.layout.viewholder_filterby, FilterByViewHolder::new,
                SECTION_ACK, SECTION_GAP, SECTION_ACT);
    }

    @Override
    public void bindViewHolderForRowAtIndexPath(RecyclerView recyclerView,
                                                RecyclerView.ViewHolder viewHolder,
                                                RecyclerViewTableAdapter.IndexPath indexPath) {
        int row = indexPath.getRow();
        // The same holder layout serves all three sections, so a holder reused from the hidden gap
        // row must be made visible again before it is bound here.
        viewHolder.itemView.setVisibility(View.VISIBLE);

        // These defaults leave the gap row, and any unexpected section, with an empty label and no
        // selection.
        String label = "";
        boolean isSelected = false;
        switch (indexPath.getSection()) {
            case SECTION_ACK:
                label = getString(row == 0
                        ? R.string.alarm_status_acknowledged
                        : R.string.alarm_status_unacknowledged);
                // Row 0 is selected when the filter holds ACKNOWLEDGED and row 1 when it holds
                // UNACKNOWLEDGED. With NONE, neither row is selected.
                isSelected = row == 0 && mAlarmStatusFilter.getAcknowledgeStatus()
                        == AlarmStatusFilter.AcknowledgeStatus.ACKNOWLEDGED
                        || row == 1 && mAlarmStatusFilter.getAcknowledgeStatus()
                        == AlarmStatusFilter.AcknowledgeStatus.UNACKNOWLEDGED;
                break;
            case SECTION_ACT:
                label = getString(row == 0
                        ? R.string.alarm_status_active
                        : R.string.alarm_status_inactive);
                // Activity uses the same mapping: ACTIVE is row 0 and INACTIVE is row 1.
                isSelected = row == 0 && mAlarmStatusFilter.getActivityStatus()
                        == AlarmStatusFilter.ActivityStatus.ACTIVE
                        || row == 1 && mAlarmStatusFilter.getActivityStatus()
                        == AlarmStatusFilter.ActivityStatus.INACTIVE;
                break;
            case SECTION_GAP:
                // make invisible
                viewHolder.itemView.setVisibility(View.INVISIBLE);
                break;
            default:
                LOG.warn("Unknown section {} - Should not get here!", indexPath.getSection());
                break;
        }

        FilterByViewHolder filterByViewHolder = (FilterByViewHolder) viewHolder;
        filterByViewHolder.getTextView().setText(label);
        filterByViewHolder.setSelected(isSelected);
    }

    @Override
    public int numberOfRowsInSection(RecyclerView recyclerView, int section) {
        switch (section) {
            case SECTION_ACK:
                // If the enum had three values including NONE, this would give two rows.
                return ACK_COUNT - 1 /* ignore NONE */;
            case SECTION_GAP:
                return 1;
            case SECTION_ACT:
                return ACT_COUNT - 1 /* ignore NONE */;
            default:
                return 0;
        }
    }

    @Override
    public void didSelectRowAtIndexPath(RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder,
                                        RecyclerViewTableAdapter.IndexPath indexPath) {
        int row = indexPath.getRow();

        // Taps on the gap row fall through to the default branch and only log a warning.
        switch (indexPath.getSection()) {
            case SECTION_ACK:
                didSelectAcknowlegedSectionAtRow(row);
                break;
            case SECTION_ACT:
                didSelectActivitySectionAtRow(row);
                break;
            default:
                LOG.warn("Unknown section {} - Should not get here!", indexPath.getSection());
        }
    }

    @Override
    public int numberOfSectionsInRecyclerView(RecyclerView recyclerView) {
        return SECTION_COUNT;
    }

    private void didSelectAcknowlegedSectionAtRow(int row) {
        // Row 0 maps to ACKNOWLEDGED and any other row to UNACKNOWLEDGED.
        AlarmStatusFilter.AcknowledgeStatus ackRowEnum
                = row == 0
                ? AlarmStatusFilter.AcknowledgeStatus.ACKNOWLEDGED
                : AlarmStatusFilter.AcknowledgeStatus.UNACKNOWLEDGED;

        // If already selected, unselect it
        if (ackRowEnum == mAlarmStatusFilter.getAcknowledgeStatus()) {
            // This makes each row a toggle: tapping ACKNOWLEDGED while it is set stores NONE,
            // while tapping the other row switches the value directly.
            ackRowEnum = AlarmStatusFilter.AcknowledgeStatus.NONE;
        }

        // Update the filter and refresh the section
        mAlarmStatusFilter.setAcknowledgedStatus(ackRowEnum);
        // Rebinding the whole section redraws both rows from the filter, so the previously
        // selected row is cleared as well.
        mTableAdapter.invalidateSection(SECTION_ACK);
    }

    private void didSelectActivitySectionAtRow(int row) {
        AlarmStatusFilter.ActivityStatus actRowEnum
                = row == 0
                ? AlarmStatusFilter.ActivityStatus.ACTIVE
                : AlarmStatusFilter.ActivityStatus.INACTIVE;

        // If already selected, unselect it
        if (actRowEnum == mAlarmStatusFilter.getActivityStatus()) {
            // Tapping the activity value that is already set stores NONE, which clears the choice.
            actRowEnum = AlarmStatusFilter.ActivityStatus.NONE;
        }

        // Update the filter and refresh the section
        mAlarmStatusFilter.setActivityStatus(actRowEnum);
        // Only the activity section is rebound; the acknowledge rows are unaffected by this tap.
        mTableAdapter.invalidateSection(SECTION_ACT);
    }
}

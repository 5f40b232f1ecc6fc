/*
 * View holder for one Bluetooth switch row, showing a property label, a switch and an optional
 * section header. It remembers its row index so the shared click listener can tell which property
 * was toggled. Each bind calls setupForConfig, which hides the header, and then setSectionHeader
 * when that row needs the header.
 */
package com.mellarel.security.commandcentremobile.items;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

class ReaderSwitchViewHolder extends RecyclerView.ViewHolder {
    private RelativeLayout mHeader;
    private TextView mHeaderText;

    private TextView mPropertyNameLabel;
    private Switch mConfigSwitch;

    /**
     * Row within the switch section; it is set on each bind and read by the click listener.
     */
    private int mRow;

    ReaderSwitchViewHolder(View itemView) {
        super(itemView);
        mHeader = itemView.findViewById(R.id.header);
        mHeaderText = itemView.findViewById(R.id.textViewHeader);

        mPropertyNameLabel = itemView.findViewById(R.id.readerPropertyNameLabel);
        mConfigSwitch = itemView.findViewById(R.id.readerConfigSwitch);

        // Hide header by default
        // Show if needed for a particular item
        mHeader.setVisibility(View.GONE);
    }

    Switch getConfigSwitch() {
        return mConfigSwitch;
    }

    int getRow() {
        return mRow;
    }

    void setupForConfig(@NonNull String propName, boolean checked, boolean editable, int row) {
        setConfigProperty(propName);
        setSwitchValue(checked);
        setEditable(editable);
        mRow = row;
        // Hidden on every bind because holders are recycled; a caller that wants the header calls
        // setSectionHeader afterwards.
        mHeader.setVisibility(View.GONE);
    }

    void setSectionHeader(@NonNull String sectionHeader) {
        mHeader.setVisibility(View.VISIBLE);
        mHeaderText.setText(sectionHeader);
    }


    void setSwitchValue(boolean checked) {
        mConfigSwitch.setChecked(checked);
    }

    void setEditable(boolean editable) {
        mPropertyNameLabel.setEnabled(editable);
        // Disabling both greys out the label and blocks toggling.
        mConfigSwitch.setEnabled(editable);
    }

    private void setConfigProperty(@NonNull String propName) {
        mPropertyNameLabel.setText(propName);
    }
}

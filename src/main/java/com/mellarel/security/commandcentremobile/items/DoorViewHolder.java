/*
 * Binds a door row in a list: the name, an optional status text, and a section header shown only
 * when the given command count is zero. The constructor finds the views, starts with the status
 * hidden and indents the header text. setUpDoor then fills the row from a Door.
 */
package com.mellarel.security.commandcentremobile.items;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

public class DoorViewHolder extends RecyclerView.ViewHolder {
    TextView mDoorName;
    TextView mStatusText;
    RelativeLayout mHeader;
    TextView mHeaderText;
    RelativeLayout mDoorInfo;

    public DoorViewHolder(View itemView) {
        super(itemView);
        mDoorName = itemView.findViewById(R.id.itemdetailsDoorName);
        mStatusText = itemView.findViewById(R.id.itemdetailsDoorStatus);
        mHeader = itemView.findViewById(R.id.header);
        mHeaderText = itemView.findViewById(R.id.textViewHeader);
        mStatusText.setVisibility(View.INVISIBLE);
        mDoorInfo =  itemView.findViewById(R.id.doorLayout);

        // Set padding for the header
        final float scale = itemView.getResources().getDisplayMetrics().density;
        int paddingLeft = (int) (12 * scale + 0.5f);
        int paddingRight = 0;
        int paddingTop = 0;
        int paddingBottom = 0;
        mHeaderText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void setDoorName(String itemName) {
        mDoorName.setText(itemName);
    }

    public void setDoorStatusText(String statusText) {
        mStatusText.setVisibility(View.VISIBLE);
        mStatusText.setText(statusText);
    }

    public void setUpDoor(Door door,
                          int doorCommands,
                          int commandSections) {
        setDoorName(door.getName());

        // A null or empty status is cleared and made INVISIBLE, which still reserves its space, so
        // a recycled row shows no stale status.
        if ((door.getStatusText() != null) && !door.getStatusText().isEmpty()) {
            setDoorStatusText(door.getStatusText());
        } else {
            mStatusText.setText("");
            mStatusText.setVisibility(View.INVISIBLE);
        }

        // The header shows the door details title only when doorCommands is 0; any other count
        // hides the whole header.
        if (doorCommands == 0) {
            mHeader.setVisibility(View.VISIBLE);
            mHeaderText.setText(R.string.door_details_title);
        } else {
            mHeader.setVisibility(View.GONE);
        }
    }
}

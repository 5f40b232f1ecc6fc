/*
 * Binds the single entry access zone row of the door details table: the zone name, a header on row
 * 0, and a bottom layout. hideCell and showCell switch all four views together, and setupForZone
 * shows them before filling in the name.
 */
package com.mellarel.security.commandcentremobile.items;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

public class EntryAccessZoneViewHolder extends RecyclerView.ViewHolder {
    private TextView mItemNameLabel;
    private RelativeLayout mHeader;
    private TextView mHeaderText;
    private RelativeLayout mBottom;

    public EntryAccessZoneViewHolder(View itemView) {
        super(itemView);
        mItemNameLabel = itemView.findViewById(R.id.itemName);
        mHeader = itemView.findViewById(R.id.header);
        mHeaderText = itemView.findViewById(R.id.textViewHeader);
        mBottom = itemView.findViewById(R.id.itemBottomLayout);
    }

    public void clearAllElements() {
        mItemNameLabel.setText("");
    }

    public void setupForZone(String zoneName, int row) {
        // Showing first undoes an earlier hideCell on a recycled holder; the header is then hidden
        // again for any row other than 0.
        showCell();
        mItemNameLabel.setText(zoneName);

        if (row == 0) {
            mHeader.setVisibility(View.VISIBLE);
            mHeaderText.setText(R.string.door_details_entry_zone);
        } else {
            mHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the door has no entry zone; the name text is left as it is, since nothing in the
     * row is visible.
     */
    public void hideCell() {
        mItemNameLabel.setVisibility(View.GONE);
        mHeader.setVisibility(View.GONE);
        mHeaderText.setVisibility(View.GONE);
        mBottom.setVisibility(View.GONE);
    }

    public void showCell() {
        mItemNameLabel.setVisibility(View.VISIBLE);
        mHeader.setVisibility(View.VISIBLE);
        mHeaderText.setVisibility(View.VISIBLE);
        mBottom.setVisibility(View.VISIBLE);
    }
}

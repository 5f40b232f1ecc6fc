/*
 * Holds the views of one filter summary row: a header shown only on a section's first row, the
 * value text, a top divider, and a swipeable layout that the summary activity hands to the table
 * adapter for swipe-to-remove.
 */
package com.mellarel.security.commandcentremobile.alarms.filter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

class AlarmFilterSummaryViewHolder extends RecyclerView.ViewHolder {
    private TextView mTextViewHeader;
    private TextView mTextViewContent;
    private LinearLayout mRelativeLayoutSwipeable;
    private View mUpperDivider;
    private RelativeLayout mRelativeLayoutHeader;

    AlarmFilterSummaryViewHolder(View viewHolder) {
        super(viewHolder);

        mRelativeLayoutHeader = viewHolder.findViewById(R.id.header);
        // This is the view that moves during a swipe; the activity resets its translation on every
        // bind.
        mRelativeLayoutSwipeable = viewHolder.findViewById(R.id.viewholderRelativeLayoutSwipeable);
        mTextViewHeader = viewHolder.findViewById(R.id.textViewHeader);
        mTextViewContent = viewHolder.findViewById(R.id.textViewContent);
        mUpperDivider = viewHolder.findViewById(R.id.headerDivider);
    }

    public void setTitle(String text, int row) {
        mTextViewHeader.setText(text);
        // Show the header only for the first row
        mRelativeLayoutHeader.setVisibility(row == 0 ? View.VISIBLE : View.GONE);
    }

    public void setContent(String text) {
        mTextViewContent.setText(text);
    }

    void setDividerVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the divider's space, so rows keep the same height
        // whether or not it shows.
        mUpperDivider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    View getSwipeableView() {
        return mRelativeLayoutSwipeable;
    }
}

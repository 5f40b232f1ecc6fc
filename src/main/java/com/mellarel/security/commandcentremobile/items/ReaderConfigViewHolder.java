/*
 * Binds one reader configuration row in a RecyclerView. The constructor hides the layout's header
 * views, and setupForConfig shows the item name and enables or disables the row container,
 * colouring the label to match.
 */
package com.mellarel.security.commandcentremobile.items;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

class ReaderConfigViewHolder extends RecyclerView.ViewHolder {
    private TextView mItemNameLabel;
    private LinearLayout mContainer;
    private Context mContext;
    ReaderConfigViewHolder(View itemView) {
        super(itemView);
        mItemNameLabel = itemView.findViewById(R.id.itemName);
        mContainer = itemView.findViewById(R.id.viewHolderContainer);
        mContext = itemView.getContext();
        RelativeLayout header = itemView.findViewById(R.id.header);
        TextView headerText = itemView.findViewById(R.id.textViewHeader);
        // The header and its text are hidden once, at construction, and nothing in this class
        // shows them again.
        header.setVisibility(View.GONE);
        headerText.setVisibility(View.GONE);
    }

    void setupForConfig(String name, boolean editable){
        mItemNameLabel.setVisibility(View.VISIBLE);
        mItemNameLabel.setText(name);
        setEditable(editable);
    }

    private void setEditable(boolean editable){
        // Disabling the container only changes its enabled state, so the colour swap below gives
        // the visual cue; for example, editable false picks nonClickableText.
        mContainer.setEnabled(editable);
        int color = editable ? R.color.clickableText : R.color.nonClickableText;
        mItemNameLabel.setTextColor(ContextCompat.getColor(mContext, color));
    }
}

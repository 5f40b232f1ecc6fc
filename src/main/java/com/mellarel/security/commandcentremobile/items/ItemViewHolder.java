/*
 * Binds one row of a single-line item list. It shows the item name, and shows the remote-server
 * icon only when the item has a server display name. It indents the bottom divider on every row
 * except the last. setEnabled switches the name between the clickable and disabled text colours.
 */
package com.mellarel.security.commandcentremobile.items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.Util;

public class ItemViewHolder extends RecyclerView.ViewHolder{

    private TextView mItemName;
    private View mViewBottomDivider;
    private ImageView mImageViewAccessoryRemoteServer;

    /**
     * -1 means no margin has been captured yet; the first bind records it, and every holder then
     * shares that value.
     */
    private static int sOriginalPadding = -1;

    public ItemViewHolder(View holder) {
        super(holder);
        mItemName = holder.findViewById(R.id.noHeaderItemName);
        mImageViewAccessoryRemoteServer = holder.findViewById(R.id.imageViewAccessoryRemoteServer);
        // Hidden at creation; each setItem call decides visibility for its own item.
        mImageViewAccessoryRemoteServer.setVisibility(View.INVISIBLE);
        mViewBottomDivider = holder.findViewById(R.id.viewBottomDivider);
    }

    public void setItem(FTItem t, boolean isLastItem) {
        mItemName.setText(t.getName());

        mImageViewAccessoryRemoteServer.setVisibility(Util.isNullOrEmpty(t.getServerDisplayName()) ? View.INVISIBLE : View.VISIBLE);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mViewBottomDivider.getLayoutParams();
        // The margin is captured once, before anything changes it, so a reused holder can restore
        // the indent. Example: if the layout gives 16, the last row sets 0, and a later non-last
        // row gets 16 back.
        if (sOriginalPadding == -1) {
            sOriginalPadding = layoutParams.leftMargin;
        }
        layoutParams.leftMargin = isLastItem ? 0 : sOriginalPadding;
    }

    public void setEnabled(boolean enabled) {
        itemView.setEnabled(enabled);
        int colourRes = enabled ? R.color.clickableText : R.color.disabledText;
        mItemName.setTextColor(ContextCompat.getColor(itemView.getContext(), colourRes));
    }
}

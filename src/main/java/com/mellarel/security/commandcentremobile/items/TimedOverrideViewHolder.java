/*
 * Shows one command in an override list. A null command hides the cell. A command with a disabled
 * reason shows its name and reason in the disabled colour, and any other command shows its name in
 * the clickable colour. Only position 0 shows the header.
 */
package com.mellarel.security.commandcentremobile.items;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.Util;

public class TimedOverrideViewHolder extends OverrideViewHolder {
    public TimedOverrideViewHolder(View v) {
        super(v);
        mHeader.setVisibility(View.GONE);
    }

    public void setCommand(Command command, String header, int position) {
        if (command == null) {
            hideCell();
            // Returning here leaves the header visibility as it was before this call.
            return;
        }

        if (!Util.isNullOrEmpty(command.getDisabledReason())) {
            // The formatted string receives the command name and the disabled reason as its two
            // arguments.
            mItemNameLabel.setText(itemView.getContext().getString(R.string.override_disable_reason, command.getName(), command.getDisabledReason()));
            mItemNameLabel.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.disabledText));
            showCell();
        } else {
            mItemNameLabel.setText(command.getName());
            mItemNameLabel.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.clickableText));
            showCell();
        }
        // Only the first position shows the header
        if (position == 0) {
            mHeader.setVisibility(View.VISIBLE);
            setHeader(header);
        } else {
            // Hidden explicitly because this holder may have been bound at position 0 earlier and
            // left the header showing.
            mHeader.setVisibility(View.GONE);
        }
    }
}

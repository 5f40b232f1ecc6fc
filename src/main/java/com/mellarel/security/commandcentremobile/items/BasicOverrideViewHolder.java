/*
 * Binds one cancel-override command row. A null command hides the row. A command with a disabled
 * reason shows its name together with that reason in the disabled colour. Any other command shows
 * its plain name in the clickable colour. The section header appears only on the row at index 0.
 */
package com.mellarel.security.commandcentremobile.items;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.mellarel.security.commandcentremobile.R;

/**
 * ViewHolder for CancelOverride row.
 */
public class BasicOverrideViewHolder extends OverrideViewHolder
{
    public BasicOverrideViewHolder(View v)
    {
        super(v);
        clearAllElements();
    }

    @Override
    public void clearAllElements()
    {
        super.clearAllElements();
        // The activity indicator stays hidden but keeps its space after clearing.
        mActivityIndicator.setVisibility(View.INVISIBLE);
    }

    public void setCommand(Command command, int rowIndex)
    {
        if(command == null)
        {
            hideCell();
            // Returning here skips the header logic, so the header keeps whatever visibility it
            // had before.
            return;
        }
        else
        {
            if (command.getDisabledReason() != null && !command.getDisabledReason().isEmpty()) {
                mItemNameLabel.setText(itemView.getContext().getString(R.string.override_disable_reason,
                        command.getName(), command.getDisabledReason()));
                mItemNameLabel.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.disabledText));
                showCell();
            } else {
                mItemNameLabel.setText(command.getName());
                mItemNameLabel.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.clickableText));
                showCell();
            }
        }

        // showCell makes the indicator visible, so it is hidden again here while its space is
        // kept.
        mActivityIndicator.setVisibility(View.INVISIBLE);

        if(rowIndex == 0)//first row in section
            mHeader.setVisibility(View.VISIBLE);
        else
            mHeader.setVisibility(View.GONE);
    }

    @Override
    public void hideCell()
    {
        super.hideCell();
        // GONE removes the indicator from the layout entirely when the row is hidden.
        mActivityIndicator.setVisibility(View.GONE);
    }

    @Override
    public void showCell()
    {
        super.showCell();
        mActivityIndicator.setVisibility(View.VISIBLE);
    }
}

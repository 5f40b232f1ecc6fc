/*
 * Shows an item's description under its title and collapses both views when there is nothing to
 * show. The constructor looks up the two labels and blanks the text. setDescription stores the
 * string, writes it and sets visibility, and isValid applies the same non-null, non-empty test.
 */
package com.mellarel.security.commandcentremobile.items;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

public class DescriptionViewHolder extends RecyclerView.ViewHolder  {
    private TextView mDescriptionView;
    private TextView mTitle;
    private String mDescription;

    public DescriptionViewHolder(View itemView) {
        super(itemView);
        mDescriptionView = itemView.findViewById(R.id.itemdetails_description_label);
        mTitle = itemView.findViewById(R.id.itemdetails_description_title);
        clearAllElements();
    }

    public boolean isValid() {
        return mDescription != null && !mDescription.isEmpty();
    }

    public void setDescription(String description) {
        mDescription = description;
        mDescriptionView.setText(mDescription);
        // Visibility is reset to shown before the empty check, so a recycled holder hidden for an
        // earlier empty description reappears for a non-empty one.
        showCell();
        if (mDescription == null || mDescription.isEmpty()) {
            hideCell();
        }
    }

   private void hideCell() {
       mDescriptionView.setVisibility(View.GONE);
       mTitle.setVisibility(View.GONE);
    }
    private void showCell() {
        mDescriptionView.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
    }

    public void clearAllElements() {
        mDescriptionView.setText("");
    }

}

/*
 * Shows one reason's text with a check image in a list row; setReason sets the text and setChecked
 * switches the image between the orange check and the no-selection drawable.
 */
package com.mellarel.security.commandcentremobile.cardholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

class ReasonViewHolder extends RecyclerView.ViewHolder {
    private TextView m_textViewReason;
    private ImageView m_imageViewCheck;

    ReasonViewHolder(View view) {
        super(view);
        m_textViewReason = (TextView) view.findViewById(R.id.textViewContent);
        m_imageViewCheck = (ImageView) view.findViewById(R.id.imageViewCheck);
    }

    public void setReason(String reason) {
        m_textViewReason.setText(reason);
    }

    void setChecked(boolean checked) {
        // Both branches set the image outright, so a recycled row shows the new state whatever it
        // held before.
        if (checked == true) {
            m_imageViewCheck.setImageResource(R.drawable.ic_orange_check);
        }
        else {
            m_imageViewCheck.setImageResource(R.drawable.ic_no_selection);
        }
    }
}

/*
 * Holds a single alert text view for the cardholder details list. setAlert sets its text and
 * setColor sets its background colour.
 */
package com.mellarel.security.commandcentremobile.cardholders.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

/**
 * Class for the alert on the cardholder details page.
 */
public class AlertViewHolder extends RecyclerView.ViewHolder {

    private TextView mTextView;

    public AlertViewHolder(View view) {
        super(view);
        mTextView = view.findViewById(R.id.textViewAlertNotifications);
    }

    public void setAlert(String alert) {
        mTextView.setText(alert);
    }

    public void setColor(int color) {
        // Takes a packed colour value as used by setBackgroundColor.
        mTextView.setBackgroundColor(color);
    }
}

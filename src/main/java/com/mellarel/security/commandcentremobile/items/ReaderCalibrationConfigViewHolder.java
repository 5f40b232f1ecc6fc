/*
 * Binds one row of a reader calibration settings list: an optional section header, a property
 * title and integer value, and either a button or a CalibrationSeekBar for changing it. The
 * constructor hides the header, button and slider, and setupForConfig then picks which control a
 * row shows. The value setters truncate doubles to int.
 */
package com.mellarel.security.commandcentremobile.items;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.Util;

class ReaderCalibrationConfigViewHolder extends RecyclerView.ViewHolder {

    private RelativeLayout mHeader;
    private TextView mHeaderText;
    private TextView mClbPropertyNameTitle;
    private TextView mClbPropertyValue;
    private Button mClbButton;
    private CalibrationSeekBar mClbSlider;

    ReaderCalibrationConfigViewHolder(View itemView) {
        super(itemView);

        mHeader = itemView.findViewById(R.id.header);
        mHeaderText = itemView.findViewById(R.id.textViewHeader);
        // setupForConfig hides the header again, so a reused holder shows it only when set for
        // its row.
        mHeader.setVisibility(View.GONE);

        mClbPropertyNameTitle = itemView.findViewById(R.id.clbPropertyNameLabel);
        mClbPropertyValue = itemView.findViewById(R.id.clbPropertyValue);


        mClbButton = itemView.findViewById(R.id.clbButton);
        mClbButton.setVisibility(View.GONE);

        mClbSlider = new CalibrationSeekBar((AppCompatSeekBar) itemView.findViewById(R.id.clbSlider));
        mClbSlider.setVisibility(View.GONE);
    }

    void setSectionHeader(String text) {
        mHeader.setVisibility(View.VISIBLE);
        mHeaderText.setText(text);
    }

    /**
     * Shows the button only for an active, unlocked row with a value, and the slider only for an
     * active, locked row with a value; any other mix hides both. For example, active, locked and
     * hasValue all true give the slider alone, and hasValue false hides both controls.
     */
    void setupForConfig(boolean active, boolean locked, boolean hasValue) {
        // Clears a header left from the row this holder showed before, so setSectionHeader must be
        // called after this to show one.
        mHeader.setVisibility(View.GONE);
        mClbButton.setVisibility(active && !locked && hasValue ? View.VISIBLE : View.GONE);
        mClbSlider.setVisibility(!active ? View.GONE : locked && hasValue ? View.VISIBLE : View.GONE);
    }

    void setTitle(String text) {

        mClbPropertyNameTitle.setText(text);

    }

    void setClbSliderValue(double value) {

        // The cast truncates toward zero, so 12.9 sets 12 and -3.7 sets -3.
        mClbSlider.setProgress((int) value);

    }

    void setClbPropertyValue(double value) {
        mClbPropertyValue.setText(String.valueOf((int) value));
    }


    void setSliderLimits(double min, double max) {
        // The check runs on the doubles; the range passed on is each bound truncated to int.
        Util.Assert(min < max, "slider min limit must be less than the max limit");
        mClbSlider.setRange((int) min, (int) max);
    }

    /**
     * Enables or greys out every part of the row together, including hidden controls, so they
     * already match when setupForConfig shows them.
     */
    void setEnabled(boolean enabled) {
        mClbPropertyValue.setEnabled(enabled);
        mClbPropertyNameTitle.setEnabled(enabled);
        mClbSlider.setEnabled(enabled);
        mClbButton.setEnabled(enabled);
    }

    Button getClbButton() {
        return mClbButton;
    }

    CalibrationSeekBar getClbSlider() {
        return mClbSlider;
    }


}

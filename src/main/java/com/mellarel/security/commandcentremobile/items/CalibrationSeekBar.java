/*
 * Wraps an AppCompatSeekBar so that it can stand for a range with a negative minimum. A negative
 * range is shifted by mMin, and the underlying bar then runs from 0 to max minus min. Callers
 * convert values themselves: getPositiveProgress before setProgress, and getNegativeProgress after
 * the user moves the bar. Listener events are forwarded with the wrapper as their source.
 */
package com.mellarel.security.commandcentremobile.items;

import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.mellarel.security.commandcentremobile.common.Util;

/**
 * Convenience wrapper class for AppCompatSeekBar
 * - Because we want to have negative seek bars for negative PathLoss/TxPowers
 */
class CalibrationSeekBar
{
    public interface OnSeekBarWrapperChangeListener
    {
        void onProgressChanged(CalibrationSeekBar seekBar, int progress, boolean fromUser);
        void onStartTrackingTouch(CalibrationSeekBar seekBar);
        void onStopTrackingTouch(CalibrationSeekBar seekBar);
    }

    private final AppCompatSeekBar mSeekBar;
    int mMin = 0;
    boolean mNegativeSeekBarEnabled = false;

    public CalibrationSeekBar(AppCompatSeekBar wrappedSeekBar)
    {
        mSeekBar = wrappedSeekBar;
    }

    public void setRange(int min, int max)
    {
        // min must be strictly below max.
        Util.Assert(min < max, "min must be less than the max limit");

        mMin = min;
        // For example, with min -26 and max 8 the underlying bar's max is set to 34.
        mNegativeSeekBarEnabled = min < 0;
        if(mNegativeSeekBarEnabled)
            mSeekBar.setMax(max - min);
        else
            mSeekBar.setMax(max);
    }

    public int getMin()
    {
        return mMin;
    }

    // Maps a value in the real range onto the underlying seek bar's range.
    public int getPositiveProgress(int progress)
    {
        return progress - mMin;
    }

    // Maps the underlying seek bar's progress back onto the real range.
    public int getNegativeProgress()
    {
        return mSeekBar.getProgress() + mMin;
    }

    public void setVisibility(int visibility)
    {
        mSeekBar.setVisibility(visibility);
    }

    public void setProgress(int progress)
    {
        // The value is passed through unchanged, so callers must shift it first.
        mSeekBar.setProgress(progress);
    }

    public void setEnabled(boolean enabled)
    {
        mSeekBar.setEnabled(enabled);
    }

    public double getProgress()
    {
        // Returns the raw underlying progress as a double, without the mMin shift.
        return mSeekBar.getProgress();
    }

    public void setOnSeekBarChangeListener(OnSeekBarWrapperChangeListener seekBarChangeListener)
    {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The progress forwarded here is the underlying, unshifted value.
                seekBarChangeListener.onProgressChanged(CalibrationSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                seekBarChangeListener.onStartTrackingTouch(CalibrationSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                seekBarChangeListener.onStopTrackingTouch(CalibrationSeekBar.this);
            }
        });
    }
}

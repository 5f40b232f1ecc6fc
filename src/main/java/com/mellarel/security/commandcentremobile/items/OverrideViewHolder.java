/*
 * Holds the views of one override row in a RecyclerView: a header text, an item name label, a
 * progress spinner and a completion check mark. Callers show the spinner with startIndicator while
 * work runs. stopIndicator replaces the spinner with the check mark, and a one-second main-thread
 * timer hides the check again. resetIndicator hides the spinner without showing the check.
 */
package com.mellarel.security.commandcentremobile.items;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.R;

import java.util.concurrent.TimeUnit;

import rx.Observable;

public class OverrideViewHolder extends RecyclerView.ViewHolder {
    protected RelativeLayout mHeader;
    protected TextView mHeaderText;
    protected TextView mItemNameLabel;
    protected ProgressBar mActivityIndicator;
    protected ImageView mCheck;

    public OverrideViewHolder(View itemView) {
        super(itemView);
        mHeader = (RelativeLayout) itemView.findViewById(R.id.header);
        mHeaderText = (TextView) itemView.findViewById(R.id.textViewHeader);
        mItemNameLabel = (TextView) itemView.findViewById(R.id.itemdetailsOverrideName);
        mActivityIndicator = (ProgressBar) itemView.findViewById(R.id.itemDetailsProgressIndicator);
        int colorPrimary = ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary);
        // Tints the spinner with the app's primary colour; SRC_IN keeps the drawable's shape and
        // replaces only its colour.
        mActivityIndicator.getIndeterminateDrawable().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        // resetIndicator touches only the spinner, so it can run before mCheck is looked up;
        // stopIndicator needs mCheck.
        resetIndicator();
        mCheck = (ImageView) itemView.findViewById(R.id.itemdetailsCompleteCheck);
    }

    public void setHeader(String header) {
        mHeaderText.setText(header);
    }

    /**
     * Hides only the name label; the header keeps its current visibility.
     */
    public void hideCell() {
        mItemNameLabel.setVisibility(View.GONE);
    }

    public void showCell() {
        mItemNameLabel.setVisibility(View.VISIBLE);
    }

    public void clearAllElements() {
        mItemNameLabel.setText("");
        mHeaderText.setText("");
    }

    public void startIndicator() {
        mActivityIndicator.setVisibility(View.VISIBLE);
    }

    public void stopIndicator() {
        mActivityIndicator.setVisibility(View.INVISIBLE);
        mCheck.setVisibility(View.VISIBLE);
        // Fires once after one second on the main thread scheduler, so the check mark is hidden on
        // the UI thread.
        Observable.timer(1, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance()).subscribe((unused) ->
                {
                    mCheck.setVisibility(View.INVISIBLE);
                }
        );
    }

    public void resetIndicator() {
        mActivityIndicator.setVisibility(View.INVISIBLE);
    }
}

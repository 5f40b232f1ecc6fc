/*
 * Centres the activity title by replacing the action bar's title with a custom view inflated from
 * a layout, using the support action bar when present and the framework action bar otherwise. The
 * first call to setCenteredTitle installs the view once, guarded by mSetupDone. Each later call,
 * and both setTitle overloads, only writes text into that view's title TextView. setTitleColour
 * recolours the same TextView.
 */
package com.mellarel.security.commandcentremobile.common;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mellarel.security.commandcentremobile.R;

/** Custom Activity that centers the <code>Title</code> in the action bar */
public abstract class CenterTitleActivity extends AppCompatActivity {
    /**
     * Becomes true after the first setCenteredTitle call, even when neither action bar exists, so
     * the custom view is never installed on a later call.
     */
    protected boolean mSetupDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the centred view straight away and fills it with the activity's current title.
        setCenteredTitle(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
        setCenteredTitle(title);
        // After setup, the framework title is left as it was, because the custom view now shows
        // the text.
        if(!mSetupDone)
            super.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        setCenteredTitle(getText(titleId));
    }

    /** Does the work of centring the title text, based on what actionbar is available */
    protected void setCenteredTitle(CharSequence titleText) {
        TextView titleView = null;
        if (getSupportActionBar() != null) {
            final ActionBar actionBar = getSupportActionBar();
            if (!mSetupDone) {
                // Passing only DISPLAY_SHOW_CUSTOM replaces the whole options mask, which hides
                // the built-in title and clears home-as-up until the line below sets it again.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setCustomView(
                        getLayoutInflater().inflate(R.layout.template_centered_title_actionbar,
                                null),
                        new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                // The Up arrow is shown only when a parent activity intent resolves; the framework
                // branch below does not set it.
                actionBar.setDisplayHomeAsUpEnabled(getParentActivityIntent() != null);
            }
            View actionBarView = actionBar.getCustomView();
            if (actionBarView != null)
                titleView = (TextView) actionBarView.findViewById(R.id.textViewTitle);
        }
        else if (getActionBar() != null) {
            final android.app.ActionBar actionBar = getActionBar();
            if (!mSetupDone) {
                actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setCustomView(
                        getLayoutInflater().inflate(R.layout.template_centered_title_actionbar,
                                null),
                        new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.WRAP_CONTENT,
                                android.app.ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
            View actionBarView = actionBar.getCustomView();
            if (actionBarView != null)
                titleView = (TextView) actionBarView.findViewById(R.id.textViewTitle);
        }
        mSetupDone = true;
        if (titleView != null)
            titleView.setText(titleText);
    }

    /**
     * Finds the TextView the same way as setCenteredTitle. It does nothing until that setup has
     * run or when the custom view lacks the TextView.
     */
    protected void setTitleColour(int color) {
        TextView titleView = null;
        if (getSupportActionBar() != null) {
            View actionBarView = getSupportActionBar().getCustomView();
            if (actionBarView != null)
                titleView = (TextView) actionBarView.findViewById(R.id.textViewTitle);
            if(titleView != null)
                titleView.setTextColor(color);
        } else if (getActionBar() != null) {
            View actionBarView = getActionBar().getCustomView();
            if (actionBarView != null)
                titleView = (TextView) actionBarView.findViewById(R.id.textViewTitle);
            if (titleView != null)
                titleView.setTextColor(color);
        }
    }
}

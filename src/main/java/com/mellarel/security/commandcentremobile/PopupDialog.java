/*
 * An AlertDialog that, once created, recolours the platform title text and title divider with the
 * app's primary colour. Both views are looked up by framework id name at run time, and each is
 * changed only when it is found.
 */
package com.mellarel.security.commandcentremobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class PopupDialog extends AlertDialog {

    public PopupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first so the dialog's views exist before they are looked up.
        super.onCreate(savedInstanceState);

        final int primaryColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);

        Resources resources = getContext().getResources();
        // getIdentifier returns 0 when the name is unknown; the null check covers a dialog layout
        // without this view.
        int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
        TextView alertTitle = (TextView) findViewById(alertTitleId);
        if (alertTitle != null) {
            alertTitle.setTextColor(primaryColor);
        }

        int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
        View titleDivider = findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(primaryColor);
        }
    }
}

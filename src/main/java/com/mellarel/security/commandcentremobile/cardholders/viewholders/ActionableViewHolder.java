package com.mellarel.security.commandcentremobile.cardholders.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

/**
 * Class for the button on the cardholder details page.
 * The ViewHolder allows for configurable behaviour of the view. The view can be configured for a header and a
 * button with a colour scheme determined by the parent view.
 */
public class ActionableViewHolder extends RecyclerView.ViewHolder {
    private Context mContext;
    private Button mButton;
    private RelativeLayout mRelativeLayoutButtonBackground;
    private RelativeLayout mRelativeLayoutHeader;
    private TextView mTextViewHeader;

    public ActionableViewHolder(View view) {
        super(view);
        mContext = view.getContext();

        mRelativeLayoutHeader = view.findViewById(R.id.header);
        mRelativeLayoutButtonBackground = view.findViewById(R.id.relativeLayoutButtonBackground);
        mButton = view.findViewById(R.id.button);
        mTextViewHeader = view.findViewById(R.id.textViewHeader);
        // Starts from the reset state so nothing shows before setupForAction.
        clearAllElements();
    }

    /**
     * This method configures the view be displayed as a coloured button, possibly with a header.
     *
     * @param text     - the button text
     * @param color    - the colour in which to display the button background
     * @param onClickListener
     * @param viewType -  the viewtype, or in this case, whether the header should be visible
     */
    public void setupForAction(int text, int color, View.OnClickListener onClickListener, int viewType) {
        // Reset first so a recycled holder keeps no header, text or colour from an earlier bind.
        clearAllElements();
        // Only viewType 0 shows the header; any other value leaves it hidden by clearAllElements.
        if (viewType == 0) {
            mRelativeLayoutHeader.setVisibility(View.VISIBLE);
        }
        // text is a string resource id, not literal text.
        mButton.setText(text);
        // color is a colour value, not a resource id, since it goes straight to
        // setBackgroundColor.
        mRelativeLayoutButtonBackground.setBackgroundColor(color);
        mButton.setOnClickListener(onClickListener);
    }

    private void clearAllElements() {
        mRelativeLayoutHeader.setVisibility(View.GONE);
        mButton.setText("");
        mRelativeLayoutButtonBackground.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        mTextViewHeader.setText("");
    }

    public void setVisibility(boolean isVisible) {
        if (isVisible) {
            itemView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the row's space in the list, unlike GONE.
            itemView.setVisibility(View.INVISIBLE);
        }
    }

}

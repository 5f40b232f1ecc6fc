/*
 * Shows a cardholder's name with pass and fail buttons in a list row and turns taps into calls on
 * a PassFailViewHolderActionListener. Two counters hold the tap state. A fail tap shows the check
 * mark and resets the pass button, while a pass tap hides the check and either confirms at once
 * or, after a fail, first asks for confirmation. setActionListener must run before the first tap,
 * because both handlers call the listener without a null check.
 */
package com.mellarel.security.commandcentremobile.cardholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

class PassFailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView mTextViewTitle;
    private TextView mTextViewPassButton;
    private TextView mTextViewFailButton;
    private RelativeLayout mRelativeLayoutPassButton;
    private RelativeLayout mRelativeLayoutFailButton;
    private ImageView mImageViewFailCheck;
    private PassFailViewHolderActionListener mActionListener;
    private Context mContext;

    private int mPassClickCounter;
    private int mFailClickCounter;

    public PassFailViewHolder(View itemView) {
        super(itemView);
        mContext = itemView.getContext();

        mTextViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
        mRelativeLayoutPassButton = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutPassButton);
        mRelativeLayoutPassButton.setOnClickListener(this);
        mRelativeLayoutFailButton = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutFailButton);
        mRelativeLayoutFailButton.setOnClickListener(this);
        mTextViewPassButton = (TextView) itemView.findViewById(R.id.textViewPassButton);
        mTextViewFailButton = (TextView) itemView.findViewById(R.id.textViewFailButton);

        mImageViewFailCheck = (ImageView) itemView.findViewById(R.id.imageViewCheck);
        mImageViewFailCheck.setVisibility(View.INVISIBLE);

    }

    void setActionListener(PassFailViewHolderActionListener actionListener) {
        mActionListener = actionListener;
    }

    @Override
    public void onClick(View view) {
        // Only the two button layouts register this listener, so any view other than the pass
        // button is taken to be the fail button.
        if (view == mRelativeLayoutPassButton) {
            onPassedButtonClicked(view);
        } else {
            onFailedButtonClicked(view);
        }
    }

    void onPassedButtonClicked(View view) {
        mPassClickCounter++;

        // With no prior fail tap, one pass tap confirms at once. After a fail tap, the first pass
        // tap only asks for confirmation and the second tap confirms. Taps after a confirmation do
        // nothing.
        if (mPassClickCounter == 2 || (mPassClickCounter == 1 && mFailClickCounter == 0)) {
            // Pinning the counter at 2 makes later pass taps reach 3 or more, which match neither
            // branch, until a fail tap resets it.
            mPassClickCounter = 2;
            mActionListener.onConfirmPassedButtonClicked();
        } else if (mPassClickCounter == 1) {
            mActionListener.onPassedButtonClicked();
            mTextViewPassButton.setText(mContext.getString(R.string.cardholder_challenge_action_confirm_passed));
        }

        // This runs on every pass tap. After a fail (F=1), the first pass gives P=1, asks for
        // confirmation and sets F=0, and the next pass gives P=2 and confirms.
        resetFailedButton();
    }

    void onFailedButtonClicked(View view) {
        mFailClickCounter++;
        mImageViewFailCheck.setVisibility(View.VISIBLE);
        // A fail tap always resets the pass label, so a fail after a confirmed pass starts the
        // pass sequence again.
        resetPassedButton();

        // Only the first fail in a row notifies the listener; later fail taps only keep the check
        // visible.
        if (mFailClickCounter == 1) {
            mActionListener.onFailedButtonClicked();
        }
    }

    public void setCardholder(@NonNull final Cardholder item) {
        mTextViewTitle.setText(item.getDisplayName());
    }

    private void resetPassedButton() {
        mPassClickCounter = 0;
        mTextViewPassButton.setText(mContext.getString(R.string.cardholder_challenge_action_passed));
    }

    private void resetFailedButton() {
        mFailClickCounter = 0;
        mImageViewFailCheck.setVisibility(View.INVISIBLE);
    }

    interface PassFailViewHolderActionListener {
        void onPassedButtonClicked();

        void onFailedButtonClicked();

        void onConfirmPassedButtonClicked();
    }
}

/*
 * Runs a speed-dial menu: a main floating button opens three action buttons with text labels, and
 * a full-screen blocker view sits behind them. The constructor finds every view under the parent,
 * registers this object as the click and touch listener, and hides the dial without animation.
 * onClick routes each tap. The main button notifies the listener and opens the dial. An action
 * button or label reports its view id and closes the dial. The blocker only closes it.
 * setSpeedDialVisible owns the shared mActionsShown flag and runs staggered scale and fade
 * animations. The listener's didHideActions is called only from the end action of the closing
 * animation.
 */
package com.mellarel.security.commandcentremobile.alarms;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mellarel.security.commandcentremobile.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ClassWithTooManyFields")
class FloatingAlarmActions implements View.OnClickListener, View.OnTouchListener
{
    private static final Logger LOG = LoggerFactory.getLogger(FloatingAlarmActions.class);

    /**
     * Milliseconds per show or hide animation; setSpeedDialVisible multiplies it by zero when no
     * animation is wanted.
     */
    private static final long   ANIM_DURATION = 150;
    /**
     * Flips at the start of setSpeedDialVisible, before any animation finishes, so onClick and
     * areActionsVisible see the new state at once.
     */
    private boolean             mActionsShown;

    private FloatingActionButton mFabShowActions;
    private FloatingActionButton mFabAcknowledge;
    private FloatingActionButton mFabProcess;
    private FloatingActionButton mFabAddNote;

    private TextView            mTextViewAcknowledge;
    private TextView            mTextViewProcess;
    private TextView            mTextViewAddNote;

    /**
     * Covers the screen behind the dial; it is enabled and clickable only while the dial is open,
     * and a tap on it closes the dial.
     */
    private View                mViewActionBlocker;

    private View                mParent;

    private FloatingAlarmActionsListener mListener;


    FloatingAlarmActions(View parent, FloatingAlarmActionsListener listener)
    {
        mListener = listener;
        mParent = parent;

        mViewActionBlocker = parent.findViewById(R.id.viewActionBlocker);
        mViewActionBlocker.setOnClickListener(this);

        mTextViewAcknowledge = parent.findViewById(R.id.textViewAcknowledge);
        mTextViewProcess = parent.findViewById(R.id.textViewProcess);
        mTextViewAddNote = parent.findViewById(R.id.textViewAddNote);

        mFabShowActions = parent.findViewById(R.id.floatingActionButtonShowActions);
        mFabAcknowledge = parent.findViewById(R.id.floatingActionButtonAcknowledge);
        mFabProcess = parent.findViewById(R.id.floatingActionButtonProcess);
        mFabAddNote = parent.findViewById(R.id.floatingActionButtonAddNote);

        mFabShowActions.setOnClickListener(this);
        // Labels get the same click listener as their buttons, so tapping a label also triggers
        // the action, but onActionClicked then receives the label's id rather than the button's
        // id.
        mTextViewAcknowledge.setOnClickListener(this);
        mFabAcknowledge.setOnClickListener(this);
        mTextViewProcess.setOnClickListener(this);
        mFabProcess.setOnClickListener(this);
        mTextViewAddNote.setOnClickListener(this);
        mFabAddNote.setOnClickListener(this);

        // Touch listeners sit only on the three action buttons so that pressing a button also
        // highlights its label.
        mFabAcknowledge.setOnTouchListener(this);
        mFabProcess.setOnTouchListener(this);
        mFabAddNote.setOnTouchListener(this);

        // Starts closed with zero duration, which also sets mActionsShown to false and hides the
        // blocker.
        setSpeedDialVisible(false);
    }

    /**
     * Swaps the main button's icon between two drawables depending on whether one alarm or several
     * are being acted on.
     */
    void setIsSingularAlarm(boolean isSingular)
    {
        if (isSingular)
        {
            mFabShowActions.setImageResource(R.drawable.ic_done_24dp);
        } else
        {
            mFabShowActions.setImageResource(R.drawable.ic_done_all_24dp);
        }
    }

    boolean areActionsVisible()
    {
        return mActionsShown;
    }

    void hideActions()
    {
        setSpeedDialVisible(false, true);
    }

    /**
     * Only scales the main button back to full size over duration milliseconds; visibility and
     * clickability are left unchanged, as they are in dismissFab.
     */
    public void presentFab(int duration)
    {
        mFabShowActions.animate().scaleY(1).scaleX(1).setDuration(duration);
    }

    public void dismissFab(int duration)
    {
        mFabShowActions.animate().scaleY(0).scaleX(0).setDuration(duration);
    }

    /**
     * Maps a button id to its button and label pair; label ids and other ids are not accepted, so
     * they log a warning and change nothing.
     */
    @SuppressWarnings("DuplicateBranchesInSwitch")
    void setActionEnabled(int mFabId, boolean enabled)
    {
        FloatingActionButton mFab = null;
        TextView mTxtView = null;

        switch (mFabId)
        {
            case R.id.floatingActionButtonAddNote:
                mFab = mFabAddNote;
                mTxtView = mTextViewAddNote;
                break;
            case R.id.floatingActionButtonProcess:
                mFab = mFabProcess;
                mTxtView = mTextViewProcess;
                break;
            case R.id.floatingActionButtonAcknowledge:
                mFab = mFabAcknowledge;
                mTxtView = mTextViewAcknowledge;
                break;
            default:
                LOG.warn("Unknown id {} - Should not get here!", mFabId);
        }

        if (mFab != null && mTxtView != null)
        {
            // GONE rather than INVISIBLE, so a disabled action takes no space in the dial layout.
            int viewVisibility = enabled ? View.VISIBLE : View.GONE;
            mFab.setVisibility(viewVisibility);
            mTxtView.setVisibility(viewVisibility);
        }
    }

    @Override
    public void onClick(View fabView)
    {
        int id = fabView.getId();

        // The blocker check comes first so that a tap outside the dial always just closes it,
        // whatever the flag says.
        if (fabView.equals(mViewActionBlocker))
        {
            setSpeedDialVisible(false, true);
        }
        else if (id == R.id.floatingActionButtonShowActions && !mActionsShown)
        {
            mListener.willShowActions();
            // Here mActionsShown is always false, so this always opens the dial, and
            // willShowActions runs before the flag changes.
            setSpeedDialVisible(!mActionsShown, true);
        }
        else if (mActionsShown)
        {
            mListener.onActionClicked(id);
            setSpeedDialVisible(false, true);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        TextView selectedTextView = null;
        if (view.equals(mFabAcknowledge))
        {
            LOG.debug("Acknowledge");
            selectedTextView = mTextViewAcknowledge;
        } else if (view.equals(mFabProcess))
        {
            LOG.debug("Process");
            selectedTextView = mTextViewProcess;
        } else if (view.equals(mFabAddNote))
        {
            LOG.debug("AddNote");
            selectedTextView = mTextViewAddNote;
        }

        if (selectedTextView != null)
        {

            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                // A move clears the highlight at once, even if the finger stays on the button.
                case MotionEvent.ACTION_MOVE:
                {
                    selectedTextView.setPressed(false);
                    selectedTextView.setSelected(false);
                    break;
                }

                case MotionEvent.ACTION_DOWN:
                {
                    selectedTextView.setPressed(true);
                    selectedTextView.setSelected(true);
                    break;
                }

                // Other actions, such as extra pointers going down, leave the highlight as it is.
                default:
                    LOG.warn("Unknown action {} - Should not get here!", motionEvent.getAction());

            }
        }

        // Returning false leaves the event unconsumed, so the button's normal click handling still
        // reaches onClick.
        return false;
    }

    private void setSpeedDialVisible(boolean visible)
    {
        setSpeedDialVisible(visible, false);
    }

    /**
     * With animated true, animations last 150 ms and staggered views wait 50 ms. Opening shows
     * acknowledge first, then process and add note together. Closing hides add note first, then
     * process and acknowledge after 50 ms, so the close ends after about 200 ms. With animated
     * false, every duration and delay is 0.
     */
    private void setSpeedDialVisible(boolean visible, boolean animated)
    {
        mActionsShown = visible;

        long duration = ANIM_DURATION * (animated ? 1 : 0);
        long addNoteDelay = 50 * (animated ? 1 : 0);
        long processDelay = 50 * (animated ? 1 : 0);

        if (visible)
        {
            // Action buttons become clickable as soon as opening starts; when closing, they stay
            // clickable until the end action below runs.
            mFabAcknowledge.setClickable(true);
            mFabProcess.setClickable(true);
            mFabAddNote.setClickable(true);

            mViewActionBlocker.setEnabled(true);
            mViewActionBlocker.setClickable(true);
            mViewActionBlocker.animate().setDuration(duration).alpha(1)
                              .start();

            mFabAcknowledge.animate().setDuration(duration).alpha(1).scaleX(1).scaleY(1);
            mTextViewAcknowledge.animate().setDuration(duration).alpha(1).scaleX(1).scaleY(1);
            mFabProcess.animate().setDuration(duration).alpha(1).scaleX(1).scaleY(1).setStartDelay(processDelay);
            mTextViewProcess.animate().setDuration(duration).alpha(1).scaleX(1).scaleY(1)
                            .setStartDelay(processDelay);
            mFabAddNote.animate().setDuration(duration).alpha(1).scaleX(1).scaleY(1).setStartDelay(addNoteDelay);
            mTextViewAddNote.animate().setDuration(duration).alpha(1).scaleX(1).scaleY(1).setStartDelay(addNoteDelay);
        }
        else
        {
            mViewActionBlocker.setEnabled(false);
            mViewActionBlocker.setClickable(false);
            mViewActionBlocker.animate().setDuration(duration).alpha(0)
                              .start();

            mFabAddNote.animate().setDuration(duration).alpha(0).scaleX(0).scaleY(0).setStartDelay(0);
            mTextViewAddNote.animate().setDuration(duration).alpha(0).scaleX(0).scaleY(0).setStartDelay(0);
            mFabProcess.animate().setDuration(duration).alpha(0).scaleX(0).scaleY(0).setStartDelay(processDelay);
            mTextViewProcess.animate().setDuration(duration).alpha(0).scaleX(0).scaleY(0).setStartDelay(processDelay);
            mFabAcknowledge.animate().setDuration(duration).alpha(0).scaleX(0).scaleY(0).setStartDelay(addNoteDelay);
            // The end action hangs on the acknowledge label, one of the last closing animations to
            // start, so didHideActions fires only after the dial has disappeared.
            mTextViewAcknowledge.animate().setDuration(duration).alpha(0).scaleX(0).scaleY(0).setStartDelay(addNoteDelay).withEndAction(() -> {
                mListener.didHideActions();
                mFabAcknowledge.setClickable(false);
                mFabProcess.setClickable(false);
                mFabAddNote.setClickable(false);
            });
        }
    }

    /**
     * Shows or removes the whole parent, including the main button, and disables it when hidden.
     */
    public void setVisible(boolean visible)
    {
        mParent.setEnabled(visible);
        mParent.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * willShowActions runs just before the dial opens, didHideActions runs after the close
     * animation, and onActionClicked gets the id of the tapped view.
     */
    interface FloatingAlarmActionsListener
    {
        void willShowActions();

        void didHideActions();

        void onActionClicked(int action);
    }
}

/*
 * Pulses the alpha of the left indicator strip of alarm cells whose alarm is unacknowledged. One
 * static ValueAnimator, built by reset, writes its value to every view in a static set on each
 * frame, so all pulsing cells stay in step. Holders add or remove their strip as they are bound,
 * attached and detached.
 */
package com.mellarel.security.commandcentremobile.alarms.viewHolders;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.Alarm;

import java.util.HashSet;

public class AlarmBaseViewHolder extends RecyclerView.ViewHolder implements View.OnAttachStateChangeListener
{
    private static HashSet<View> sAnimationViews;
    private static ValueAnimator sAnimator;
    private static long sAnimationOffset;

    protected View mViewIndicationDetail;

    private boolean mRequiresAnimation;

    static public void reset()
    {
        if (sAnimator != null) {
            sAnimator.cancel();
        }
        sAnimationViews = new HashSet<>();

        // Shared pulsing animation applied to the indicators of all unacknowledged alarms
        sAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        sAnimator.addUpdateListener(animation -> {
            for(View view : sAnimationViews) {
                view.setAlpha((Float)animation.getAnimatedValue());
            }
        });
        // With REVERSE repeat and a 500 ms duration, alpha climbs from 0 to 1 in 500 ms and then
        // falls back, giving one full pulse per second.
        sAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sAnimator.setRepeatMode(ValueAnimator.REVERSE);
        sAnimator.setDuration(500);
        sAnimator.start();
    }

    static public void pause()
    {
        // Saving the play time lets resume continue at the same point of the pulse.
        sAnimationOffset = sAnimator.getCurrentPlayTime();
        sAnimator.setRepeatCount(0);
        sAnimator.cancel();
    }

    static public void resume()
    {
        sAnimator.setCurrentPlayTime(sAnimationOffset);
        sAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sAnimator.start();
    }

    protected AlarmBaseViewHolder(View root)
    {
        super(root);
        mViewIndicationDetail = root.findViewById(R.id.viewLeftDetailing);
        if (sAnimationViews == null) {
            reset();
        }
    }

    public void setupForAlarm(Alarm alarm, int colour)
    {
        mViewIndicationDetail.setBackgroundColor(colour);
        // Alpha is reset here because once the view leaves the set, the animator no longer touches
        // it, and it would keep its last pulsed alpha.
        mViewIndicationDetail.setAlpha(1.0f);

        mRequiresAnimation = alarm.getState() == Alarm.AlarmState.UNACKNOWLEDGED;
        if (mRequiresAnimation) {
            sAnimationViews.add(mViewIndicationDetail);
        } else {
            sAnimationViews.remove(mViewIndicationDetail);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v)
    {
        if (mRequiresAnimation) {
            sAnimationViews.add(mViewIndicationDetail);
        } else {
            mViewIndicationDetail.setAlpha(1.0f);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v)
    {
        // Off-screen cells leave the set, and onViewAttachedToWindow adds them back if their alarm
        // still needs pulsing.
        sAnimationViews.remove(mViewIndicationDetail);
    }
}

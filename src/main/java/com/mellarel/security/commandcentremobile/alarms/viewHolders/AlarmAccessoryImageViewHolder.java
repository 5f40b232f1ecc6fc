/*
 * Shows a row of small status icons for an alarm on top of the shared indicator setup of
 * AlarmBaseViewHolder. setupForAlarm first runs the base colour and pulsing logic, then toggles
 * each icon from the alarm's flags. Callers can hide or show the whole icon row separately with
 * setImageGroupVisibility.
 */
package com.mellarel.security.commandcentremobile.alarms.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.Alarm;
import com.mellarel.security.commandcentremobile.common.Util;

public class AlarmAccessoryImageViewHolder extends AlarmBaseViewHolder
{
    private LinearLayout mLinearLayoutAccessoryImages;
    private ImageView mImageViewAccessoryActive;
    private ImageView mImageViewAccessoryFlooded;
    private ImageView mImageViewAccessoryEscalated;
    private ImageView mImageViewAccessoryRemoteServer;

    protected AlarmAccessoryImageViewHolder(View root)
    {
        super(root);
        mLinearLayoutAccessoryImages = root.findViewById(R.id.linearLayoutAccessoryImages);
        mImageViewAccessoryActive = root.findViewById(R.id.imageViewAccessoryActive);
        mImageViewAccessoryFlooded = root.findViewById(R.id.imageViewAccessoryFlooded);
        mImageViewAccessoryEscalated = root.findViewById(R.id.imageViewAccessoryEscalated);
        mImageViewAccessoryRemoteServer = root.findViewById(R.id.imageViewAccessoryRemoteServer);
    }

    @Override
    public void setupForAlarm(Alarm alarm, int colour)
    {
        super.setupForAlarm(alarm, colour);
        invalidateAccessoryImages(alarm);
    }

    /**
     * Active, flooded and escalated icons use GONE, so absent ones collapse. The remote-server
     * icon uses INVISIBLE instead, so it keeps its space when the server display name is null or
     * empty.
     */
    protected void invalidateAccessoryImages(Alarm alarm)
    {
        mImageViewAccessoryActive.setVisibility(alarm.isActive() ? View.VISIBLE : View.GONE);
        mImageViewAccessoryFlooded.setVisibility(alarm.isFlooded() ? View.VISIBLE : View.GONE);
        mImageViewAccessoryEscalated.setVisibility(alarm.isEscalated() ? View.VISIBLE : View.GONE);
        mImageViewAccessoryRemoteServer.setVisibility(Util.isNullOrEmpty(alarm.getServerDisplayName()) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Uses INVISIBLE rather than GONE, so hiding the row leaves the surrounding layout unchanged.
     */
    public void setImageGroupVisibility(boolean visible)
    {
        int setTo = visible ? View.VISIBLE : View.INVISIBLE;
        mLinearLayoutAccessoryImages.setVisibility(setTo);
    }
}

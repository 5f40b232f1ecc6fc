/*
 * Shows a zone's name with an on/off switch in a cardholder list row, and republishes every
 * checked-state change of that switch through a subject that callers read as an Observable. The
 * constructor wires the switch listener and then renders the no-zone state. setupForZone later
 * either shows the zone name with the switch visible and turned on, or falls back to a no-info
 * message with the switch hidden.
 */
package com.mellarel.security.commandcentremobile.cardholders;

import android.content.Context;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.FTItem;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * This class provides a Zone view with an on/off switch in the cardholders list.
 */
class ZoneViewHolder extends RecyclerView.ViewHolder {
    private PublishSubject<Boolean> mSwitchChangeSubject;
    private Context mContext;
    private TextView mTextViewContent;
    private Switch mSwitch;

    ZoneViewHolder(View view) {
        super(view);
        mContext = view.getContext();
        mSwitchChangeSubject = PublishSubject.create();
        mTextViewContent = view.findViewById(R.id.textViewContent);
        mSwitch = view.findViewById(R.id.switchZone);
        // Changes made in code also pass through here, so setChecked(true) in setupForZone emits
        // true when the switch was previously off.
        mSwitch.setOnCheckedChangeListener((v, isOn) -> mSwitchChangeSubject.onNext(isOn));
        // Starts every holder in the no-info state, with the switch hidden, until a zone is bound.
        setupForZone(null);
    }

    void setupForZone(FTItem zoneFormatter) {
        // A null item, a null or empty name, or a null href all take the fallback path.
        if (zoneFormatter == null || Util.isNullOrEmpty(zoneFormatter.getName()) || zoneFormatter.getHref() == null) {
            mTextViewContent.setText(mContext.getString(R.string.cardholder_challenge_no_zone_info));
            mSwitch.setVisibility(View.GONE);
        }
        else {
            mTextViewContent.setText(zoneFormatter.getName());
            mSwitch.setVisibility(View.VISIBLE);
            mSwitch.setChecked(true);
        }
    }

    Observable<Boolean> getSwitchChangeObservable() {
        // The subject has no replay, so a subscriber sees only the switch changes made after it
        // subscribes.
        return mSwitchChangeSubject;
    }
}

/*
 * A view holder that adds nothing to RecyclerView.ViewHolder beyond holding its row view.
 */
package com.mellarel.security.commandcentremobile.alarms.filter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AlarmFilterViewHolder extends RecyclerView.ViewHolder {
    public AlarmFilterViewHolder(View view) {
        super(view);
    }
}

package com.mellarel.security.commandcentremobile.cardholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.ConnectionStatus;

/**
 * This class provides a Status view in the cardholder list.
 */
class StatusViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holders are recycled, so each call must set the height for both branches.
     */
    private TextView m_textViewStatus;
    private ConnectionStatus m_status;

    public StatusViewHolder(View view) {
        super(view);

        m_textViewStatus = view.findViewById(R.id.textViewContent);
    }

    public void setStatus(ConnectionStatus status) {
        m_status = status;
        // we don't want to have a visible view for online status so collapse with zero height
        if (status == ConnectionStatus.OFFLINE) {
            // Restores the height a previous non-offline bind may have set to zero.
            itemView.getLayoutParams().height = RecyclerView.LayoutParams.WRAP_CONTENT;
            m_textViewStatus.setText(itemView.getContext().getString(R.string.offline));
        } else {
            itemView.getLayoutParams().height = 0;
        }
    }
}

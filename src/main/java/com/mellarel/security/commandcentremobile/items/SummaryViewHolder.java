package com.mellarel.security.commandcentremobile.items;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

/**
 * set value for Summary
 */
public class SummaryViewHolder extends RecyclerView.ViewHolder {

    private TextView m_itemNameLabel;
    private TextView m_statusTextLabel;
    private TextView m_serverNameLabel;

    /**
     * constructor of Summary: init views for summary
     * @param v view
     */
    public SummaryViewHolder(View v) {
        super(v);
        m_itemNameLabel = v.findViewById(R.id.itemdetails_summary_name);
        m_statusTextLabel = v.findViewById(R.id.itemdetails_summary_status);
        m_serverNameLabel = v.findViewById(R.id.itemdetails_summary_server_name);
        // Only the status and server labels start hidden. The setters only ever make labels
        // visible, and clearing empties text and hides the status and server labels again.
        m_statusTextLabel.setVisibility(View.GONE);
        m_serverNameLabel.setVisibility(View.GONE);
        clearAllElements();
    }

    /**
     * Configures this view holder to contain data from the given FTItem.
     * @param item the FTItem whose name, server name and status are shown
     */
    public void setupForFTItem(FTItem item) {
        // Clearing first matters for recycled holders, because the setters skip null or empty
        // values. Without it, a previous item's text would stay.
        clearAllElements();
        setItemName(item.getName());
        setServerName(item.getServerDisplayName());
        setStatusText(item.getStatusText());
    }

    /**
     * set the item name
     * @param itemName the item name
     */
    public void setItemName(String itemName) {
        // Null or empty names are ignored, so the label keeps whatever text it already had.
        if (itemName != null && !itemName.isEmpty()) {
            m_itemNameLabel.setVisibility(View.VISIBLE);
            m_itemNameLabel.setText(itemName);
        }
    }

    /**
     * set the Status Text
     * @param statusText the status Text
     */
    public void setStatusText(String statusText) {
        if (statusText != null && !statusText.isEmpty()) {
            m_statusTextLabel = itemView.findViewById(R.id.itemdetails_summary_status);
            m_statusTextLabel.setVisibility(View.VISIBLE);
            m_statusTextLabel.setText(statusText);
        }
    }

    /**
     * set the server Name
     * @param serverName server name
     */
    public void setServerName(String serverName) {
        if (serverName != null && !serverName.isEmpty()) {
            m_serverNameLabel = itemView.findViewById(R.id.itemdetails_summary_server_name);
            m_serverNameLabel.setVisibility(View.VISIBLE);
            m_serverNameLabel.setText(serverName);
        }
    }

    /**
     * clear all elements - set all text to empty string
     */
    public void clearAllElements() {
        // This empties all text and hides the status and server labels until a setter shows them.
        m_itemNameLabel.setText("");
        m_statusTextLabel.setText("");
        m_serverNameLabel.setText("");
        m_statusTextLabel.setVisibility(View.GONE);
        m_serverNameLabel.setVisibility(View.GONE);
    }
}

/*
 * Pairs a monitored Link with the "updates" JSON received for it, so that a stream covering
 * several links can tell which link each update came from.
 */
package com.mellarel.security.commandcentremobile.services;

import com.mellarel.security.commandcentremobile.common.Link;

import org.json.JSONObject;

public class MonitoredItemsChanges {

    private Link m_link;
    private JSONObject m_updates;

    public Link getLink() {
        return m_link;
    }
    public JSONObject getUpdates() {
        return m_updates;
    }

    public MonitoredItemsChanges(final Link link, final JSONObject updates) {
        m_link = link;
        m_updates = updates;
    }
}

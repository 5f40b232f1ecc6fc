/*
 * Connection states, each with a lowercase text form that toString returns and fromString parses
 * back, so fromString(s.toString()) returns s.
 */
package com.mellarel.security.commandcentremobile.common;

public enum ConnectionStatus {
    OFFLINE("offline"),
    CONNECTING("connecting"),
    ONLINE("online"),
    ERROR("error");

    String mValue;

    private ConnectionStatus(String value) {
        mValue = value;
    }

    public static ConnectionStatus fromString(String connStatus) {
        // A null argument makes the string switch throw NullPointerException. Any unlisted text,
        // including other letter case such as "Online", reaches the RuntimeException.
        switch (connStatus) {
            case "offline":
                return ConnectionStatus.OFFLINE;
            case "connecting":
                return ConnectionStatus.CONNECTING;
            case "online":
                return ConnectionStatus.ONLINE;
            case "error":
                return ConnectionStatus.ERROR;
            default:
                throw new RuntimeException("Invalid ConnectionStatus");
        }
    }

    @Override
    public String toString() {
        return mValue;
    }
}

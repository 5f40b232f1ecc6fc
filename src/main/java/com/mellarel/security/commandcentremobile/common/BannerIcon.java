package com.mellarel.security.commandcentremobile.common;

/**
 * Enumeration to describe the icon to the displayed for the current banner message
 */
public enum BannerIcon implements Comparable<BannerIcon> {
    /** No icon */
    UNKNOWN,
    /** Activity icon */
    ACTIVITY,
    /** A generic alert icon */
    ALERT;
}

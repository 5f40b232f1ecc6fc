package com.mellarel.security.commandcentremobile.common;

/**
 * Setting to distinguish the importance of the corresponding banner alert message
 */
public enum BannerAlertCategory {

    /** A normal message */
    NORMAL,
    /** An important message */
    IMPORTANT
}

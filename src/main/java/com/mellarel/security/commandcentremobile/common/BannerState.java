package com.mellarel.security.commandcentremobile.common;

/** Possible states the banner can be in. */
enum BannerState {
    /** Banner is closed and not visible. */
    CLOSED,
    /** Banner is animating from CLOSED to OPENED */
    OPENING,
    /** Banner is open and visible */
    OPENED,
    /** Banner is closing and animating from OPENED to CLOSED */
    CLOSING
}

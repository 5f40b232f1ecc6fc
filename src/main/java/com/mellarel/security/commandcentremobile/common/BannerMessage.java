package com.mellarel.security.commandcentremobile.common;

/**
 * Object for storing alerts and information about the item to help with queuing.
 */
class BannerMessage {
    /**
     * No equals override, so queue removal in BannerController matches only this instance, not
     * equal text.
     */
    private final BannerIcon mIcon;
    private final String mMessage;

    BannerMessage(String message, BannerIcon icon) {
        mMessage = message;
        mIcon = icon;
    }

    String getMessage() {
        return mMessage;
    }

    BannerIcon getIcon() {
        return mIcon;
    }
}

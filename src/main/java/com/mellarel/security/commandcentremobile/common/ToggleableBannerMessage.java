/*
 * Shows a fixed banner message at most once at a time and removes it when hidden.
 */
package com.mellarel.security.commandcentremobile.common;

import rx.Subscription;

public class ToggleableBannerMessage {
    private final BannerController mController;

    private final String mMessage;
    private Subscription mSubscription = null;

    public ToggleableBannerMessage(BannerController controller, String message) {
        mController = controller;
        mMessage = message;
    }

    public void setVisible(boolean visible) {
        if(visible)
            mSubscription = (mSubscription == null) ? mController.pushContent(mMessage) : mSubscription;
        else if(mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }
}

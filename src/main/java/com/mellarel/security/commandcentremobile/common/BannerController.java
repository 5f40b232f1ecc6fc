package com.mellarel.security.commandcentremobile.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

/**
 * This class manages a togglable Banner
 */
public class BannerController {
    private static final Logger LOG = LoggerFactory.getLogger(BannerController.class);

    private final RelativeLayout mBannerView;
    private BannerState mState;
    /**
     * Both categories are put in the constructor, so get() never returns null for either value.
     */
    private final HashMap<BannerAlertCategory, ArrayList<BannerMessage>> mMessages;
    private final TextView mTextView;
    private final ImageView mImageView;
    private final ProgressBar mProgressBar;

    /**
     * Used for both opening and closing. The 2 s retry in openBanner assumes a close finishes well
     * within that time.
     */
    private static final int ANIMATION_DURATION_MS = 250;

    public BannerController(RelativeLayout bannerView) {
        mMessages = new HashMap<>();
        mState = BannerState.CLOSED;
        mBannerView = bannerView;

        mMessages.put(BannerAlertCategory.NORMAL, new ArrayList<>());
        mMessages.put(BannerAlertCategory.IMPORTANT, new ArrayList<>());

        mTextView = bannerView.findViewById(R.id.textViewContent);
        mImageView = bannerView.findViewById(R.id.imageViewIcon);
        mProgressBar = bannerView.findViewById(R.id.progressBar);

        mProgressBar.setVisibility(View.GONE);

        // Starts hidden, with no animation and state CLOSED.
        closeBanner(false);
    }

    /** Same as {@link #pushContent(Object, BannerAlertCategory, BannerIcon)} with NORMAL AlertClass and ALERT
     * BannerIcon */
    public Subscription pushContent(@Nullable Object message) {
        return pushContent(message, BannerAlertCategory.NORMAL, BannerIcon.ALERT);
    }

    /**
     * Push new content on to the banner queue.
     *
     * @param message Throwable whose description message will be used as content,
     * or a String with the content to be displayed,
     * or null in which case nothing is queued
     * @param category category of the alert, adding an Important alert over an AlertClass.NORMAL
     * alert will cause it take priority.
     * @param icon the icon to display left of text
     *
     * @return A Subscription object that must be held on to for as long as the queued content is to
     * be displayed. Calling unsubscribe will cause the content to be removed from the banner
     */
    public Subscription pushContent(@Nullable Object message, BannerAlertCategory category, BannerIcon icon) {
        // null, any other type, or a Throwable with no message queue nothing, and an empty
        // subscription is returned.
        String content = extractMessage(message);
        if (content == null) {
            return Subscriptions.empty();
        }

        final BannerMessage m = new BannerMessage(content, icon);
        // Each category acts as a stack: only its most recently pushed message is shown.
        mMessages.get(category).add(m);

        updateMessages();

        return Subscriptions.create(() -> {
            ArrayList<BannerMessage> previous = mMessages.get(category);
            if (previous == null) {
                return;
            }
            // Removes this exact instance, so pushing the same text twice needs two unsubscribes.
            previous.remove(m);
            updateMessages();
        });
    }

    private void updateMessages() {
        ArrayList<BannerMessage> normalMessages = mMessages.get(BannerAlertCategory.NORMAL);
        ArrayList<BannerMessage> criticalMessages = mMessages.get(BannerAlertCategory.IMPORTANT);

        BannerMessage lastNormal = normalMessages.size() > 0 ?
                normalMessages.get(normalMessages.size() - 1) : null;
        BannerMessage lastCritical = criticalMessages.size() > 0 ?
                criticalMessages.get(criticalMessages.size() - 1) : null;

        @Nullable
        String combined = generateLabelText(lastCritical != null ? lastCritical.getMessage() : null,
                lastNormal != null ? lastNormal.getMessage() : null, mBannerView.getContext());

        // The icon follows the important message if there is one, else the normal one. ALERT is
        // only a placeholder when both are empty.
        BannerIcon icon = BannerIcon.ALERT;
        if (lastCritical != null) {
            icon = lastCritical.getIcon();
        }
        else if (lastNormal != null) {
            icon = lastNormal.getIcon();
        }

        // The choice rests on view visibility, not mState. A closing banner is still VISIBLE, so
        // it gets updated rather than reopened.
        if (mBannerView.getVisibility() == View.GONE) {
            if (combined != null) {
                LOG.debug("showing banner");
                openBanner(combined, icon,true);
            }
        } else {
            if (combined != null) {
                LOG.debug("updating existing banner");
                setViewContents(combined, icon);
            } else {
                LOG.debug("closing banner");
                closeBanner(true);
            }
        }
    }

    private void openBanner(String message, BannerIcon icon, boolean animated) {
        // Repeat opens are ignored, and open content changes through setViewContents in
        // updateMessages.
        if (mState == BannerState.OPENING || mState == BannerState.OPENED) {
            LOG.debug("openBanner attempting to open banner but it is already opened or opening");
            return;
        }

        // The retry runs on the main thread with the message and icon captured now, even if the
        // queue changes in the meantime.
        if (mState == BannerState.CLOSING) {
            // retry once the closing animation has had time to finish
            Observable.just(null)
                    .delay(2L, TimeUnit.SECONDS,
                            AndroidMainThreadScheduler.instance())
                    .subscribe((v) -> openBanner(message, icon, animated));
            return;
        }

        LOG.debug("openBanner message:{}, animated: {}", message, animated);
        Runnable done = () -> {
            mState = BannerState.OPENED;
            mBannerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mBannerView.requestLayout();
        };

        // A non-animated open only sets state and height; it does not set contents or visibility.
        if (!animated) {
            done.run();
            return;
        }

        mState = BannerState.OPENING;

        mBannerView.measure(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Taken before the height is forced to 1, so the animation grows from 1 to the full
        // height.
        final int targetHeight = mBannerView.getMeasuredHeight();

        mBannerView.getLayoutParams().height = 1;
        setViewContents(message, icon);
        mTextView.setAlpha(0f);
        mBannerView.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame switches to WRAP_CONTENT rather than the measured height, so
                // later text changes can resize the banner.
                if (interpolatedTime == 1) {
                    done.run();
                } else {
                    mBannerView.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                    mBannerView.requestLayout();
                }

                // Squared alpha fades the text in slower than the height grows: at half time the
                // alpha is 0.25.
                mTextView.setAlpha(interpolatedTime * interpolatedTime);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION_MS);
        mBannerView.startAnimation(animation);
    }
    private void closeBanner(boolean animated) {
        Runnable done = () -> {
            mState = BannerState.CLOSED;
            mBannerView.setVisibility(View.GONE);
            // UNKNOWN hides both the icon and the progress bar while the banner is closed.
            setViewContents("", BannerIcon.UNKNOWN);
        };
        if (!animated) {
            done.run();
            return;
        }

        // Starts from the last measured height. At half time the height is h - h/2 and the alpha
        // 0.75.
        final int initialHeight = mBannerView.getMeasuredHeight();
        mState = BannerState.CLOSING;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    done.run();
                } else {
                    mBannerView.getLayoutParams().height
                            = initialHeight - (int) (initialHeight * interpolatedTime);
                }


                mTextView.setAlpha(1 - interpolatedTime * interpolatedTime);
                mBannerView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION_MS);
        mBannerView.startAnimation(animation);
    }

    private void setViewContents(String message, BannerIcon icon) {
        mTextView.setText(message);

        switch (icon) {
            case ACTIVITY:
                mImageView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case ALERT:
                mImageView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                break;
            case UNKNOWN:
                mImageView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                break;
            default:
                // Each new BannerIcon value needs a case here, or showing it throws.
                throw new FatalError("Can't set unsupported icon");
        }
    }

    //region Helper Methods

    /**
     * Generates the appropriate message to display
     *
     * @param critical the critical message to display, may be null
     * @param normal the normal message to display, may be null
     * @param context Context to fetch resources from
     * @return a combined string from the arguments, or one of them if other is null, or null if
     * both are null
     */
    private static
    @Nullable
    String generateLabelText(@Nullable String critical, @Nullable String normal, Context context) {
        if (critical == null && normal == null) {
            return null;
        }

        if (critical != null && normal == null) {
            return critical;
        }

        if (critical == null) {
            return normal;
        }

        // With both present the format string receives the critical message first and the normal
        // one second.
        return context.getString(R.string.banner_controller_messages, critical, normal);
    }

    /**
     * @param message either a Throwable whose description message returned, a String which is
     * returned directly, or null
     * @return a String if a message could be extracted from input, or null otherwise
     */
    private static @Nullable
    String extractMessage(@Nullable Object message) {
        if (message instanceof String) {
            return (String) message;
        }

        if (message instanceof Throwable) {
            return ((Throwable) message).getLocalizedMessage();
        }

        return null;
    }
}

/*
 * Turns an incoming alarm push message into an immutable value holding its message id, link, type,
 * site id and name, title and body, and converts it to and from an Android Bundle. Both parse
 * methods return null unless all seven values are present, so every instance has non-null fields.
 * toBundle writes the same keys that parse(Bundle) reads back.
 */
package com.mellarel.security.commandcentremobile.alarms;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmNotification
{
    /**
     * Shared by both parse methods: a rejected push message is logged at error level, a rejected
     * bundle at debug level.
     */
    private static Logger LOG = LoggerFactory.getLogger(AlarmNotification.class);

    /**
     * Key for the id in the Bundle form only; the push path takes the id from
     * RemoteMessage.getMessageId() instead of the data map.
     */
    private static final String NOTIFICATION_MESSAGE_ID = "message_id";
    /**
     * The remaining keys are shared by the push data payload and the Bundle form, so one set of
     * names serves both parse methods.
     */
    private static final String NOTIFICATION_HREF = "href";
    private static final String NOTIFICATION_TYPE = "type";
    private static final String NOTIFICATION_SITE_GLOBAL_ID = "siteGlobalId";
    private static final String NOTIFICATION_SITE_NAME = "siteName";
    private static final String NOTIFICATION_TITLE = "title";
    private static final String NOTIFICATION_BODY = "body";

    private String mUniqueId;

    private String mHref;
    private String mType;
    private String mSiteGlobalId;
    private String mSiteName;
    private String mTitle;
    private String mBody;

    /**
     * Private so that instances come only from the parse methods, after their null checks.
     */
    private AlarmNotification(String uniqueId, String href, String type, String siteGlobalId, String siteName, String title, String body)
    {
        this.mUniqueId = uniqueId;
        this.mHref = href;
        this.mType = type;
        this.mSiteGlobalId = siteGlobalId;
        this.mSiteName = siteName;
        this.mTitle = title;
        this.mBody = body;
    }

    public String getHref()
    {
        return mHref;
    }

    public String getType()
    {
        return mType;
    }

    public String getSiteGlobalId()
    {
        return mSiteGlobalId;
    }

    public String getSiteName()
    {
        return mSiteName;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getBody()
    {
        return mBody;
    }

    /**
     * Reads the id from the message itself and the other six values from its data map. A missing
     * key yields null from the map, so any absent field makes the parse return null rather than a
     * partial notification.
     */
    public static AlarmNotification parse(final RemoteMessage message)
    {
        String messageId = message.getMessageId();
        String href = message.getData().get(NOTIFICATION_HREF);
        String type =  message.getData().get(NOTIFICATION_TYPE);
        String siteGlobalId =  message.getData().get(NOTIFICATION_SITE_GLOBAL_ID);
        String siteName =  message.getData().get(NOTIFICATION_SITE_NAME);
        String title =  message.getData().get(NOTIFICATION_TITLE);
        String body =  message.getData().get(NOTIFICATION_BODY);

        if (messageId != null && href != null && type != null && siteGlobalId != null && siteName != null && title != null && body != null)
            return new AlarmNotification(messageId, href, type, siteGlobalId, siteName, title, body);
        else
        {
            // Lists the six data values, so a rejected message shows which of them were null.
            LOG.error(String.format("href: %s, type: %s, siteGlobalId: %s, siteName: %s, title: %s, body: %s", href, type, siteGlobalId, siteName, title, body));
            return null;
        }
    }

    /**
     * Expects a non-null bundle. An empty one returns null at once without logging, while a
     * non-empty one with any value missing is logged and also returns null.
     */
    public static AlarmNotification parse(Bundle bundle)
    {
        if (bundle.isEmpty())
            return null;
        else
        {
            // A notification that the FCM system tray built carries its id as "google.message_id".
            String messageId = bundle.getString(NOTIFICATION_MESSAGE_ID, bundle.getString("google.message_id"));
            String href = bundle.getString(NOTIFICATION_HREF);
            String type = bundle.getString(NOTIFICATION_TYPE);
            String siteGlobalId = bundle.getString(NOTIFICATION_SITE_GLOBAL_ID);
            String siteName = bundle.getString(NOTIFICATION_SITE_NAME);
            String title = bundle.getString(NOTIFICATION_TITLE);
            String body = bundle.getString(NOTIFICATION_BODY);

            if ( messageId != null && href != null && type != null && siteGlobalId != null && siteName != null && title != null && body != null)
                return new AlarmNotification(messageId, href, type, siteGlobalId, siteName, title, body);
            else
            {
                LOG.debug(String.format("href: %s, type: %s, siteGlobalId: %s, siteName: %s, title: %s, body: %s", href, type, siteGlobalId, siteName, title, body));
                return null;
            }
        }
    }

    /**
     * Every value is non-null here, so parse(toBundle()) yields a notification with the same seven
     * values.
     */
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle();
        bundle.putString(NOTIFICATION_MESSAGE_ID, getUniqueIdentifier());
        bundle.putString(NOTIFICATION_HREF, getHref());
        bundle.putString(NOTIFICATION_TYPE, getType());
        bundle.putString(NOTIFICATION_SITE_GLOBAL_ID, getSiteGlobalId());
        bundle.putString(NOTIFICATION_SITE_NAME, getSiteName());
        bundle.putString(NOTIFICATION_TITLE, getTitle());
        bundle.putString(NOTIFICATION_BODY, getBody());

        return bundle;
    }

    @Override
    public String toString()
    {
        // %n inserts the platform line separator, giving one labelled line per field.
        return String.format("Id: %s%n", mUniqueId) +
               String.format("Href: %s%n", mHref) +
               String.format("Type: %s%n", mType) +
               String.format("SiteGlobalId: %s%n", mSiteGlobalId) +
               String.format("SiteName: %s%n", mSiteName) +
               String.format("Title: %s%n", mTitle) +
               String.format("Body: %s%n", mBody);
    }

    public String getUniqueIdentifier()
    {
        return mUniqueId;
    }
}

/*
 * Turns incoming Firebase messages into system notifications for alarms. Each message is parsed
 * into an AlarmNotification, and messages that do not parse are dropped. A notification is built
 * on the alarm channel, and tapping it launches LoginActivity with the alarm's fields as extras.
 * Token refreshes are forwarded to the shared PushNotificationService, which stores the token and
 * sends it to the server.
 */
package com.mellarel.security.commandcentremobile.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mellarel.security.commandcentremobile.Application;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.AlarmNotification;
import com.mellarel.security.commandcentremobile.login.LoginActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseNotificationService extends FirebaseMessagingService {

    private static final Logger LOG = LoggerFactory.getLogger(FirebaseNotificationService.class);

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        super.onMessageReceived(message);
        final AlarmNotification alarmNotification = AlarmNotification.parse(message);
        if (alarmNotification == null) return;

        // Priority 1 and defaults -1 match NotificationCompat.PRIORITY_HIGH and DEFAULT_ALL.
        // Auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Application.Companion.getAlarmNotificationsChannelId())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(1)
                .setDefaults(-1)
                .setContentTitle(alarmNotification.getTitle())
                .setAutoCancel(true)
                .setContentText(alarmNotification.getBody());

        Intent resultIntent = new Intent(this, LoginActivity.class);
        // NEW_TASK is required to start an activity from a service context.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The extras are replaced with the alarm's bundle, so the launched activity receives the
        // alarm instead of any default extras.
        resultIntent.replaceExtras(alarmNotification.toBundle());
        // The ID comes from the hash of the alarm's unique identifier, so a second message for the
        // same alarm replaces its earlier notification instead of adding one.
        showNotification(builder, resultIntent, alarmNotification.getUniqueIdentifier().hashCode());
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        LOG.error("onDeletedMessages");
    }

    /**
     * Build the PendingIntent for the Notification as well as showing the notification itself
     *
     * @param builder        The NotificationCompat.Builder, already created and passed in to this function.
     * @param resultIntent   The Intent to start (opened upon clicking the Notification).
     * @param notificationId Notification identifier, also used as the PendingIntent request code.
     */
    private void showNotification(final NotificationCompat.Builder builder, final Intent resultIntent, final int notificationId) {

        final PendingIntent resultPendingIntent;
        // FLAG_IMMUTABLE exists only from API 23. On every version, FLAG_UPDATE_CURRENT with a
        // request code equal to the notification ID lets a repeated alarm refresh the extras of
        // its existing PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultPendingIntent = PendingIntent.getActivity(
                    this,
                    notificationId,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            resultPendingIntent = PendingIntent.getActivity(
                    this,
                    notificationId,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
        builder.setContentIntent(resultPendingIntent);

        // Show the Notification
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, in which case no notification is shown.
        if (manager != null) {
            manager.notify(notificationId, builder.build());
        }
    }

    @Override
    public void onNewToken(String s) {
        LOG.debug("New Token received");
        // The token goes to PushNotificationService whether or not a session exists; that service
        // decides whether to send it.
        ServiceLocator.getSharedLocator().getPushNotificationService().handleFirebaseNotificationTokenRefresh(s);
        super.onNewToken(s);
    }
}

/*
 * Holds the device's Firebase token and at most one pending AlarmNotification. The token is
 * fetched at construction and again later only while it is still unknown. Each new token, whether
 * fetched or handed over by FirebaseNotificationService, is stored and sent through the Session
 * when a valid session exists. displayAlarmNotificationDetails opens AlarmDetailsActivity only
 * after it checks, in order: the session, the pending alarm, the selected server, the alarms
 * privilege and the alarm's site. If the site does not match, showIncorrectServer offers to log
 * off and restart login with the alarm's extras, or drops the alarm.
 */
package com.mellarel.security.commandcentremobile.services;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.mellarel.security.commandcentremobile.PopupDialog;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.AlarmDetailsActivity;
import com.mellarel.security.commandcentremobile.alarms.AlarmNotification;
import com.mellarel.security.commandcentremobile.login.LoginActivity;
import com.mellarel.security.commandcentremobile.login.Server;
import com.mellarel.security.commandcentremobile.login.ServerList;
import com.google.firebase.messaging.FirebaseMessaging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushNotificationService {

    private static final Logger LOG = LoggerFactory.getLogger(PushNotificationService.class);

    /**
     * Stays null until a token arrives. Once it is set, requestFirebaseToken does nothing.
     */
    private String mFirebaseToken = null;
    private AlarmNotification mNotification;

    public PushNotificationService() {
        requestFirebaseToken();
    }

    public String getFirebaseToken() {
        return mFirebaseToken;
    }

    public void requestFirebaseToken() {

        if (mFirebaseToken != null) return;

        // The lookup is asynchronous. A failure is only logged and leaves the token null, so a
        // later call tries again.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    LOG.info("Received firebase token");
                    handleFirebaseNotificationTokenRefresh(token);
                })
                .addOnFailureListener(e -> {
                    LOG.info("Failed to get firebase token", e);
                });
    }

    public boolean hasAlarmNotification() {
        return mNotification != null;
    }

    public AlarmNotification getAlarmNotification() {
        return mNotification;
    }

    public void setAlarmNotification(final AlarmNotification alarmNotification) {
        mNotification = alarmNotification;
    }

    public void clearAlarmNotification() {
        mNotification = null;
    }

    public void displayAlarmNotificationDetails(Context context) {
        if (!ServiceLocator.getSharedLocator().hasValidSession()) {
            LOG.error("Couldn't display alarm details due to invalid session");
            return;
        }

        if (!hasAlarmNotification()) {
            LOG.error("Couldn't display alarm details due to null notification");
            return;
        }

        final Server selectedServer = ServerList.Companion.getInstance().getSelectedServer();
        if (selectedServer == null) {
            LOG.error("Couldn't display alarm details due to invalid server");
            return;
        }

        // A null URL for the alarms feature means the user cannot view alarms, so the pending
        // alarm is dropped rather than shown later.
        if (ServiceLocator.getSession().urlForFeature("alarms", "alarms") == null) {
            clearAlarmNotification();

            // User may not be locked out but may simply not have privilege to view alarms
            PopupDialog alertDialog = new PopupDialog(context, R.style.AppTheme_Light_Dialog);
            alertDialog.setMessage(context.getString(R.string.notifications_not_authorised_to_view));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.ok), (dialog, which) -> dialog.dismiss());
            alertDialog.show();

            LOG.error("Couldn't display alarm details due to invalid privilege");
            return;
        }

        AlarmNotification notification = getAlarmNotification();
        // The alarm's site global ID must be non-null, since equals is called on it.
        if (!notification.getSiteGlobalId().equals(selectedServer.getSiteGlobalId())) {
            showIncorrectServer(context, selectedServer);
            return;
        }

        // The pending alarm is not cleared here; it stays set when the details activity starts.
        final Intent intent = new Intent(context, AlarmDetailsActivity.class);
        context.startActivity(intent);
    }

    public void showIncorrectServer(Context context, Server selectedServer) {

        final ServerList serverList = ServerList.Companion.getInstance();
        final Session session = ServiceLocator.getSession();

        // The switch option is offered only if the alarm's site is one of the saved servers.
        final boolean hasServer = serverList.findServer(getAlarmNotification().getSiteGlobalId()) != null;
        final String message = hasServer ?
                context.getString(R.string.notifications_incorrect_server_message, getAlarmNotification().getSiteName(), selectedServer.getName()) :
                context.getString(R.string.notifications_no_server_message, getAlarmNotification().getSiteName());

        PopupDialog alertDialog = new PopupDialog(context, R.style.AppTheme_Light_Dialog);
        alertDialog.setTitle(context.getString(R.string.notifications_incorrect_server_title));
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> clearAlarmNotification());
        if (hasServer) {
            // The button logs off, then relaunches LoginActivity with the alarm's extras and false
            // for restoring the previous session.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.notifications_incorrect_server_switch), (dialog, which) -> session.logoff(context, true, () -> {
                final Intent intent = new Intent(context, LoginActivity.class);
                // The alarm may have been cleared while the dialog was open, so an empty bundle is
                // used in that case.
                final Bundle existingExtras = hasAlarmNotification() ? getAlarmNotification().toBundle() : new Bundle();
                intent.replaceExtras(existingExtras);
                intent.putExtra("com.mellarel.security.commandcentremobile.LoginActivity.INTENT_SHOULD_RESTORE_PREVIOUS_SESSION", false);
                context.startActivity(intent);
            }));
        } else {
            // Note no server found so do not wish to log off and update push token.
            clearAlarmNotification();
        }

        alertDialog.show();
    }

    /**
     * Package-private; FirebaseNotificationService.onNewToken and requestFirebaseToken both call
     * it. The token is stored even with no session, and the server update is sent only when a
     * session is valid; its outcome is only logged.
     */
    void handleFirebaseNotificationTokenRefresh(final String aNewToken) {
        LOG.info("handleFirebaseNotificationTokenRefresh");

        mFirebaseToken = aNewToken;

        if (!(ServiceLocator.getSharedLocator().hasValidSession())) return;
        final Session session = ServiceLocator.getSession();
        session.updateNotificationToken(aNewToken).subscribe(r -> {
            LOG.info("Successfully sent notification token via session (status code = {}", r.getStatusCode());
        }, throwable -> {
            LOG.error("Unable to update notification token: {}", throwable.getMessage());
        });
    }
}

/*
 * Two paths lead from Firebase to MainActivity.setFirebaseToken: fetchToken asks Firebase for the
 * token when called, and Firebase pushes new ones through onNewToken. A received message goes down
 * one of two branches, depending on whether its data has an eventType key. Each branch builds a
 * tap Intent and passes it to notify with its own fixed id. Because the id is fixed, a new
 * notification of the same kind replaces the one already shown.
 */
package com.jalretia;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.hsfcu.banking.R;

import java.util.Map;

/**
 * Receives the Firebase push token and push messages. A message whose data carries an eventType
 * is a push-auth request and opens PushAuthActivity; any other message opens the app.
 */
public class A3FirebaseMessagingService extends FirebaseMessagingService {
    private static final String LOG_TAG = "A3FirebaseMessagingService";

    /**
     * The fixed ids mean only one notification of each kind is shown at a time.
     */
    private static final int PUSH_AUTH_NOTIFICATION_ID = 1;
    private static final int MESSAGE_NOTIFICATION_ID = 2;

    /**
     * Asks Firebase for the current token and hands it to MainActivity. Firebase may not be
     * initialised (getInstance throws), so every failure is only logged.
     */
    public static void fetchToken() {
        try {
            // getToken is asynchronous; the listeners run once Firebase answers, after fetchToken
            // has returned.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> MainActivity.setFirebaseToken(token))
                    .addOnFailureListener(ex -> Log.exception(LOG_TAG, "fetching the Firebase token failed: " + ex.getMessage(), ex));
        } catch (Exception ex) {
            Log.exception(LOG_TAG, "fetchToken(): " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.info(LOG_TAG, "onNewToken()");
        MainActivity.setFirebaseToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Only the keys are logged, never the values.
        Log.debug(LOG_TAG, "onMessageReceived() data keys: " + data.keySet());

        // Only whether eventType is present counts here, not its value.
        if (data.containsKey("eventType")) {
            showPushAuthNotification(data);
        } else {
            showMessageNotification(remoteMessage);
        }
    }

    /**
     * Tapping the notification opens PushAuthActivity with every data entry as a String extra.
     */
    private void showPushAuthNotification(Map<String, String> data) {
        Intent intent = new Intent(this, PushAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Every data entry is copied, including title, body and eventType, so PushAuthActivity
            // sees the whole payload.
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        notify(PUSH_AUTH_NOTIFICATION_ID, data.get("title"), data.get("body"), intent);
    }

    /**
     * Title and body come from the notification part, else from the data. Tapping opens
     * MainActivity, at the data's actionPage when there is one.
     */
    private void showMessageNotification(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String body = data.get("body");

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A notification part replaces both the title and the body, even when it lacks one of
        // them.
        if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
        }

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity in the task instead of
        // stacking a new one on them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data.containsKey("actionPage")) {
            intent.putExtra("actionPage", data.get("actionPage"));
        }

        notify(MESSAGE_NOTIFICATION_ID, title, body, intent);
    }

    // The notification id doubles as the PendingIntent request code, so the two kinds never share one.
    private void notify(int id, String title, String body, Intent intent) {
        // FLAG_UPDATE_CURRENT puts the new intent's extras into any earlier PendingIntent with the
        // same request code. FLAG_IMMUTABLE keeps whoever fires it from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel removes the notification when it is tapped. The channel id comes from a
        // string resource.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat.from(this).notify(id, builder.build());
    }
}

/*
 * Receives Firebase Cloud Messaging callbacks and turns incoming messages into system
 * notifications that open MainActivity. Data payloads take the data path and are posted only when
 * they carry a non-empty "Notice" text; otherwise a message with a notification part uses its
 * title and body. Both paths copy an optional promotion id into the launch intent's extras. Two
 * counters in Preferences are shared between the paths: a pending intent request code raised
 * before each build and a notification id advanced after each post, so successive notifications
 * neither share an intent nor replace one another.
 */
package com.dradavex.miraplace.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.utils.Utility;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    static final String TAG = "FBMessagingService";
    /**
     * Key used both to read the id from the incoming data map and to store it in the extras
     * MainActivity receives.
     */
    public static final String PUSH_PROMOTION_ID = "promotion_id";


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken: " + token);
        Preferences.setPushToken(this, token);
        Preferences.setNeedUpdatePushToken(this, true);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utility.Log(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Utility.Log(TAG, "Message data payload: " + remoteMessage.getData());
            try {
                generateNotificationWithData(remoteMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            Utility.Log(TAG, "Message Notification Body: " + notification.getBody());
            sendNotification(remoteMessage);
        }
    }

    /**
     * Create a notification and display it.
     *
     * @param remoteMessage remote message container to retrieve the elements from.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Bundle bundle = new Bundle();
        if (remoteMessage.getData() != null && remoteMessage.getData().get(PUSH_PROMOTION_ID) != null) {
            Utility.Log(TAG, "Message data payload has promotion id");
            bundle.putString(PUSH_PROMOTION_ID, remoteMessage.getData().get(PUSH_PROMOTION_ID));
        }

        intent.putExtras(bundle);

        // PendingIntent matching ignores extras, so a fresh request code keeps each notification's
        // promotion id separate; for example a stored 5 gives 6, which is used and saved.
        int requestCode = Preferences.getPendingIntentRequestCode(this) + 1; // Request code for the pending intent
        Preferences.setPendingIntentRequestCode(this, requestCode);

        // One-shot means the intent can be fired only once; immutable means its contents cannot be
        // changed by the sender.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Title and body come from the message's notification part, and the body is repeated as
        // big text so long messages expand.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setSound(soundUri)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(remoteMessage.getNotification().getBody()))
                .setChannelId("general_notification_channel_id")
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is read, used, then advanced: a stored 7 posts as 7 and leaves 8 for the next
        // notification.
        int notificationId = Preferences.getGCMNotificationID(this);
        notificationManager.notify(notificationId, notificationBuilder.build());

        Preferences.setGCMNotificationID(this, notificationId + 1); // next notification gets a new id
    }

    public void generateNotificationWithData(RemoteMessage remoteMessage) {

        // Returns quietly for a null message rather than posting anything.
        if (remoteMessage == null)
            return;

        // Only the "Notice" entry becomes the notification text; if it is missing or empty,
        // nothing is posted and the counters stay unchanged.
        String message = remoteMessage.getData().get("Notice");
        if (message != null && message.length() != 0) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            Bundle bundle = new Bundle();
            if (remoteMessage.getData() != null && remoteMessage.getData().get(PUSH_PROMOTION_ID) != null) {
                String pid = remoteMessage.getData().get(PUSH_PROMOTION_ID);
                Utility.Log(TAG, "Message data payload ->" + PUSH_PROMOTION_ID + "= " + pid);
                bundle.putString(PUSH_PROMOTION_ID, pid);
            }

            intent.putExtras(bundle);

            // Same request code scheme as the notification path, sharing the same stored counter.
            int requestCode = Preferences.getPendingIntentRequestCode(this) + 1; // Request code for the pending intent
            Preferences.setPendingIntentRequestCode(this, requestCode);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Unlike the notification path, the title is always the app name and the message is
            // both the content text and the expanded big text.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setLargeIcon(bm)
                    .setSmallIcon(R.drawable.icn_notification).setContentTitle(getResources().getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setChannelId("general_notification_channel_id")
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int notificationId = Preferences.getGCMNotificationID(this);
            notificationManager.notify(notificationId, builder.build());
            Preferences.setGCMNotificationID(this, notificationId + 1); // next notification gets a new id

        }

    }
}

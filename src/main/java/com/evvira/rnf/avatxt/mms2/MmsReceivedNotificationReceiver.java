/*
 * Turns a broadcast with the action com.evvira.rnf.avatxt.NEW_MMS_DOWNLOADED into a notification.
 * onReceive reads the mmsSenderAddress extra and swaps it for the value
 * ContactHelper.getContactName returns. It then passes that value as the title to
 * showNotification, which builds a high-priority message notification that opens MainActivity.
 * Every notification is posted under one fixed ID, so a newer one replaces the one already shown
 * instead of stacking.
 */
package com.evvira.rnf.avatxt.mms2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.utils.ContactHelper;

/**
 * Shows a notification when a new MMS message has been downloaded.
 */
public class MmsReceivedNotificationReceiver extends BroadcastReceiver
{
    // Sets an ID for the notification, so it can be updated
    private int NOTIFICATION_ID = 668440;

    /**
     * Builds and posts the notification; a tap opens MainActivity, and auto-cancel then removes
     * the notification.
     */
    private void showNotification(Context context, String title, String body) {
        // Request code 1 with FLAG_UPDATE_CURRENT makes each call reuse one matching pending
        // intent and update its extras, rather than adding another.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        1,
                        new Intent(context,
                                MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_app_icon));
        builder.setSmallIcon(R.mipmap.ic_noti_smallicon);
        builder.setColor(Color.BLUE);
        // DEFAULT_ALL asks for the default sound, vibration and lights; setSound below also names
        // the default notification ringtone explicitly.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setSound(soundUri);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH).build();
        final Notification notification = builder.build();

        // Get an instance of the NotificationManager service
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context.getApplicationContext());
        // Because the ID never changes, two downloads in a row leave a single notification titled
        // with the later sender.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //Extract the intent
        String action = intent.getAction();
        //Filter
        if (action.equals("com.evvira.rnf.avatxt.NEW_MMS_DOWNLOADED")) {

            String sender = intent.getStringExtra("mmsSenderAddress");
            // Without a sender extra no notification is shown; the body text is fixed, so only the
            // title differs between notifications.
            if (sender != null) {
                //Get the contact name
                sender = ContactHelper.getContactName(context, sender);

                showNotification(context, sender, "MMS - Tap to View");
            }
        }
    }
}

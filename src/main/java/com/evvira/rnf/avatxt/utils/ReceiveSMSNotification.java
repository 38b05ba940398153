/*
 * Carries an incoming message from the raw broadcast through to the user, in a fixed order: first
 * the provider write, then the translation task whose callback speaks through TtsSpeaker, then a
 * notification rebuilt from every unread inbox row. The speech and translation steps both take
 * their language from the AppSettings language code, not from the translation language setting.
 * Each of the last two steps has its own preference, on by default. Whatever happens inside, the
 * receiver ends by sending the SmsMessage.intent.MAIN broadcast.
 */
package com.evvira.rnf.avatxt.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.SmsMessage;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.models.SmsMessage2;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Joins the bodies of the PDUs in the "pdus" extra (the parts of one message) and writes the
 * message to the SMS provider. It then optionally speaks a translation and posts a notification,
 * both only when this app is the default SMS app.
 */
public class ReceiveSMSNotification extends BroadcastReceiver {
    /**
     * Any exception is printed and swallowed, so the final broadcast is still sent. This includes
     * one from a missing pdus extra or from a language code that is null.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A broadcast without extras skips straight to the final broadcast.
            if (bundle != null) {

                //Retrieve the sms message received
                Object[] pdus = (Object[]) bundle.get("pdus");
                // A long message comes as several PDUs: their bodies are joined, and the message
                // gets one provider row and one speech and notification pass, after the last PDU.
                String messageText = "";
                for (int i = 0; i < pdus.length; i++) {
                    SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    // Read for every PDU, but only the last PDU's sender and timestamp reach the
                    // provider row and the notification.
                    String senderNum = message.getDisplayOriginatingAddress();
                    messageText = messageText + message.getMessageBody();
                    if (i < pdus.length - 1) {
                        continue;
                    }
                    long timestampMillis = message.getTimestampMillis();

                    ContentValues messageToInsert = new ContentValues();
                    messageToInsert.put("address", senderNum);
                    messageToInsert.put("body", messageText);
                    messageToInsert.put("date", timestampMillis);
                    // The row carries only address, body and date, so every other column keeps the
                    // provider's default.
                    context.getContentResolver().insert(Uri.parse("content://sms"), messageToInsert);
                    if (prefs.getBoolean("com.evvira.rnf.avatxt.AUTO_PLAY", true)) {
                        String packageName = context.getPackageName(); {

                            // Only the default SMS app on KitKat or later gets past this check; on
                            // older systems no speech is started.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && packageName.equals(Telephony.Sms.getDefaultSmsPackage(context))) {
                                AppSettings settings = AppSettings.getInstance(context);

                                String languageCode = settings.getLanguageCode();
                                // translate and play
                                TranslateTask task = new TranslateTask(context, messageText.replace("&", "and"), languageCode.substring(0, 2)) {
                                    @Override
                                    protected void onTranslated(String translated) {
                                        speakMessage(context, translated);
                                    }
                                };

                                // The receiver does not wait for the task: speech starts when
                                // the translation arrives, on the main thread.
                                task.execute(new String[0]);
                            }
                        }
                    }

                    if (prefs.getBoolean("com.evvira.rnf.avatxt.NOTIFICATION", true)) {
                        String packageName = context.getPackageName(); {
                            // The same default-SMS-app check as for speech, so the notification is
                            // skipped when any other app is the default.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && packageName.equals(Telephony.Sms.getDefaultSmsPackage(context))) {
                                showNotification(context, senderNum, messageText);
                            }
                        }

                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        // Sent on every call, even with no extras or after an exception.
        context.sendBroadcast(new Intent("SmsMessage.intent.MAIN"));
    }

    /**
     * One fixed id for every notification, so each new one replaces the previous one instead of
     * stacking.
     */
    private int notificationId = 668439;

    /**
     * Builds the notification from all unread inbox rows, not just the message that arrived.
     */
    private void showNotification(Context context, String senderNum, String messageText) {
        final String[] name = {null};
        ArrayList<SmsMessage2> unreadMessages = new ArrayList<SmsMessage2>();
        Uri uri = Uri.parse("content://sms/inbox");
        ContentResolver cr = context.getContentResolver();


        String[] requestedColumns = new String[]{"address", "body"};
        // Rows whose read column is not 1 count as unread.
        String whereFilter = "read NOT IN ('1')";
        // Now let's query that database and return the columns listed in requestedColumns
        Cursor cursor = cr.query(uri, requestedColumns, whereFilter, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                // Each row's number becomes a contact name. name[0] ends up holding the last row's
                // name, or null when there are no unread rows, and that value is what the Address
                // extra carries.
                name[0] =ContactHelper.getContactName(context, address);

                SmsMessage2 sms = new SmsMessage2();
                sms.address = name[0];
                sms.body = body;

                unreadMessages.add(sms);
            }
            cursor.close();
        }

        android.support.v4.app.NotificationCompat.InboxStyle inboxStyleWithTitle = new android.support.v4.app.NotificationCompat.InboxStyle();
        // Stays true with zero or one unread row, so those cases also fill the intent extras
        // below.
        boolean sameAddress = true;
        // The inbox style, one line per unread message, is built only for more than one unread
        // row; a single row gets big text instead.
        if (unreadMessages.size() > 1) {
            String firstAddress = unreadMessages.get(0).address;
            for (int j = 1; j < unreadMessages.size(); j++) {
                if (!firstAddress.equals(unreadMessages.get(j).address)) {
                    sameAddress = false;
                    break;
                }
            }
            inboxStyleWithTitle.setBigContentTitle("New Messages");

            for (int i = 0; i < unreadMessages.size(); i++) {
                inboxStyleWithTitle.addLine(unreadMessages.get(i).address + ": " + unreadMessages.get(i).body);
            }
        }
        // uses in pendingintent of notification. When user click any notification,
        // then it will jump to this activity along with its address and phoneno
        Intent intent = new Intent(context, MainActivity.class);
// Fill Intent with data
        if (unreadMessages.size() == 1 || sameAddress) {
            // Fallback chain for the ThreadId extra: the conversation found through the canonical
            // address, then the first SMS thread for the number, and last the canonical address id
            // itself.
            String threadId = ContactHelper.getThreadIdForAddress(context, senderNum);
            if (threadId == null) {
                threadId = ContactHelper.getThreadId(context, senderNum);
            }
            if (threadId == null) {
                threadId = ContactHelper.getCanonicalAddressId(context, senderNum);
            }
            intent.putExtra("ThreadId", threadId);
            intent.putStringArrayListExtra("Address", new ArrayList<>(Arrays.asList(name)));
            intent.putStringArrayListExtra("phoneno", new ArrayList<>(Arrays.asList(senderNum)));
        }
        // The request code is fixed and FLAG_UPDATE_CURRENT is set, so each new notification
        // reuses the pending intent and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);
        if (unreadMessages.size() > 1) {
            builder.setStyle(inboxStyleWithTitle);
        } else if (unreadMessages.size() == 1) {
            builder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(messageText));
        }
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        // The title names the sender of the message that just arrived, whatever the unread list
        // holds.
        builder.setContentTitle(ContactHelper.getContactName(context, senderNum));

        builder.setContentText(messageText);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_app_icon));
        builder.setSmallIcon(R.mipmap.ic_noti_smallicon);
        builder.setColor(Color.BLUE);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setSound(notificationSound);
        builder.setPriority(NotificationCompat.PRIORITY_MAX).build();
        // Will display the notification in the notification bar
        NotificationManagerCompat.from(context.getApplicationContext()).notify(notificationId,
                builder.build());

    }

    private void speakMessage(Context context, String translated) {
        speakText(context, translated);
    }

    /**
     * Builds a new TtsSpeaker on each call and speaks in the stored language code. That is the
     * same code whose first two characters set the translation target.
     */
    public  void speakText(Context context, String textToSpeak) {
        TtsSpeaker speaker = new TtsSpeaker(context);
        AppSettings settings = AppSettings.getInstance(context);
        speaker.speak(textToSpeak, settings.getLanguageCode());

    }
}

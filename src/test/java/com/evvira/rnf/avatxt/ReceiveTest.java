/*
 * Drives the app's SMS and MMS receivers the way the phone delivers messages to a default SMS app.
 * It checks what follows: rows in the Telephony provider, notifications, spoken text and the
 * refresh broadcast. Each test starts from a fresh install seeded by HostStandIns, whose thread
 * ids and phone numbers feed the queries and expectations. Incoming SMS are built as raw PDUs by
 * deliverPdu() and semiOctets() and sent as SMS_DELIVER broadcasts. MMS pushes carry hand-built
 * byte arrays and go through deliver(), which reaches the receivers matched by MIME type. Work
 * handed to background threads is waited for with await(), and finishTranslations() drains the
 * AsyncTask queue after each test.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.ListView;

import com.evvira.rnf.avatxt.activities.DummyLauncher;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.ContactAppReceiver;
import com.evvira.rnf.avatxt.utils.DummyComposeActivity;
import com.evvira.rnf.avatxt.utils.SendMessageReceiver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.HostStandIns;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

    /**
     * Used as the time stamp of every PDU built here; the stored SMS date must come back as
     * exactly this value.
     */
    private static final long SENT = 1700042400000L; // 2023-11-15 10:00:00 UTC
    /**
     * Holds the seeded conversation thread ids that the provider queries select on.
     */
    private HostStandIns.Seeded seeded;
    private Context app;

    @Before
    public void install() {
        seeded = AppRun.freshInstall();
        app = AppRun.app();
        // Makes Telephony.Sms.getDefaultSmsPackage report this app, so the app runs as the default
        // SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    /** A translation still on its way is spoken now, not in the next test. */
    @After
    public void finishTranslations() throws Exception {
        // Queues an empty task behind everything already on the serial executor; because that
        // executor runs one task at a time in order, get() returns only after the earlier tasks
        // have run.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        // Then runs whatever those tasks posted to the main thread.
        AppRun.idle(Duration.ZERO);
    }

    private static void await(BooleanSupplier condition) {
        // Gives up after ten seconds without failing; the caller's next assertion then reports the
        // missed condition.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round runs pending main-thread work, then sleeps 20 ms so background threads
            // can make progress.
            AppRun.idle(Duration.ZERO);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text, UTC time stamp) as the radio hands it on. */
    private static byte[] deliverPdu(String from, String body, long millis) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Only the digits go into the address, and the length byte counts digits, not bytes:
        // "+123" writes 3, then the bytes 0x21 and 0xF3.
        String digits = from.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(0x91);
        semiOctets(pdu, digits);
        pdu.write(0x00);
        pdu.write(0x08);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        // Writes seven two-digit fields: the year modulo 100, the month made 1-based, then day,
        // hour, minute and second, and a final "00". For SENT the digits are "23111510000000",
        // written as 0x32 0x11 0x51 0x01 0x00 0x00 0x00.
        semiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", c.get(Calendar.YEAR) % 100,
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        // Each character becomes two big-endian bytes, so "Dinner at eight?" takes 32 bytes;
        // write() keeps only the low 8 bits of the length, so a body must stay under 128
        // characters.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    private static void semiOctets(ByteArrayOutputStream out, String digits) {
        // An odd count is padded with F, then each pair is written swapped: "12345" becomes
        // "12345F", which gives the bytes 0x21 0x43 0xF5.
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length(); i += 2) {
            // Parsing in base 16 means any character that is not a hex digit throws a
            // NumberFormatException.
            out.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        }
    }

    private void receiveSms(String from, String body) {
        // One PDU in the 3GPP format, carried in the extras an SMS_DELIVER broadcast uses.
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu(from, body, SENT)}).putExtra("format", "3gpp");
        app.sendBroadcast(deliver);
        AppRun.idle(Duration.ZERO);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns null while no TextToSpeech has been created, which the tests use to prove that
        // nothing was spoken.
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    private boolean refreshSent() {
        // Looks through every broadcast the app has sent during the test for the
        // "SmsMessage.intent.MAIN" action.
        for (Intent sent : shadowOf(AppRun.app()).getBroadcastIntents()) {
            if ("SmsMessage.intent.MAIN".equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void smsIsStoredNotifiedSpokenAndRefreshed() {
        ContentValues read = new ContentValues();
        read.put(Telephony.Sms.READ, 1);
        // Marks every seeded SMS as read, so the new message is the only unread one and gets the
        // single-message notification rather than the inbox style shown while seeded messages stay
        // unread.
        app.getContentResolver().update(Telephony.Sms.CONTENT_URI, read, null, null);

        receiveSms(HostStandIns.ALICE, "Dinner at eight?");
        Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null,
                "thread_id = " + seeded.aliceThread, null, "date DESC");
        assertTrue(c.moveToFirst());
        assertEquals("Dinner at eight?", c.getString(c.getColumnIndex("body")));
        // The stored date is the PDU's time stamp, not the moment of receipt.
        assertEquals(SENT, c.getLong(c.getColumnIndex("date")));
        c.close();

        Notification shown = notifications().get(0);
        assertEquals("Alice Smith", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dinner at eight?", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // A tap must open Alice's conversation, so the intent carries the thread id as a string,
        // her contact name and her number.
        assertEquals(String.valueOf(seeded.aliceThread), tap.getStringExtra("ThreadId"));
        assertEquals(Arrays.asList("Alice Smith"), tap.getStringArrayListExtra("Address"));
        assertEquals(Arrays.asList(HostStandIns.ALICE), tap.getStringArrayListExtra("phoneno"));

        // the speech engine connects (Robolectric's engine never reports it by itself)
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        // Completing the engine's initialisation by hand is what lets the queued speech run.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("[en] Dinner at eight?", spoken());
        assertTrue(refreshSent());
    }

    @Test
    public void anSmsThatStartsTheProcessIsNotified() {
        // Clearing the AppSettings singleton makes the receiver run as it would in a freshly
        // started process.
        AppRun.setStatic(AppSettings.class, "instance", null); // a new process: no language table read yet
        receiveSms(HostStandIns.ALICE, "Dinner at eight?");
        assertEquals(1, notifications().size());
    }

    @Test
    public void aLongSmsInTwoPdusIsOneMessageSpokenAfterTheReceiverReturns() {
        CountDownLatch translate = new CountDownLatch(1); // the translation waits for the receiver (5 s at most)
        // Every AsyncTask runs on its own thread that first waits on the latch, so no translation
        // can start before the test releases it.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                translate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            task.run();
        }).start());
        // Two PDUs in one broadcast form one long message.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("format", "3gpp").putExtra("pdus",
                new Object[]{deliverPdu(HostStandIns.BOB, "Running ", SENT), deliverPdu(HostStandIns.BOB, "late", SENT)}));
        AppRun.idle(Duration.ZERO);
        // Nothing has been spoken while the translation is held back, which shows the receiver
        // returned without waiting for speech.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The parts are stored once, joined into one body, and never as separate rows.
        assertEquals(1, count(Telephony.Sms.CONTENT_URI, "body = 'Running late'"));
        assertEquals(0, count(Telephony.Sms.CONTENT_URI, "body IN ('Running ', 'late')"));
        // Releases the held translation; the speech itself follows only after the engine connects
        // below.
        translate.countDown();
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("[en] Running late", spoken());
    }

    @Test
    public void aReceivedSmsShowsInItsOpenConversation() {
        ListView list = (ListView) AppRun.openConversation(String.valueOf(seeded.aliceThread), "Alice Smith", HostStandIns.ALICE)
                .findViewById(R.id.listView);
        // Waits for the adapter and for the thread's one seeded message.
        await(() -> list.getAdapter() != null && list.getCount() == 1);
        receiveSms(HostStandIns.ALICE, "Dinner at eight?");
        // The list is expected to grow only after the services started during delivery have run.
        AppRun.runStartedServices();
        await(() -> list.getCount() == 2);
        assertEquals(2, list.getCount());
    }

    @Test
    public void severalUnreadMessagesShowTheInboxStyle() {
        // With auto-play off, the speech engine is never created; the seeded messages from Bob and
        // from the unknown number stay unread, so the notification lists all three.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.evvira.rnf.avatxt.AUTO_PLAY", false).commit();
        receiveSms(HostStandIns.ALICE, "Dinner at eight?");
        Notification shown = notifications().get(0);
        assertEquals("New Messages", shown.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        List<String> lines = new ArrayList<>();
        for (CharSequence line : shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            lines.add(line.toString());
        }
        // Each line is the sender's contact name, or the bare number when no contact matches,
        // followed by the body.
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("Bob Jones: See you at the usual place",
                HostStandIns.UNKNOWN + ": Your code is 123456", "Alice Smith: Dinner at eight?")));
        // the senders differ, so the tap opens the home screen, not one conversation
        assertNull(shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("ThreadId"));
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void withNotificationAndAutoPlayOffTheSmsIsOnlyStored() {
        // With both switches off, the message must still be stored and the refresh must still be
        // broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.evvira.rnf.avatxt.AUTO_PLAY", false)
                .putBoolean("com.evvira.rnf.avatxt.NOTIFICATION", false).commit();
        receiveSms(HostStandIns.BOB, "Running late");
        Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "body = 'Running late'", null, null);
        assertEquals(1, c.getCount());
        c.close();
        // Two seconds give any delayed notification or speech a chance to appear before the
        // checks.
        AppRun.idle(Duration.ofSeconds(2));
        assertTrue(notifications().isEmpty());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(refreshSent());
    }
    @Test
    public void mmsDownloadedShowsTheSenderUnlessThereIsNone() {
        // Without a mmsSenderAddress extra, no notification is posted.
        app.sendBroadcast(new Intent("com.evvira.rnf.avatxt.NEW_MMS_DOWNLOADED"));
        AppRun.idle(Duration.ZERO);
        assertTrue(notifications().isEmpty());
        app.sendBroadcast(new Intent("com.evvira.rnf.avatxt.NEW_MMS_DOWNLOADED").putExtra("mmsSenderAddress", HostStandIns.BOB));
        AppRun.idle(Duration.ZERO);
        Notification shown = notifications().get(0);
        assertEquals("Bob Jones", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("MMS - Tap to View", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void mmsPushReceiverFilesADeliveryReportInTheSentMessagesThread() {
        // A sent MMS in Bob's thread whose message id matches the report below, so the report can
        // be filed into that thread.
        ContentValues sent = new ContentValues();
        sent.put(Telephony.Mms.THREAD_ID, seeded.bobThread);
        sent.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_SENT);
        sent.put(Telephony.Mms.MESSAGE_TYPE, 128); // m-send-req
        sent.put(Telephony.Mms.MESSAGE_ID, "msg-42");
        app.getContentResolver().insert(Telephony.Mms.Sent.CONTENT_URI, sent);

        // m-delivery-ind: type, version 1.0, message id, to, date (4-byte seconds), status retrieved
        ByteArrayOutputStream ind = new ByteArrayOutputStream();
        ind.write(new byte[]{(byte) 0x8C, (byte) 0x86, (byte) 0x8D, (byte) 0x90, (byte) 0x8B}, 0, 5);
        ind.write("msg-42\0".getBytes(StandardCharsets.US_ASCII), 0, 7);
        ind.write(0x97);
        byte[] to = (HostStandIns.BOB + "/TYPE=PLMN\0").getBytes(StandardCharsets.US_ASCII);
        ind.write(to, 0, to.length);
        long seconds = SENT / 1000;
        // The date field carries seconds as four big-endian bytes; each (byte) cast keeps the low
        // 8 bits of its shift.
        ind.write(new byte[]{(byte) 0x85, 4, (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8),
                (byte) seconds, (byte) 0x95, (byte) 0x81}, 0, 8);
        // Exactly one manifest receiver must match the MMS MIME type.
        assertEquals(1, deliver(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").putExtra("data", ind.toByteArray())));
        final Uri inbox = Telephony.Mms.Inbox.CONTENT_URI;
        final String report = "m_type = 134 AND thread_id = " + seeded.bobThread;
        // Filing happens off the main thread, so the report row is polled for.
        await(() -> count(inbox, report) == 1);
        assertEquals(1, count(inbox, report));
    }

    @Test
    public void mmsPushIsDownloadedStoredAndNotified() throws Exception {
        // m-notification-ind: type, transaction id, version, from, class personal, size, expiry, location
        byte[] from = (HostStandIns.BOB + "/TYPE=PLMN\0").getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream ind = new ByteArrayOutputStream();
        ind.write(new byte[]{(byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', '1', 0, (byte) 0x8D, (byte) 0x90, (byte) 0x89, 21,
                (byte) 0x80}, 0, 11);
        ind.write(from, 0, 20);
        ind.write(new byte[]{(byte) 0x8A, (byte) 0x80, (byte) 0x8E, 1, 100, (byte) 0x88, 3, (byte) 0x81, 1, 100, (byte) 0x83}, 0, 11);
        ind.write("http://mmsc/T1\0".getBytes(StandardCharsets.US_ASCII), 0, 15);
        assertEquals(1, deliver(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").putExtra("data", ind.toByteArray())));
        // The receiver asks SmsManager to download the message, and the shadow records that
        // request.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await(() -> sms.getLastDownloadedMultimediaMessageParams() != null);
        ShadowSmsManager.DownloadMultimediaMessageParams download = sms.getLastDownloadedMultimediaMessageParams();

        // the phone's MMS service: m-retrieve-conf (type, version, from, date, multipart/mixed with one UTF-8 text part)
        ByteArrayOutputStream conf = new ByteArrayOutputStream();
        conf.write(new byte[]{(byte) 0x8C, (byte) 0x84, (byte) 0x8D, (byte) 0x90, (byte) 0x89, 21, (byte) 0x80}, 0, 7);
        conf.write(from, 0, 20);
        conf.write(new byte[]{(byte) 0x85, 1, 100, (byte) 0x84, (byte) 0xA3, 1, 4, 3, 3, (byte) 0x83, (byte) 0x81, (byte) 0xEA,
                'H', 'i', '!'}, 0, 15);
        // Plays the phone's MMS service by writing the retrieved bytes to the content URI the app
        // handed over.
        try (OutputStream out = app.getContentResolver().openOutputStream(download.getContentUri())) {
            out.write(conf.toByteArray());
        }
        // Fires the app's download-complete PendingIntent with RESULT_OK, as the service does when
        // a download succeeds.
        download.getDownloadedIntent().send(app, Activity.RESULT_OK, null);
        await(() -> !notifications().isEmpty());
        // Once the downloaded message is stored, two rows of type 132 are expected in Bob's
        // thread.
        assertEquals(2, count(Telephony.Mms.Inbox.CONTENT_URI, "m_type = 132 AND thread_id = " + seeded.bobThread));
        Notification shown = notifications().get(0);
        assertEquals("Bob Jones", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("MMS - Tap to View", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void sendMessageBroadcastShowsTheSuccessToastOnlyForItsAction() {
        // Addressed explicitly to SendMessageReceiver with another action: the receiver runs but
        // shows no toast.
        assertEquals(1, deliver(new Intent("com.evvira.rnf.avatxt.OTHER").setClass(app, SendMessageReceiver.class)));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Reaches the receiver through its manifest action instead.
        app.sendBroadcast(new Intent("com.evvira.rnf.avatxt.SEND_MESSAGE"));
        AppRun.idle(Duration.ZERO);
        assertEquals(app.getString(R.string.success_send_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultSmsAppPlaceholdersStartAndLog() {
        // Drops log entries from earlier work, so only this test's placeholder entries are
        // counted.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        AppRun.idle(Duration.ZERO);
        // The WAP push placeholder is matched by MIME type, so it has to go through deliver().
        assertEquals(1, deliver(new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION).setType("application/vnd.wap.mms-message")));
        assertEquals(1, deliver(new Intent().setClass(app, ContactAppReceiver.class)));
        Robolectric.buildActivity(DummyLauncher.class).setup();
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + HostStandIns.BOB));
        // The SENDTO smsto: intent must resolve to the placeholder compose activity.
        assertEquals(DummyComposeActivity.class.getName(), app.getPackageManager().resolveActivity(sendTo, 0).activityInfo.name);
        Robolectric.buildActivity(DummyComposeActivity.class, sendTo).setup();
        assertEquals(Arrays.asList(Telephony.Sms.Intents.SMS_RECEIVED_ACTION + "<>"), messages("DummySmsReciever"));
        assertEquals(Arrays.asList("received"), messages("intent <>"));
        // These three placeholders log under one shared tag, in the order they ran.
        assertEquals(Arrays.asList("dummymmsreceiver", "dummylauncher", "dummycomposeactivity"), messages("activity <>"));
    }

    private static List<String> messages(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Every entry must be at error level; any other level fails the test.
            assertEquals(Log.ERROR, item.type);
            out.add(item.msg);
        }
        return out;
    }

    /**
     * Delivers a broadcast with a MIME type as Android does: a new instance of each receiver the
     * manifest declares for it (Robolectric's own delivery matches manifest receivers by action only).
     */
    private int deliver(Intent intent) {
        // Matches on both action and MIME type through the package manager; each match gets a new
        // receiver instance built by reflection, and its onReceive runs on the calling thread.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo receiver : receivers) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs the main-thread work the receivers posted before returning.
        AppRun.idle(Duration.ZERO);
        // Callers assert this count, so a missing or doubled manifest entry shows up.
        return receivers.size();
    }

    private int count(Uri uri, String selection) {
        Cursor c = app.getContentResolver().query(uri, null, selection, null, null);
        try {
            // The finally block closes the cursor even if getCount() throws.
            return c.getCount();
        } finally {
            c.close();
        }
    }
}

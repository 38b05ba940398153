/*
 * Robolectric tests of a conversation opened as its notification opens it, on Bob's thread from
 * AppRun.freshInstall. addBobMmsPart can first add a received MMS dated a day later, which then
 * becomes the last row. openBob and awaitRows wait until the list shows the expected row count.
 * Tests then act on rows, the long-press sheet, the call, voice and sound buttons and MMS media.
 * They check the SMS and MMS providers, started intents, the clipboard, speech shadows, media
 * players, saved files and toasts.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.utils.DialogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.HostStandIns;

/** What a conversation opened by a notification offers besides sending, and an MMS audio clip played from its row. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActionsTest {

    /** Opens Bob's conversation as its notification does and waits for its rows to load. */
    private static MainActivity openBob(HostStandIns.Seeded seeded, int rows) throws Exception {
        // The thread id goes in as a string, together with the contact's name and number, as the
        // notification supplies them.
        MainActivity main = AppRun.openConversation(String.valueOf(seeded.bobThread), "Bob Jones", HostStandIns.BOB);
        awaitRows(main, rows);
        return main;
    }

    private static ListView awaitRows(MainActivity main, int rows) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.listView);
        // The adapter may still be null while rows load, so that is tested first. The loop polls
        // with 20 ms sleeps for up to 200 rounds, about four seconds, and the assertion then
        // reports the count it actually saw.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getCount() != rows); i++) {
            Thread.sleep(20);
            AppRun.idle(Duration.ZERO);
        }
        assertEquals(rows, list.getCount());
        return list;
    }

    /** The shown row whose message text is this. */
    private static View row(ListView list, String text) {
        // Only laid-out children are searched, so a row off screen isn't found and this throws
        // instead of returning null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.openentMsg)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Adds a received MMS from Bob, a day after the seeded messages, with one part of this type and data. */
    private static Uri addBobMmsPart(HostStandIns.Seeded seeded, String type, byte[] data) throws Exception {
        ContentResolver cr = AppRun.app().getContentResolver();
        ContentValues mms = new ContentValues();
        mms.put("thread_id", seeded.bobThread);
        // The MMS date column is in seconds, so BASE_DATE in milliseconds is divided by 1000.
        // Adding 86400 seconds, one day, sorts the message after every seeded row.
        mms.put("date", HostStandIns.BASE_DATE / 1000 + 86400);
        // msg_box 1 with read 1 files it as a received, already read message.
        mms.put("msg_box", 1);
        mms.put("read", 1);
        long mmsId = ContentUris.parseId(cr.insert(Uri.parse("content://mms/inbox"), mms));
        ContentValues from = new ContentValues();
        from.put("address", HostStandIns.BOB);
        // The address row of type 137 holds Bob's number as this message's from address.
        from.put("type", 137);
        cr.insert(Uri.parse("content://mms/" + mmsId + "/addr"), from);
        ContentValues part = new ContentValues();
        part.put("ct", type);
        Uri partUri = cr.insert(Uri.parse("content://mms/" + mmsId + "/part"), part);
        // The bytes go through the provider's stream for the part, so loading the part reads them
        // back. The part URI is returned so tests can look up its _data path.
        try (OutputStream out = cr.openOutputStream(partUri)) {
            out.write(data);
        }
        return partUri;
    }

    private static int count(String uri, String selection, String... args) {
        // The varargs become the selection arguments; only the row count matters.
        try (Cursor c = AppRun.app().getContentResolver().query(Uri.parse(uri), null, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void checkedMessagesAreDeletedFromTheProvider() throws Exception {
        HostStandIns.Seeded seeded = AppRun.freshInstall();
        MainActivity main = openBob(seeded, 4);
        ListView list = (ListView) main.findViewById(R.id.listView);

        // The bin button switches rows into selection mode, which shows each row's checkbox.
        main.findViewById(R.id.bin).performClick();
        AppRun.idle(Duration.ZERO);
        View sms = row(list, "Sure, noon works");
        View mms = row(list, "Photo from the trip is coming");
        assertEquals(View.VISIBLE, sms.findViewById(R.id.checkbox).getVisibility());
        // One SMS and the thread's only MMS are checked; the idle lets the selected count read "2
        // selected".
        sms.findViewById(R.id.checkbox).performClick();
        mms.findViewById(R.id.checkbox).performClick();
        AppRun.idle(Duration.ofMillis(100));
        assertEquals("2 selected", ((TextView) main.findViewById(R.id.msgSelectCount)).getText().toString());

        main.findViewById(R.id.deleteSelected).performClick();
        // Deletion is carried out by a started service, which is run before waiting for the list
        // to shrink from 4 rows to 2.
        AppRun.runStartedServices();
        awaitRows(main, 2);
        assertEquals(0, count("content://sms", "body = ?", "Sure, noon works"));
        // No MMS remains in Bob's thread, while his other two SMS do, so only the checked messages
        // were deleted.
        assertEquals(0, count("content://mms", "thread_id = ?", String.valueOf(seeded.bobThread)));
        assertEquals(2, count("content://sms", "thread_id = ?", String.valueOf(seeded.bobThread)));
        // Leaving selection mode hides the selection bar and brings back the send card.
        assertEquals(View.GONE, main.findViewById(R.id.selectedMsgLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sendCardView).getVisibility());
    }

    @Test
    public void longPressSheetSharesOneMessageAndCopiesAnother() throws Exception {
        MainActivity main = openBob(AppRun.freshInstall(), 4);
        ListView list = (ListView) main.findViewById(R.id.listView);

        View shared = row(list, "See you at the usual place");
        // Long presses go through the list's listener with the row's real position, which is how
        // the sheet knows the message.
        list.getOnItemLongClickListener().onItemLongClick(list, shared, list.getPositionForView(shared), 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is the message and whose subject names
        // the sender's number.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("See you at the usual place", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("From: " + HostStandIns.BOB, send.getStringExtra(Intent.EXTRA_SUBJECT));

        View copied = row(list, "Photo from the trip is coming");
        list.getOnItemLongClickListener().onItemLongClick(list, copied, list.getPositionForView(copied), 0);
        // copyText is clicked on the first sheet object, yet the second row's text is copied, so
        // that sheet acts on the latest long-pressed message. It must close afterwards.
        sheet.findViewById(R.id.copyText).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Photo from the trip is coming", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message Copied", ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void soundButtonSpeaksTheTranslatedMessageAndListeningResumes() throws Exception {
        MainActivity main = openBob(AppRun.freshInstall(), 4);
        ListView list = (ListView) main.findViewById(R.id.listView);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Saved to check later that listening was restarted with a new recognizer intent.
        Intent listeningBefore = shadowOf(recognizer).getLastRecognizerIntent();

        row(list, "Sure, noon works").findViewById(R.id.btnSound).performClick();
        // the device's speech engine comes up
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Initialisation is reported as successful by hand, as the device engine would; nothing is
        // spoken before that call.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppRun.idle(Duration.ZERO);

        // The spoken text carries the en-US tag before the message, and the engine's language is
        // set to English.
        assertEquals("[en-US] Sure, noon works", shadowOf(engine).getLastSpokenText());
        assertEquals("en", shadowOf(engine).getCurrentLanguage().getLanguage());
        assertNotSame(listeningBefore, shadowOf(recognizer).getLastRecognizerIntent());
        // No dialog opens along the way.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void callButtonAsksForCallPhoneThenCallsTheNumber() throws Exception {
        MainActivity main = openBob(AppRun.freshInstall(), 4);

        main.findViewById(R.id.btnCall).performClick();
        // Without CALL_PHONE, the click only asks for that permission: the recorded intent is the
        // permission request, and no call intent follows it.
        Intent prompt = shadowOf(main).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once the permission is granted, the same click starts ACTION_CALL to Bob's tel: URI.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:" + HostStandIns.BOB), call.getData());
    }

    @Test
    public void dictatedTextLandsInTheMessageField() throws Exception {
        MainActivity main = openBob(AppRun.freshInstall(), 4);

        main.findViewById(R.id.voice).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // The recognizer's answer comes back with one result, which becomes the message field's
        // text.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("running late"))));
        AppRun.idle(Duration.ZERO);

        assertEquals("running late", ((EditText) main.findViewById(R.id.edtText)).getText().toString());
    }

    @Test
    public void tappedMmsImageOpensTheViewerWhoseButtonSavesItAsJpeg() throws Exception {
        HostStandIns.Seeded seeded = AppRun.freshInstall();
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The bitmap is compressed to JPEG at quality 90, so the stored part holds real JPEG bytes
        // that the row can decode.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        addBobMmsPart(seeded, "image/jpeg", jpeg.toByteArray());
        MainActivity main = openBob(seeded, 5);
        ListView list = (ListView) main.findViewById(R.id.listView);

        // The added MMS is dated a day after the seeded rows, so it is the last child.
        View image = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.mmsImage);
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        AppRun.idle(Duration.ZERO);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // The viewer's btnShare saves the image rather than sharing it.
        viewer.findViewById(R.id.btnShare).performClick();
        AppRun.idle(Duration.ZERO);

        // Exactly one file must be in Pictures/AVATXT under external storage, named Image-*.jpg.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/AVATXT").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Image-.*\\.jpg"));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(saved[0])) {
            assertEquals(2, in.read(head));
        }
        // FF D8 is the start-of-image marker every JPEG file begins with, so the saved file holds
        // JPEG data.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        // The last broadcast must ask the media scanner to index that file.
        Intent scan = shadowOf(AppRun.app()).getBroadcastIntents().get(shadowOf(AppRun.app()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast());

        // A folder that can't be written to: nothing is announced as saved.
        assertTrue(saved[0].delete() && saved[0].getParentFile().delete() && saved[0].getParentFile().createNewFile());
        viewer.findViewById(R.id.btnShare).performClick();
        AppRun.idle(Duration.ZERO);
        // The toast count stays at one, so the failed save shows no second "Image Saved".
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void audioClipPlaysUnderTheLoadingDialogWhichStopsIt() throws Exception {
        HostStandIns.Seeded seeded = AppRun.freshInstall();
        ContentResolver cr = AppRun.app().getContentResolver();
        Uri partUri = addBobMmsPart(seeded, "audio/amr", new byte[]{'#', '!', 'A', 'M', 'R'});
        String path;
        // The part's _data path is the file the player will open, so the media info is registered
        // under that source.
        try (Cursor c = cr.query(partUri, new String[]{"_data"}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        // MediaInfo(1000, 0) gives the clip 1000 ms of playback with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppRun.app(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView list = awaitRows(openBob(seeded, 5), 5);
        // Read before the click, because the adapter keeps its player in this private field.
        MediaPlayer player = ReflectionHelpers.getField(list.getAdapter(), "mediaPlayer");

        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.playbtn).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Playing sound clip.", ((TextView) loading.findViewById(R.id.error)).getText().toString());
        assertTrue(player.isPlaying());
        // Idling 1500 ms outlasts the 1000 ms clip, so it ends and its dialog closes.
        AppRun.idle(Duration.ofMillis(1500));
        assertFalse(loading.isShowing());

        // Read again, so the next check applies to whatever player the adapter holds after the
        // first clip ended.
        player = ReflectionHelpers.getField(list.getAdapter(), "mediaPlayer");
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.playbtn).performClick();
        assertTrue(player.isPlaying());
        // Dismissing the loading dialog stops the clip that is still playing.
        loading.dismiss();
        AppRun.idle(Duration.ZERO);
        assertFalse(player.isPlaying());
    }

    @Test
    public void eachAudioRowPlaysItsOwnClipAndRebindsLeaveOnePlayerPerRow() throws Exception {
        HostStandIns.Seeded seeded = AppRun.freshInstall();
        addBobMmsPart(seeded, "audio/amr", new byte[]{'#', '!', 'A', 'M', 'R'});
        addBobMmsPart(seeded, "audio/amr", new byte[]{'#', '!', 'A', 'M', 'R'});
        // Every source gets a 1000 ms clip, and the create listener records each MediaPlayer built
        // during the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> made = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        ListView list = awaitRows(openBob(seeded, 6), 6);
        MediaPlayer[] played = new MediaPlayer[2];
        for (int i = 0; i < 2; i++) {
            // The last two children are the two added audio MMS. Each click sets DialogUtils'
            // static player, which is read right after the click.
            list.getChildAt(list.getChildCount() - 2 + i).findViewById(R.id.playbtn).performClick();
            played[i] = ReflectionHelpers.getStaticField(DialogUtils.class, "player");
            AppRun.idle(Duration.ofMillis(1500)); // the clip ends, its dialog closes and the list rebinds
        }
        // Different players show that each row plays its own clip.
        assertNotSame(played[0], played[1]);
        // Players that were released have reached END. Exactly two left alive means rebinding
        // released the players it replaced, leaving one per row.
        assertEquals(2, made.stream().filter(p -> shadowOf(p).getState() != ShadowMediaPlayer.State.END).count());
    }

    @Test
    public void rowRecycledAfterADoubleTapShowsOnlyItsNewMessage() throws Exception {
        ListView list = awaitRows(openBob(AppRun.freshInstall(), 4), 4);
        View row = row(list, "See you at the usual place");
        // A single tap is not enough; the second tap makes this a double tap.
        row.findViewById(R.id.openentMsg).performClick();
        row.findViewById(R.id.openentMsg).performClick(); // a double tap shows the translation
        assertEquals(View.VISIBLE, row.findViewById(R.id.translatedopenentMsg).getVisibility());

        // getView must reuse the passed row for position 0. It then has to show only the new
        // message, with the translation from the double tap hidden again.
        assertEquals(row, list.getAdapter().getView(0, row, list)); // recycled for "Lunch tomorrow?"
        assertEquals("Lunch tomorrow?", ((TextView) row.findViewById(R.id.openentMsg)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.openentMsg).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.translatedopenentMsg).getVisibility());
    }
}

/*
 * Drives Bob's conversation screen, opened as from a notification, through sending. Typed text
 * must leave through the shadowed SmsManager as a multipart SMS and be stored in Bob's thread.
 * Picked images or an audio clip must leave as one MMS, whose parts are then read back from the
 * outbox. Setup opens the conversation, waits for its four seeded messages and clears every send
 * record, so each test's null checks see only its own taps. The helpers share the seeded thread
 * ids and the opened MainActivity, and every tap is followed by idling so work posted by the click
 * runs before the assertions.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.nguyenhoanglam.imagepicker.d.b_2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

import standin.HostStandIns;

/** Sending an SMS, and images or audio as MMS, from a conversation opened by a notification. */
@RunWith(RobolectricTestRunner.class)
public class ConversationSendTest {

    /**
     * Thread ids of the seeded install; bobThread scopes every SMS and outbox query below.
     */
    private HostStandIns.Seeded seeded;
    /**
     * The activity showing Bob's conversation; every helper finds its views and its content
     * resolver through it.
     */
    private MainActivity main;

    @Before
    public void openBobsConversation() throws Exception {
        seeded = AppRun.freshInstall();
        // Bob's thread id goes in as a string, together with his display name and number.
        main = AppRun.openConversation(String.valueOf(seeded.bobThread), "Bob Jones", HostStandIns.BOB);
        // The screen counts as ready once it lists Bob's four seeded messages.
        awaitListed(4);
        // All three send records are cleared so that the assertNull checks in the tests fail only
        // on sends the tests themselves caused.
        sms().clearLastSentMultipartTextMessageParams();
        sms().clearLastSentTextMessageParams();
        sms().clearLastSentMultimediaMessageParams();
    }

    /** Waits until the conversation lists `count` messages. */
    private void awaitListed(int count) throws InterruptedException {
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Polls at most 200 times, each a 20 ms sleep plus an idle, so roughly four seconds in
        // all; a list without an adapter counts as not ready.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getCount() != count); i++) {
            Thread.sleep(20);
            AppRun.idle(Duration.ZERO);
        }
        // Reached on a match or on timeout; on timeout this reports the actual count instead of
        // hanging.
        assertEquals(count, list.getCount());
    }

    private ShadowSmsManager sms() {
        // Robolectric's shadow of the default SmsManager records the last text, multipart and
        // multimedia sends instead of transmitting them.
        return shadowOf(SmsManager.getDefault());
    }

    private void tap(int id) {
        // performClick runs the listener at once; the idle afterwards lets work the click posted
        // finish before the caller asserts.
        main.findViewById(id).performClick();
        AppRun.idle(Duration.ZERO);
    }

    /** The MMS in Bob's thread in the outbox, as content types of their parts. */
    private ArrayList<String> outboxMmsParts() {
        ContentResolver cr = main.getContentResolver();
        ArrayList<String> parts = new ArrayList<>();
        // Selects Bob's MMS from the outbox; each entry of the result is one message, holding its
        // part content types joined by commas in the order the part query returns them.
        try (Cursor pdu = cr.query(Uri.parse("content://mms/outbox"), null, "thread_id = ?",
                new String[]{String.valueOf(seeded.bobThread)}, null)) {
            while (pdu.moveToNext()) {
                // The projection is null, so every column comes back; column 0 of the outbox row
                // supplies the message id in the part URI.
                try (Cursor part = cr.query(Uri.parse("content://mms/" + pdu.getLong(0) + "/part"), null, null, null, null)) {
                    ArrayList<String> types = new ArrayList<>();
                    while (part.moveToNext()) {
                        types.add(part.getString(part.getColumnIndex("ct")));
                    }
                    // A message with two JPEG parts and one other part yields an entry holding
                    // image/jpeg twice, which the two-image test counts by splitting.
                    parts.add(String.join(",", types));
                }
            }
        }
        return parts;
    }

    static b_2 picked(String name) throws Exception {
        // Writes a real 60 by 40 JPEG at quality 90 into the cache dir, so the file at the
        // returned path can be opened and attached.
        File file = new File(AppRun.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // b_2 is given the name's length, the name and the file path; for "one.jpg" that is 7,
        // "one.jpg" and the cache path.
        return new b_2(name.length(), name, file.getPath());
    }

    @Test
    public void typedMessageGoesToTheConversationsNumberAndTheFieldEmptiesAndItIsListed() throws Exception {
        EditText field = (EditText) main.findViewById(R.id.edtText);
        field.setText("Hello Bob");
        tap(R.id.send);

        // The send went through the multipart API; joining its parts makes the check hold however
        // the text was split.
        ShadowSmsManager.TextMultipartParams sent = sms().getLastSentMultipartTextMessageParams();
        assertEquals(HostStandIns.BOB, sent.getDestinationAddress());
        assertEquals("Hello Bob", String.join("", sent.getParts()));
        assertEquals("", field.getText().toString());
        // The sent text is also written to the SMS provider, in Bob's existing thread and not a
        // new one.
        try (Cursor c = main.getContentResolver().query(Uri.parse("content://sms"), new String[]{"thread_id"},
                "body = ?", new String[]{"Hello Bob"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(seeded.bobThread, c.getLong(0));
        }
        // The started services are run before waiting for the fifth listed message.
        AppRun.runStartedServices();
        awaitListed(5);
    }

    @Test
    public void emptyMessageIsNotSent() {
        // Nothing is typed and nothing is attached, so none of the three records cleared in setup
        // may be filled.
        tap(R.id.send);

        assertNull(sms().getLastSentMultipartTextMessageParams());
        assertNull(sms().getLastSentTextMessageParams());
        assertNull(sms().getLastSentMultimediaMessageParams());
    }

    @Test
    public void pickedImagesShowInTheStripAndTheOnesLeftGoAsMms() throws Exception {
        // Opening the attachment panel and then the gallery must launch ImagePickerActivity for a
        // result.
        tap(R.id.attachment);
        tap(R.id.openGallery);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // Two real JPEGs are handed back to the activity under the selectedImages extra, as the
        // picker's result.
        ArrayList<b_2> images = new ArrayList<>(Arrays.asList(picked("one.jpg"), picked("two.jpg")));
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("selectedImages", images));
        // A 50 ms idle instead of zero gives the strip time to lay out its rows, which the child
        // count check below needs.
        AppRun.idle(Duration.ofMillis(50));

        RecyclerView strip = (RecyclerView) main.findViewById(R.id.mmsRecyclerView);
        // While images are attached, the image strip takes the text field's place as the editor's
        // first child.
        assertSame(strip, ((LinearLayout) main.findViewById(R.id.msgEditor)).getChildAt(0));
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(2, strip.getChildCount());
        // Cancelling the first thumbnail drops it from the adapter, leaving one image to send.
        strip.getChildAt(0).findViewById(R.id.cancelMms).performClick();
        AppRun.idle(Duration.ofMillis(50));
        assertEquals(1, strip.getAdapter().getItemCount());

        tap(R.id.send);
        // the PDU is handed to the phone through the library's file provider, as an m-send-req
        try (InputStream pdu = main.getContentResolver().openInputStream(sms().getLastSentMultimediaMessageParams().getContentUri())) {
            assertEquals(0x8C, pdu.read());
            assertEquals(0x80, pdu.read());
        }
        // Exactly one MMS lands in Bob's outbox, carrying the remaining image.
        ArrayList<String> outbox = outboxMmsParts();
        assertEquals(1, outbox.size());
        assertTrue(outbox.get(0), outbox.get(0).contains("image/jpeg"));
        // After sending, the text field is back in the first slot and the strip's adapter is
        // empty, so the images are not sent a second time.
        assertSame(main.findViewById(R.id.edtText), ((LinearLayout) main.findViewById(R.id.msgEditor)).getChildAt(0));
        assertEquals(0, strip.getAdapter().getItemCount());
    }

    @Test
    public void pickedAudioGoesAsMmsOnceAndThenAnEmptyFieldSendsNothing() throws Exception {
        // The clip's bytes are registered for a content URI, so the app reads them through the
        // content resolver as it would a picked audio file.
        byte[] clip = "#!AMR\n0123456789".getBytes("US-ASCII");
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(clip));
        tap(R.id.attachment);
        tap(R.id.selectAudio);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The audio button asks for any audio type through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("audio/*", chooser.intent.getType());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppRun.idle(Duration.ZERO);
        // Once the result is handled, a cancel control for the audio attachment appears inside the
        // editor.
        assertNotNull(((LinearLayout) main.findViewById(R.id.msgEditor)).findViewById(R.id.cancelMMsAudio));

        tap(R.id.send);
        ArrayList<String> outbox = outboxMmsParts();
        assertEquals(1, outbox.size());
        assertTrue(outbox.get(0), outbox.get(0).contains("audio/"));
        // The audio part with the highest _id is the one inserted last; its stored bytes must
        // equal the clip unchanged.
        try (Cursor part = main.getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"_id", "_data"},
                "ct LIKE 'audio/%'", null, "_id DESC")) {
            assertTrue(part.moveToFirst());
            try (InputStream in = main.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + part.getLong(0)))) {
                assertTrue(Arrays.equals(clip, in.readAllBytes()));
            }
            // the phone's decoder reads the clip's length; Robolectric's player is told it
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(part.getString(1))),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The services are run only after media info for the part's _data path has been
        // registered, giving a 1000 ms duration and no preparation delay.
        AppRun.runStartedServices();
        // The sent MMS becomes the conversation's fifth message.
        awaitListed(5);
        // Once sent, the audio attachment is gone from the editor.
        assertSame(main.findViewById(R.id.edtText), ((LinearLayout) main.findViewById(R.id.msgEditor)).getChildAt(0));

        // Clears the record left by the first send, so that a second send would show up.
        sms().clearLastSentMultimediaMessageParams();
        tap(R.id.send);
        // The attachment was used up and the field is empty, so the second tap sends no MMS and
        // adds nothing to the outbox.
        assertNull(sms().getLastSentMultimediaMessageParams());
        assertEquals(1, outboxMmsParts().size());
    }

    @Test
    public void twoPickedImagesGoAsOneMmsAndLeavingStopsTheEditorTask() throws Exception {
        // The gallery is opened without tapping the attachment button first, and the picker result
        // is fed straight back.
        tap(R.id.openGallery);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putParcelableArrayListExtra("selectedImages", new ArrayList<>(Arrays.asList(picked("one.jpg"), picked("two.jpg")))));
        tap(R.id.send);
        ArrayList<String> outbox = outboxMmsParts();
        assertEquals(1, outbox.size());
        // Splitting on image/jpeg with limit -1 keeps trailing empty strings, so two occurrences
        // always give three pieces: "x,image/jpeg,image/jpeg" splits into "x,", "," and "". With
        // the default limit a trailing match would be dropped and counted as 2.
        assertEquals(outbox.get(0), 3, outbox.get(0).split("image/jpeg", -1).length);

        // The conversation fragment is captured before leaving, because after the back press the
        // current screen is a different one.
        Object detail = AppRun.current(main);
        main.onBackPressed();
        AppRun.idle(Duration.ZERO);
        // Its uiHandler must hold no pending editorRefreshTask once the screen has been left.
        assertFalse(((Handler) AppRun.field(detail, "uiHandler")).hasCallbacks((Runnable) AppRun.field(detail, "editorRefreshTask")));
    }

    @Test
    public void audioThatCannotBeReadIsNotAttached() throws Exception {
        tap(R.id.selectAudio);
        // Points at a file URI in the cache dir that was never written, so opening it fails.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(main.getCacheDir(), "gone.amr"))));
        AppRun.idle(Duration.ZERO);
        // The unreadable clip attaches nothing, and the text field stays first in the editor.
        assertSame(main.findViewById(R.id.edtText), ((LinearLayout) main.findViewById(R.id.msgEditor)).getChildAt(0));
        tap(R.id.send);
        // Sending with the empty field then produces no MMS.
        assertNull(sms().getLastSentMultimediaMessageParams());
    }
}

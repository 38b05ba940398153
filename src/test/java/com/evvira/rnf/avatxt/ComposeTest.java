/*
 * Robolectric tests for the compose screen of MainActivity, reached as a user reaches it: a fresh
 * install is started from the splash intent, the drawer's contacts item is tapped, and a
 * ComposeFragment must then be current. Tests drive recipient chips, the contact list, voice
 * results, pickers and the send button. They check what reached the shadow SmsManager, the MMS
 * outbox, the contacts provider, dialogs and toasts. Every helper finds its views through the
 * shared main field, so helpers only work after setup.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.SpeechRecognizer;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.fragments.ComposeFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import standin.HostStandIns;

/** The compose screen the drawer's contacts item opens. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    private MainActivity main;

    @Before
    public void openComposeFromTheDrawer() {
        // Runs before the activity starts, so the screen opens on its state; the contact
        // assertions later rely on Alice Smith and Bob Jones being present after it.
        AppRun.freshInstall();
        main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.contacts, 0);
        AppRun.idle(Duration.ZERO);
        // Checked here so that a failed navigation fails in setup, not later as a missing or
        // wrongly cast view inside a test.
        assertTrue(AppRun.current(main) instanceof ComposeFragment);
        // Both last-sent records are cleared after the screen is up, so a later read only reflects
        // sends a test makes itself; the audio test relies on this when it counts outbox parts.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        shadowOf(SmsManager.getDefault()).clearLastSentMultimediaMessageParams();
    }

    /** Runs the main thread's due work, failing if it keeps posting more. */
    private static void settle() {
        // Runs tasks one at a time and stops as soon as the looper is idle. Work that keeps
        // reposting itself never lets it go idle, so the loop is capped at 500 tasks and the
        // assertion then fails instead of spinning forever.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue("the main thread keeps posting work", looper.isIdle());
    }

    private RecipientEditTextView recipients() {
        return (RecipientEditTextView) main.findViewById(R.id.phone_retv);
    }

    private void sendTyped(String text) {
        ((EditText) main.findViewById(R.id.edtText)).setText(text);
        main.findViewById(R.id.send).performClick();
        AppRun.idle(Duration.ZERO);
    }

    /** The picker started by the view's tap answers with the result. */
    private void pick(int id, int resultCode, Intent result) {
        // The click must start an activity for result. Its recorded intent is handed back to
        // receiveResult, so main gets the result through the same request a real picker would
        // answer.
        main.findViewById(id).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, resultCode, result);
        AppRun.idle(Duration.ZERO);
    }

    /** Per MMS in the outbox: its addresses and its parts of the content type. */
    private ArrayList<String> outbox(String type) {
        // Builds one string per outbox MMS: every address followed by a space, then the count of
        // parts whose content type starts with type. For example, two images sent to ALICE give
        // ALICE + " 2".
        ArrayList<String> found = new ArrayList<>();
        // Sorting by _id keeps entries in send order. Column 0 is read as the message id to build
        // the addr and part URIs.
        try (Cursor pdu = main.getContentResolver().query(Uri.parse("content://mms/outbox"), null, null, null, "_id")) {
            while (pdu.moveToNext()) {
                String to = "";
                // Only address rows of type 151 are gathered, sorted by address, so a group
                // message always prints its numbers in the same order.
                try (Cursor addr = main.getContentResolver().query(Uri.parse("content://mms/" + pdu.getLong(0) + "/addr"),
                        null, "type = 151", null, "address")) {
                    while (addr.moveToNext()) {
                        to += addr.getString(addr.getColumnIndex("address")) + " ";
                    }
                }
                // The LIKE prefix match counts "image/jpeg" and "image/png" alike when type is
                // "image/".
                try (Cursor part = main.getContentResolver().query(Uri.parse("content://mms/" + pdu.getLong(0) + "/part"),
                        null, "ct LIKE ?", new String[]{type + "%"}, null)) {
                    found.add(to + part.getCount());
                }
            }
        }
        return found;
    }

    private String recipientNumbers() {
        // The TreeSet sorts and drops duplicates, so the result, such as "[a, b]", doesn't depend
        // on chip order. A number chipped twice prints once, which is why a test that needs the
        // chip count uses getSortedRecipients().length instead.
        TreeSet<String> numbers = new TreeSet<>();
        for (com.android.ex.chips.recipientchip.DrawableRecipientChip chip : recipients().getSortedRecipients()) {
            numbers.add(chip.getEntry().getDestination());
        }
        return numbers.toString();
    }

    @Test
    public void rowRecycledForAContactWithoutAMobileShowsNoNumber() {
        // Carol has only a home number, and the contact list shows mobile numbers only. Reopening
        // the screen reloads the list with her added.
        HostStandIns.addContact(AppRun.app().getContentResolver(), "Carol Home", "+15550004",
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.contacts, 0);
        AppRun.idle(Duration.ZERO);
        ListView contacts = (ListView) main.findViewById(R.id.contactListView);
        View row = contacts.getChildAt(0); // Alice's, handed to Carol as when the list scrolls
        // Position 2 is Carol's entry. Passing Alice's row in as the convertView checks that
        // binding clears the old number instead of leaving Alice's behind.
        contacts.getAdapter().getView(2, row, contacts);
        assertEquals("Carol Home", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.tvNumber)).getText().toString());
    }

    @Test
    public void theMessageFieldTakesTextFromTheKeyboard() {
        int type = ((EditText) main.findViewById(R.id.edtText)).getInputType();
        // Masking keeps only the class bits, so flags such as multi-line or auto-capitalise can be
        // set without failing the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, type & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void suggestedContactIsPickedAndTheMessageGoesToHerNumber() throws Exception {
        RecipientEditTextView to = recipients();
        to.requestFocus();
        // "Ali" is inserted at the cursor as a typed query would be. Suggestions arrive later, so
        // the loop polls with real sleeps and idles for up to 100 rounds, about two seconds, until
        // the adapter holds an entry.
        to.getText().insert(to.getSelectionStart(), "Ali");
        for (int i = 0; i < 100 && to.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            AppRun.idle(Duration.ZERO);
        }
        RecipientEntry suggestion = (RecipientEntry) to.getAdapter().getItem(0);
        assertEquals("Alice Smith", suggestion.getDisplayName());
        assertEquals(HostStandIns.ALICE, suggestion.getDestination());
        // the user taps the suggestion in the drop-down
        to.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Settled before reading chips, so the chip the click posts exists when recipientNumbers
        // runs.
        settle();
        assertEquals("[" + HostStandIns.ALICE + "]", recipientNumbers());
        // The send card only shows once there is a recipient; the voice test checks it hides again
        // when none is left.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sendCardView).getVisibility());

        sendTyped("See you at eight");
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(HostStandIns.ALICE, sent.getDestinationAddress());
        assertEquals("See you at eight", String.join("", sent.getParts()));
        // A successful send also empties the message field.
        assertEquals("", ((EditText) main.findViewById(R.id.edtText)).getText().toString());
    }

    @Test
    public void contactListShowsMobileNumbersAndBothOfBobsNumbersGetOneMessage() {
        ListView contacts = (ListView) main.findViewById(R.id.contactListView);
        // Only Alice and Bob have rows, so both seeded contacts have a mobile number, and the
        // numbers shown are those numbers.
        assertEquals(2, contacts.getChildCount());
        assertEquals("Alice Smith", ((TextView) contacts.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertEquals(HostStandIns.ALICE, ((TextView) contacts.getChildAt(0).findViewById(R.id.tvNumber)).getText().toString());
        assertEquals("Bob Jones", ((TextView) contacts.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
        assertEquals(HostStandIns.BOB, ((TextView) contacts.getChildAt(1).findViewById(R.id.tvNumber)).getText().toString());

        // Bob's row is at position 1 with id 1. Tapping it opens a dialog listing his two numbers.
        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        AppRun.idle(Duration.ZERO);
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = numbers.getListView();
        assertEquals(2, choices.getCount());
        // Both choices are checked before OK is pressed, so each becomes its own chip;
        // recipientNumbers then lists BOB and BOB_HOME.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        numbers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("[" + HostStandIns.BOB + ", " + HostStandIns.BOB_HOME + "]", recipientNumbers());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sendCardView).getVisibility());

        sendTyped("Meeting moved to noon");
        // one group message to both numbers, waiting in the outbox
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams() != null);
        try (Cursor pdu = main.getContentResolver().query(Uri.parse("content://mms/outbox"), null, null, null, null)) {
            // A single outbox row shows the two numbers were not split into separate messages.
            assertEquals(1, pdu.getCount());
            pdu.moveToFirst();
            TreeSet<String> to = new TreeSet<>();
            try (Cursor addr = main.getContentResolver().query(Uri.parse("content://mms/" + pdu.getLong(0) + "/addr"),
                    null, "type = 151", null, null)) {
                while (addr.moveToNext()) {
                    to.add(addr.getString(addr.getColumnIndex("address")));
                }
            }
            assertEquals(new TreeSet<>(Arrays.asList(HostStandIns.BOB, HostStandIns.BOB_HOME)), to);
        }
    }

    @Test
    public void contactPickedByNameBecomesTheRecipientAndAnUnknownNameGivesNone() {
        Bundle heard = new Bundle();
        // The bundle holds one recognition result and is delivered to the most recently created
        // recognizer, which the compose screen is listening with.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("ava search Alice Smith")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        settle();
        assertEquals("[" + HostStandIns.ALICE + "]", recipientNumbers());
        sendTyped("On my way");
        assertEquals(HostStandIns.ALICE, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());

        // A name with no matching contact removes the existing Alice chip, leaving no recipients
        // and hiding the send card.
        main.onNumberSelected("Nobody Here");
        settle();
        assertEquals("[]", recipientNumbers());
        assertEquals(View.GONE, main.findViewById(R.id.sendCardView).getVisibility());

        main.onNumberSelected("Alice Smith");
        settle();
        assertEquals("[" + HostStandIns.ALICE + "]", recipientNumbers());
        // the compose screen's own pick of the first suggestion, a second later, adds no second chip
        AppRun.idle(Duration.ofMillis(1200));
        assertEquals("[" + HostStandIns.ALICE + "]", recipientNumbers());
        // Counts chips directly, because the TreeSet in recipientNumbers would hide a duplicate
        // Alice chip.
        assertEquals(1, recipients().getSortedRecipients().length);
    }

    @Test
    public void contactWithTwoNumbersNamedByVoiceIsSuggestedWithBothNumbers() throws Exception {
        AppRun.hear("ava text Bob Jones");
        AppRun.idle(Duration.ofMillis(50));
        RecipientEditTextView to = recipients();
        // Polls the same way as the typed suggestion, for up to about two seconds, until both of
        // Bob's numbers are offered; item 1 must be the home number.
        for (int i = 0; i < 100 && to.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            AppRun.idle(Duration.ZERO);
        }
        assertEquals(2, to.getAdapter().getCount());
        assertEquals(HostStandIns.BOB_HOME, to.getAdapter().getItem(1).getDestination());
        // Picking position 1 chips only that number, not every number of the contact.
        to.getOnItemClickListener().onItemClick(null, null, 1, 1);
        settle();
        assertEquals("[" + HostStandIns.BOB_HOME + "]", recipientNumbers());
    }

    @Test
    public void selectedContactIsDeletedAndAddOpensTheContactsInsertScreen() {
        // The clear menu item switches the contact list into selection mode, which shows a
        // checkbox on each row.
        shadowOf(main).clickMenuItem(R.id.clear);
        AppRun.idle(Duration.ZERO);
        ListView contacts = (ListView) main.findViewById(R.id.contactListView);
        assertEquals(View.VISIBLE, contacts.getChildAt(0).findViewById(R.id.checkbox).getVisibility());
        // Selection follows a tap on the row's root view; the short idle lets the selected count
        // update.
        contacts.getChildAt(0).findViewById(R.id.rootView).performClick();
        AppRun.idle(Duration.ofMillis(100));
        assertEquals("1 selected", ((TextView) main.findViewById(R.id.contactSelectCount)).getText().toString());

        main.findViewById(R.id.deleteSelected).performClick();
        AppRun.idle(Duration.ZERO);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(Duration.ZERO);
        assertEquals("1 contact(s) deleted", ShadowToast.getTextOfLatestToast());
        // Raw contacts are queried, so this checks Alice was removed from the provider itself and
        // not just from the list.
        try (Cursor c = main.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Bob Jones", c.getString(0));
        }
        assertEquals(1, contacts.getCount());

        RecipientEditTextView to = recipients();
        // An ACTION_UP alone, 5 px in from getRight() at y 10, is the tap near the field's right
        // end. It must start the contacts insert screen.
        to.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to.getRight() - 5, 10, 0));
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
    }

    @Test
    public void pickedImagesGoAsOneMmsToOneOrSeveralRecipients() throws Exception {
        Intent two = new Intent().putParcelableArrayListExtra("selectedImages",
                new ArrayList<>(Arrays.asList(ConversationSendTest.picked("one.jpg"), ConversationSendTest.picked("two.jpg"))));
        // The first round sends to ALICE alone and the second to ALICE and BOB as comma-separated
        // text. Each round picks the same two images and sends once.
        for (String to : new String[]{HostStandIns.ALICE, HostStandIns.ALICE + ", " + HostStandIns.BOB}) {
            recipients().setText(to);
            pick(R.id.openGallery, Activity.RESULT_OK, two);
            main.findViewById(R.id.send).performClick();
            AppRun.idle(Duration.ZERO);
        }
        // Each send yields one outbox MMS carrying both images, shared by all of its recipients
        // rather than split per image or per number.
        assertEquals(Arrays.asList(HostStandIns.ALICE + " 2", HostStandIns.ALICE + " " + HostStandIns.BOB + " 2"), outbox("image/"));
    }

    @Test
    public void pickedAudioGoesOnceToTheRecipientAndAnUnreadableOneIsNotAttached() throws Exception {
        Uri clip = Uri.parse("content://media/external/audio/media/7");
        // Only this content URI gets a readable stream; the bytes begin with the AMR header so the
        // clip reads as audio.
        shadowOf(main.getContentResolver()).registerInputStream(clip, new ByteArrayInputStream("#!AMR\n0123".getBytes("US-ASCII")));
        recipients().setText(HostStandIns.ALICE);
        // Three rounds: a file URI to gone.amr, which doesn't exist, then the readable clip, then
        // null, meaning a send with no new pick.
        for (Uri picked : new Uri[]{Uri.fromFile(new File(main.getCacheDir(), "gone.amr")), clip, null}) {
            if (picked != null) pick(R.id.selectAudio, Activity.RESULT_OK, new Intent().setData(picked));
            main.findViewById(R.id.send).performClick();
            AppRun.idle(Duration.ZERO);
        }
        // One outbox MMS with one audio part: the unreadable file was never attached, and the clip
        // was not sent again on the third send.
        assertEquals(Arrays.asList(HostStandIns.ALICE + " 1"), outbox("audio/"));
    }

    @Test
    public void cancelledGalleryChangesNothingAndLeavingStopsTheRepeatingTasks() throws Exception {
        // A cancelled pick has no result intent. The editor's first child stays the text field, so
        // no attachment view was added.
        pick(R.id.openGallery, Activity.RESULT_CANCELED, null);
        assertSame(main.findViewById(R.id.edtText), ((LinearLayout) main.findViewById(R.id.msgEditor)).getChildAt(0));
        // Kept before leaving, because afterwards AppRun.current would return the home screen
        // instead of this fragment.
        Object compose = AppRun.current(main);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.home, 0);
        AppRun.idle(Duration.ZERO);
        Handler handler = (Handler) AppRun.field(compose, "handler");
        // After navigating away, the fragment's handler must hold no pending updateCountRunnable,
        // so the repeating count task is no longer scheduled.
        assertFalse(handler.hasCallbacks((Runnable) AppRun.field(compose, "updateCountRunnable")));
    }

    @Test
    public void typedWordReplacesOnlyTheLastWord() {
        ((EditText) main.findViewById(R.id.edtText)).setText("Meet at the gate at");
        AppRun.hear("ava type noon");
        // Only the last "at" becomes "noon"; the earlier "at" stays. trim ignores spaces added
        // around the inserted word.
        assertEquals("Meet at the gate noon", ((EditText) main.findViewById(R.id.edtText)).getText().toString().trim());
    }
}

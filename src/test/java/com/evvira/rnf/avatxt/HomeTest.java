/*
 * Checks the home screen's conversation rows with their resolved names, snippets and times. Checks
 * the search box, which completes contact names and turns a typed number into a compose screen.
 * Checks that home's posted selection-count updater stops once another screen is opened. Setup
 * starts the app from its splash on a fresh seeded install and keeps the home fragment's root view
 * for the tests. Names, photos and completions arrive asynchronously, so the tests wait for them
 * through a polling helper before asserting.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.telephony.SmsManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ex.chips.RecipientEditTextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.fragments.ComposeFragment;
import com.evvira.rnf.avatxt.fragments.HomeFragment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostStandIns;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private MainActivity main;
    /**
     * Root view of the home fragment shown after startup, where the tests find their widgets.
     */
    private View home;
    private HostStandIns.Seeded seeded;

    @Before
    public void start() {
        seeded = AppRun.freshInstall();
        main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppRun.current(main) instanceof HomeFragment);
        home = AppRun.current(main).getView();
    }

    /** Idles the main looper until the condition holds (loaders and name lookups run on threads). */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Idles before each check, so posted work has run at least once when the condition is
        // first tested. It gives up after ten seconds and leaves the failure to the caller's
        // assertions.
        while (true) {
            AppRun.idle(Duration.ZERO);
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void conversationsListedNewestFirstWithNameSnippetAndTime() {
        final ListView list = (ListView) home.findViewById(R.id.listView);
        // Rows can exist before their names are resolved, so the wait also requires the last row's
        // name to be non-empty.
        await(() -> list.getChildCount() == 3 && text(list.getChildAt(2), R.id.tvName).length() > 0);
        long minute = 60000L;
        // Expected rows, newest first, with the unknown number shown as the number itself; the
        // times are 120 and 90 minutes after the base date, which is Alice's.
        String[][] expected = {
            {HostStandIns.UNKNOWN, "Your code is 123456", time(HostStandIns.BASE_DATE + 120 * minute)},
            {"Bob Jones", "Photo from the trip is coming", time(HostStandIns.BASE_DATE + 90 * minute)},
            {"Alice Smith", "Hi, it's Alice. Are you coming tonight?", time(HostStandIns.BASE_DATE)},
        };
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(expected[i][0], text(row, R.id.tvName));
            assertEquals(expected[i][1], text(row, R.id.tvBodyMsg));
            assertEquals(expected[i][2], text(row, R.id.tvTime));
        }
    }

    @Test
    public void recipientIdsAfterASpaceOrWithoutAddressGetANameAndAPhoto() {
        ContentValues ids = new ContentValues();
        ids.put("recipient_ids", " 1"); // Alice's canonical address, after a space
        AppRun.app().getContentResolver().update(Uri.parse("content://mms-sms/conversations/" + seeded.aliceThread), ids, null, null);
        ids.put("recipient_ids", "99"); // no canonical address
        AppRun.app().getContentResolver().update(Uri.parse("content://mms-sms/conversations/" + seeded.unknownThread), ids, null, null);
        // A new MainActivity is started after the provider edits, so the home list loads the
        // changed recipient ids.
        final ListView list = (ListView) AppRun.current(AppRun.startMain(new Intent())).getView().findViewById(R.id.listView);
        // The wait covers both the names and the photo controllers, which may arrive separately.
        await(() -> list.getChildCount() == 3 && text(list.getChildAt(2), R.id.tvName).length() > 0
                && ((SimpleDraweeView) list.getChildAt(0).findViewById(R.id.profile_image)).hasController()
                && ((SimpleDraweeView) list.getChildAt(2).findViewById(R.id.profile_image)).hasController());
        // A recipient id without a canonical address shows as Unknown, and Alice's id still
        // resolves to her name despite the leading space.
        assertEquals("Unknown", text(list.getChildAt(0), R.id.tvName));
        assertEquals("Alice Smith", text(list.getChildAt(2), R.id.tvName));
        // Repeats part of the wait's condition as an assertion, because the wait returns quietly
        // on timeout.
        for (int row : new int[]{0, 2}) {
            assertTrue(((SimpleDraweeView) list.getChildAt(row).findViewById(R.id.profile_image)).hasController());
        }
    }

    private static String time(long date) {
        // Formats as the rows are expected to, in 12-hour US style with AM or PM in the default
        // time zone; 14:05 becomes "02:05 PM".
        return new SimpleDateFormat("hh:mm a", Locale.US).format(date);
    }

    @Test
    public void searchCompletesNamesAndANumberOpensCompose() {
        final AutoCompleteTextView search = (AutoCompleteTextView) home.findViewById(R.id.edtSearch);
        View newMessage = home.findViewById(R.id.newMessage);
        final ListAdapter names = search.getAdapter();
        search.setText("Ali");
        // The completion adapter filters off the main thread, so the wait lasts until exactly one
        // name matches.
        await(() -> names.getCount() == 1);
        assertEquals("Alice Smith", names.getItem(0));
        // Any non-blank text shows the new-message icon.
        assertEquals(View.VISIBLE, newMessage.getVisibility());

        // text that is not a number shows the icon but opens nothing; blank text hides it
        newMessage.performClick();
        AppRun.idle(Duration.ZERO);
        assertTrue(AppRun.current(main) instanceof HomeFragment);
        search.setText("   ");
        // Text made only of spaces counts as blank and hides the icon.
        assertEquals(View.GONE, newMessage.getVisibility());
        search.setText("");
        assertEquals(View.GONE, newMessage.getVisibility());

        search.setText("+1 555 7777");
        assertEquals(View.VISIBLE, newMessage.getVisibility());
        newMessage.performClick();
        AppRun.idle(Duration.ofMillis(50)); // a frame: compose adds its recipient once laid out
        assertTrue(AppRun.current(main) instanceof ComposeFragment);
        TextView recipients = (TextView) AppRun.current(main).getView().findViewById(R.id.phone_retv);
        // Spaces are dropped from the number before it becomes the recipient: "+1 555 7777"
        // appears as "+15557777".
        assertTrue(recipients.getText().toString(), recipients.getText().toString().contains("+15557777"));
    }

    @Test
    public void numberTypedInSearchOpensComposeWithOneRecipientAndSendsOneSms() {
        ((AutoCompleteTextView) home.findViewById(R.id.edtSearch)).onCreateInputConnection(new EditorInfo())
                .commitText("+1 555 0001", 1);
        // The number above arrives through an input connection, the path a keyboard uses, rather
        // than through setText.
        AppRun.idle(Duration.ofMillis(50));
        AppRun.tap(home.findViewById(R.id.newMessage));
        AppRun.idle(Duration.ofMillis(50));
        AppRun.runStartedServices();
        View compose = AppRun.current(main).getView();
        final ListView messages = (ListView) compose.findViewById(R.id.listView);
        await(() -> messages.getCount() > 0);
        // Compose settles on one listed message and one recipient chip, so the typed number is not
        // added as a second recipient.
        assertEquals(1, messages.getCount());
        assertEquals(1, ((RecipientEditTextView) compose.findViewById(R.id.phone_retv)).getSortedRecipients().length);

        ((EditText) compose.findViewById(R.id.edtText)).setText("Test from search");
        AppRun.tap(compose.findViewById(R.id.send));
        // The SMS goes to HostStandIns.ALICE, and no MMS is sent for plain text.
        assertEquals(HostStandIns.ALICE, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams());
    }

    @Test
    public void leavingHomeStopsItsSelectionCountUpdater() throws Exception {
        HomeFragment fragment = (HomeFragment) AppRun.current(main);
        // The home fragment's handler and updater are read by field name, so renaming either field
        // breaks this test.
        Handler posted = (Handler) AppRun.field(fragment, "handler");
        Runnable updater = (Runnable) AppRun.field(fragment, "selectionUpdater");
        // While home is shown, the updater is pending on the handler.
        assertTrue(posted.hasCallbacks(updater));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.wordPad, 0);
        // Choosing wordPad from the navigation menu leaves home; the 500 ms idle lets the switch
        // complete before the updater must be gone.
        AppRun.idle(Duration.ofMillis(500));
        assertFalse(posted.hasCallbacks(updater));
    }
}

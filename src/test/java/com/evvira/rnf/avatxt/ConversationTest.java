/*
 * Walks from the home list into a conversation and back, and through the two ways of deleting
 * conversations: the long-press sheet and selection mode, each ending in an "Are you sure?"
 * confirmation. Each test starts from a fresh seeded install whose thread ids are kept in a field,
 * so provider counts can be limited to one thread. The home list binds three rows, newest first
 * (unknown, Bob, Alice), so row 1 is Bob's throughout. Asynchronous loading is handled by polling
 * helpers that idle and sleep until a condition holds or ten seconds pass.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.database.ThreadContract;
import com.evvira.rnf.avatxt.fragments.HomeFragment;
import com.evvira.rnf.avatxt.fragments.MessageDetailFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HostStandIns;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /**
     * Thread ids of the seeded install, used to limit provider counts to one conversation.
     */
    private HostStandIns.Seeded seeded;

    @Before
    public void install() {
        seeded = AppRun.freshInstall();
    }

    /**
     * Checks the condition first, then idles 20 ms and sleeps 20 ms, for up to ten seconds. On
     * timeout it returns quietly and leaves the failure to the caller's own assertion. An
     * interrupt is rethrown unchecked because the callers declare no checked exceptions.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppRun.idle(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The home list once its rows are bound, newest first: unknown, Bob, Alice. */
    private static ListView homeList(MainActivity main) {
        final ListView list = (ListView) AppRun.current(main).getView().findViewById(R.id.listView);
        // Three bound child views means every conversation row has been created.
        await(() -> list.getChildCount() == 3);
        return list;
    }

    /** The texts the conversation screen lists, top to bottom, once it lists `size` messages. */
    private static List<String> shownMessages(MainActivity main, final int size) {
        // Fails at once if the conversation screen is not the current fragment.
        assertTrue(AppRun.current(main) instanceof MessageDetailFragment);
        final ListView list = (ListView) AppRun.current(main).getView().findViewById(R.id.listView);
        // Waits for an adapter with exactly size items; for size 0 that means an adapter that is
        // set but empty.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == size);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh from the adapter with no recycled view, so every item is
            // read, including those off screen.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.openentMsg)).getText().toString());
        }
        return texts;
    }

    private static int count(String uri, long threadId) {
        // thread_id is appended as a plain number, so the same helper serves the sms, mms and
        // thread-table URIs alike.
        Cursor c = AppRun.app().getContentResolver().query(Uri.parse(uri), null, "thread_id = " + threadId, null, null);
        try {
            return c.getCount();
        } finally {
            // The cursor is closed even when getCount throws.
            c.close();
        }
    }

    private static void confirm(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be the confirmation, recognized by its message text.
        assertEquals("Are you sure?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Idling after the click lets the work it posted run before the caller counts rows.
        AppRun.idle(Duration.ZERO);
    }

    @Test
    public void tappingAConversationListsItsSmsAndMmsInOrder() {
        MainActivity main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        // Row 1 is Bob's conversation; tapping its name opens it.
        homeList(main).getChildAt(1).findViewById(R.id.tvName).performClick();
        AppRun.runStartedServices();
        // Bob's thread has four rows in the app's thread table: the three SMS that the delete test
        // counts, plus one MMS.
        assertEquals(4, count(ThreadContract.ThreadEntry.contentUri.toString(), seeded.bobThread));
        // Messages are listed with the oldest at the top; the last one is the snippet the home row
        // shows as Bob's newest.
        assertEquals(Arrays.asList("Lunch tomorrow?", "Sure, noon works", "See you at the usual place",
                "Photo from the trip is coming"), shownMessages(main, 4));
    }

    @Test
    public void upArrowAndBackReturnFromAConversationToHome() {
        MainActivity main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        homeList(main).getChildAt(1).findViewById(R.id.tvName).performClick();
        AppRun.idle(Duration.ZERO);
        // Inside a conversation the drawer is locked shut, and the toolbar icon is drawn fully as
        // an arrow (progress 1).
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals(1f, ((DrawerArrowDrawable) toolbar.getNavigationIcon()).getProgress(), 0f);
        // The navigation button is the toolbar's ImageButton child, so clicking it acts as the up
        // arrow.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppRun.idle(Duration.ZERO);
        assertTrue(AppRun.current(main) instanceof HomeFragment);
        // Back at home, the drawer is unlocked again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        homeList(main).getChildAt(1).findViewById(R.id.tvName).performClick();
        AppRun.idle(Duration.ZERO);
        // The first back press from a conversation returns to home without finishing the activity;
        // a second back press at home finishes it.
        main.onBackPressed();
        AppRun.idle(Duration.ZERO);
        assertTrue(AppRun.current(main) instanceof HomeFragment);
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationOpensItsConversationAlsoAfterAnEmptyOne() {
        // Thread 4242 is not seeded, so its screen lists nothing; opening Alice's conversation
        // next must still show her own message and name.
        assertEquals(Arrays.asList(), shownMessages(AppRun.openConversation("4242", "Nobody", "+15558888"), 0));

        MainActivity main = AppRun.openConversation(String.valueOf(seeded.aliceThread), "Alice Smith", HostStandIns.ALICE);
        assertEquals(Arrays.asList("Hi, it's Alice. Are you coming tonight?"), shownMessages(main, 1));
        // The toolbar title carries the name passed in when the conversation is opened.
        assertEquals("Alice Smith", ((TextView) main.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    @Test
    public void longPressSheetSharesCopiesAndDeletesAfterConfirmation() {
        MainActivity main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        ListView list = homeList(main);
        // Calls the long-click listener directly for row 1, Bob's, as a long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());

        sheet.findViewById(R.id.share).performClick();
        // Share starts a chooser whose wrapped intent carries Bob's latest message as its text.
        Intent chooser = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Photo from the trip is coming", share.getStringExtra(Intent.EXTRA_TEXT));

        sheet.findViewById(R.id.copyText).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the same text on the clipboard and confirms it with a toast.
        assertEquals("Photo from the trip is coming", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message Copied", ShadowToast.getTextOfLatestToast());

        // cancelling the confirmation keeps the conversation, confirming deletes its SMS and MMS
        sheet.findViewById(R.id.delete).performClick();
        // Cancelling leaves Bob's three SMS in place.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, count("content://sms", seeded.bobThread));
        sheet.findViewById(R.id.delete).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes only Bob's SMS and MMS: Alice's single SMS stays, the toast counts
        // one conversation and the home screen remains current.
        assertEquals(0, count("content://sms", seeded.bobThread));
        assertEquals(0, count("content://mms", seeded.bobThread));
        assertEquals(1, count("content://sms", seeded.aliceThread));
        assertEquals("1 conversation(s) deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.current(main) instanceof HomeFragment);
    }

    @Test
    public void selectionModeDeletesTheSelectedConversations() {
        MainActivity main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        ListView list = homeList(main);
        View home = AppRun.current(main).getView();
        // The clear menu item enters selection mode and shows the delete bar.
        assertTrue(shadowOf(main).clickMenuItem(R.id.clear));
        AppRun.idle(Duration.ofMillis(50));
        assertEquals(View.VISIBLE, home.findViewById(R.id.selectedMsgDeleteLayout).getVisibility());
        // Row 0 is selected by clicking its row view and row 2 by tapping its checkbox; both paths
        // must select.
        list.getChildAt(0).findViewById(R.id.rootView).performClick();
        AppRun.idle(Duration.ofMillis(50));
        AppRun.tap(list.getChildAt(2).findViewById(R.id.checkbox)); // a tap on the checkbox itself selects its row
        // The longer idle gives the selection count text time to update to two.
        AppRun.idle(Duration.ofMillis(150));
        assertEquals("2 selected", ((TextView) home.findViewById(R.id.msgSelectCount)).getText().toString());

        home.findViewById(R.id.deleteSelected).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The unknown and Alice threads are emptied, while Bob's three SMS stay.
        assertEquals(0, count("content://sms", seeded.unknownThread));
        assertEquals(0, count("content://sms", seeded.aliceThread));
        assertEquals(3, count("content://sms", seeded.bobThread));
        assertEquals("2 conversation(s) deleted", ShadowToast.getTextOfLatestToast());
        // The list then binds only Bob's row.
        await(() -> list.getChildCount() == 1);
    }

    @Test
    public void deletingEveryConversationLeavesNoListAndNothingToSelect() {
        MainActivity main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        ListView list = homeList(main);
        View home = AppRun.current(main).getView();
        shadowOf(main).clickMenuItem(R.id.clear);
        // Every row is clicked, with an idle before each click so the previous one has been
        // handled.
        for (int i = 0; i < 3; i++) {
            AppRun.idle(Duration.ofMillis(50));
            list.getChildAt(i).findViewById(R.id.rootView).performClick();
        }
        home.findViewById(R.id.deleteSelected).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // With no conversations left, the list loses its adapter and the empty view shows.
        await(() -> list.getAdapter() == null);
        assertEquals(View.VISIBLE, home.findViewById(android.R.id.empty).getVisibility());
        // Entering selection mode again with nothing listed must not show the delete bar.
        shadowOf(main).clickMenuItem(R.id.clear); // no conversations: nothing to select
        assertEquals(View.GONE, home.findViewById(R.id.selectedMsgDeleteLayout).getVisibility());
    }

    @Test
    public void rowTappedAfterSelectionIsCancelledIsNotSelected() {
        MainActivity main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        ListView list = homeList(main);
        View home = AppRun.current(main).getView();
        assertTrue(shadowOf(main).clickMenuItem(R.id.clear));
        AppRun.idle(Duration.ofMillis(50));
        // Selection mode is entered and cancelled before the row is clicked.
        home.findViewById(R.id.cancelDelete).performClick();
        AppRun.idle(Duration.ofMillis(50));
        // A row clicked after cancelling must not be counted in a later selection.
        list.getChildAt(0).findViewById(R.id.rootView).performClick();

        assertTrue(shadowOf(main).clickMenuItem(R.id.clear)); // a new selection starts empty
        AppRun.idle(Duration.ofMillis(150));
        // The count reads 0, so the earlier click was not kept as a selection.
        assertEquals("0 selected", ((TextView) home.findViewById(R.id.msgSelectCount)).getText().toString());
    }
}

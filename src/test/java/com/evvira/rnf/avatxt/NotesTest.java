/*
 * Drives the notes screen, which lists the .txt files the word pad saves. Notes are always created
 * the way a user would create them, by typing in the word pad and pressing its add menu item, and
 * the list is then reopened from the drawer. Each row's adapter item is a Contact whose getEmail()
 * holds the file's path. The tests use that path to check the files on disk around sharing,
 * copying and deleting. Deletion is reached two ways, through the long-press sheet for one note
 * and through the clear item's multi-select mode, and both end in an AlertDialog.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.models.Contact;
import com.evvira.rnf.avatxt.fragments.WordPadFragment;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The notes screen over the word pad's saved .txt files. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Set afresh by start() for each test, after a fresh install that leaves no notes.
     */
    private MainActivity main;

    @Before
    public void start() {
        AppRun.freshInstall();
        main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
    }

    private void pick(int navId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        AppRun.idle(Duration.ZERO);
    }

    private void saveNote(String text) {
        pick(R.id.wordPad);
        ((EditText) main.findViewById(R.id.edtTxt)).setText(text);
        // Presses the word pad's options menu item as a toolbar tap would.
        shadowOf(main).clickMenuItem(R.id.add);
        AppRun.idle(Duration.ZERO);
    }

    private ListView notesList() {
        pick(R.id.notes);
        ListView list = (ListView) main.findViewById(R.id.contactListView);
        // Robolectric does no real layout, so the rows must be built here before getChildAt()
        // returns them.
        shadowOf(list).populateItems();
        return list;
    }

    /** The row showing the title, or -1. */
    private static int row(ListView list, String title) {
        // Reads the title view of each built row, so populateItems() must have run first; with no
        // match the loop falls through to -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    private static String path(ListView list, int row) {
        return ((Contact) list.getAdapter().getItem(row)).getEmail();
    }

    private View sheetButton(ListView list, int row, int id) {
        // Calls the long-click listener directly, with the row as both position and id; afterwards
        // the sheet is the newest dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        AppRun.idle(Duration.ZERO);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void listsTheSavedNotesAndOpensOneInTheWordPad() {
        saveNote("Shopping list\nmilk");
        saveNote("Second note");
        ListView list = notesList();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.nomemotxt).getVisibility());
        // A one-line note keeps its text as the title, with .txt added.
        assertTrue(row(list, "Second note.txt") >= 0);
        // A multi-line note's title is the start of its text without the line break: "Shopping
        // list\nmilk" is listed as "Shopping listmi.txt".
        int shopping = row(list, "Shopping listmi.txt");

        shadowOf(list).performItemClick(shopping);
        AppRun.idle(Duration.ZERO);
        assertTrue(AppRun.current(main) instanceof WordPadFragment);
        String shown = ((EditText) main.findViewById(R.id.edtTxt)).getText().toString();
        // Only the start of the text is compared, so text after the saved content does not fail
        // the test; the shown text becomes the failure message.
        assertTrue(shown, shown.startsWith("Shopping list\nmilk"));
    }

    @Test
    public void sharesAndCopiesANoteFromTheLongPressSheet() {
        saveNote("Call the plumber");
        ListView list = notesList();
        // The only note sits in row 0; its path is the file that the share and copy steps must
        // refer to.
        String file = path(list, 0);

        sheetButton(list, 0, R.id.share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        sheetButton(list, 0, R.id.copyText).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Call the plumber"));
        assertEquals("Note Copied", ShadowToast.getTextOfLatestToast());
        // Copying leaves the file in place.
        assertTrue(new File(file).exists());
    }

    @Test
    public void deletesTheSelectedNotesAfterConfirmation() {
        saveNote("First note");
        saveNote("Second note");
        ListView list = notesList();
        File first = new File(path(list, 0)), second = new File(path(list, 1));

        shadowOf(main).clickMenuItem(R.id.clear);
        AppRun.idle(Duration.ZERO);
        // The clear menu item switches the list into selection mode, whose bar shows the selected
        // count and the delete button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.selectedContactLayout).getVisibility());
        // The rows are built again after the menu action, so the clicks below reach the rows now
        // shown.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.rootView).performClick();
        list.getChildAt(1).findViewById(R.id.rootView).performClick();
        AppRun.idle(Duration.ofMillis(100)); // the count label refreshes every 100 ms
        assertEquals("2 selected", ((TextView) main.findViewById(R.id.contactSelectCount)).getText().toString());

        main.findViewById(R.id.deleteSelected).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(Duration.ZERO);
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertEquals("File deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) main.findViewById(R.id.contactListView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nomemotxt).getVisibility());
    }

    @Test
    public void emptyListCancelledDeleteAndSingleDelete() {
        ListView list = notesList();
        assertEquals(View.VISIBLE, main.findViewById(R.id.nomemotxt).getVisibility());
        shadowOf(main).clickMenuItem(R.id.clear);
        // With no notes, the clear item changes nothing visible: the selection bar stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.selectedContactLayout).getVisibility());

        saveNote("Keep me");
        saveNote("Drop me");
        // The list is reopened so it shows the two notes just saved.
        list = notesList();
        // Rows are found by title because the test does not assume any list order.
        int keep = row(list, "Keep me.txt"), drop = row(list, "Drop me.txt");
        File kept = new File(path(list, keep)), dropped = new File(path(list, drop));

        sheetButton(list, keep, R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle(Duration.ZERO);
        assertTrue(kept.exists());

        sheetButton(list, drop, R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(Duration.ZERO);
        assertFalse(dropped.exists());
        assertTrue(kept.exists());
        assertEquals(1, ((ListView) main.findViewById(R.id.contactListView)).getAdapter().getCount());
    }
}

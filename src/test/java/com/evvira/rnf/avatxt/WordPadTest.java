/*
 * Robolectric tests of the word pad: keeping a draft, saving it as a text file in the AvaTxt
 * folder, reopening it from the notes list, clearing it, and typing into it by voice. pick()
 * selects a drawer item and idles so the new fragment is shown before its edtTxt field is looked
 * up. After any navigation the field must be fetched again, because the screen then holds a new
 * view. Saved files are read straight from external storage through notes().
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.utils.AppSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The word pad. */
@RunWith(RobolectricTestRunner.class)
public class WordPadTest {

    private MainActivity main;

    @Before
    public void start() {
        AppRun.freshInstall();
        main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
    }

    private EditText pick(int navId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        AppRun.idle(Duration.ZERO);
        return (EditText) main.findViewById(R.id.edtTxt);
    }

    private static File[] notes() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "AvaTxt").listFiles();
        // listFiles gives null while the AvaTxt folder does not exist yet, so that case counts as
        // no notes.
        return files == null ? new File[0] : files;
    }

    @Test
    public void draftKeptSavedAsTxtOpenedAndClearedWithItsFile() throws Exception {
        EditText editor = pick(R.id.wordPad);
        editor.setText("Shopping list\nmilk");
        // Leaving for the notes screen and returning must keep the unsaved draft.
        pick(R.id.notes);
        editor = pick(R.id.wordPad);
        assertTrue(editor.getText().toString().startsWith("Shopping list\nmilk"));

        shadowOf(main).clickMenuItem(R.id.add);
        AppRun.idle(Duration.ZERO);
        File[] saved = notes();
        assertEquals(1, saved.length);
        String content = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        // Line breaks are saved as "<br />" and turned back into newlines when the note is opened
        // again.
        assertTrue(content, content.startsWith("Shopping list<br />milk"));
        // Saving also empties the editor.
        assertEquals("", editor.getText().toString());

        pick(R.id.notes);
        // The first row of the notes list opens the note just saved.
        shadowOf((ListView) main.findViewById(R.id.contactListView)).performItemClick(0); // openNote(path)
        AppRun.idle(Duration.ZERO);
        editor = (EditText) main.findViewById(R.id.edtTxt);
        assertTrue(editor.getText().toString(), editor.getText().toString().startsWith("Shopping list\nmilk"));

        shadowOf(main).clickMenuItem(R.id.clear);
        AppRun.idle(Duration.ZERO);
        // Clear deletes the file of the note that was opened, reports it in a toast and empties
        // the editor.
        assertFalse(saved[0].exists());
        assertEquals("Deleted previous opened file.", ShadowToast.getTextOfLatestToast());
        assertEquals("", editor.getText().toString());
    }

    @Test
    public void voiceTypesWordsAndTheBackIconRemovesTheLastWord() {
        EditText editor = pick(R.id.wordPad);
        AppRun.hear("ava type hello world");
        assertEquals("hello world", editor.getText().toString().trim());
        AppRun.hear("ava type again");
        // Words typed by voice are joined with spaces; whitespace is collapsed because the spacing
        // between the words is not fixed.
        assertEquals("hello world again", editor.getText().toString().trim().replaceAll("\\s+", " "));

        // The editor holds exactly one clickable icon, and clicking it removes the last typed
        // word.
        ClickableSpan[] icon = editor.getText().getSpans(0, editor.length(), ClickableSpan.class);
        assertEquals(1, icon.length);
        icon[0].onClick(editor);
        assertEquals("hello world", editor.getText().toString().trim());
    }

    @Test
    public void voiceReplacesOnlyTheLastPartialWordWithOrWithoutKeyboard() {
        EditText editor = pick(R.id.wordPad);
        editor.setText("cat ca");
        AppRun.hear("ava type cat");
        // The partial word "ca" at the end is replaced by "cat" instead of having a second word
        // appended.
        assertEquals("cat cat", editor.getText().toString().trim());
        // ENABLE_KEYBOARD true is the state that "ava disable keyboard" stores, and the
        // replacement must work the same way there.
        AppSettings.getInstance(AppRun.app()).getPreferences().edit()
                .putBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", true).commit();
        editor.setText("to tomato to");
        AppRun.hear("ava type tomato");
        // Only the last "to" is replaced and the first one stays, so "to tomato to" becomes "to
        // tomato tomato".
        assertEquals("to tomato tomato", editor.getText().toString().trim());
    }

    @Test
    public void blankTextSlashAndMissingPermission() {
        EditText editor = pick(R.id.wordPad);
        editor.setText("   ");
        shadowOf(main).clickMenuItem(R.id.add);
        // Text made only of spaces is neither saved nor cleared.
        assertEquals(0, notes().length);
        assertEquals("   ", editor.getText().toString());

        editor.setText("Meet 3/4 at noon");
        shadowOf(main).clickMenuItem(R.id.add);
        assertEquals(1, notes().length);
        // The slash is dropped from the file name, so "Meet 3/4 at noon" gives a name that starts
        // with "Meet 34 at noon".
        assertTrue(notes()[0].getName().startsWith("Meet 34 at noon"));

        shadowOf(AppRun.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.setText("Not written");
        shadowOf(main).clickMenuItem(R.id.add);
        // Without write permission nothing new is saved, and the permission is requested with
        // request code 1.
        assertEquals(1, notes().length);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
    }
}

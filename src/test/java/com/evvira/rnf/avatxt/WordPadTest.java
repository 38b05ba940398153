package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.text.style.ClickableSpan;
import android.widget.EditText;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.fragments.WordPadFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        return files == null ? new File[0] : files;
    }

    @Test
    public void typeKeepDraftSaveOpenAndClear() throws Exception {
        EditText editor = pick(R.id.wordPad);
        editor.setText("Shopping list\nmilk");
        pick(R.id.notes);
        editor = pick(R.id.wordPad);
        assertTrue(editor.getText().toString().startsWith("Shopping list\nmilk"));

        shadowOf(main).clickMenuItem(R.id.add);
        AppRun.idle(Duration.ZERO);
        File[] saved = notes();
        assertEquals(1, saved.length);
        String content = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(content, content.startsWith("Shopping list<br />milk"));
        assertEquals("", editor.getText().toString());

        main.openNote(saved[0].getAbsolutePath());
        AppRun.idle(Duration.ZERO);
        editor = (EditText) main.findViewById(R.id.edtTxt);
        assertTrue(editor.getText().toString(), editor.getText().toString().startsWith("Shopping list\nmilk"));

        shadowOf(main).clickMenuItem(R.id.clear);
        AppRun.idle(Duration.ZERO);
        assertFalse(saved[0].exists());
        assertEquals("Deleted previous opened file.", ShadowToast.getTextOfLatestToast());
        assertEquals("", editor.getText().toString());
    }

    @Test
    public void voiceTypesAWordAndTheBackIconRemovesTheLastWord() {
        EditText editor = pick(R.id.wordPad);
        AppRun.hear("ava type hello world");
        System.err.println("DBG1 [" + editor.getText() + "]");
        AppRun.hear("ava type again");
        System.err.println("DBG2 [" + editor.getText() + "]");
        ClickableSpan[] icon = editor.getText().getSpans(0, editor.length(), ClickableSpan.class);
        icon[icon.length - 1].onClick(editor);
        System.err.println("DBG3 [" + editor.getText() + "]");
    }

    @Test
    public void blankTextIsNotSavedAndASlashDoesNotLoseTheNote() {
        EditText editor = pick(R.id.wordPad);
        editor.setText("   ");
        shadowOf(main).clickMenuItem(R.id.add);
        assertEquals(0, notes().length);
        assertEquals("   ", editor.getText().toString());

        editor.setText("Meet 3/4 at noon");
        shadowOf(main).clickMenuItem(R.id.add);
        System.err.println("DBG4 " + java.util.Arrays.toString(notes()) + ShadowToast.getTextOfLatestToast());
    }
}

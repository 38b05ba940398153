/*
 * Tests the translator screen, which the setup reaches by starting from the splash and selecting
 * the translator drawer item. Speech goes in through AppRun.hear, and results are read off the
 * views. panel finds the two text panels by their position around the separator line, header reads
 * a language label, and choose opens a side's list and taps a language. listeningIn reads the
 * language of the last recognizer intent, and cloudVoice marks the latest TextToSpeech as
 * initialised so its queued text is spoken. A translation shows as the target locale tag in
 * brackets before the heard text, and after one side is heard, recognition switches to the other
 * side's language.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.fragments.TranslatorFragment;
import com.evvira.rnf.avatxt.fragments.WordPadFragment;
import com.evvira.rnf.avatxt.utils.AppSettings;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The translator. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {

    /**
     * Set in start before every test.
     */
    private MainActivity main;

    @Before
    public void start() {
        AppRun.freshInstall();
        main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.translator, 0);
        AppRun.idle(Duration.ZERO);
    }

    /** The text panel of a side: the one above the separator line is the default language's. */
    private String panel(boolean defaultSide) {
        ViewGroup root = (ViewGroup) main.findViewById(R.id.mainbg);
        // The default side's panel is the child just before the separator, and the other side's is
        // the last child of mainbg; with the separator at index 3, the default panel is child 2.
        int line = root.indexOfChild(main.findViewById(R.id.seperatorline));
        return ((TextView) root.getChildAt(defaultSide ? line - 1 : root.getChildCount() - 1)).getText().toString();
    }

    private String header(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Opens a side's list with its toggle and taps the language. */
    private void choose(int toggle, int listId, String language) {
        main.findViewById(toggle).performClick();
        ListView list = (ListView) main.findViewById(listId);
        // Linear search by item text; an AssertionError carrying the language name means it was
        // missing from the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (language.equals(list.getAdapter().getItem(i))) {
                // performItemClick goes through the list's item-click listener as a tap would, and
                // the idle lets the resulting work finish.
                shadowOf(list).performItemClick(i);
                AppRun.idle(Duration.ZERO);
                return;
            }
        }
        throw new AssertionError(language);
    }

    private static String listeningIn() {
        // Reads the latest recognizer's most recent intent, so it reflects the last time the
        // screen started listening.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }

    /** The cloud voice's engine reports ready, as Android does once it has bound; queued text is spoken. */
    private static ShadowTextToSpeech cloudVoice() {
        // Uses the most recently created TextToSpeech, so this must run after the screen has
        // created its voice.
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppRun.idle(Duration.ZERO);
        return voice;
    }

    @Test
    public void speechIsShownTranslatedSpokenAndTheSidesTakeTurns() {
        // Only the translated side is set, to Polish; the default side keeps English(US), which
        // gives the en-US seen later.
        choose(R.id.imageButton1, R.id.translatedlanguagelist, "Polish");
        AppRun.hear("good morning");
        assertEquals("good morning", panel(true));
        // Default-side speech is shown as heard and, on the other panel, tagged with the target
        // locale: "[pl-PL] good morning".
        assertEquals("[pl-PL] good morning", panel(false));
        ShadowTextToSpeech voice = cloudVoice();
        assertTrue(voice.getLastSpokenText(), voice.getLastSpokenText().endsWith("[pl-PL] good morning"));
        assertEquals(new Locale("pl", "PL"), voice.getCurrentLanguage());
        // Once the default side has been heard, the recognizer listens in Polish for the reply.
        assertEquals("pl-PL", listeningIn());

        // Polish speech lands on the translated panel, and its en-US translation appears on the
        // default panel.
        AppRun.hear("dzien dobry");
        assertEquals("dzien dobry", panel(false));
        assertEquals("[en-US] dzien dobry", panel(true));
        // An extra idle lets the speech queued for the second translation run before it is
        // checked.
        AppRun.idle(Duration.ZERO);
        assertTrue(voice.getLastSpokenText(), voice.getLastSpokenText().endsWith("[en-US] dzien dobry"));
        assertEquals("en-US", listeningIn());
    }

    @Test
    public void languageListsPutEnglishFirstAndEachPickSetsItsSide() {
        ListAdapter names = ((ListView) main.findViewById(R.id.defaultlanguagelist)).getAdapter();
        // Thirty languages, with English(US) at index 4 and Arabic at index 5; both lists are the
        // same length.
        assertEquals(30, names.getCount());
        assertEquals("English(Australia)", names.getItem(0));
        assertEquals("English(US)", names.getItem(4));
        assertEquals("Arabic", names.getItem(5));
        assertEquals(names.getCount(), ((ListView) main.findViewById(R.id.translatedlanguagelist)).getAdapter().getCount());

        // Something is heard before the pick, so the clearing of both panels shows in the check
        // below.
        AppRun.hear("bonjour");
        choose(R.id.imageButton2, R.id.defaultlanguagelist, "French(France)");
        assertEquals("French(France)", header(R.id.defaultlng));
        assertEquals("French(France)", AppSettings.getInstance(main).getLanguage());
        assertEquals(View.GONE, main.findViewById(R.id.defaultlanguagelayout).getVisibility());
        // The empty joined text means both panels were cleared by the pick.
        assertEquals("", panel(true) + panel(false));
        assertEquals("fr-FR", listeningIn());

        choose(R.id.imageButton1, R.id.translatedlanguagelist, "German");
        assertEquals("German", header(R.id.translatedlng));
        assertEquals("German", AppSettings.getInstance(main).getTranslationLanguage());
        assertEquals("fr-FR", listeningIn()); // the default side still speaks
        AppRun.hear("bonjour");
        // Default French and target German give the de-DE tag.
        assertEquals("[de-DE] bonjour", panel(false));
    }

    @Test
    public void commandsComeOnlyFromAnEnglishSideAndClearClosesTheTranslator() {
        // With the default side in French, "ava close translator" is not acted on as a command; it
        // is shown as heard and the screen stays.
        choose(R.id.imageButton2, R.id.defaultlanguagelist, "French(France)");
        AppRun.hear("ava close translator");
        assertTrue(AppRun.current(main) instanceof TranslatorFragment);
        assertEquals("ava close translator", panel(true));

        // The toolbar's clear item closes the translator, moves to WordPad and announces it
        // through main.speechOutput.
        shadowOf(main).clickMenuItem(R.id.clear);
        AppRun.idle(Duration.ZERO);
        assertTrue(AppRun.current(main) instanceof WordPadFragment);
        assertEquals("Translator closed", shadowOf(main.speechOutput).getLastSpokenText());
    }
}

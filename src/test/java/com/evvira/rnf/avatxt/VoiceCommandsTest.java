/*
 * Robolectric tests of the spoken commands that begin with "ava", fed through AppRun.hear to the
 * running MainActivity. say() clears the last text-to-speech output before each phrase, so its
 * result is exactly the app's spoken answer to that phrase, or null when the app stayed silent.
 * The tests then check the effect on the current fragment, the drawer's checked item, the
 * preferences stored under the PREF prefix, started intents, dialogs and toasts. Each test runs on
 * a fresh install started from the splash screen.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.fragments.AboutFragment;
import com.evvira.rnf.avatxt.fragments.ComposeFragment;
import com.evvira.rnf.avatxt.fragments.ContactFragment;
import com.evvira.rnf.avatxt.fragments.HomeFragment;
import com.evvira.rnf.avatxt.fragments.PrivacyFragment;
import com.evvira.rnf.avatxt.fragments.SettingsFragment;
import com.evvira.rnf.avatxt.fragments.TranslatorFragment;
import com.evvira.rnf.avatxt.fragments.WordPadFragment;
import com.evvira.rnf.avatxt.utils.AppSettings;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import store.StoreBilling;

/** "Ava" voice commands, heard by MainActivity's recognizer. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandsTest {

    /**
     * Prefix of every preference key the tests read; for example, PREF + "AUTO_PLAY" is the key
     * checked after "ava turn on autoplay".
     */
    private static final String PREF = "com.evvira.rnf.avatxt.";
    private MainActivity main;

    @Before
    public void start() {
        AppRun.freshInstall();
        main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
    }

    /** Hears the phrase and returns what the app answered aloud, or null. */
    private String say(String phrase) {
        // The shadow of the most recently created TextToSpeech is used, which is the one the
        // activity answers through.
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Clearing first keeps an earlier answer from being mistaken for this phrase's answer.
        voice.clearLastSpokenText();
        AppRun.hear(phrase);
        return voice.getLastSpokenText();
    }

    private SharedPreferences prefs() {
        return AppSettings.getInstance(main).getPreferences();
    }

    @Test
    public void navigatesToEachScreenAndClosesTheTranslator() {
        // Each row holds the name spoken after "ava navigate to", the fragment class it must open
        // and the drawer item that must become checked.
        Object[][] screens = {{"messages", HomeFragment.class, R.id.home}, {"contacts", ComposeFragment.class, R.id.contacts},
            {"wordpad", WordPadFragment.class, R.id.wordPad}, {"settings", SettingsFragment.class, R.id.settings},
            {"contact us", ContactFragment.class, R.id.contactus}, {"privacy policy", PrivacyFragment.class, R.id.privacy},
            {"about", AboutFragment.class, R.id.about}, {"translator", TranslatorFragment.class, R.id.translator}};
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        for (Object[] screen : screens) {
            String said = say("ava navigate to " + screen[0]);
            assertEquals(screen[1], AppRun.current(main).getClass());
            // The answer is "Opening " followed by the spoken name, for example "Opening contact
            // us".
            assertEquals(screen[0], said.substring("Opening ".length()));
            assertTrue(drawer.getMenu().findItem((Integer) screen[2]).isChecked());
        }

        // Closing the translator leaves the word pad as the current screen.
        assertEquals("Translator closed", say("ava close translator"));
        assertTrue(AppRun.current(main) instanceof WordPadFragment);
        assertNull(say("ava close translator")); // only while the translator shows
    }

    @Test
    public void navigatesToAScreenNamedInTwoWords() {
        // The two-word "word pad" reaches the same screen as "wordpad" and is echoed back in the
        // two-word form.
        assertEquals("Opening word pad", say("ava navigate to word pad"));
        assertTrue(AppRun.current(main) instanceof WordPadFragment);
    }

    @Test
    public void typesIntoTheScreenSearchesHomeAndSavesAMemo() {
        assertEquals("Searching for alice", say("ava search alice"));
        assertEquals("alice", ((TextView) main.findViewById(R.id.edtSearch)).getText().toString());
        // On the home screen "search" fills the search box, but "type" is not accepted and the
        // voice error is spoken.
        assertEquals(main.getString(R.string.voice_error), say("ava type hello"));

        say("ava navigate to contact us");
        say("ava type see you soon");
        // The typed text is trimmed because the field may hold extra spaces around the words.
        assertEquals("see you soon", ((TextView) main.findViewById(R.id.edtText)).getText().toString().trim());

        say("ava navigate to wordpad");
        assertNull(say("ava save memo")); // an empty pad saves nothing
        say("ava type buy milk");
        assertEquals("Saving memo", say("ava save memo"));
        // Memos are saved as files in the AvaTxt folder on external storage, each named from the
        // start of its text.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "AvaTxt").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("buy milk"));
    }

    @Test
    public void switchesKeyboardNotificationAutoPlayAndAva() {
        assertEquals("Keyboard off", say("ava disable keyboard"));
        // The stored flag is inverted: disabling the keyboard sets ENABLE_KEYBOARD to true, and
        // the word pad then takes no keyboard input (TYPE_NULL).
        assertTrue(prefs().getBoolean(PREF + "ENABLE_KEYBOARD", false));
        assertEquals("Keyboard has been disabled", ShadowToast.getTextOfLatestToast());
        say("ava navigate to wordpad");
        assertEquals(InputType.TYPE_NULL, ((EditText) main.findViewById(R.id.edtTxt)).getInputType());
        assertEquals("Keyboard on", say("ava enable keyboard"));
        assertFalse(prefs().getBoolean(PREF + "ENABLE_KEYBOARD", true));

        assertEquals("Notification on", say("ava turn on notification"));
        assertTrue(prefs().getBoolean(PREF + "NOTIFICATION", false));
        // Both "notification" and "notifications" are accepted, and so are both "autoplay" and
        // "auto-play".
        assertEquals("Notification off", say("ava turn off notifications"));
        assertFalse(prefs().getBoolean(PREF + "NOTIFICATION", true));
        assertEquals("Auto play on", say("ava turn on autoplay"));
        assertTrue(prefs().getBoolean(PREF + "AUTO_PLAY", false));
        assertEquals("Auto play off", say("ava turn off auto-play"));
        assertFalse(prefs().getBoolean(PREF + "AUTO_PLAY", true));

        assertEquals("Ava off", say("ava disable ava"));
        assertFalse(prefs().getBoolean(PREF + "AVA_ACTIVATE", true));
        // With AVA_ACTIVATE false the navigation goes unanswered and the word pad stays current.
        assertNull(say("ava navigate to settings")); // commands are ignored while Ava is off
        assertTrue(AppRun.current(main) instanceof WordPadFragment);
    }

    @Test
    public void whileAvaIsOffOnlyEnableAvaIsHeardAlsoAfterARestart() {
        say("ava disable ava");
        // The recognizer keeps listening while Ava is off, so "ava enable ava" can still be heard.
        assertTrue(main.listening);
        // Starting MainActivity again checks that the off state, read back from the stored
        // preference, survives a restart while a recognizer is still created.
        main = AppRun.startMain(new Intent());
        assertNotNull(main.speechRecognizer);
        assertNull(say("ava navigate to settings"));
        assertEquals("Ava on", say("ava enable ava"));
        assertTrue(prefs().getBoolean(PREF + "AVA_ACTIVATE", false));
        say("ava navigate to settings");
        assertTrue(AppRun.current(main) instanceof SettingsFragment);
    }

    @Test
    public void settingsChangedByVoiceOnTheSettingsScreenKeepTheNewValue() {
        say("ava navigate to settings");
        say("ava turn off notifications");
        say("ava disable keyboard");
        say("ava change language to english uk");
        // Idling lets the settings screen update its widgets before they are checked against the
        // stored values.
        AppRun.idle(Duration.ZERO);
        assertFalse(prefs().getBoolean(PREF + "NOTIFICATION", true));
        // Each change must show both in the preferences and on the settings widget on screen, so
        // the open screen must not bring back its old value.
        assertFalse(((Checkable) main.findViewById(R.id.notification)).isChecked());
        assertTrue(prefs().getBoolean(PREF + "ENABLE_KEYBOARD", false));
        assertTrue(((Checkable) main.findViewById(R.id.keyboard)).isChecked());
        assertEquals("English(UK)", AppSettings.getInstance(main).getLanguage());
        assertEquals("English(UK)", ((Spinner) main.findViewById(R.id.language)).getSelectedItem());
    }

    @Test
    public void darkThemeIsRefusedUnpaidAndAppliedOncePurchased() {
        // Dark theme needs the unlock_full_upgrade_speech_and_translator purchase; without it the
        // voice error is spoken and DARK_THEME stays false.
        assertEquals(main.getString(R.string.voice_error), say("ava turn on dark theme"));
        assertFalse(prefs().getBoolean(PREF + "DARK_THEME", false));

        StoreBilling.recordPurchase("unlock_full_upgrade_speech_and_translator");
        assertEquals(main.getString(R.string.voice_error), say("ava turn on dark")); // "theme" is needed
        assertEquals("Dark theme on", say("ava turn on dark theme"));
        assertTrue(prefs().getBoolean(PREF + "DARK_THEME", false));
        // Applying the theme recreates the activity, so the instance held in main is destroyed,
        // yet the later command is still answered.
        assertTrue(main.isDestroyed()); // recreated in the dark theme
        assertEquals("Dark theme off", say("ava turn off dark theme"));
        assertFalse(prefs().getBoolean(PREF + "DARK_THEME", true));
    }

    @Test
    public void changesTheLanguageAndTheTranslatorLanguage() {
        // A bare "french" selects French(Canada).
        assertEquals("Language changed to French(Canada)", say("ava change language to french"));
        assertEquals("French(Canada)", AppSettings.getInstance(main).getLanguage());
        assertEquals("Language changed to English(UK)", say("ava change language to english uk"));
        assertEquals("English(UK)", AppSettings.getInstance(main).getLanguage());

        // The translator's language is stored separately and leaves the app language unchanged.
        assertEquals("Language changed to Polish", say("ava change translator to polish"));
        assertEquals("Polish", AppSettings.getInstance(main).getTranslationLanguage());
        assertEquals("English(UK)", AppSettings.getInstance(main).getLanguage());

        // The expected answer has two spaces before "is not available", and the language stays
        // English(UK).
        assertEquals("Sorry, Klingon  is not available", say("ava change language to klingon"));
        assertEquals("English(UK)", AppSettings.getInstance(main).getLanguage());
    }

    @Test
    public void callsAContactOrOffersTheChoiceOfItsNumbers() {
        assertEquals("Calling Alice Smith", say("ava call Alice Smith"));
        // Without CALL_PHONE the name is still spoken, but no call intent is started.
        assertNull(shadowOf(main).getNextStartedActivity()); // CALL_PHONE not granted

        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        say("ava call Alice Smith");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Alice has one number, so the call goes straight to it as a tel: URI.
        assertEquals(Uri.parse("tel:+15550001"), call.getData());

        assertEquals("Calling Bob Jones", say("ava call Bob Jones"));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView numbers = choice.getListView();
        assertEquals(2, numbers.getAdapter().getCount());
        // Bob has two numbers, so a choice dialog opens; the test finds the home number's row
        // instead of assuming the adapter's order.
        int home = "+15550003".equals(numbers.getAdapter().getItem(0)) ? 0 : 1;
        shadowOf(numbers).performItemClick(home);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(Duration.ZERO);
        assertEquals(Uri.parse("tel:+15550003"), shadowOf(main).getNextStartedActivity().getData());

        // A name that matches no contact is answered with "Number is wrong" and starts nothing.
        assertEquals("Number is wrong", say("ava call Nobody"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unknownCommandsSpeakTheVoiceErrorAndOtherSpeechIsIgnored() {
        String error = main.getString(R.string.voice_error);
        assertEquals(error, say("ava dance"));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(error, say("ava navigate to nowhere"));
        // Navigation needs both "to" and a known screen name; each failure leaves HomeFragment
        // current.
        assertEquals(error, say("ava navigate settings"));
        assertTrue(AppRun.current(main) instanceof HomeFragment);
        // Speech that does not start with "ava" gets no answer at all.
        assertNull(say("hello there"));
    }
}

/*
 * Robolectric tests that drive the settings screen through the navigation drawer of a MainActivity
 * started from the splash, then check both what the screen shows and what is stored in the app's
 * SharedPreferences. Each test begins with AppRun.freshInstall and calls openSettings once, which
 * sets the shared main field. Later, open switches drawer items on that same activity, so open
 * must never run before main is set. Preference keys are read as PREFIX plus a key name, so the
 * assertions see the same stored values the settings code writes. The dark-theme test follows the
 * activity across a recreation by watching lifecycle callbacks.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.Checkable;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.fragments.HomeFragment;
import com.evvira.rnf.avatxt.fragments.SettingsFragment;
import com.evvira.rnf.avatxt.utils.AppSettings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Every preference key checked in this file is this prefix followed by a name such as
     * NOTIFICATION, giving "com.evvira.rnf.avatxt.NOTIFICATION".
     */
    private static final String PREFIX = "com.evvira.rnf.avatxt.";
    /**
     * Set by openSettings and replaced in the dark-theme test when the screen is recreated; open
     * reads it, so it must already hold the live activity.
     */
    private MainActivity main;

    @Before
    public void install() {
        AppRun.freshInstall();
    }

    /**
     * Starts the app from the splash with a launcher intent, then selects the settings drawer item
     * and returns that fragment's root view.
     */
    private View openSettings() {
        main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        return open(R.id.settings);
    }

    /**
     * Fires the drawer menu item as a tap would, runs queued main-looper work without moving the
     * clock, and returns the view of the fragment AppRun.current reports for main.
     */
    private View open(int drawerItem) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(drawerItem, 0);
        // Without this idle the fragment switch may not be applied yet, and getView would come
        // from the previous screen.
        AppRun.idle(Duration.ZERO);
        return AppRun.current(main).getView();
    }

    /**
     * Reads the preferences object AppSettings hands out, so values written here are the ones the
     * screens read.
     */
    private SharedPreferences prefs() {
        return AppSettings.getInstance(AppRun.app()).getPreferences();
    }

    @Test
    public void spinnersAndSwitchesShowAndStoreTheChoices() {
        // Seeds a translation language and a false NOTIFICATION before the screen opens, so the
        // initial spinner and switch states show they come from stored settings.
        AppSettings.getInstance(AppRun.app()).setTranslationLanguage("German");
        prefs().edit().putBoolean(PREFIX + "NOTIFICATION", false).commit();
        View view = openSettings();
        assertTrue(AppRun.current(main) instanceof SettingsFragment);

        AppCompatSpinner language = (AppCompatSpinner) view.findViewById(R.id.language);
        AppCompatSpinner trLanguage = (AppCompatSpinner) view.findViewById(R.id.trlanguage);
        assertEquals("English(Australia)", language.getAdapter().getItem(0));
        assertEquals("Arabic", language.getAdapter().getItem(5));
        // No display language was seeded, so English(US) is the value shown when none is stored.
        assertEquals("English(US)", language.getSelectedItem());
        assertEquals("German", trLanguage.getSelectedItem());

        // Index 5 is Arabic in the display list and index 1 is English(Canada) in the translation
        // list; idling lets the selection listeners store those names through AppSettings.
        language.setSelection(5);
        trLanguage.setSelection(1);
        AppRun.idle(Duration.ZERO);
        assertEquals("Arabic", AppSettings.getInstance(AppRun.app()).getLanguage());
        assertEquals("English(Canada)", AppSettings.getInstance(AppRun.app()).getTranslationLanguage());

        // Parallel arrays of switch id, preference key and starting value; NOTIFICATION starts
        // false because it was seeded above.
        int[] switches = {R.id.notification, R.id.autoPlay, R.id.keyboard};
        String[] keys = {"NOTIFICATION", "AUTO_PLAY", "ENABLE_KEYBOARD"};
        boolean[] was = {false, true, false};
        for (int i = 0; i < switches.length; i++) {
            view.findViewById(switches[i]).performClick();
            // Each click must flip the stored value, and the old value is used as the default: for
            // AUTO_PLAY, which starts true, a key that was never written reads true and fails.
            assertEquals(keys[i], !was[i], prefs().getBoolean(PREFIX + keys[i], was[i]));
        }
        // checked, the keyboard stays closed (ContactHelper.configureInput), as the label says
        assertEquals("Hide keyboard", ((TextView) view.findViewById(R.id.keyboard)).getText().toString());
    }

    @Test
    public void darkThemeSwitchRecreatesTheScreensInDarkColours() {
        // A one-element array lets the anonymous callback record the most recently created
        // activity; after the theme click it holds the recreated MainActivity.
        final Activity[] created = new Activity[1];
        // Registered before the app starts, so it also sees the splash and the first MainActivity,
        // but only the last creation is read.
        AppRun.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created[0] = a; }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        View light = openSettings();
        // The light layout's background is not a plain ColorDrawable while the dark one is, which
        // is how this test tells the themes apart.
        assertFalse(light.getBackground() instanceof ColorDrawable);
        MainActivity before = main;

        // Clicking the switch stores DARK_THEME and recreates the activity; the idle lets the new
        // MainActivity be created.
        light.findViewById(R.id.theme).performClick();
        AppRun.idle(Duration.ZERO);
        assertTrue(prefs().getBoolean(PREFIX + "DARK_THEME", false));
        // main must move to the new instance, or AppRun.current would look at the activity that
        // was replaced.
        main = (MainActivity) created[0];
        assertNotSame(before, main);
        View dark = AppRun.current(main).getView();
        // Expected colours are parsed from string resources, so the check follows the resources
        // rather than fixed numbers.
        assertEquals(Color.parseColor(main.getString(R.string.bg_dark_theme)), ((ColorDrawable) dark.getBackground()).getColor());
        assertEquals(Color.parseColor(main.getString(R.string.dark_theme_darkest_shade)),
                ((ColorDrawable) dark.findViewById(R.id.changeLanguageCardView).getBackground()).getColor());
        assertEquals(Color.parseColor(main.getString(R.string.dark_theme_regular_text)),
                ((TextView) dark.findViewById(R.id.tvUpgrade)).getCurrentTextColor());
        // The switch is checked again after recreation, so its state is read back from the stored
        // preference.
        assertTrue(((Checkable) dark.findViewById(R.id.theme)).isChecked());

        // Turning the switch off stores false and recreates once more; created[0] again holds the
        // newest activity.
        dark.findViewById(R.id.theme).performClick();
        AppRun.idle(Duration.ZERO);
        assertFalse(prefs().getBoolean(PREFIX + "DARK_THEME", true));
        assertFalse(AppRun.current((MainActivity) created[0]).getView().getBackground() instanceof ColorDrawable);
    }

    @Test
    public void voiceCommandCardShowsOnlyWhenBoughtAndTurnsAvaOff() {
        View view = openSettings();
        // With nothing bought, the voice-command card is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.avaActivateCardView).getVisibility());

        // After the purchase is recorded, leaving settings and reopening it gives a newly built
        // view that reflects it.
        StoreBilling.recordPurchase("activate_ava_voice_command_everything.");
        open(R.id.home);
        view = open(R.id.settings);
        assertEquals(View.VISIBLE, view.findViewById(R.id.avaActivateCardView).getVisibility());
        // The first click stores AVA_ACTIVATE as false and turns voice commands off, while
        // listening stays on.
        view.findViewById(R.id.avaActivate).performClick();
        assertFalse(prefs().getBoolean(PREFIX + "AVA_ACTIVATE", true));
        assertFalse(main.voiceCommandsEnabled);
        assertTrue(main.listening); // for "ava enable ava"
        // A second click stores true and brings voice commands back, with listening still on.
        view.findViewById(R.id.avaActivate).performClick();
        assertTrue(prefs().getBoolean(PREFIX + "AVA_ACTIVATE", false));
        assertTrue(main.voiceCommandsEnabled && main.listening);
    }

    @Test
    public void scrollPositionComesBackAfterAPause() {
        ScrollView scroll = (ScrollView) openSettings().findViewById(R.id.settingsParentLayout);
        // The view scrolls to 40, then the test leaves for home; the view found after reopening
        // must come back at 40.
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        // Checks that the switch really reached HomeFragment, so the settings screen was left
        // before it is reopened.
        assertTrue(open(R.id.home) != null && AppRun.current(main) instanceof HomeFragment);

        scroll = (ScrollView) open(R.id.settings).findViewById(R.id.settingsParentLayout);
        assertEquals(40, scroll.getScrollY());
    }
}

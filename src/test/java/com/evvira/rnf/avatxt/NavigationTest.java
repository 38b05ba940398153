/*
 * Starts MainActivity directly, without the splash, and fires every drawer item in turn. After
 * each item it checks that the fragment AppRun.current reports has the matching class and is
 * resumed. items and screens are parallel arrays: the item at index i must open the screen at the
 * same index, so an entry added to one array needs its partner at the same place in the other.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.fragments.AboutFragment;
import com.evvira.rnf.avatxt.fragments.ComposeFragment;
import com.evvira.rnf.avatxt.fragments.ContactFragment;
import com.evvira.rnf.avatxt.fragments.EditorFragment;
import com.evvira.rnf.avatxt.fragments.HomeFragment;
import com.evvira.rnf.avatxt.fragments.PrivacyFragment;
import com.evvira.rnf.avatxt.fragments.SettingsFragment;
import com.evvira.rnf.avatxt.fragments.TranslatorFragment;
import com.evvira.rnf.avatxt.fragments.WordPadFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void eachDrawerItemOpensItsScreen() {
        AppRun.freshInstall();
        MainActivity main = AppRun.startMain(new Intent());
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        int[] items = {R.id.contacts, R.id.wordPad, R.id.notes, R.id.translator, R.id.settings,
                R.id.contactus, R.id.privacy, R.id.about, R.id.home};
        Class<?>[] screens = {ComposeFragment.class, WordPadFragment.class, EditorFragment.class,
                TranslatorFragment.class, SettingsFragment.class, ContactFragment.class,
                PrivacyFragment.class, AboutFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            // Half a second, not zero, so that main-thread work posted with a short delay also
            // runs before the check.
            AppRun.idle(Duration.ofMillis(500));
            assertEquals(screens[i], AppRun.current(main).getClass());
            // The fragment must be resumed as well as current, so one that was swapped in but not
            // yet brought forward fails.
            assertTrue(AppRun.current(main).isResumed());
        }
    }
}

/*
 * Tests the splash's permission sequence and its theme setup. answer starts the splash, lets three
 * seconds pass, and then answers each permission request in turn, recording the names, until no
 * new request appears. nextStarted skips the permission dialog launches to find the activity that
 * was really started next. Together they check three things: all seven permissions are asked in
 * ORDER before MainActivity opens; a denial at any step finishes the splash with nothing started;
 * and whether a stored DARK_THEME survives depends on GOLD_EDITION.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.activities.SplashActivity;
import com.evvira.rnf.avatxt.fragments.HomeFragment;
import com.evvira.rnf.avatxt.utils.AppSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The order the splash must ask in, one permission per request; the tests compare the recorded
     * names against this list or its prefixes.
     */
    private static final List<String> ORDER = Arrays.asList(Manifest.permission.READ_SMS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECORD_AUDIO);

    @Before
    public void install() {
        AppRun.freshInstall();
    }

    /** Starts the splash and answers its requests: the first `grants` granted, the next one denied. */
    private SplashActivity answer(int grants, List<String> asked) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Moves the clock three seconds so delayed splash work up to that point has run before the
        // first request is read.
        AppRun.idle(Duration.ofSeconds(3));
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest last = null;
        // Compares by identity: the loop ends when the latest request is the one already answered,
        // meaning the last answer produced no new request.
        while (shadow.getLastRequestedPermission() != last) {
            last = shadow.getLastRequestedPermission();
            // Only the first name of each request is recorded, since each request is expected to
            // ask for a single permission.
            asked.add(last.requestedPermissions[0]);
            // With grants = 2, requests one and two are granted and request three is denied; with
            // grants = ORDER.size() every request is granted.
            boolean grant = asked.size() <= grants;
            if (grant) {
                // Granting at the application level as well keeps later permission checks in line
                // with the result passed to the splash.
                shadowOf(AppRun.app()).grantPermissions(last.requestedPermissions);
            }
            splash.onRequestPermissionsResult(last.requestCode, last.requestedPermissions,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            // Lets the splash react to the answer, whether by a new request, finishing or starting
            // an activity, before the loop looks again.
            AppRun.idle(Duration.ZERO);
        }
        return splash;
    }

    /** The next activity started other than the permission dialogs. */
    private static Intent nextStarted() {
        Intent next;
        // Permission requests show up as started activities with ACTION_REQUEST_PERMISSIONS; these
        // are drained, and null means nothing else was started.
        do {
            next = shadowOf(AppRun.app()).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    @Test
    public void splashAsksEachPermissionInOrderThenOpensHome() {
        List<String> asked = new ArrayList<>();
        SplashActivity splash = answer(ORDER.size(), asked);
        assertEquals(ORDER, asked);
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Starts MainActivity from the captured intent, since the splash only recorded the start.
        MainActivity main = AppRun.startMain(next);
        assertTrue(AppRun.current(main) instanceof HomeFragment);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.screen_home), toolbar.getTitle().toString());
    }

    @Test
    public void eachDeniedPermissionClosesTheSplash() {
        // denied is the index of the refused request: when it is 0, READ_SMS is refused and is the
        // only permission asked.
        for (int denied = 0; denied < ORDER.size(); denied++) {
            // Resets the app's permissions each round, because earlier rounds granted some of
            // them.
            shadowOf(AppRun.app()).denyPermissions(ORDER.toArray(new String[0]));
            List<String> asked = new ArrayList<>();
            SplashActivity splash = answer(denied, asked);
            assertEquals(ORDER.subList(0, denied + 1), asked);
            assertTrue(ORDER.get(denied), splash.isFinishing());
            assertNull(nextStarted());
        }
    }

    @Test
    public void splashSetsTheDarkThemeFromTheGoldEdition() {
        SharedPreferences prefs = AppSettings.getInstance(AppRun.app()).getPreferences();
        // Without GOLD_EDITION the splash switches a stored dark theme off, and once GOLD_EDITION
        // is stored it switches the theme on; each getBoolean default is the opposite of the
        // expected value, so a missing key fails.
        prefs.edit().putBoolean("com.evvira.rnf.avatxt.DARK_THEME", true).commit();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals(false, prefs.getBoolean("com.evvira.rnf.avatxt.DARK_THEME", true));

        prefs.edit().putBoolean("com.evvira.rnf.avatxt.GOLD_EDITION", true).commit();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals(true, prefs.getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false));
    }
}

/*
 * Exercises the contact, about, privacy and tutorial screens of MainActivity through its
 * navigation drawer, and each test starts from a fresh install and the splash hand-over. open()
 * fires a drawer item and returns the root view of whatever fragment AppRun.current then reports.
 * send() fills in and submits the contact form, and tutorial() reaches the tutorial through the
 * settings screen's card. The contact tests check the mail intent, the blank-message error and the
 * toast shown when no mail app resolves. The other tests compare the shown texts and the
 * dark-theme colours with string resources.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.fragments.AboutFragment;
import com.evvira.rnf.avatxt.fragments.ContactFragment;
import com.evvira.rnf.avatxt.fragments.PrivacyFragment;
import com.evvira.rnf.avatxt.fragments.TutorialFragment;
import com.evvira.rnf.avatxt.utils.AppSettings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Rebuilt before every test, so drawer state and screens never carry over from one test to the
     * next.
     */
    private MainActivity main;

    @Before
    public void install() {
        AppRun.freshInstall();
        // The splash is expected to hand over to MainActivity; if it returns any other activity,
        // the cast throws a ClassCastException.
        main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
    }

    private View open(int drawerItem) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Runs the drawer item's action as a tap would, without opening the drawer.
        nav.getMenu().performIdentifierAction(drawerItem, 0);
        // Runs the queued main-thread work so that the fragment swap has happened before current()
        // is read.
        AppRun.idle(Duration.ZERO);
        return AppRun.current(main).getView();
    }

    private View send(View contact, String message) {
        ((EditText) contact.findViewById(R.id.edtText)).setText(message);
        // Idles after the click, so any error, toast or started activity it causes is visible to
        // the caller; the same view is returned for further lookups.
        contact.findViewById(R.id.send).performClick();
        AppRun.idle(Duration.ZERO);
        return contact;
    }

    @Test
    public void contactUsSendsTheMessageByEmailToSupport() {
        // Registering a resolver for a mailto SENDTO intent makes the package manager report an
        // email app; without it the app shows a toast instead, as the next test shows.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(AppRun.app().getPackageManager()).addResolveInfoForIntent(email, mailApp);

        View contact = open(R.id.contactus);
        assertTrue(AppRun.current(main) instanceof ContactFragment);
        send(contact, "Love the app");
        Intent sent = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:", sent.getDataString());
        assertArrayEquals(new String[]{main.getString(R.string.contact_support_email)},
                sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Love the app", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactUsRefusesABlankMessageAndToastsWithoutAnEmailApp() {
        View contact = open(R.id.contactus);
        // Taken before sending, so the later check proves that the blank message added no toast.
        int toasts = ShadowToast.shownToastCount();
        // Whitespace alone counts as blank: it sets the layout's error instead of sending.
        send(contact, "   ");
        TextInputLayout layout = (TextInputLayout) contact.findViewById(R.id.til);
        assertEquals("Please enter your views!", String.valueOf(layout.getError()));
        assertEquals(toasts, ShadowToast.shownToastCount());
        ((EditText) contact.findViewById(R.id.edtText)).append("Hi");
        assertNull(layout.getError());

        // No mail resolver is registered in this test, so the send ends in the toast and starts no
        // activity.
        send(contact, "Hello");
        assertEquals("There is no email client available on your device.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View tutorial() {
        // The tutorial has no drawer item; it opens from the settings screen's tutorial card.
        open(R.id.settings).findViewById(R.id.tutorialCardView).performClick();
        AppRun.idle(Duration.ZERO);
        return AppRun.current(main).getView();
    }

    @Test
    public void aboutPrivacyAndTutorialShowTheirTexts() {
        assertEquals(string(R.string.about_text), text(open(R.id.about), R.id.tvAboutUs));
        assertTrue(AppRun.current(main) instanceof AboutFragment);
        assertEquals(string(R.string.privacy_text), text(open(R.id.privacy), R.id.tvPrivacy));
        assertTrue(AppRun.current(main) instanceof PrivacyFragment);
        View tutorial = tutorial();
        assertTrue(AppRun.current(main) instanceof TutorialFragment);
        assertEquals(string(R.string.tutorial_main), text(tutorial, R.id.tvMainHeader));
        assertEquals(string(R.string.tutorial_navigate), text(tutorial, R.id.tvNavigate));
    }

    private String string(int id) {
        return main.getString(id);
    }

    private void assertColours(View screen, int textView) {
        // Throws a ClassCastException unless the screen's background is a plain ColorDrawable;
        // both expected colours are hex strings held as string resources.
        assertEquals(Color.parseColor(string(R.string.bg_dark_theme)), ((ColorDrawable) screen.getBackground()).getColor());
        assertEquals(Color.parseColor(string(R.string.dark_theme_regular_text)),
                ((TextView) screen.findViewById(textView)).getCurrentTextColor());
    }

    @Test
    public void aboutPrivacyAndTutorialTakeTheDarkColours() {
        // commit() writes synchronously, so the screens opened next already read the dark theme.
        AppSettings.getInstance(AppRun.app()).getPreferences().edit()
                .putBoolean("com.evvira.rnf.avatxt.DARK_THEME", true).commit();
        assertColours(open(R.id.about).findViewById(R.id.parentView), R.id.tvAboutUs);
        assertColours(open(R.id.privacy).findViewById(R.id.aboutUsParentLayout), R.id.tvPrivacy);
        View tutorial = tutorial();
        // The tutorial is checked on its root view, and its search card must take the darkest
        // shade instead of the regular background.
        assertColours(tutorial, R.id.tvStopListening);
        assertEquals(Color.parseColor(string(R.string.dark_theme_darkest_shade)),
                ((ColorDrawable) tutorial.findViewById(R.id.searchCardView).getBackground()).getColor());
    }
}

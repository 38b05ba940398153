/*
 * Robolectric tests of the upgrade screen and of how the app's layout changes once a purchase is
 * recorded. Each test starts from a fresh install launched through the splash screen. open()
 * drives the navigation drawer to settings and, when asked, taps the upgrade card, then reads
 * whichever fragment AppRun reports as current. The first test lists the store's products and buys
 * one, which the store answers as not completed. The second records a purchase before opening any
 * screen and checks that the margins kept for ads drop to zero.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.fragments.UpgradeFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import store.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private MainActivity main;

    @Before
    public void install() {
        // The fresh install runs before the splash start so each test begins from the same empty
        // state.
        AppRun.freshInstall();
        main = (MainActivity) AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
    }

    /** Opens settings from the drawer; with upgrade, taps its upgrade card. */
    private View open(boolean upgrade) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.home, 0);
        nav.getMenu().performIdentifierAction(R.id.settings, 0);
        // Idling with a zero duration runs the pending fragment transaction, so current() returns
        // the newly opened screen and not the previous one.
        AppRun.idle(Duration.ZERO);
        View settings = AppRun.current(main).getView();
        if (!upgrade) {
            return settings;
        }
        settings.findViewById(R.id.upgradeCardView).performClick();
        AppRun.idle(Duration.ZERO);
        return AppRun.current(main).getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void productsAreListedAndBuyingAsksTheStoreWhichAnswersUnpaid() {
        ListView list = (ListView) open(true).findViewById(R.id.listView);
        assertTrue(AppRun.current(main) instanceof UpgradeFragment);
        assertEquals(3, list.getChildCount());
        View ads = list.getChildAt(0);
        // In each product row the price sits in tvName, the currency in tvDescription and the
        // product title on the buy button.
        assertEquals("$2.99", text(ads, R.id.tvName));
        assertEquals("USD", text(ads, R.id.tvDescription));
        assertEquals("In-app product closed_ads", text(ads, R.id.buy));
        View ava = list.getChildAt(2);
        assertEquals("$0.99", text(ava, R.id.tvName));
        assertEquals("In-app product activate_ava_voice_command_everything./month", text(ava, R.id.buy));

        ads.findViewById(R.id.buy).performClick();
        AppRun.idle(Duration.ZERO);
        // The store answers the purchase as not completed, so a toast reports it and closed_ads
        // stays unpurchased.
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isPurchased("closed_ads"));
        View card = open(false).findViewById(R.id.upgradeCardView);
        // While closed_ads is not owned, the upgrade card keeps a bottom margin above zero; the
        // next test checks that it becomes 0 once the purchase is owned.
        assertTrue(((ViewGroup.MarginLayoutParams) card.getLayoutParams()).bottomMargin > 0);
    }

    private static int margin(View view, boolean top) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return top ? params.topMargin : params.bottomMargin;
    }

    @Test
    public void aRecordedClosedAdsPurchaseDropsTheMarginsKeptForAds() {
        // The purchase is recorded before any screen opens, so the settings, tutorial and contact
        // screens are all laid out as owned.
        StoreBilling.recordPurchase("closed_ads");
        View settings = open(false);
        assertEquals(0, margin(settings.findViewById(R.id.upgradeCardView), false));

        settings.findViewById(R.id.tutorialCardView).performClick();
        AppRun.idle(Duration.ZERO);
        assertEquals(0, margin(AppRun.current(main).getView().findViewById(R.id.tvStopListening), true));

        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.contactus, 0);
        AppRun.idle(Duration.ZERO);
        assertEquals(0, margin(AppRun.current(main).getView().findViewById(R.id.send), true));
    }
}

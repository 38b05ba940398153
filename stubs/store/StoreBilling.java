/*
 * Keeps purchased product ids in one static set shared by all calls; purchase never adds to it, so
 * only recordPurchase makes isPurchased true, until reset clears the set.
 */
package store;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's in-app billing service, which no machine here can reach. It lists
 * the products the app asks for, answers every purchase as unpaid, and holds no purchase unless a
 * test records one itself through recordPurchase.
 */
public final class StoreBilling {

    private static final Set<String> purchased = new HashSet<>();

    private StoreBilling() {
    }

    /**
     * The store's listing of one product: price, currency, billing period (ISO 8601, or null for a
     * one-time product) and description.
     */
    public static String[] getListing(String productId) {
        boolean subscription = productId.startsWith("activate_");
        return new String[]{subscription ? "$0.99" : "$2.99", "USD", subscription ? "P1M" : null,
                "In-app product " + productId};
    }

    public static synchronized boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    /**
     * Asks the store to buy the product. The stand-in never takes a payment, so the answer is
     * always unpaid and nothing is recorded.
     */
    public static boolean purchase(Activity activity, String productId) {
        return false;
    }

    /** For tests only: records a purchase as if the store had confirmed it. */
    public static synchronized void recordPurchase(String productId) {
        purchased.add(productId);
    }

    /** For tests only: forgets every recorded purchase. */
    public static synchronized void reset() {
        purchased.clear();
    }
}

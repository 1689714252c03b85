/*
 * Static helpers for store links. The configured store name decides which store the app targets. A
 * Play sublink yields its package name, which can fill the other store's link template.
 * openMarketLink tries the store URI, then the web URI, then shows a toast. The store name is read
 * from the application context on every call, so nothing is cached.
 */
package com.syribex.ben.atik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. The store is a setting of the app, R.string.market_store in values/market.xml:
 * "google" (Google Play, the default), "amazon" or "other" (R.string.market_other_store_link).
 */
public final class MarketUtils {

    private MarketUtils() {
    }

    public static boolean isAmazonStore() {
        return "amazon".equals(getStore());
    }

    public static boolean isOtherStore() {
        String store = getStore();
        // Any value other than "google" or "amazon", including an empty one, counts as the other
        // store.
        return !"google".equals(store) && !"amazon".equals(store);
    }

    private static String getStore() {
        return AndromoApplication.getAppContext().getString(R.string.market_store);
    }

    /**
     * The value of the id parameter of a Play sublink such as "details?id=com.example.app", ""
     * when it has none.
     */
    public static String extractPackageName(String page) {
        // The scheme is added only so Uri can parse the query: "details?id=com.example.app" yields
        // "com.example.app".
        String pkg = Uri.parse("market://" + page).getQueryParameter("id");
        return pkg != null ? pkg : "";
    }

    /**
     * The other store's link for the sublink's package: R.string.market_other_store_link with the
     * package name for %1$s, "" when the link or the package name is not set.
     */
    public static String getStoreLink(Context context, String page) {
        String link = context.getString(R.string.market_other_store_link);
        String pkg = extractPackageName(page);
        if (link.length() == 0 || pkg.length() == 0) {
            return "";
        }
        // The package name fills %1$s, so a template ending in "/%1$s" ends in "/com.example.app".
        return String.format(link, pkg);
    }

    /**
     * Opens marketUri in the store app; when no app handles it, opens webUri, and when nothing
     * handles that either, shows a toast.
     */
    public static void openMarketLink(Context context, String marketUri, String webUri) {
        try {
            context.startActivity(viewIntent(context, marketUri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, webUri));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK,
        // otherwise startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}

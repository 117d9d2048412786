/*
 * Decides which store a link targets, turns a sublink into that store's form, and opens it through
 * a view intent. The flags are plain static fields read through the getters, so setting them
 * changes every later choice. toAmazonPath and getAlternateStoreLink only rewrite strings, and
 * openUri tries its two targets in order.
 */
package com.solvivel.marathigane;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: which store this build is for, the store's form of a sublink, and opening a link.
 */
final class MarketLinkHelper {
    /** Build flags: this build is for Google Play, so both are off. */
    static boolean amazonBuild = false;
    static boolean alternateStoreBuild = false;

    private MarketLinkHelper() {
    }

    static boolean isAmazonBuild() {
        return amazonBuild;
    }

    static boolean isAlternateStoreBuild() {
        return alternateStoreBuild;
    }

    /**
     * "details?id=PKG" becomes "android?p=PKG" and "search?q=TERMS" becomes "android?s=TERMS";
     * any other sublink has no Amazon form and gives "".
     */
    static String toAmazonPath(String sublink) {
        if (sublink.startsWith("details?id=")) {
            return "android?p=" + sublink.substring("details?id=".length());
        } else if (sublink.startsWith("search?q=")) {
            return "android?s=" + sublink.substring("search?q=".length());
        }
        return "";
    }

    /** The alternate store's page for an app's "details?id=PKG" sublink, else null. */
    static String getAlternateStoreLink(Context context, String sublink) {
        // Unlike toAmazonPath, an unmatched sublink gives null rather than an empty string, so
        // callers must check for null.
        if (sublink.startsWith("details?id=")) {
            return "samsungapps://ProductDetail/" + sublink.substring("details?id=".length());
        }
        return null;
    }

    /** Views uri, or fallbackUrl where nothing handles uri; a toast says when neither opens. */
    static void openUri(Context context, String uri, String fallbackUrl) {
        // The fallback is tried only when the first view fails, since && stops at the first true.
        if (!view(context, uri) && !view(context, fallbackUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity, such as the Application or
        // a service, needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

package com.solvivel.marathigane;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1607366951_f1d8ab7ed9 {
    public Googleplay_1607366951_f1d8ab7ed9() {
    }

    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1607366951_f1d8ab7ed9_sublink);
        if (MarketLinkHelper.isAmazonBuild()) {
            String amz = MarketLinkHelper.toAmazonPath(sublink);
            // An empty Amazon path shows a toast and logs nothing.
            if (amz.length() > 0) {
                String market = "amzn://apps/" + amz;
                MarketLinkHelper.openUri(context, market, "http://www.amazon.com/gp/mas/dl/" + amz);
                EventTracker.trackEvent("Market", market, null);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinkHelper.isAlternateStoreBuild()) {
            String link = MarketLinkHelper.getAlternateStoreLink(context, sublink);
            // A null or empty alternate-store link does nothing, with no message.
            if (link != null && !link.equals("")) {
                MarketLinkHelper.openUri(context, link, link);
                EventTracker.trackEvent("Market", link, null);
            }
        } else {
            String googlePlay = "market://" + sublink;
            // Web fallback when no market app can handle the link.
            String url;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                url = "http://play.google.com/store/apps/";
            } else if (sublink.startsWith("dev?")) {
                url = "https://play.google.com/store/apps/";
            } else {
                url = "http://play.google.com/store/";
            }
            MarketLinkHelper.openUri(context, googlePlay, url + sublink);
            EventTracker.trackEvent("Market", googlePlay, null);
        }
    }
}

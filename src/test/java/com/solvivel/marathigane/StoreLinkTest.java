/*
 * Taps the launcher's store button at position 12 and checks which link it opens. By default it is
 * the market link. When only a browser resolves the web link, the web link opens. When nothing
 * resolves either, nothing opens and a toast shows. When MarketLinkHelper's static build flags are
 * set, the amzn or samsungapps scheme is used. The file also checks that the store event is logged
 * under EventTracker.TAG, and that a bound CustomCheckboxPreference title may take more than one
 * line.
 */
package com.solvivel.marathigane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    /**
     * These flags are static, so they are reset after every test to keep later tests on the
     * default market link.
     */
    @After
    public void resetFlags() {
        MarketLinkHelper.amazonBuild = false;
        MarketLinkHelper.alternateStoreBuild = false;
    }

    /**
     * Returns the data URI of the next started activity, or null when the tap started nothing.
     */
    private static String tapStore(LauncherActivity launcher) {
        LauncherActivityTest.button(launcher, 12).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        return started == null ? null : started.getData().toString();
    }

    @Test
    public void storeButtonOpensTheMarketLinkAndLogsTheEvent() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        assertEquals("market://details?id=com.solvivel.marathigane", tapStore(launcher));
        // The first log entry under EventTracker.TAG must name the market link that was opened.
        assertEquals("Market: market://details?id=com.solvivel.marathigane",
                ShadowLog.getLogsForTag(EventTracker.TAG).get(0).msg);
    }

    @Test
    public void withoutAMarketAppTheWebLinkOpensAndWithoutBrowserAToast() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // checkActivities(true) makes startActivity fail for intents that nothing resolves, so
        // neither link opens and the toast appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(tapStore(launcher));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_market_link),
                ShadowToast.getTextOfLatestToast());

        String web = "http://play.google.com/store/apps/details?id=com.solvivel.marathigane";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A resolver is registered only for the web intent, so the market link still fails and the
        // web fallback opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        assertEquals(web, tapStore(launcher));
    }

    @Test
    public void storeFlagsPickTheAmazonAndAlternateLinks() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        MarketLinkHelper.amazonBuild = true;
        assertEquals("amzn://apps/android?p=com.solvivel.marathigane", tapStore(launcher));
        MarketLinkHelper.amazonBuild = false;
        // amazonBuild is cleared first, so only alternateStoreBuild picks the link.
        MarketLinkHelper.alternateStoreBuild = true;
        assertEquals("samsungapps://ProductDetail/com.solvivel.marathigane", tapStore(launcher));
        // A developer page path gives an empty amzn path and no alternate store link.
        assertEquals("", MarketLinkHelper.toAmazonPath("developer?id=Solvivel"));
        assertNull(MarketLinkHelper.getAlternateStoreLink(launcher, "developer?id=Solvivel"));
    }

    @Test
    public void checkboxPreferenceLetsALongTitleWrap() {
        // Themed with PreferenceThemeOverlay so that the preference layouts can inflate outside a
        // preference screen.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title that does not fit on one line of a narrow preference screen");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        // The widget layout goes into widget_frame, as the preference list would place it, before
        // binding through a test view holder.
        LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(),
                (ViewGroup) view.findViewById(android.R.id.widget_frame));
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = view.findViewById(android.R.id.title);
        // After binding, the title must allow more than one line.
        assertTrue(title.getMaxLines() > 1);
    }
}

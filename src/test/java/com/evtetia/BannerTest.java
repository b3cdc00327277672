/*
 * Checks the banner against the ad network: loading and showing an ad, reporting views and clicks,
 * opening the landing page, drilling track links, the two-step button, the retry when the target
 * app is absent, the failure paths, and install-based targeting. Each test attaches a Banner and
 * waits for events or server hits, because fetching and reporting run asynchronously. The page's
 * script is imitated by calling the JS object registered on the banner's WebView.
 */
package com.evtetia;

import static com.evtetia.stubs.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.evtetia.stubs.Host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BannerTest extends AdTest {
    /**
     * Makes the banner the Activity's content and returns once onShow has been recorded. contains
     * also matches an earlier onShow, so the helper suits one banner per test.
     */
    private Banner show(Banner banner) throws InterruptedException {
        activity.setContentView(banner);
        awaitEvent("banner onShow");
        return banner;
    }

    private static JS page(Banner banner) {
        return (JS) shadowOf(find(banner, WebView.class)).getJavascriptInterface("Android");
    }

    @Test
    public void bannerShowsTheDownloadedImageOfTheFirstAdThatPassesTargetingAndReportsTheView() throws Exception {
        Banner banner = show(new Banner(activity));

        assertEquals(Arrays.asList("banner onRequest", "banner onReady", "banner onShow"), events);
        WebView page = find(banner, WebView.class);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The expected data URI is built from the same file the network serves, with Android's
        // default Base64 flags, which wrap lines, so the banner must encode it the same way.
        String image = Base64.encodeToString(Files.readAllBytes(Paths.get("stubs/files/banner.gif")), Base64.DEFAULT);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("src='data:image/gif;base64," + image + "'"));
        // Read twice through received, which also checks that the view was reported exactly once.
        assertEquals("b1", received("/v1/view.php").get("id"));
        assertEquals("kb1", received("/v1/view.php").get("key"));
    }

    @Test
    public void bannerAttachedAgainKeepsItsAd() throws Exception {
        Banner banner = show(new Banner(activity));
        // Swapping in another view detaches the banner. Reattaching the same banner must not
        // rebuild its page.
        activity.setContentView(new View(activity));
        activity.setContentView(banner);

        // The WebView sits inside a container that is the banner's child, hence getParent twice.
        assertEquals(banner, find(banner, WebView.class).getParent().getParent());
    }

    @Test
    public void clickOpensTheAdDrillsItsTrackLinkReportsAndLoadsTheNextAd() throws Exception {
        Banner banner = show(new Banner(activity));
        // Arguments go in as strings, as the page's script passes them.
        page(banner).click("1", "1");
        awaitEvent("banner onClick");

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The landing url and the app package come from the default inventory's ad b1.
        assertEquals(network.url() + "/landing/b1", opened.getDataString());
        assertEquals("com.example.shop", opened.getPackage());
        assertEquals("kb1", received("/v1/click.php").get("key"));
        // Track hits carry the advertising ID. The drill from /track/b1/2 counts down to
        // /track/b1/0, one request per hop.
        assertEquals(GAI, received("/track/b1/2").get("gai"));
        received("/track/b1/0");
        // A second view report and a second onRequest show that the banner loaded its next ad
        // after the click.
        await(() -> network.received("/v1/view.php").size() == 2);
        assertEquals(2, events.stream().filter("banner onRequest"::equals).count());
    }

    @Test
    public void adWithTwoShowsItsButtonFirstWhoseTapClicksThrough() throws Exception {
        // In the zone top, the ad b-top answers the first tap with a button instead of a
        // click-through.
        Banner banner = show(new Banner(activity, "top"));
        page(banner).click("1", "1");
        Button two = find(banner, Button.class);
        await(() -> two.getVisibility() == View.VISIBLE);

        assertEquals("مشاهده تبلیغ", two.getText().toString());
        assertEquals(View.GONE, find(banner, WebView.class).getVisibility());
        // No click is reported until the button itself is tapped.
        assertTrue(network.received("/v1/click.php").isEmpty());
        two.performClick();
        assertEquals("b-top", received("/v1/click.php").get("id"));
        await(() -> network.received("/v1/view.php").size() == 2);
    }

    @Test
    public void clickIsRetriedWithoutThePackageOfAnAbsentApp() throws Exception {
        // With activity checking on, starting an intent for an app that is not installed fails,
        // and that failure drives the retry.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A browser that handles https VIEW intents lets the retried intent, sent without a
        // package, resolve.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, links);

        Banner banner = show(new Banner(activity));
        page(banner).click("1", "1");
        awaitEvent("banner onClick");

        // The started intent has no package, yet the click is still reported and the next ad
        // loads.
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
        assertEquals("b1", received("/v1/click.php").get("id"));
        await(() -> network.received("/v1/view.php").size() == 2);
    }

    @Test
    public void bannerWithoutAnAdOrWhoseImageFailsStaysHiddenAndFails() throws Exception {
        // One ad whose image the network cannot supply; the second banner uses it.
        serve("{\"banner\": {\"ad\": [{\"id\": \"b\", \"key\": \"k\", \"image\": \"/files/missing.gif\", \"click\": [\"\", \"/\"]}]}}");
        // The zone nowhere holds no ad, so onFail carries an IndexOutOfBoundsException
        // description. startsWith lets the rest of that message vary.
        Banner empty = new Banner(activity, "nowhere");
        activity.setContentView(empty);
        await(() -> events.stream().anyMatch(event -> event.startsWith("banner onFail java.lang.IndexOutOfBoundsException")));
        // A failed image download yields the fixed message "Failed to fetch the ad" instead of an
        // exception text.
        Banner broken = new Banner(activity);
        activity.setContentView(broken);
        awaitEvent("banner onFail Failed to fetch the ad");

        // On failure the page is hidden rather than shown blank, and no view is reported.
        assertEquals(View.GONE, find(empty, WebView.class).getVisibility());
        assertEquals(View.GONE, find(broken, WebView.class).getVisibility());
        assertTrue(network.received("/v1/view.php").isEmpty());
    }

    @Test
    public void targetingKeepsAdsWhoseAppsAreInstalledAndDropsThoseWhoseAppsMustBeAbsent() throws Exception {
        // With the game installed, the game-targeted ad b-game passes targeting and is the one
        // shown.
        Host.install("com.example.game");
        show(new Banner(activity));
        assertEquals("b-game", received("/v1/view.php").get("id"));

        // target holds two lists: packages that must be installed, then packages that must be
        // absent. An ad with no target is kept, and the order of the kept ads is preserved.
        List<JSONObject> kept = util.checkTarget(activity, new JSONArray("[{\"id\": \"installed\", \"target\": [[\"com.example.game\"], []]},"
                + " {\"id\": \"absent\", \"target\": [[], [\"com.example.game\"]]}, {\"id\": \"any\"}]"));
        assertEquals("[installed, any]", Arrays.toString(kept.stream().map(ad -> ad.optString("id")).toArray()));
    }
}

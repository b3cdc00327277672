/*
 * Checks what the library sends and how it follows links. It covers the exact fields posted with
 * every request and report, how the advertising ID falls back when tracking is limited or the Play
 * Store is absent, and URLDriller's redirect limit and failure path. Field maps are compared
 * whole, so an added or dropped field fails the test.
 */
package com.evtetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.util.DisplayMetrics;

import com.evtetia.stubs.PlayServices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RequestTest extends AdTest {
    @Test
    public void everyRequestAndReportPostsTheDeviceFieldsAndTheZoneWhenGiven() throws Exception {
        // Caches a video in the zone bonus, polls until it is ready, then imitates the page's view
        // call with mute 0.
        Evtetia.cacheVideo(activity, "bonus");
        await(() -> Evtetia.isReadyVideo(activity));
        ((JS) shadowOf(Evtetia.video.webView).getJavascriptInterface("Android")).videoViewPass("v-bonus", "0");

        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Insertion order only makes failure output readable, since Map equality ignores order.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("path", "/v1/req.php");
        fields.put("gai", GAI);
        fields.put("package", "com.evtetia");
        fields.put("av", String.valueOf(Build.VERSION.SDK_INT));
        fields.put("brand", Build.BRAND);
        // car is posted empty here.
        fields.put("car", "");
        fields.put("type", "video");
        // wh packs the density cast to int, which truncates, so 2.625 becomes 2, followed by the
        // screen's pixel width and height.
        fields.put("wh", "[" + (int) screen.density + "," + screen.widthPixels + "," + screen.heightPixels + "]");
        fields.put("zone", "bonus");
        assertEquals(fields, received("/v1/req.php"));
        // The view report repeats every request field, changes path, and adds the ad's id and key
        // and the mute value the page passed.
        fields.put("path", "/v1/video_view.php");
        fields.put("id", "v-bonus");
        fields.put("key", "kv-bonus");
        fields.put("mute", "0");
        assertEquals(fields, received("/v1/video_view.php"));
        // the ad's url is its page: the VideoView gets none
        assertNull(shadowOf(Evtetia.video.videoView).getVideoPath());
        assertEquals(network.url() + "/files/video.html", shadowOf(Evtetia.video.webView).getLastLoadedUrl());
    }

    @Test
    public void limitedTrackingSendsNoIdAndAMissingPlayStoreGivesWayToTheAndroidId() throws Exception {
        // Passing true limits tracking, so gai goes out empty rather than falling back.
        PlayServices.install(RuntimeEnvironment.getApplication(), GAI, true);
        new Banner(activity);
        awaitEvent("banner onShow");
        assertEquals("", received("/v1/req.php").get("gai"));
        PlayServices.install(RuntimeEnvironment.getApplication(), GAI, false);
        // Without the Play Store package, the Android ID is sent even though the service is
        // installed with tracking allowed.
        shadowOf(activity.getPackageManager()).removePackage("com.android.vending");
        new Banner(activity);
        // contains cannot tell two onShow events apart, so the count is awaited instead.
        await(() -> events.stream().filter("banner onShow"::equals).count() == 2);

        assertEquals(ANDROID_ID, network.received("/v1/req.php").get(1).get("gai"));
    }

    @Test
    public void drillerStopsAtItsLimitOrOnAnError() throws Exception {
        List<String> seen = new ArrayList<>();
        // Used directly on the test thread, since drill returns only after its last callback.
        URLDriller driller = new URLDriller();
        driller.setDrillSize(20);
        driller.setListener(new URLDriller.Listener() {
            public void onURLDrillerStart(String link) { seen.add("start " + link); }
            public void onURLDrillerRedirect(String link) { seen.add("redirect " + link); }
            public void onURLDrillerFinish(String link) { seen.add("finish " + link); }
            public void onURLDrillerFail(String link, Exception error) { seen.add("fail " + link); }
        });

        // A chain 30 deep with a size of 20 gives 20 requests and 22 events (start, 20 redirects,
        // finish), and it ends on /track/deep/10, since 30 minus 20 is 10.
        driller.drill(network.url() + "/track/deep/30");
        assertEquals(20, network.received("/track/deep/").size());
        assertEquals(22, seen.size());
        assertEquals("redirect " + network.url() + "/track/deep/29", seen.get(1));
        assertEquals("finish " + network.url() + "/track/deep/10", seen.get(21));

        seen.clear();
        // The connection fails on the first request, so only start and fail arrive, both with the
        // start link.
        driller.drill("https://localhost:1/track/gone/0");
        assertEquals("[start https://localhost:1/track/gone/0, fail https://localhost:1/track/gone/0]", seen.toString());
    }
}

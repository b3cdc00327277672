/*
 * Tests the video ad flow under Robolectric, from `showVideo` on the host activity to
 * `VideoActivity` closing with a result. `VideoActivity` holds a `VideoView` for the ad file and a
 * `WebView` page that talks to the library through its "Android" JavaScript interface. The
 * listeners set before each test add every callback to the inherited events list as a string, so
 * tests check the order and text of callbacks. Robolectric only records an activity started for a
 * result and does not launch it, so `play()` builds `VideoActivity` from the recorded intent. Each
 * test therefore calls `showVideo` and then `play()` before it touches `video` or `page`, and
 * fires media callbacks and page replies by hand.
 */
package com.evtetia;

import static com.evtetia.stubs.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class VideoTest extends AdTest {
    private VideoActivity player;
    private VideoView video;
    private WebView page;

    @Before
    public void listen() {
        // The description follows "onFail " after one space, so the tests match failures by that
        // prefix.
        Evtetia.setVideoListener(new VideoAdListener() {
            public void onRequest() { events.add("onRequest"); }
            public void onReady() { events.add("onReady"); }
            public void onFail(String desc) { events.add("onFail " + desc); }
            public void onStart() { events.add("onStart"); }
            public void onClick() { events.add("onClick"); }
        });
        // A result is stored as "onResult true" or "onResult false", the form
        // `assertClosedCancelled` and the result-OK test look for.
        Evtetia.setVideoResultListener(result -> events.add("onResult " + result));
    }

    /** Starts the VideoActivity that showVideo asked for, once its page has loaded. */
    private void play() throws InterruptedException {
        // A one-element array lets the lambda below keep the recorded intent, since a lambda
        // cannot assign a local variable.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // Polls while running the main looper, because `showVideo` may have to fetch the ad before
        // it asks for the activity.
        await(() -> (asked[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(Evtetia.VIDEO_REQUEST_CODE, asked[0].requestCode);
        player = Robolectric.buildActivity(VideoActivity.class, asked[0].intent).setup().get();
        // Waits for both readiness and a `VideoView` in the tree, so `video` and `page` are
        // already set when the test goes on.
        await(() -> Evtetia.isReadyVideo(activity) && find(player.getWindow().getDecorView(), VideoView.class) != null);
        video = find(player.getWindow().getDecorView(), VideoView.class);
        page = find(player.getWindow().getDecorView(), WebView.class);
    }

    /** VideoActivity finished cancelled, the result listener got false and no video is ready. */
    private void assertClosedCancelled() {
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        assertTrue(events.contains("onResult false"));
        assertFalse(Evtetia.isReadyVideo(activity));
    }

    private JS android() {
        // The object registered under "Android" is cast to `JS`, so calls on it stand in for the
        // page's own JavaScript calls.
        return (JS) shadowOf(page).getJavascriptInterface("Android");
    }

    @Test
    public void cachedVideoPlaysInVideoActivityWithItsPageTimedAndCompleted() throws Exception {
        // The video is cached first, so the single req.php hit checked at the end shows that
        // `showVideo` reused the cached ad.
        Evtetia.cacheVideo(activity);
        awaitEvent("onReady");
        assertTrue(Evtetia.isReadyVideo(activity));
        Evtetia.showVideo(activity);
        play();

        assertEquals(network.url() + "/files/video.mp4", shadowOf(video).getVideoPath());
        assertEquals(network.url() + "/files/video.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Firing `onPrepared` by hand stands in for the player becoming ready: the loading dialog
        // must close and `onStart` must follow.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("sound(true);", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(Arrays.asList("onRequest", "onReady", "onStart"), events);
        // Timer updates come after playback starts, so the test polls for them rather than
        // checking at once.
        await(() -> shadowOf(page).getLastEvaluatedJavascript().startsWith("timer("));
        video.stopPlayback();
        // Completion must tell the page `complete();` and hide the video, leaving only the page on
        // screen.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("complete();", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(1, network.received("/v1/req.php").size());
    }

    @Test
    public void pageCountsTheViewClicksAndClosesWithResultOk() throws Exception {
        // Nothing is cached here, so `showVideo` makes its own ad request before the activity is
        // started.
        Evtetia.showVideo(activity);
        play();
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        video.stopPlayback();
        android().videoViewPass("v1", "1");
        android().click("v1", "");
        // This "0" answer comes before any back press; only the "1" answer after
        // `player.onBackPressed` is expected to finish the activity.
        android().onBackPressedResult("0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, video.getVisibility());
        player.onBackPressed();
        assertEquals("back_press();", shadowOf(page).getLastEvaluatedJavascript());
        android().onBackPressedResult("1");

        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(events.contains("onClick") && events.contains("onResult true"));
        assertEquals("1", received("/v1/video_view.php").get("mute"));
        assertEquals("kv1", received("/v1/video_view.php").get("key"));
        assertEquals("v1", received("/v1/click.php").get("id"));
        received("/track/v1/0");
    }

    @Test
    public void failureOnThePageClosesTheActivityCancelledWhenTheViewDidNotCount() throws Exception {
        Evtetia.showVideo(activity);
        play();
        // A second argument that is not JSON must make the page's call fail with a `JSONException`
        // before the view has counted.
        android().click("v1", "not a click");

        assertTrue(events.stream().anyMatch(event -> event.startsWith("onFail org.json.JSONException")));
        assertClosedCancelled();
    }

    @Test
    public void playbackErrorClosesTheActivityCancelledWithTheResult() throws Exception {
        Evtetia.showVideo(activity);
        play();
        // Any playback error is expected to close the activity just as a page failure does.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);

        assertClosedCancelled();
    }

    @Test
    public void videoWithoutTheAdNetworkFailsAndVideoActivityIsDeclared() throws Exception {
        System.setProperty("evtetia.api", "https://localhost:1");
        Evtetia.showVideo(activity);
        awaitEvent("onFail Internet Connection Failed");

        assertEquals(Arrays.asList("onFail Internet Connection Failed"), events);
        assertTrue(network.received().isEmpty());
        // Checks that the manifest declares `VideoActivity`, since an undeclared activity would
        // not resolve.
        assertNotNull(activity.getPackageManager().resolveActivity(new Intent().setComponent(new ComponentName(activity, VideoActivity.class)), 0));
    }
}

/*
 * Drives the example screen through a scripted session. It waits for the banner and the cached
 * popup, taps each, walks a video from launch to close, then waits until the ad network has
 * counted every report and prints them. Each step waits on the shared events list or on the
 * WebView's last script, so the steps follow the order in which the library emits events. The JS
 * object fetched by android is called directly, taking the place of the pages' own scripts.
 */
package com.evtetia.example;

import static com.evtetia.stubs.Host.await;
import static com.evtetia.stubs.Host.find;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.evtetia.Evtetia;
import com.evtetia.JS;
import com.evtetia.VideoActivity;
import com.evtetia.stubs.AdNetwork;
import com.evtetia.stubs.PlayServices;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs ExampleActivity under Robolectric against the two stand-ins, playing Android's part: the
 * main looper, the VideoActivity asked for, the video's preparation and completion, and the calls
 * that the ad pages' JavaScript makes through "Android". Prints each event, then what the ad
 * network received. Not one of the tests: the README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        // Started before the Activity, so the ad requests made in onCreate have a server to reach.
        AdNetwork network = new AdNetwork(AdNetwork.DEFAULT_INVENTORY).start();
        // Installed before setup so the advertising ID lookup finds the service. Passing false
        // leaves tracking unlimited; RequestTest shows that true sends the ID out empty.
        PlayServices.install(RuntimeEnvironment.getApplication(), "38400000-8cf0-11bd-b23e-10b96e40000d", false);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The content frame's first child is the LinearLayout built in onCreate.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> events = ExampleActivity.events;

        System.out.println("-- banner shown; its page's image is tapped");
        await(() -> events.contains("banner onShow") && events.contains("popup onReady"));
        // Arguments go in as strings, as the page's script passes them.
        android(find(screen.getChildAt(0), WebView.class)).click("1", "1");
        await(() -> events.contains("banner onClick"));

        System.out.println("-- popup shown from the cache; its page mutes, sets the orientation and is tapped");
        screen.getChildAt(1).performClick();
        await(() -> events.contains("popup onShow"));
        // The popup lives in a Dialog, so its page is found in the latest dialog's window rather
        // than in the screen.
        JS wall = android(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class));
        wall.mute(true);
        wall.setOrientation(0);
        wall.click("w1", "");
        await(() -> events.contains("popup onClose"));

        System.out.println("-- video shown, prepared, played to the end; its page counts the view, is tapped and closed");
        screen.getChildAt(2).performClick();
        // A one-element array lets the lambda store the matched intent. Other started activities
        // are skipped until one carries the video request code.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.requestCode == Evtetia.VIDEO_REQUEST_CODE)
                asked[0] = next;
            return asked[0] != null;
        });
        // Robolectric does not start the requested activity itself, so it is built here from the
        // very intent the library sent.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, asked[0].intent).setup().get();
        await(() -> events.contains("video onReady") && find(player.getWindow().getDecorView(), VideoView.class) != null);
        VideoView video = find(player.getWindow().getDecorView(), VideoView.class);
        WebView page = find(player.getWindow().getDecorView(), WebView.class);
        System.out.println("video path " + shadowOf(video).getVideoPath() + ", page " + shadowOf(page).getLastLoadedUrl());
        // Playback is not simulated, so the prepared listener is called by hand. The page's last
        // script is printed before and after.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        System.out.println("page gets " + shadowOf(page).getLastEvaluatedJavascript());
        // Waits for the next script sent to the page to begin with timer(.
        await(() -> shadowOf(page).getLastEvaluatedJavascript().startsWith("timer("));
        System.out.println("page gets " + shadowOf(page).getLastEvaluatedJavascript());
        // Stopping playback and firing completion by hand ends the video as if it had played
        // through.
        video.stopPlayback();
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        System.out.println("page gets " + shadowOf(page).getLastEvaluatedJavascript());
        // The page first reports the view and answers a back press with 0, and back is pressed
        // after that answer. The player is awaited to finish only after a click and the answer 1.
        android(page).videoViewPass("v1", "0");
        android(page).onBackPressedResult("0");
        player.onBackPressed();
        System.out.println("page gets " + shadowOf(page).getLastEvaluatedJavascript());
        android(page).click("v1", "");
        android(page).onBackPressedResult("1");
        await(player::isFinishing);
        // Robolectric does not route the player's result back, so it is delivered by hand with the
        // code and intent the player set.
        activity.onActivityResult(Evtetia.VIDEO_REQUEST_CODE, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());

        // The expected counts follow from this script's three taps. Printing before they arrive
        // would miss reports still in flight.
        await(() -> network.received("/v1/video_view.php").size() == 1 && network.received("/v1/click.php").size() == 3
                && network.received("/track/").size() == 8);
        System.out.println("-- the ad network received");
        for (Map<String, String> hit : network.received())
            System.out.println(hit);
        network.stop();
    }

    /** What the page's JavaScript calls as "Android". */
    private static JS android(WebView page) {
        // The object registered under the name Android is cast to the library's JS class, whose
        // methods the page calls.
        return (JS) shadowOf(page).getJavascriptInterface("Android");
    }
}

/*
 * Checks the popup, called wall in the inventory. Caching then showing fills the served template
 * with ads up to the max and sizes the dialog. The page can mute, turn the screen and click
 * through. Showing without a cache requests first, and an empty zone fails. The popup is a Dialog,
 * so each test finds its WebView through the latest dialog's window and drives it through the JS
 * object, as the page's script would.
 */
package com.evtetia;

import static com.evtetia.stubs.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PopupTest extends AdTest {
    /**
     * Returns the most recent Dialog once onShow is recorded, assuming no other dialog opened in
     * between.
     */
    private Dialog shown() throws InterruptedException {
        awaitEvent("popup onShow");
        return ShadowDialog.getLatestDialog();
    }

    private static WebView page(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), WebView.class);
    }

    @Test
    public void cachedPopupShowsTheTemplateFilledWithTheAdsUpToMaxAndReportsOneView() throws Exception {
        // Cached first, so showPopup has nothing left to fetch and only one request is made in
        // all.
        Evtetia.cachePopup(activity);
        awaitEvent("popup onReady");
        Evtetia.showPopup(activity);
        Dialog dialog = shown();

        assertEquals(Arrays.asList("popup onRequest", "popup onReady", "popup onShow"), events);
        assertTrue(dialog.isShowing());
        String html = shadowOf(page(dialog)).getLastLoadDataWithBaseURL().data;
        // The first two ads appear in inventory order, each wired to Android.click with its id and
        // an empty second argument. The ad w2 is left out by the max count.
        assertTrue(html, html.contains("<div onclick=\"Android.click('w-nogame', '')\">Ad w-nogame</div><div onclick=\"Android.click('w1', '')\">Ad w1</div>\n</body>"));
        assertFalse(html.contains("w2"));
        WindowManager.LayoutParams size = dialog.getWindow().getAttributes();
        // The exact window size, in pixels, that the popup sets for the default inventory.
        assertEquals(Arrays.asList(600, 800), Arrays.asList(size.width, size.height));
        // One view report names every shown ad, with ids and keys comma-joined in display order.
        assertEquals("w-nogame,w1", received("/v1/view.php").get("id"));
        assertEquals("kw-nogame,kw1", received("/v1/view.php").get("key"));
        assertEquals(1, network.received("/v1/req.php").size());
        // Dismissed so the dialog does not outlive the test.
        dialog.dismiss();
    }

    @Test
    public void pageClicksAnAdClosesTheDialogAndMutesAndTurns() throws Exception {
        Evtetia.showPopup(activity);
        Dialog dialog = shown();
        JS android = (JS) shadowOf(page(dialog)).getJavascriptInterface("Android");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // Mute acts on the music stream, and the test switches it both ways.
        android.mute(true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        android.mute(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // The orientation is applied to the host Activity and reset to unspecified when the popup
        // closes, as checked after the click.
        android.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The second argument is a JSON array of package and url that sets where the click opens,
        // as the intent checks below show.
        android.click("w1", "[\"com.example.other\", \"https://other.example/w1\"]");
        awaitEvent("popup onClose");

        assertTrue(events.contains("popup onClick"));
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.other", opened.getPackage());
        assertEquals("https://other.example/w1", opened.getDataString());
        assertEquals("kw1", received("/v1/click.php").get("key"));
        received("/track/w1/0");
    }

    @Test
    public void showAloneAsksThenShowsTheFirstAdsUrlWithoutATemplate() throws Exception {
        // With no cache, showPopup must request first. An ad with a url loads that url, resolved
        // against the network, in place of the template.
        serve("{\"wall\": {\"ad\": [{\"id\": \"w\", \"key\": \"k\", \"url\": \"/files/wall.html\", \"wh\": [300, 400], \"click\": [\"\", \"/\"], \"body\": \"\"}]}}");
        Evtetia.showPopup(activity);
        Dialog dialog = shown();

        assertEquals(network.url() + "/files/wall.html", shadowOf(page(dialog)).getLastLoadedUrl());
        assertEquals("w", received("/v1/view.php").get("id"));
        dialog.dismiss();
    }

    @Test
    public void popupWithoutAnAdFails() throws Exception {
        // An empty ad list fails even with a max set, and only request and fail are emitted.
        serve("{\"wall\": {\"max\": 2, \"ad\": []}}");
        Evtetia.showPopup(activity);
        awaitEvent("popup onFail No Ad available");
        assertEquals(Arrays.asList("popup onRequest", "popup onFail No Ad available"), events);
    }
}

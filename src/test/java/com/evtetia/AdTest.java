/*
 * Gives each ad test a fresh environment: a new ad network server, a fixed advertising ID and
 * Android ID, and a plain Activity whose listeners record every banner and popup event as strings
 * such as "banner onShow". Tests then act and wait through await, awaitEvent and received, because
 * the library answers asynchronously.
 */
package com.evtetia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.evtetia.stubs.AdNetwork;
import com.evtetia.stubs.Host;
import com.evtetia.stubs.PlayServices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's Activity with the library's listeners, the ad-network stand-in and Play services. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTest {
    /**
     * Fixed values let tests assert exactly which ID went out in the gai field.
     */
    static final String GAI = "play-services-advertising-id";
    static final String ANDROID_ID = "android-id";

    /**
     * A per-test list, synchronized because library callbacks add to it while the test thread
     * polls it.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    AdNetwork network;
    Activity activity;

    @Before
    public void startApp() throws Exception {
        network = new AdNetwork(AdNetwork.DEFAULT_INVENTORY).start();
        // Limited tracking is off, so requests carry GAI rather than an empty ID.
        PlayServices.install(RuntimeEnvironment.getApplication(), GAI, false);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reset so that a video left in the static field by an earlier test is not seen.
        Evtetia.video = null;
        // Set after the Activity exists and before any test builds an ad, so the first onRequest
        // is recorded.
        Evtetia.bannerSetListener(activity, listener("banner"));
        Evtetia.popupSetListener(activity, listener("popup"));
    }

    @After
    public void stopNetwork() {
        network.stop();
    }

    /** Serves this inventory instead of the default one. */
    void serve(String inventory) throws Exception {
        // The running server is stopped first. The new one serves the inventory from a fresh temp
        // file, so each call replaces everything that was served.
        network.stop();
        Path file = Files.createTempDirectory("inventory").resolve("inventory.json");
        Files.write(file, inventory.getBytes("UTF-8"));
        network = new AdNetwork(file.toString()).start();
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        // Fails the test when Host.await returns false, meaning the condition never held in time.
        assertTrue(Host.await(condition));
    }

    void awaitEvent(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    /** The fields of the only report or request posted to the path, once it has come. */
    Map<String, String> received(String path) throws InterruptedException {
        // Waits for at least one post, then insists on exactly one, so a duplicate report fails
        // the test instead of passing on its first copy.
        await(() -> network.received(path).size() > 0);
        List<Map<String, String>> all = network.received(path);
        assertTrue(path + " once, not " + all, all.size() == 1);
        return all.get(0);
    }

    /**
     * Same event strings as ExampleActivity's listener, but recorded into this test's own list.
     */
    AdListener listener(String ad) {
        return new AdListener() {
            public void onRequest() { events.add(ad + " onRequest"); }
            public void onReady() { events.add(ad + " onReady"); }
            public void onFail(String msg) { events.add(ad + " onFail " + msg); }
            public void onShow() { events.add(ad + " onShow"); }
            public void onClick() { events.add(ad + " onClick"); }
            public void onClose() { events.add(ad + " onClose"); }
        };
    }
}

package com.evtetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoOfflineTest {
    @Test
    public void showVideoWithoutTheNetworkFails() throws Exception {
        System.setProperty("evtetia.api", "https://localhost:1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> fails = new ArrayList<>();
        Evtetia.setVideoListener(new VideoAdListener() {
            public void onRequest() {}
            public void onReady() {}
            public void onFail(String desc) { fails.add(desc); }
            public void onStart() {}
            public void onClick() {}
        });
        Evtetia.showVideo(activity);
        for (int i = 0; i < 500 && fails.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[Internet Connection Failed]", fails.toString());
        assertNotNull(activity.getPackageManager().resolveActivity(
                new Intent().setComponent(new ComponentName(activity, VideoActivity.class)), 0));
    }
}

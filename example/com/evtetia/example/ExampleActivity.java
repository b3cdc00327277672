/*
 * Builds a screen with a banner and two buttons, registers listeners that log every banner, popup
 * and video event, and starts caching the popup so the first tap can show it without waiting.
 * Every event goes through log, which prints it and appends it to the shared events list that
 * ExampleApp polls. The video's outcome arrives twice: once through the result listener and once
 * through onActivityResult, which is matched on the library's video request code.
 */
package com.evtetia.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.evtetia.AdListener;
import com.evtetia.Banner;
import com.evtetia.Evtetia;
import com.evtetia.VideoAdListener;

/** An app's screen: a banner, a popup cached at start and shown on a tap, a video on another. */
public class ExampleActivity extends Activity {
    /**
     * Synchronized so that adds through log and the runner's polling reads do not race. It is
     * static so the runner can reach it without holding the Activity.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are set before the Banner is built and before cachePopup is called, so each
        // ad's first onRequest is logged.
        Evtetia.bannerSetListener(this, new Events("banner"));
        Evtetia.popupSetListener(this, new Events("popup"));
        Evtetia.setVideoListener(new VideoAdListener() {
            public void onRequest() { log("video onRequest"); }
            public void onReady() { log("video onReady"); }
            public void onFail(String desc) { log("video onFail " + desc); }
            public void onStart() { log("video onStart"); }
            public void onClick() { log("video onClick"); }
        });
        Evtetia.setVideoResultListener(result -> log("video onResult " + result));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Child order matters: ExampleApp reaches the banner, the popup button and the video
        // button as children 0, 1 and 2.
        layout.addView(new Banner(this));
        Button popup = new Button(this);
        popup.setText("Popup");
        popup.setOnClickListener(v -> Evtetia.showPopup(this));
        layout.addView(popup);
        Button video = new Button(this);
        video.setText("Video");
        video.setOnClickListener(v -> Evtetia.showVideo(this));
        layout.addView(video);
        setContentView(layout);

        // The popup's onReady, which results from this call, is what ExampleApp waits for before
        // it taps the popup button.
        Evtetia.cachePopup(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. For the video, any result code other than RESULT_OK is
        // logged as canceled.
        if (requestCode == Evtetia.VIDEO_REQUEST_CODE)
            log("video activity result " + (resultCode == RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
    }

    static void log(String event) {
        System.out.println(event);
        events.add(event);
    }

    /**
     * One listener class serves both ads. The ad name prefixes each event, giving strings such as
     * "popup onClose" that the runner matches exactly.
     */
    private static class Events implements AdListener {
        private final String ad;

        Events(String ad) {
            this.ad = ad;
        }

        public void onRequest() { log(ad + " onRequest"); }
        public void onReady() { log(ad + " onReady"); }
        public void onFail(String msg) { log(ad + " onFail " + msg); }
        public void onShow() { log(ad + " onShow"); }
        public void onClick() { log(ad + " onClick"); }
        public void onClose() { log(ad + " onClose"); }
    }
}

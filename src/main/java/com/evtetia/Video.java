/*
 * Loads one video ad for a zone and builds the view that VideoActivity shows. cache and show check
 * connectivity off the UI thread and start get only when no ad is ready or loading. get builds
 * fresh views on the UI thread, fetches the ad JSON on a worker thread, then configures the
 * overlay WebView and the VideoView through the handler. The activity registers a bridge through
 * getView and receives the layout either at once or when get finishes. Events from the page,
 * playback and requests all pass through localAdListener, which updates the shared flags and the
 * app's VideoAdListener.
 */
package com.evtetia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video {
    WebView webView;
    VideoView videoView;

    private RelativeLayout layout;
    private Activity activity;
    private VideoActivity.videoBridge videoBridge;
    private JSONObject ad;
    /**
     * Bound to the looper of the thread that constructs this object; worker threads post view work
     * through it.
     */
    private Handler handler = new Handler();
    /**
     * Playback position in milliseconds from getCurrentPosition, kept so startVideo can resume
     * with seekTo; onRequest resets it to 0.
     */
    private float currentTime = 0;
    private boolean isAvailable = false;
    private boolean show;
    private String zone;
    private String type = "video";
    /**
     * Becomes true only after onVideoViewPass sends the view report; VideoActivity.fin reads it to
     * pick RESULT_OK or RESULT_CANCELED.
     */
    boolean result;
    private boolean activityOpen = false;
    /**
     * Together with isLoading this stops duplicate requests: cache and show call get only when
     * both are false; onReady sets it, while onRequest and VideoActivity.fin clear it.
     */
    boolean isReady = false;
    private boolean isLoading = false;
    private boolean notAddView = true;
    private VideoAdListener videoAdListener;
    VideoResult videoResult;

    void cache(final Activity activity, final String zone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!util.isOnline(activity)) {
                    localAdListener.onFail("Internet Connection Failed");
                    return;
                }
                // Dropping the earlier bridge keeps a previous activity from receiving the new
                // layout.
                videoBridge = null;
                Video.this.zone = zone;
                Video.this.activity = activity;
                if (!isReady && !isLoading) {
                    get();
                }
            }
        }).start();
    }

    void show(final Activity activity, final String zone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!util.isOnline(activity)) {
                    localAdListener.onFail("Internet Connection Failed");
                    return;
                }
                videoBridge = null;
                Video.this.zone = zone;
                Video.this.activity = activity;
                // The activity opens before any ad is loaded; it shows a progress dialog until the
                // layout arrives through getView.
                Intent intent = new Intent(activity, VideoActivity.class);

                Video.this.activity.startActivityForResult(intent, Evtetia.VIDEO_REQUEST_CODE);

                // When an ad is already ready or loading, no new request starts, and the existing
                // layout reaches the activity through getView.
                if (!isReady && !isLoading) {
                    get();
                }
            }
        }).start();

    }

    void getView(VideoActivity.videoBridge videoBridge) {
        Video.this.videoBridge = videoBridge;
        // layout exists as soon as initLayout has run, so it is handed over now; otherwise get
        // hands it over later, once videoBridge is set.
        if (layout != null) {
            videoBridge.onReady(layout);
        }
    }

    void setVideoAdListener(VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    void setVideoResultListener(VideoResult videoResult) {
        this.videoResult = videoResult;
    }

    boolean isReadyVideo() {
        return isReady;
    }

    private void get() {
        // Set before any thread hop so that another cache or show call arriving meanwhile skips
        // get.
        isLoading = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The views are created on the UI thread, while the network request runs on the
                // new thread below.
                initLayout();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            localAdListener.onRequest();
                            JSONObject response = new JSONObject(util.request(activity, type, zone));
                            // Only the first entry left after checkTarget is used; if none is
                            // left, get throws and the failure goes to onFail.
                            ad = util.checkTarget(activity, response.getJSONArray("ad")).get(0);

                            handler.post(new Runnable() {
                                @Override
                                @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
                                public void run() {
                                    try {
                                        webView.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                super.onPageFinished(view, url);
                                                // The ad counts as ready once the overlay page has
                                                // loaded, not once the video is prepared.
                                                localAdListener.onReady();
                                            }
                                        });

                                        // The mere presence of the "rc" key clears the WebView
                                        // cache; its value is not read.
                                        if (ad.has("rc"))
                                            webView.clearCache(true);
                                        webView.getSettings().setJavaScriptEnabled(true);
                                        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                                        webView.setWebChromeClient(new WebChromeClient());
                                        JS jsInterface = new JS(activity, localAdListener, type);
                                        // The page reaches JS under the name "Android", and JS
                                        // forwards the page's calls to localAdListener.
                                        webView.addJavascriptInterface(jsInterface, "Android");

                                        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                                        webView.getSettings().setAppCacheMaxSize(20 * 1024 * 1024);
                                        webView.getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
                                        webView.getSettings().setAppCacheEnabled(true);

                                        // only a direct media url is played by the VideoView
                                        if (!ad.getString("url").endsWith(".php") && !ad.getString("url").endsWith(".html"))
                                            videoView.setVideoPath(ad.getString("url"));
                                        webView.loadUrl(getHtmlFile());
                                        webView.setBackgroundColor(Color.TRANSPARENT);

                                        // Covers an activity that registered its bridge before the
                                        // ad was configured.
                                        if (videoBridge != null) {
                                            videoBridge.onReady(layout);
                                        }

                                    } catch (Exception e) {
                                        // Any failure while configuring the views also reaches
                                        // onFail, which resets isLoading and closes an open
                                        // activity.
                                        localAdListener.onFail(e.toString());
                                    }
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                            localAdListener.onFail(e.toString());
                        }
                    }
                }).start();
            }
        });
    }

    // the overlay page shares the ad url with its extension replaced by ".html"
    private String getHtmlFile() throws JSONException {
        if (ad.getString("url").endsWith(".html"))
            return ad.getString("url");
        String[] arr = ad.getString("url").split("\\.");
        util.Log(util.implode(".", Arrays.copyOf(arr, arr.length - 1)) + ".html");
        return util.implode(".", Arrays.copyOf(arr, arr.length - 1)) + ".html";
    }

    private void initLayout() {
        // Every load replaces all three views, so a bridge must take the new layout rather than
        // keep an old one.
        webView = null;
        layout = null;
        videoView = null;

        webView = new WebView(activity);
        videoView = new VideoView(activity);
        layout = new RelativeLayout(activity);
        layout.setBackgroundColor(Color.BLACK);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layout.addView(videoView, param);
        // The WebView is added after the VideoView, so the page sits on top of the video; the
        // black background shows once the video is hidden.
        layout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // On completion the video is hidden and the page is told through complete().
                videoView.setVisibility(View.GONE);
                util.sendToJS("complete();", webView);
            }
        });
    }

    void startVideo() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The page gets sound(false) when the music stream volume is 0, otherwise sound(true).
        util.sendToJS("sound(" + (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 ? "false" : "true") + ");", webView);
        // A positive position means a resume: playback seeks back and restarts without calling
        // onShow, so onStart fires only on the first start after each request.
        if (currentTime > 0) {
            videoView.seekTo((int) currentTime);
            videoView.start();
        } else {
            localAdListener.onShow();
            videoView.start();
        }

        // Read right after start and sent to the page, together with the position, in
        // milliseconds.
        final int duration = videoView.getDuration();
        // reports the playback position to the page once a second while playing
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The loop stops when playback stops, whether paused or finished; the next
                // startVideo call starts a new loop. Since currentTime is a float, the page
                // receives calls such as "timer(1500.0,30000);".
                while (videoView.isPlaying()) {
                    try {
                        currentTime = videoView.getCurrentPosition();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                util.sendToJS("timer(" + currentTime + "," + duration + ");", webView);
                            }
                        });
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
        }).start();
    }

    /**
     * Single sink for request results, page callbacks from JS and playback events; it keeps the
     * state flags in step and forwards them to videoAdListener and videoBridge.
     */
    private LocalAdListener localAdListener = new LocalAdListener() {
        @Override
        public void onRequest() {
            // Resets the state of each ad before a new request.
            currentTime = 0;
            isReady = false;
            result = false;
            if (videoAdListener != null)
                videoAdListener.onRequest();
        }

        @Override
        public void onReady() {
            if (videoAdListener != null)
                videoAdListener.onReady();
            isReady = true;
            isLoading = false;
        }

        @Override
        public void onFail(String desc) {
            isLoading = false;
            if (videoAdListener != null)
                videoAdListener.onFail(desc);
            // "1" makes VideoActivity finish through fin, reporting the result.
            if (videoBridge != null)
                videoBridge.onBackPressedResult("1");
        }

        @Override
        public void onShow() {
            if (videoAdListener != null)
                videoAdListener.onStart();
        }

        @Override
        public void onClose() {

        }

        @Override
        public void onClick(String id, String url) {
            try {
                // An empty url keeps the existing click data; otherwise the url must parse as a
                // JSON array, or the exception goes to onFail.
                if (!url.isEmpty())
                    ad.put("click", new JSONArray(url));
                util.click(activity, ad, type, zone);
                if (videoAdListener != null)
                    videoAdListener.onClick();
            } catch (Exception e) {
                localAdListener.onFail(e.toString());
            }
        }

        @Override
        public void onVideoViewPass(String id, String mute) {
            try {
                util.sendVideoView(activity, type, ad, mute, zone);
                // Marks the video as viewed, so fin later returns RESULT_OK.
                result = true;
            } catch (Exception e) {
                localAdListener.onFail(e.toString());
            }
        }

        // "0" hides the video, any other result is passed on to the activity
        @Override
        public void onBackPressedResult(String res) {
            if (res != null) {
                // Hiding is posted through handler because this callback can arrive off the UI
                // thread.
                if (res.equals("0"))
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoView.setVisibility(View.GONE);
                        }
                    });
                else if (videoBridge != null)
                    videoBridge.onBackPressedResult(res);
            }
        }

        @Override
        public void setOrientation(int orientation) {
            if (videoBridge != null)
                videoBridge.onChangeOrientation(orientation);
        }

        @Override
        public void mute(boolean value) {
            // true mutes and false unmutes audio through util.
            if (value)
                util.MuteAudio(activity);
            else
                util.UnMuteAudio(activity);
        }
    };
}

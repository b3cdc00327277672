/*
 * Shows one image ad in a horizontal strip and starts loading it as soon as the view is
 * constructed. A background thread fetches the ad list through util.request and keeps the first
 * entry that util.checkTarget returns. On the main thread it then downloads that entry's image and
 * writes it into a WebView as a base64 data URL. Tapping the image runs the same click handler as
 * the fallback button; that handler either reveals the button first or records the click and
 * starts a new fetch. The listener is static, so every Banner reports to whichever AdListener was
 * set last.
 */
package com.evtetia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner extends LinearLayout implements NoProguard {
    /**
     * Created on the thread that builds the view and bound to that thread's looper, so posted work
     * runs there; build Banner on the main thread so the UI work in start lands on it.
     */
    Handler handler = new Handler();
    Context context;
    LinearLayout root;
    WebView webView;
    Button twoBtn;
    /**
     * First targeted ad from the latest response. It is replaced on every start and read by the
     * click handler.
     */
    JSONObject ad;
    /**
     * Static, so every Banner instance shares it, and setListener replaces it for all of them.
     */
    private static AdListener adListener = null;
    /**
     * type is always "banner". zone stays empty unless the two-argument constructor supplies one,
     * and both values go out with every request, view and click.
     */
    private String type, zone;

    /**
     * The only constructor that sets a zone. init, and so the network fetch, runs before it
     * returns.
     */
    public Banner(Context context, String zone) {
        super(context);
        type = "banner";
        this.zone = "";
        this.context = context;
        this.zone = zone;
        init();
    }

    public Banner(Context context) {
        super(context);
        type = "banner";
        this.zone = "";
        this.context = context;
        init();
    }

    /**
     * Layout-inflation constructor. The attributes go only to LinearLayout, and the zone stays
     * empty.
     */
    public Banner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        type = "banner";
        this.zone = "";
        this.context = context;
        init();
    }

    public Banner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        type = "banner";
        this.zone = "";
        this.context = context;
        init();
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        type = "banner";
        this.zone = "";
        this.context = context;
        init();
    }

    /**
     * Static: it applies to every Banner, including ones already fetching, because the callbacks
     * read the field at the moment they fire.
     */
    public static void setListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Builds the hidden strip: root holds the WebView, which fills it, and a centred button, all
     * GONE until an image loads. root is not added to this view here; onAttachedToWindow adds it
     * with its size. init ends by starting the first fetch.
     */
    void init() {
        root = new LinearLayout(context);
        root.setVisibility(View.GONE);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER);

        webView = new WebView(context);
        webView.setVisibility(View.GONE);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        root.addView(webView, param);

        twoBtn = new Button(context);
        // Shown only when the ad has a "two" field and the image has been tapped once.
        twoBtn.setVisibility(GONE);
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        root.addView(twoBtn, param);

        start(context);
    }

    /**
     * Runs the request and the JSON parsing off the main thread, then posts the view setup back
     * through handler. It is called again after every completed click, so each click loads a fresh
     * ad into the same views.
     */
    void start(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // onRequest fires on the background thread, not on the main thread.
                    if (adListener != null)
                        adListener.onRequest();

                    // If the response is not JSON, has no "ad" array, or yields an empty list from
                    // checkTarget, an exception is thrown and the outer catch reports it through
                    // onFail.
                    JSONObject response = new JSONObject(util.request(context, type, zone));
                    ad = util.checkTarget(context, response.getJSONArray("ad")).get(0);
                    handler.post(new Runnable() {
                        @SuppressLint("AddJavascriptInterface")
                        public void run() {
                            try {
                                Downloader downloadTask = new Downloader(context, new DownloadListener() {
                                    public void onSuccess(File file) {
                                        try {
                                            // The buffer is sized to the file's length and filled
                                            // by a single read; read errors are ignored.
                                            int size = (int) file.length();
                                            byte[] bytes = new byte[size];
                                            try {
                                                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                                                buf.read(bytes, 0, bytes.length);
                                                buf.close();
                                            } catch (Exception ignored) {
                                            }
                                            // The image is inlined as a data URL declared as GIF.
                                            // Its onclick calls the bridge's click with "1","1",
                                            // and that call reaches the shared click handler
                                            // below.
                                            String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                                            webView.setBackgroundColor(Color.TRANSPARENT);
                                            webView.loadData("<style>*{margin: 0px; padding: 0px; text-align: center; background-color: transparent;}</style><img onclick='Android.click(1,1)' height='100%' " +
                                                    "src='data:image/gif;base64," + base64 + "'></img>", "text/html", "UTF-8");
                                            // onReady and onShow fire together, before the strip
                                            // becomes visible.
                                            if (adListener != null) {
                                                adListener.onReady();
                                                adListener.onShow();
                                            }
                                            root.setVisibility(View.VISIBLE);
                                            webView.setVisibility(View.VISIBLE);
                                            // Reports the impression with the ad's id and key. If
                                            // either field is missing, the exception is ignored,
                                            // and the ad is already visible by then.
                                            util.sendView(context, type, ad.getString("id"), ad.getString("key"), zone);
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    // Hides the strip and reports onFail; no new fetch is started.
                                    public void onFailed() {
                                        util.Log("Fail");
                                        root.setVisibility(View.GONE);
                                        webView.setVisibility(View.GONE);
                                        if (adListener != null)
                                            adListener.onFail("Failed to fetch the ad");
                                    }
                                });
                                // The image URL comes from the ad's "image" field; if it is
                                // missing, the JSONException is caught below.
                                downloadTask.execute(ad.getString("image"));

                                // Shared by the button and the image's JavaScript click. On an ad
                                // with a "two" field, the first tap swaps the image for the
                                // button, labelled with that text or with a fixed default when the
                                // text is empty. Any later tap, or any tap when "two" is absent,
                                // records the click through util.click, hides every view and
                                // fetches a new ad.
                                final View.OnClickListener onClick = new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // The button's visibility records whether the first
                                            // tap has already happened.
                                            if (ad.has("two") && twoBtn.getVisibility() != VISIBLE) {
                                                if (ad.getString("two").isEmpty())
                                                    twoBtn.setText("مشاهده تبلیغ");
                                                else
                                                    twoBtn.setText(ad.getString("two"));
                                                twoBtn.setVisibility(VISIBLE);
                                                Banner.this.webView.setVisibility(GONE);
                                            } else {
                                                util.click(context, ad, type, zone);
                                                if (adListener != null)
                                                    adListener.onClick();

                                                Banner.this.root.setVisibility(INVISIBLE);
                                                Banner.this.webView.setVisibility(GONE);
                                                root.setVisibility(GONE);
                                                twoBtn.setVisibility(GONE);
                                                // Fetches a replacement ad; on success its image
                                                // loads into the same WebView.
                                                start(context);
                                            }
                                        } catch (Exception e) {
                                            // A failure hides the strip and reports the message,
                                            // without starting a new fetch.
                                            Banner.this.root.setVisibility(GONE);
                                            Banner.this.webView.setVisibility(GONE);
                                            if (adListener != null)
                                                adListener.onFail(e.toString());
                                        }
                                    }
                                };

                                // JavaScript must be enabled for the image's onclick to reach the
                                // bridge named "Android".
                                Banner.this.webView.getSettings().setJavaScriptEnabled(true);
                                // Only onClick does anything here. It arrives on a WebView thread,
                                // so it posts to handler before touching views, and it ignores the
                                // id and param sent by the page.
                                JS jsInterface = new JS(context, new LocalAdListener() {
                                    public void onRequest() {
                                    }

                                    public void onReady() {
                                    }

                                    public void onFail(String msg) {
                                    }

                                    public void onShow() {
                                    }

                                    public void onClick(String id, final String param) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                onClick.onClick(null);
                                            }
                                        });
                                    }

                                    public void onVideoViewPass(String id, String mute) {
                                    }

                                    public void onBackPressedResult(String json) {
                                    }

                                    public void setOrientation(int orientation) {
                                    }

                                    public void onClose() {
                                    }

                                    public void mute(boolean mute) {
                                    }
                                }, "");
                                webView.addJavascriptInterface(jsInterface, "Android");

                                twoBtn.setOnClickListener(onClick);

                            } catch (JSONException e) {
                                root.setVisibility(GONE);
                                webView.setVisibility(GONE);
                                if (adListener != null)
                                    adListener.onFail(e.toString());
                            }
                        }
                    });

                } catch (Exception e) {
                    root.setVisibility(GONE);
                    webView.setVisibility(GONE);
                    if (adListener != null)
                        adListener.onFail(e.toString());
                }
            }
        }).start();
    }

    /**
     * Sizes the strip as a 468 by 60 banner scaled by screenSize[0], shrinking the scale so the
     * width never exceeds screenSize[1]. Example: with a scale of 3 and a limit of 1080, 468 × 3 =
     * 1404 is over 1080, so the scale becomes 1080/468 ≈ 2.31 and the strip is 1080 by 138.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        float[] screenSize = util.screenSize(context);
        if (468 * screenSize[0] > (screenSize[1]))
            screenSize[0] = screenSize[1] / 468f;
        // Removing root first means a reattach, which calls this method again, does not add root
        // twice.
        removeView(root);
        addView(root, new LinearLayout.LayoutParams((int) (468 * screenSize[0]), (int) (60 * screenSize[0])));

    }
}

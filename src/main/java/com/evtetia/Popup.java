/*
 * Fetches a set of popup ads on a background thread, builds a page for them and shows it in a
 * transparent dialog over the activity. All state is static, so only one popup exists at a time.
 * cache loads without showing; show either loads and then shows, or shows at once when a built
 * dialog is already waiting. initAfterReq either fills a downloaded HTML template with each ad's
 * body or loads the first ad's url, then builds the dialog and WebView on the main thread.
 * localAdListener both forwards events to the app's AdListener and serves as the page's JavaScript
 * bridge.
 */
package com.evtetia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Popup {
    private static Activity activity;
    private static AdListener adListener = null;
    /**
     * Forwards events to adListener and handles calls from the page. onClick finds the clicked ad
     * by id, optionally replaces its "click" array with the JSON the page sent, records the click
     * and always dismisses the dialog, even when an error occurs.
     */
    private static LocalAdListener localAdListener = new LocalAdListener() {
        public void onRequest() {
            if (adListener != null)
                adListener.onRequest();
        }

        public void onReady() {
            if (adListener != null)
                adListener.onReady();

        }

        public void onFail(String msg) {
            if (adListener != null)
                adListener.onFail(msg);
        }

        public void onShow() {
            if (adListener != null)
                adListener.onShow();
        }

        public void onClick(String id, String param) {
            // Any failure here, including an unknown id, is reported through onFail, and the
            // finally block still closes the dialog.
            try {
                JSONObject ad = Popup.ad.get(util.findById(Popup.ad, id));
                // An empty param keeps the ad's own click data; a non-empty one must parse as a
                // JSON array and overwrites the cached ad's "click" field.
                if (!param.isEmpty())
                    ad.put("click", new JSONArray(param));
                util.click(activity, ad, type, zone);
                if (adListener != null)
                    adListener.onClick();

            } catch (Exception e) {
                localAdListener.onFail(e.toString());
            } finally {
                dialog.dismiss();
            }
        }

        public void onVideoViewPass(String id, String mute) {
        }

        public void onBackPressedResult(String json) {
        }

        // Lets the page lock the activity's orientation; the dismiss listener resets it to
        // unspecified.
        public void setOrientation(int orientation) {
            activity.setRequestedOrientation(orientation);
        }

        public void onClose() {
            if (adListener != null)
                adListener.onClose();
        }

        // The page switches device audio through util's MuteAudio and UnMuteAudio.
        public void mute(boolean mute) {
            if (mute)
                util.MuteAudio(activity);
            else
                util.UnMuteAudio(activity);
        }
    };
    /**
     * show means the next completed load should open the dialog. cache means a built dialog is
     * waiting; it is set after building and cleared by open.
     */
    private static boolean show, cache, rotate = false;
    /**
     * type is always "wall". zone persists between calls, so a call without a zone reuses the last
     * zone given.
     */
    private static String type = "wall", zone = "";
    private static WebView webView;
    private static Handler handler = new Handler();
    private static Dialog dialog;
    /**
     * Ads from the latest response, trimmed to "max". The background thread replaces the list, and
     * open and initAfterReq read it afterwards.
     */
    private static ArrayList<JSONObject> ad = new ArrayList<>();


    /**
     * Setting show to false also cancels a show that was requested but has not opened yet.
     */
    static void cache(Activity activity, String zone) {
        Popup.zone = zone;
        show = false;
        Popup.activity = activity;
        cache(activity);
    }

    static void cache(Activity activity) {
        show = false;
        Popup.activity = activity;
        get();
    }

    static void show(Activity activity, String zone) {
        Popup.zone = zone;
        Popup.activity = activity;
        show(activity);
    }

    /**
     * If a dialog is already built, it opens at once on the caller's thread. Otherwise a fetch
     * starts, and initAfterReq opens the dialog because show is true.
     */
    static void show(Activity activity) {
        show = true;
        Popup.activity = activity;
        if (!cache)
            get();
        else
            open(ad);
    }

    static void setListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Each call starts its own thread and overwrites Popup.ad.
     */
    private static void get() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    localAdListener.onRequest();

                    final JSONObject response = new JSONObject(util.request(activity, type, zone));
                    Popup.ad = util.checkTarget(activity, response.getJSONArray("ad"));
                    // Trims from the end until at most max ads remain. Example: with 5 ads and max
                    // 3, indexes 4 and 3 are removed and 0 to 2 are kept; the size check is
                    // repeated at each step, so the lower indexes survive.
                    if (response.has("max"))
                        for (int i = Popup.ad.size() - 1; i >= 0; i--)
                            if (Popup.ad.size() > response.getInt("max"))
                                Popup.ad.remove(Popup.ad.get(i));
                    // Returning on an empty list means the later get(0) calls always find at least
                    // one ad.
                    if (Popup.ad.size() == 0) {
                        localAdListener.onFail("No Ad available");
                        return;
                    }
                    // With "html", the response names a template file to download and fill;
                    // without it, the first ad's url is loaded directly.
                    if (response.has("html")) {
                        Downloader downloadTask = new Downloader(activity, new DownloadListener() {
                            public void onSuccess(File file) {
                                // ad here is the static Popup.ad, the trimmed list.
                                initAfterReq(ad, file);
                            }

                            public void onFailed() {
                                localAdListener.onFail("Failed to fetch the ad");
                            }
                        });

                        downloadTask.execute(response.getString("html"));
                    } else {
                        initAfterReq(ad, null);
                    }
                } catch (Exception e) {
                    localAdListener.onFail(e.toString());
                }
            }
        }).start();
    }

    /**
     * Joins all ids and all keys into comma-separated lists for one view report. Example: ids a
     * and b give "a,b". get never leaves the list empty, so setLength always has a trailing comma
     * to cut.
     */
    private static void open(ArrayList<JSONObject> ad) {
        try {

            StringBuilder ids = new StringBuilder();
            StringBuilder keys = new StringBuilder();
            for (JSONObject item : ad) {
                ids.append(item.getString("id")).append(",");
                keys.append(item.getString("key")).append(",");
            }
            ids.setLength(ids.length() - 1);
            keys.setLength(keys.length() - 1);

            dialog.show();
            // Resetting the flags after showing makes a later show fetch again instead of
            // reopening this dialog.
            cache = false;
            show = false;
            util.sendView(activity, type, ids.toString(), keys.toString(), zone);
            localAdListener.onShow();
        } catch (Exception e) {
            localAdListener.onFail(e.toString());
        }
    }


    /**
     * Builds the page text on the calling thread, which is the request or download thread, then
     * posts dialog construction to handler.
     */
    static void initAfterReq(ArrayList<JSONObject> array, File file) {
        try {
            StringBuilder content = new StringBuilder();
            String line;

            if (file != null) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                while ((line = br.readLine()) != null) {
                    content.append(line).append('\n');
                }
                br.close();

                // Replaces #ID# in each ad's body with that ad's id and concatenates the bodies
                // into the template's #BODY#. Example: a body "<p>#ID#</p>" with ids 7 and 8 gives
                // "<p>7</p><p>8</p>".
                StringBuilder product = new StringBuilder();
                for (int i = 0; i < Popup.ad.size(); i++)
                    product.append(Popup.ad.get(i).getString("body").replace("#ID#", Popup.ad.get(i).getString("id")));

                line = content.toString().replace("#BODY#", product.toString());
            } else line = content.toString();

            final String page = line;

            handler.post(new Runnable() {
                @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
                public void run() {
                    try {
                        dialog = new Dialog(activity);
                        // Locks the activity to its current orientation family, sensor landscape
                        // or sensor portrait, while the popup exists; dismissing the dialog
                        // restores unspecified.
                        int currentOrientation = activity.getResources().getConfiguration().orientation;
                        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            rotate = false;
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            rotate = false;
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }

                        final LinearLayout layout = new LinearLayout(activity);
                        webView = new WebView(activity);

                        // onReady fires when the page finishes loading, which can happen before or
                        // after the dialog opens.
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(webView, url);
                                localAdListener.onReady();
                            }
                        });

                        // An "rc" field on the first ad clears the WebView cache before loading.
                        if (ad.get(0).has("rc"))
                            webView.clearCache(true);
                        webView.getSettings().setJavaScriptEnabled(true);
                        JS jsInterface = new JS(activity, localAdListener, type);
                        webView.addJavascriptInterface(jsInterface, "Android");
                        if (file != null) {
                            // Template pages load with an empty base URL and can call the bridge
                            // as Android.
                            webView.loadDataWithBaseURL("", page, "text/html", "utf-8", "");
                        } else {
                            webView.loadUrl(ad.get(0).getString("url"));
                        }
                        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        webView.getSettings().setAppCacheMaxSize(20 * 1024 * 1024);
                        webView.getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
                        webView.getSettings().setAppCacheEnabled(true);

                        webView.setBackgroundColor(Color.TRANSPARENT);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCanceledOnTouchOutside(false);
                        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                        dialog.setContentView(layout);

                        // The dialog's size comes from the first ad's "wh" pair passed to
                        // setLayout; if the pair is missing, an exception is thrown and reported
                        // through onFail.
                        JSONArray wh = ad.get(0).getJSONArray("wh");
                        final int width = wh.getInt(0), height = wh.getInt(1);

                        dialog.getWindow().setLayout(width, height);

                        // Maps the sensor angle to a 90-degree step, rotates the layout, swaps
                        // width and height for 90 and 270, resizes the window and tells the page
                        // through resize and rotate. Example: an angle of 100 gives rotation 270,
                        // so a 300 by 500 dialog becomes 500 by 300.
                        final OrientationEventListener myOrientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
                            @Override
                            public void onOrientationChanged(int orientation) {
                                int rotation = 0;
                                if (orientation >= 315 || orientation < 45)
                                    rotation = 0;
                                else if (orientation >= 45 && orientation < 135)
                                    rotation = 270;
                                else if (orientation >= 135 && orientation < 225)
                                    rotation = 180;
                                else if (orientation >= 225 && orientation < 315)
                                    rotation = 90;
                                int newWidth, newHeight;
                                if (rotation == 90 || rotation == 270) {
                                    newWidth = height;
                                    newHeight = width;
                                } else {
                                    newWidth = width;
                                    newHeight = height;
                                }
                                layout.setRotation(rotation);
                                dialog.getWindow().setLayout(newWidth, newHeight);

                                // screenSize[0] is passed to the page as the third argument of
                                // resize.
                                util.sendToJS("resize(" + newWidth + "," + newHeight + ", " + util.screenSize(activity)[0] + ");", webView);
                                util.sendToJS("rotate(" + rotation + ");", webView);
                            }
                        };
                        if (myOrientationEventListener.canDetectOrientation() && rotate)
                            myOrientationEventListener.enable();

                        // Marks the dialog as ready; if show was requested in the meantime, the
                        // dialog opens now on the main thread.
                        cache = true;
                        if (show)
                            open(ad);

                        // On dismissal it reports onClose, unlocks orientation, stops the sensor
                        // listener and detaches itself. The page's onClick triggers this after
                        // reporting its own click.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                localAdListener.onClose();

                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                dialog.setOnDismissListener(null);
                                myOrientationEventListener.disable();
                            }
                        });
                    } catch (Exception e) {
                        localAdListener.onFail(e.toString());
                    }
                }
            });
        } catch (Exception ee) {
            localAdListener.onFail(ee.toString());
        }
    }
}

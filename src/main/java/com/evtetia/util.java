/*
 * Utility functions for an ad SDK: they build a device-profile form and post it to the ad server
 * to fetch ads, record views and clicks, and follow tracking links, and they also filter ads by
 * installed apps, mute or unmute media audio and check connectivity. Every request body comes from
 * fillParams, which reads the advertising ID again through google_ad_id each time, so each request
 * pays for a service bind. request and isOnline run on the caller's thread, while the send*
 * methods and click reporting each start their own thread and ignore the server's answer. Server
 * addresses come from address, so a system property can redirect every endpoint.
 */
package com.evtetia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class util {
    private static final String LOG_TAG = "NETCONNECT";

    /**
     * An ad-network address: the system property of that name when set, read at each request.
     */
    private static String address(String property, String address) {
        return System.getProperty(property, address);
    }

    /**
     * Returns the advertising ID, or the Android ID when none is obtained, or "" when
     * limit-ad-tracking is on or both lookups fail. It never returns null. If the Play Store
     * package is missing, getPackageInfo throws and the outer catch skips straight to the Android
     * ID fallback.
     */
    private static String google_ad_id(Context context) {
        String advertId = "";

        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo("com.android.vending", 0);

            Intent adIntent = new Intent("com.google.android.gms.ads.identifier.service.START");
            adIntent.setPackage("com.google.android.gms");

            AdvertisingIdClient.AdvertisingConnection connection = new AdvertisingIdClient.AdvertisingConnection();
            try {
                if (context.bindService(adIntent, connection, Context.BIND_AUTO_CREATE)) {
                    AdvertisingIdClient.AdvertisingInterface adInterface = new AdvertisingIdClient.AdvertisingInterface(connection.getBinder());
                    String id = adInterface.getId();

                    if (!TextUtils.isEmpty(id)) {
                        // An ID is kept only when limit-ad-tracking is off. Otherwise no ID is
                        // sent at all, not even the Android ID fallback below.
                        AdvertisingIdClient.AdInfo adInfo = new AdvertisingIdClient.AdInfo(id, adInterface.isLimitAdTrackingEnabled(true));
                        if (!adInfo.isLimitAdTrackingEnabled()) {
                            advertId = adInfo.getId();
                        } else {
                            return "";
                        }
                    }
                }
            } catch (Exception exception) {
            } finally {
                // Runs on every exit path, including the early return of "" above, so the
                // connection is released whichever way the lookup ends.
                context.unbindService(connection);
            }
        } catch (Exception exception) {
        }

        // Fall back to the Android ID when no usable advertising ID is available
        if (advertId == null || advertId.isEmpty()) {
            advertId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if (advertId == null) {
            advertId = "";
        }

        return advertId;
    }

    /**
     * Returns {density, widthPixels, heightPixels}. The density is truncated to a whole number
     * before it is stored, so a density of 2.75 becomes 2.0.
     */
    static float[] screenSize(Context context) {
        float density = (int) context.getResources().getDisplayMetrics().density;
        float width = context.getResources().getDisplayMetrics().widthPixels ;
        float height = context.getResources().getDisplayMetrics().heightPixels;

        return new float[]{density, width, height};
    }

    /**
     * Builds the common POST fields shared by ad requests and by view and click reports; callers
     * add their own fields to the returned builder before build(). The wh field is a JSON array of
     * whole numbers, for example "[2,1080,2340]".
     */
    private static FormBody.Builder fillParams(Context context, String type, String zone) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier field is "" when the telephony service is unavailable.
        String carrierName = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "";
        JSONArray screen_size = new JSONArray();
        for (float value : screenSize(context))
            screen_size.put((int) value);
        FormBody.Builder bd = new FormBody.Builder()
                .add("gai", google_ad_id(context))
                .add("package", context.getPackageName())
                .add("av", Build.VERSION.SDK_INT + "")
                .add("brand", Build.BRAND)
                .add("car", carrierName)
                .add("type", type).add("wh", screen_size.toString());


        // A null or empty zone leaves the field out entirely rather than sending it blank.
        if (zone != null && !zone.isEmpty())
            bd.add("zone", zone);

        return bd;
    }


    /**
     * Posts the device profile to the ad-request endpoint and returns the raw response body, or ""
     * on an IOException. execute() blocks, so this must be called off the main thread.
     */
    static String request(Context context, String type, String zone) {

        try {
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                    .build();
            final Request req = new Request.Builder()
                    .url(address("evtetia.sdk", "https://sdk.adnetwork.example") + "/v1/req.php")
                    .post(fillParams(context, type, zone).build())
                    .build();

            final Call call = client.newCall(req);

            Response response = call.execute();
            String strRes = response.body().string();
            response.close();

            return strRes;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Starts one thread per tracking link. getString runs on the caller's thread, so a non-string
     * entry throws JSONException there and stops the loop, and links after it are not started.
     */
    private static void sendTrackClick(final Context context, JSONArray request) throws JSONException {
        for (int i = 0; i < request.length(); i++) {
            final String link = request.getString(i);
            new Thread(new Runnable() {
                public void run() {
                    try {

                        String adId = google_ad_id(context);
                        URLDriller driller = new URLDriller();

                        driller.setDrillSize(20);
                        driller.setListener(new URLDriller.Listener() {
                            @Override
                            public void onURLDrillerStart(String link) {
                            }

                            @Override
                            public void onURLDrillerRedirect(String link) {
                            }

                            @Override
                            public void onURLDrillerFinish(String link) {
                            }

                            @Override
                            public void onURLDrillerFail(String link, Exception error) {
                            }
                        });
                        // Each link's #GAI# placeholder is replaced with the ID from google_ad_id,
                        // which may be "". The listener callbacks are empty, so the outcome of
                        // each drill is discarded.
                        driller.drill(link.replace("#GAI#", adId));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Reports a click on a background thread. The response is closed unread, and failures are only
     * printed.
     */
    private static void sendClick(final Context context, final String type, final String id, final String key, final String zone) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log("SEND Click");
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                            .build();

                    FormBody.Builder bd = fillParams(context, type, zone);
                    bd.add("id", id);
                    bd.add("key", key);

                    Request request = new Request.Builder()
                            .url(address("evtetia.sdk", "https://sdk.adnetwork.example") + "/v1/click.php")
                            .post(bd.build())
                            .build();

                    Response response = client.newCall(request).execute();
                    response.close();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same as sendClick but posts to the view endpoint, and any exception is swallowed silently.
     */
    static void sendView(final Context context, final String type, final String id, final String key, final String zone) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                            .build();

                    FormBody.Builder bd = fillParams(context, type, zone);
                    bd.add("id", id);
                    bd.add("key", key);

                    Request request = new Request.Builder()
                            .url(address("evtetia.sdk", "https://sdk.adnetwork.example") + "/v1/view.php")
                            .post(bd.build())
                            .build();

                    Response response = client.newCall(request).execute();
                    response.close();


                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * id and key are read from the ad inside the thread, so an ad missing either field fails
     * silently here instead of throwing to the caller.
     */
    static void sendVideoView(final Context context, final String type, final JSONObject ad, final String mute, final String zone) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log("SEND Video View");
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                            .build();

                    FormBody.Builder bd = fillParams(context, type, zone);
                    bd.add("id", ad.getString("id"));
                    bd.add("key", ad.getString("key"));
                    bd.add("mute", mute);

                    Request request = new Request.Builder()
                            .url(address("evtetia.sdk", "https://sdk.adnetwork.example") + "/v1/video_view.php")
                            .post(bd.build())
                            .build();

                    Response response = client.newCall(request).execute();
                    response.close();


                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Opens an ad's click target and then reports the click. The ad's click array holds [package,
     * link], and an empty package lets the system pick any handler. Tracking links are optional.
     */
    static void click(Context context, JSONObject ad, String type, String zone) throws JSONException {
        JSONArray track_link = new JSONArray();
        String pack = ad.getJSONArray("click").getString(0);
        String click_link = ad.getJSONArray("click").getString(1);
        if (ad.has("track")) {
            track_link = ad.getJSONArray("track");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(click_link));
        if (!pack.isEmpty())
            intent.setPackage(pack);

        // If no activity in the named package can take the intent, it is retried without a
        // package. If that retry also throws, the exception reaches the caller and neither
        // tracking nor click reporting happens.
        try{
            context.startActivity(intent);
        }catch (Exception ignore){
            intent.setPackage(null);
            context.startActivity(intent);
        }

        if (track_link.length() > 0)
            sendTrackClick(context, track_link);
        sendClick(context, type, ad.getString("id"), ad.getString("key"), zone);
    }

    /**
     * Returns false as soon as a group rule fails and true otherwise, including for an empty list.
     * Installation is tested by whether getPackageInfo throws. Groups after index 1 are looked up
     * but never change the result. Example: with [["a"],["b"]], the result is true only if a is
     * installed and b is not.
     */
    private static boolean isPackageTarget(Context context, JSONArray list) throws JSONException {
        // Group 0: packages that must be installed; group 1: packages that must not be installed
        for (int i = 0; i < list.length(); i++) {
            JSONArray arr = list.getJSONArray(i);
            for (int f = 0; f < arr.length(); f++) {
                PackageManager pm = context.getPackageManager();
                try {
                    pm.getPackageInfo(arr.getString(f), PackageManager.GET_META_DATA);
                    if (i == 1)
                        return false;
                } catch (Exception ignore) {
                    if (i == 0)
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Discards its argument, so the Log("...") calls in this class produce no output.
     */
    static void Log(String log){
    }

    /**
     * Keeps, in their original order, the ads that have no "target" or whose target rules pass
     * isPackageTarget.
     */
    static ArrayList<JSONObject> checkTarget(Context context, JSONArray array) throws JSONException {
        ArrayList<JSONObject> ad = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (!array.getJSONObject(i).has("target") || isPackageTarget(context, array.getJSONObject(i).getJSONArray("target"))) {
                ad.add(array.getJSONObject(i));
            }
        }

        return ad;
    }

    /**
     * Returns the index of the first ad whose id equals the given one, or -1 if there is none. An
     * ad without an id throws JSONException.
     */
    static int findById(ArrayList<JSONObject> ads, String id) throws JSONException {
        for (int i = 0; i < ads.size(); i++)
            if (ads.get(i).getString("id").equals(id))
                return i;

        return -1;
    }

    /**
     * Joins the elements with the separator, skipping earlier elements made only of spaces. The
     * last element is trimmed and appended even when blank. implode(",", "a", " ", "b ") gives
     * "a,b", implode(",", "a", "") gives "a,", and an empty argument list throws
     * ArrayIndexOutOfBoundsException.
     */
    static String implode(String separator, String... data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length - 1; i++) {
            //data.length - 1 => to not add separator at the end
            if (!data[i].matches(" *")) {//empty string are ""; " "; "  "; and so on
                sb.append(data[i]);
                sb.append(separator);
            }
        }
        sb.append(data[data.length - 1].trim());
        return sb.toString();
    }

    /**
     * Mutes the device-wide media stream. ADJUST_MUTE needs API 23, so older versions use
     * setStreamMute.
     */
    static void MuteAudio(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
    }

    static void UnMuteAudio(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * evaluateJavascript exists only from API 19. Older versions run the script by loading a
     * javascript: URL instead. Any failure is ignored.
     */
    static void sendToJS(String command, WebView webView) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(command, null);
            } else {
                webView.loadUrl("javascript:" + command);
            }

        } catch (Exception ignore) {}
    }

    /**
     * The result depends only on whether the active network is connected or connecting. The loop
     * over all networks shows one toast for each network in the CONNECTED state and does not
     * affect the return value.
     */
    public static boolean isConnectedToNetwork(Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            for (int i = 0; i < info.length; i++) {
                if (info != null && info[i].getState() == NetworkInfo.State.CONNECTED) {
                    Toast.makeText(context, "Internet is connected", Toast.LENGTH_SHORT).show();
                }
            }
        }

        return isConnected;
    }

    /**
     * Only checks that an active network exists, not that it is connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Returns true only when a GET to the API base address answers with HTTP 200. It returns false
     * when no network is available or the request throws. The call blocks the calling thread.
     */
    public static boolean isOnline(Context context) {
        if (isNetworkAvailable(context)) {
            try {
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                        .build();
                final Request req = new Request.Builder()
                        .url(address("evtetia.api", "https://api.adnetwork.example"))
                        .get()
                        .build();

                final Call call = client.newCall(req);

                Response response = call.execute();
                response.close();
                // The status code is already held by the response object, so reading it after
                // close() is fine.
                return (response.code() == 200);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error checking internet connection", e);
            }
        } else {
            Log.d(LOG_TAG, "No network available!");
        }
        return false;
    }
}

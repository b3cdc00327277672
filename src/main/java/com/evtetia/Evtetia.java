/*
 * Static entry point that forwards popup and banner calls to Popup and Banner. It holds one shared
 * Video, which initVideo creates before any video call needs it. The Context arguments of the
 * listener setters and the Activity of isReadyVideo are not used. Overloads without a zone pass an
 * empty string.
 */
package com.evtetia;

import android.app.Activity;
import android.content.Context;

public class Evtetia implements NoProguard {
    public static final int VIDEO_REQUEST_CODE = 1234;
    /**
     * A single Video shared by every call; it is null until the first video method runs.
     */
    static Video video;

    /**
     * Has no effect.
     */
    public static void init() {
    }

    public static void showPopup(Activity activity) {
        Popup.show(activity);
    }

    public static void cachePopup(Activity activity) {
        Popup.cache(activity);
    }

    public static void showPopup(Activity activity, String zone) {
        Popup.show(activity, zone);
    }

    public static void cachePopup(Activity activity, String zone) {
        Popup.cache(activity, zone);
    }

    public static void popupSetListener(Context context, AdListener adListener) {
        Popup.setListener(adListener);
    }

    public static void bannerSetListener(Context context, AdListener adListener) {
        Banner.setListener(adListener);
    }

    public static void cacheVideo(Activity activity) {
        cacheVideo(activity, "");
    }

    public static void showVideo(Activity activity) {
        showVideo(activity, "");
    }

    public static void cacheVideo(Activity activity, String zone) {
        initVideo();
        video.cache(activity, zone);
    }

    public static void showVideo(Activity activity, String zone) {
        initVideo();
        video.show(activity, zone);
    }

    public static boolean isReadyVideo(Activity activity) {
        initVideo();
        return video.isReadyVideo();
    }

    public static void setVideoListener(VideoAdListener videoAdListener) {
        initVideo();
        video.setVideoAdListener(videoAdListener);
    }

    public static void setVideoResultListener(VideoResult videoResultListener) {
        initVideo();
        video.setVideoResultListener(videoResultListener);
    }

    /**
     * Lazy creation without locking.
     */
    private static void initVideo() {
        if (video == null)
            video = new Video();
    }
}

/*
 * Callbacks a WebView page triggers through JS, plus lifecycle events mirrored to AdListener.
 */
package com.evtetia;

public interface LocalAdListener extends NoProguard {
    void onRequest();

    void onReady();

    void onFail(String msg);

    void onShow();

    void onClick(String id, String param);

    void onVideoViewPass(String id, String mute);

    void onBackPressedResult(String json);

    void setOrientation(int orientation);

    void onClose();

    void mute(boolean mute);
}

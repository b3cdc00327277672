/*
 * Bridge object exposed to WebView pages. Each @JavascriptInterface method passes its arguments
 * unchanged to the LocalAdListener given at construction. Those calls arrive on a WebView
 * background thread, so any view work must be posted by the listener. The context and type fields
 * are stored but never read.
 */
package com.evtetia;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JS {
    private Context context;
    private LocalAdListener localAdListener;
    private String type;

    JS(Context context, LocalAdListener localAdListener, String type) {
        this.context = context;
        this.localAdListener = localAdListener;
        this.type = type;
    }

    @JavascriptInterface
    public void click(String id, String param) {
        localAdListener.onClick(id, param);
    }

    @JavascriptInterface
    public void videoViewPass(String id, String mute) {
        localAdListener.onVideoViewPass(id, mute);
    }

    @JavascriptInterface
    public void onBackPressedResult(String json) {
        localAdListener.onBackPressedResult(json);
    }

    @JavascriptInterface
    public void setOrientation(int orientation) {
        localAdListener.setOrientation(orientation);
    }

    @JavascriptInterface
    public void mute(boolean mute) {
        localAdListener.mute(mute);
    }
}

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
    public void click(String key, String param) {
        localAdListener.onClick(key, param);
    }

    @JavascriptInterface
    public void videoViewPass(String name, String schedule) {
        localAdListener.onVideoViewPass(name, schedule);
    }

    @JavascriptInterface
    public void onBackPressedResult(String json) {
        localAdListener.onBackPressedResult(json);
    }

    @JavascriptInterface
    public void setOrientation(int param) {
        localAdListener.setOrientation(param);
    }

    @JavascriptInterface
    public void mute(boolean mute) {
        localAdListener.mute(mute);
    }
}

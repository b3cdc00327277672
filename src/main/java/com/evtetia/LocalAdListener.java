package com.evtetia;

public interface LocalAdListener extends NoProguard {
    void onRequest();

    void onReady();

    void onFail(String msg);

    void onShow();

    void onClick(String key, String param);

    void onVideoViewPass(String name, String schedule);

    void onBackPressedResult(String json);

    void setOrientation(int param);

    void onClose();

    void mute(boolean mute);
}

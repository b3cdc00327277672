/*
 * Callbacks that report each stage of a banner or popup ad.
 */
package com.evtetia;

public interface AdListener extends NoProguard {
    void onRequest();

    void onReady();

    void onFail(String msg);

    void onShow();

    void onClick();

    void onClose();
}

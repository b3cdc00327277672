/*
 * Callbacks an app registers to follow a video ad's request, readiness, failure, start and click.
 */
package com.evtetia;

public interface VideoAdListener extends NoProguard {
    void onRequest();

    void onReady();

    void onFail(String desc);

    void onStart();

    void onClick();
}

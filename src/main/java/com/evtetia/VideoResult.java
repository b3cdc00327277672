/*
 * Receives a video's boolean outcome. Extending NoProguard keeps it through shrinking.
 */
package com.evtetia;

public interface VideoResult extends NoProguard {
    void onResult(boolean result);
}

package com.evtetia.stubs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's page loads (Robolectric's WebView loads nothing): once a WebViewClient
 * is set, each load tells it that the page started and finished, as a page that loaded would.
 */
@Implements(WebView.class)
public class PageLoads extends ShadowWebView {
    @Implementation
    protected void setWebViewClient(WebViewClient client) {
        // Here setting a client also runs Robolectric's successful page-load callbacks. Android's
        // `WebView` only stores the client and fires no page callbacks when one is set.
        performSuccessfulPageLoadClientCallbacks();
        super.setWebViewClient(client);
    }
}

/*
 * Resolves a link to where it finally leads by requesting each hop itself, with redirect following
 * turned off. drill reports through the listener: one start, one redirect per hop taken, then
 * exactly one finish or fail. setDrillSize and setListener must be called first. With a size of
 * zero, no request is made and the start link is finished as is.
 */
package com.evtetia;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Follows a link's redirects one hop at a time, at most the drill size, on the caller's thread.
 * The end is the first answer that is no redirect, a next link that is not http(s) (an app-store
 * link, say) or the last link at the limit.
 */
class URLDriller {
    interface Listener {
        void onURLDrillerStart(String link);

        void onURLDrillerRedirect(String link);

        void onURLDrillerFinish(String link);

        void onURLDrillerFail(String link, Exception error);
    }

    private int drillSize;
    private Listener listener;

    void setDrillSize(int drillSize) {
        this.drillSize = drillSize;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void drill(String link) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        listener.onURLDrillerStart(link);
        try {
            // Each pass costs one request. For example, with a size of 20, a chain of 30 redirects
            // makes 20 requests and finishes on the 20th target, as RequestTest checks.
            for (int hop = 0; hop < drillSize; hop++) {
                Response response = client.newCall(new Request.Builder().url(link).build()).execute();
                // Closed before the headers are read; the headers stay available on the Response,
                // and only the status and Location are needed.
                response.close();
                String location = response.header("Location");
                if (!response.isRedirect() || location == null)
                    break;
                // Location is resolved against the url actually requested, so relative redirects
                // become absolute. resolve gives null when the result is not an http(s) url; such
                // a link is kept verbatim and ends the drill.
                HttpUrl next = response.request().url().resolve(location);
                link = next == null ? location : next.toString();
                listener.onURLDrillerRedirect(link);
                if (next == null)
                    break;
            }
        } catch (Exception e) {
            // Reports the last link reached, which is the start link if the first request fails.
            listener.onURLDrillerFail(link, e);
            return;
        }
        listener.onURLDrillerFinish(link);
    }
}

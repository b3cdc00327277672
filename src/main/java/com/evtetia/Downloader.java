/*
 * Downloads one url per execute call into a new temp file and reports the outcome on the main
 * thread, so the listener can touch views. Each call starts a fresh thread and builds a fresh
 * OkHttpClient. Nothing is shared between calls but the context, listener and handler, so
 * concurrent calls each report on their own.
 */
package com.evtetia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a url into a file in the cache folder on a thread of its own, then calls the listener on
 * the main thread: onSuccess with the file, or onFailed on an error status or any failure.
 */
class Downloader {
    private final Context context;
    private final DownloadListener listener;
    /**
     * Bound to the main looper whatever thread builds the Downloader, so callbacks always land on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    Downloader(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    void execute(final String url) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Only the modern and compatible TLS specs are listed, without cleartext, so a
                    // plain-http url throws and ends in onFailed.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                            .build();
                    Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                    try {
                        if (!response.isSuccessful())
                            throw new Exception("HTTP " + response.code());
                        // A fresh unique name under the cache folder each time. The file is never
                        // deleted here, so the listener owns it afterwards.
                        final File file = File.createTempFile("download", null, context.getCacheDir());
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(response.body().bytes());
                        out.close();
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onSuccess(file);
                            }
                        });
                    } finally {
                        // Closed on both the success and the error-status paths, releasing the
                        // connection.
                        response.close();
                    }
                } catch (Exception e) {
                    // Any exception, including the thrown HTTP status, ends in a single onFailed
                    // with no detail.
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onFailed();
                        }
                    });
                }
            }
        }).start();
    }
}

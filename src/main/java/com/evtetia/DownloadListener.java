/*
 * Result of a download: the saved file, or a failure.
 */
package com.evtetia;

import java.io.File;

public interface DownloadListener {
    void onSuccess(File file);

    void onFailed();
}

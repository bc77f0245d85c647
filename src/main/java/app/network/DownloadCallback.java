/*
 * Exactly one of the two methods is called per download, depending on whether a file came back.
 */
package app.network;

import java.io.File;

/**
 * Result of a FileDownloadTask, delivered on the main thread.
 */
public interface DownloadCallback {
    void onFileLoaded(File file);

    void onLoadFailed();
}

/*
 * Copies the URL's whole input stream into a file in the cache directory on a background thread.
 * It then picks the callback on the main thread by whether a file was returned. Any IOException is
 * logged and becomes null, which the callback receives as onLoadFailed.
 */
package app.network;

import android.os.AsyncTask;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import logging.core.AppLog;

/**
 * Downloads params[0] into cacheDir/params[1] and reports the file, or the failure, to the
 * callback.
 */
public class FileDownloadTask extends AsyncTask<String, Void, File> {
    public final File cacheDir;
    public final DownloadCallback callback;

    public FileDownloadTask(File cacheDir, DownloadCallback callback) {
        this.cacheDir = cacheDir;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(String... params) {
        // params must hold the URL first and the file name second; an existing file of that name
        // is overwritten.
        File file = new File(cacheDir, params[1]);
        try {
            InputStream in = new URL(params[0]).openConnection().getInputStream();
            OutputStream out = new FileOutputStream(file);
            ByteStreams.copy(in, out);
            out.close();
            in.close();
            return file;
        } catch (IOException e) {
            AppLog.error(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null) {
            callback.onFileLoaded(file);
        } else {
            callback.onLoadFailed();
        }
    }
}

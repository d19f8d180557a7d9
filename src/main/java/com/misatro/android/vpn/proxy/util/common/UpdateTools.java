/*
 * Downloads an APK over HTTP on a new thread into update.apk in the cache folder, then opens the
 * system installer through the app's FileProvider. Progress and failure reach the main thread
 * through ProgressTask, which must be set before updateApk is called.
 */
package com.misatro.android.vpn.proxy.util.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new APK into the cache folder and opens the system installer for it. The progress
 * task is called on the main thread.
 */
public class UpdateTools {
    private final Activity activity;
    private ProgressTask progressTask;

    public UpdateTools(Activity activity) {
        this.activity = activity;
    }

    public void setProgressTask(ProgressTask progressTask) {
        this.progressTask = progressTask;
    }

    /**
     * Downloads on a worker thread, reporting 0-99 as it goes; any failure calls onFailed.
     */
    public void updateApk(String url) {
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // A status other than 200 becomes an IOException, so it takes the same onFailed
                // path as a network error.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                // getContentLength gives -1 when the server sends no length; progress then stays
                // at 0 for the whole download.
                long total = conn.getContentLength();
                File file = new File(activity.getCacheDir(), "update.apk");
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int last = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Scaled to 99, so progress reaches 99 when done equals total; for
                        // example, 512000 of 1024000 bytes gives 49.
                        int progress = total > 0 ? (int) (done * 99 / total) : 0;
                        // Posts only when the percentage changes, not once for every 8 KB read.
                        if (progress != last) {
                            last = progress;
                            activity.runOnUiThread(() -> progressTask.setProgress(progress));
                        }
                    }
                }
                Uri uri = FileProvider.getUriForFile(activity, "com.misatro.android.vpn.proxy.fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.runOnUiThread(() -> activity.startActivity(intent));
            } catch (Exception e) {
                // This also catches failures from FileProvider and from starting the thread's
                // work; progressTask is used here, so it must not be null.
                activity.runOnUiThread(progressTask::onFailed);
            }
        }).start();
    }

    public interface ProgressTask {
        void setProgress(int progress);

        void onFailed();
    }
}

// Stand-in for NoHttp (com.yanzhenjie.nohttp, not on Maven Central): the queue factories the app calls.
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.rest.RequestQueue;

public final class NoHttp {
    private NoHttp() {
    }

    /** A queue running requests on {@code threads} worker threads. */
    public static RequestQueue newRequestQueue(int threads) {
        return new RequestQueue(threads);
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }
}

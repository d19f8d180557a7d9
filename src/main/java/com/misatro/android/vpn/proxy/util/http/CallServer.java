/*
 * Lazily creates one shared holder of a NoHttp request queue and a download queue. Callers hand it
 * requests tagged with an integer that identifies them in callbacks and for cancellation.
 */
package com.misatro.android.vpn.proxy.util.http;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.SimpleResponseListener;

/**
 * HTTP访问类
 */
@SuppressWarnings("unused")
public class CallServer {
    /**
     * Marked volatile so the double-checked lock in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile CallServer instance;
    private RequestQueue queue;
    private DownloadQueue downloadQueue;

    public static CallServer getInstance() {
        if (instance == null) {
            synchronized (CallServer.class) {
                if (instance == null) instance = new CallServer();
            }
        }
        return instance;
    }

    private CallServer() {
        // At most five requests from this queue run at the same time.
        queue = NoHttp.newRequestQueue(5);
        downloadQueue = NoHttp.newDownloadQueue();
    }

    public <T> void request(int what, Request<T> request, SimpleResponseListener<T> responseListener) {
        queue.add(what, request, responseListener);
    }

    public void downloadRequest(int what, DownloadRequest request, DownloadListener downloadListener) {
        downloadQueue.add(what, request, downloadListener);
    }

    /**
     * Only the request queue is stopped; downloads already added keep running.
     */
    public void stop() {
        queue.stop();
    }

    /**
     * Cancels requests whose cancel sign equals what; FLHttp sets that sign to the same key it
     * passes as what.
     */
    public void cancelRequest(int what) {
        queue.cancelBySign(what);
    }

}

// Stand-in for NoHttp's rest.RequestQueue: real HTTP (HttpURLConnection) on a pool of worker threads,
// results handed to the listener on the Android main thread.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each added request runs a plain HttpURLConnection call on a daemon worker, and the result is
 * posted to the main thread; any exception becomes onFailed with code -1 and no exception detail.
 * The live set works as the cancel list: stop or cancelBySign only stops callbacks and calls not
 * yet begun, not one already sending.
 */
public class RequestQueue {
    private final ExecutorService pool;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Request<?>> live = ConcurrentHashMap.newKeySet();

    public RequestQueue(int threads) {
        pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "NoHttp");
            t.setDaemon(true);
            return t;
        });
    }

    public <T> void add(int what, Request<T> request, SimpleResponseListener<T> listener) {
        if (pool.isShutdown()) return;
        live.add(request);
        pool.execute(() -> {
            if (!live.contains(request)) return;
            Response<T> response = null;
            try {
                response = call(request);
            } catch (Exception ignored) {
                // no answer: onFailed below
            }
            Response<T> r = response;
            main.post(() -> {
                if (!live.remove(request)) return;
                if (r != null) listener.onSucceed(what, r);
                else listener.onFailed(what, new Response<>(-1, null));
            });
        });
    }

    private static <T> Response<T> call(Request<T> request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            c.setConnectTimeout(request.connectTimeout);
            c.setReadTimeout(request.readTimeout);
            c.setRequestMethod(request.method.name());
            if (request.body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", request.contentType);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(request.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            if (in != null) in.close();
            return new Response<>(code, request.parse(body));
        } finally {
            c.disconnect();
        }
    }

    /** Stops the workers; queued and undelivered requests are dropped. */
    public void stop() {
        live.clear();
        pool.shutdownNow();
    }

    /** Drops the queued and undelivered requests whose cancel sign equals {@code sign}. */
    public void cancelBySign(Object sign) {
        live.removeIf(r -> Objects.equals(r.cancelSign, sign));
    }
}

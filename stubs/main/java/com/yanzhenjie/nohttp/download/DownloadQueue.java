// Stand-in for NoHttp's download.DownloadQueue: named by CallServer.downloadRequest, which nothing calls.
package com.yanzhenjie.nohttp.download;

public class DownloadQueue {
    public void add(int what, DownloadRequest request, DownloadListener listener) {
        throw new UnsupportedOperationException("NoHttp downloads are not part of this stand-in");
    }
}

// Stand-in for NoHttp's download.DownloadListener: a bare type (only CallServer's unused downloadRequest names it).
package com.yanzhenjie.nohttp.download;

public interface DownloadListener {
}

// Stand-in for NoHttp's download.DownloadRequest: a bare type (only CallServer's unused downloadRequest names it).
package com.yanzhenjie.nohttp.download;

public class DownloadRequest {
}

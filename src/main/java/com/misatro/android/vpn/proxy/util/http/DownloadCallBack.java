/*
 * Receives FLHttpDownload's result: finished, or failed with a message.
 */
package com.misatro.android.vpn.proxy.util.http;

public interface DownloadCallBack {

    void onFinish();

    void onError(String errorMsg);
}

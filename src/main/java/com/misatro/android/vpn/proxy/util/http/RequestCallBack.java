/*
 * Receives FLHttp's result: the caller's request number with decrypted text or a failure message.
 */
package com.misatro.android.vpn.proxy.util.http;

public interface RequestCallBack {

    void requestSuccess(int what, String response);//请求成功-成功回调

    void requestFailed(int what, String message);//请求失败-错误回调


}

/*
 * Sends an encrypted POST to an endpoint chosen by a request number and returns the decrypted
 * result to a RequestCallBack. The constructor resolves the endpoint through HTTPUtils and builds
 * the body from base parameters plus the caller's pairs. It also registers the callback and model
 * in two static maps under a random per-instance key. request() then queues the call through
 * CallServer, using that key as both what and cancel sign. One shared listener looks up both
 * entries by that key, reports once, and removes them.
 */
package com.misatro.android.vpn.proxy.util.http;

import com.misatro.android.vpn.proxy.util.common.Utils;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.SimpleResponseListener;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class FLHttp {

    private URLModel model;
    private final String TAG = "FLHttp";

    /**
     * Shared by every instance and the static listener, keyed by postKey; an entry lives from
     * construction until its result has been reported.
     */
    private static Map<Integer, CallBackModel> callbackMap = new HashMap<>();
    private static Map<Integer, URLModel> modelMap = new HashMap<>();

    private String headKey;
    private int postKey;
    private String body_content = "";

    public FLHttp(int what, RequestCallBack callBack, URLParams... params) {
        model = HTTPUtils.getModel(what);
        headKey = UUID.randomUUID().toString();
        // A hash of a random UUID, so separate instances normally get separate keys; if two ever
        // collided, the containsKey check below would keep the first callback.
        postKey = headKey.hashCode();

        if (!callbackMap.containsKey(postKey)) {
            CallBackModel callBackModel = new CallBackModel(callBack, what);
            callbackMap.put(postKey, callBackModel);
        }

        try {
            JSONObject param = HTTPUtils.baseParams();

            if (params != null) {
                // Caller pairs are added after the base parameters, so a caller key equal to a
                // base key replaces that value.
                for (URLParams temp : params) {
                    param.put(temp.getKey(), temp.getValue());
                }
            }
            // If building the JSON throws, body_content keeps its initial value and the request is
            // still sent with it.
            body_content = Utils.encryptParams(param.toString());
        } catch (JSONException ignored) {
        }

        // Without a model, the failure is reported here in the constructor and the callback is
        // removed, so a later request() finds nothing to report.
        if (model != null) {
            modelMap.put(postKey, model);
        } else {
            if (callbackMap.containsKey(postKey)) {
                CallBackModel cbmodel = callbackMap.get(postKey);
                // The leading 1 tells this failure apart from the otherwise identical message in
                // request(), which starts with 2.
                cbmodel.callBack.requestFailed(cbmodel.what, "1\u8bf7\u6c42\u5730\u5740\u4e0d\u5b58\u5728");
                callbackMap.remove(postKey);
            }
        }
    }

    public void request() {
        if (model == null) {
            if (callbackMap.containsKey(postKey)) {
                CallBackModel cbmodel = callbackMap.get(postKey);
                cbmodel.callBack.requestFailed(cbmodel.what, "2\u8bf7\u6c42\u5730\u5740\u4e0d\u5b58\u5728");
                callbackMap.remove(postKey);
            }
            return;
        }
        sendRequest();
    }

    private void sendRequest() {
        StringRequest request = new StringRequest(model.getUrl(), RequestMethod.POST);
        // Timeouts are in milliseconds: 8000 for the base model, or the configured seconds times
        // 1000 for looked-up models.
        request.setConnectTimeout(model.getTimeout());
        request.setReadTimeout(model.getTimeout());


        request.setDefineRequestBody(body_content, "application/x-www-form-urlencoded");
        // Because the sign and what are both postKey, the listener's lookups and
        // CallServer.cancelRequest all use the same key.
        request.setCancelSign(postKey);
        CallServer.getInstance().request(postKey, request, listener);
    }

    /**
     * A single static listener serves every request; the what it receives is postKey, and the
     * caller's own request number is recovered from CallBackModel.
     */
    private static SimpleResponseListener<String> listener = new SimpleResponseListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {

            URLModel temp = modelMap.get(what);
            // A missing model means this key was already handled or never registered, so the
            // response is ignored.
            if (temp == null) return;

            try {
                // Only HTTP 200 bodies are decrypted; any other status is reported as the generic
                // failure.
                if (response.responseCode() == 200) {
                    if (callbackMap.containsKey(what)) {
                        //解密
                        String res = Utils.decryptParams(response.get());
                        JSONObject jsonObject = new JSONObject(res);
                        // The server marks success with code "0", e.g. {"code":"0",...} goes to
                        // requestSuccess, while {"code":"5","message":"..."} sends that message to
                        // requestFailed.
                        if (jsonObject.getString("code").equals("0")) {
                            CallBackModel cbmodel = callbackMap.get(what);
                            // Hands over the whole decrypted JSON text, not the parsed object.
                            cbmodel.callBack.requestSuccess(cbmodel.what, res);
                            callbackMap.remove(what);
                        } else {
                            CallBackModel cbmodel = callbackMap.get(what);
                            cbmodel.callBack.requestFailed(cbmodel.what, jsonObject.getString("message"));
                            callbackMap.remove(what);
                        }
                        if (modelMap.containsKey(what)) modelMap.remove(what);
                    }
                } else {
                    synchronizedFailed(temp, what);
                }
            } catch (Exception e) {
                e.printStackTrace();
                synchronizedFailed(temp, what);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // Reached for transport errors such as timeouts or refused connections.
            URLModel temp = modelMap.get(what);
            if (temp == null) return;
            synchronizedFailed(temp, what);
        }
    };

    /**
     * Reports the fixed failure message at most once per key and clears both maps, so a second
     * call for the same key does nothing.
     */
    public static void synchronizedFailed(URLModel temp, int what) {
        if (callbackMap.containsKey(what)) {
            CallBackModel cbmodel = callbackMap.get(what);
            cbmodel.callBack.requestFailed(cbmodel.what, "\u63a5\u53e3\u8bf7\u6c42\u5931\u8d25");
            callbackMap.remove(what);
        }
        if (modelMap.containsKey(what)) modelMap.remove(what);
    }

    /**
     * Keeps the caller's request number beside its callback, because the listener only sees
     * postKey.
     */
    public static class CallBackModel {
        public RequestCallBack callBack;
        public int what;

        public CallBackModel(RequestCallBack callBack, int what) {
            this.callBack = callBack;
            this.what = what;
        }
    }
}

// Stand-in for NoHttp's rest.Request: what a queued request carries, and how its body is parsed.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

public abstract class Request<T> {
    final String url;
    final RequestMethod method;
    int connectTimeout = 10000;
    int readTimeout = 10000;
    String body;
    String contentType;
    Object cancelSign;

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    public void setReadTimeout(int ms) {
        readTimeout = ms;
    }

    /** Sends {@code body} as the request body with this content type. */
    public void setDefineRequestBody(String body, String contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    /** The sign that {@link RequestQueue#cancelBySign(Object)} matches. */
    public void setCancelSign(Object sign) {
        cancelSign = sign;
    }

    /** Turns the response body into the result. */
    protected abstract T parse(byte[] body);
}

// Stand-in for NoHttp's rest.Response: the HTTP code and the parsed body.
package com.yanzhenjie.nohttp.rest;

public class Response<T> {
    private final int code;
    private final T result;

    Response(int code, T result) {
        this.code = code;
        this.result = result;
    }

    /** The HTTP status code, or -1 when no answer came. */
    public int responseCode() {
        return code;
    }

    public T get() {
        return result;
    }
}

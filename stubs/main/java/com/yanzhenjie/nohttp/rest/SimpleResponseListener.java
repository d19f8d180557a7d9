// Stand-in for NoHttp's rest.SimpleResponseListener: the callbacks, run on the main thread.
package com.yanzhenjie.nohttp.rest;

public abstract class SimpleResponseListener<T> {
    /** An answer came, whatever its HTTP code. */
    public void onSucceed(int what, Response<T> response) {
    }

    /** No answer came (connect, read or timeout failure). */
    public void onFailed(int what, Response<T> response) {
    }
}

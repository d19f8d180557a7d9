// Stand-in for NoHttp's RequestMethod: the one method the app uses.
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    POST
}

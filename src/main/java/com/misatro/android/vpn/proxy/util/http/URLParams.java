/*
 * One key/value pair that FLHttp puts into the JSON request body; the setters return this so a
 * pair can be built in one chain.
 */
package com.misatro.android.vpn.proxy.util.http;

public class URLParams {

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public URLParams setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public URLParams setValue(String value) {
        this.value = value;
        return this;
    }


}

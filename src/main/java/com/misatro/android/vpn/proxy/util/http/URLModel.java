package com.misatro.android.vpn.proxy.util.http;

/**
 * Address of one API call, its timeout in ms and the what code it answers.
 */
public class URLModel {
    private String url;
    private int timeout;
    private int whatRequest;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setWhatRequest(int whatRequest) {
        this.whatRequest = whatRequest;
    }
}

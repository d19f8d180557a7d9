/*
 * Turns request numbers into URLModel endpoint settings and builds the common parameter object
 * every FLHttp request starts from. It also offers an MD5 hex helper. Numbers below 1000 map to
 * one fixed configuration endpoint. Numbers of 1000 and above are looked up by name, via
 * getKeyByWhat, in a JSON object cached in SPUtil under "key.urls". An unknown number or a missing
 * entry yields null, which FLHttp reports as a failed request.
 */
package com.misatro.android.vpn.proxy.util.http;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.misatro.android.vpn.proxy.util.common.SPUtil;
import com.misatro.android.vpn.proxy.util.common.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPUtils {

    private static URLModel createBaseModel(int what) {
        URLModel base_model = new URLModel();
        // In milliseconds, matching the seconds-times-1000 conversion used for looked-up models.
        base_model.setTimeout(8000);
        base_model.setWhatRequest(what);
        base_model.setUrl("https://api.config-host.example/a/config/api_url_.php");

        return base_model;
    }

    private static URLModel createURLModel(int what) {

        // Every number below 1000, negatives included, gets the base model.
        if (what < 1000) {
            return createBaseModel(what);
        }

        String urls = SPUtil.getString("key.urls", "");

        URLModel urlModel = null;
        try {
            // Empty or malformed cached text throws JSONException, which is printed and leads to a
            // null return.
            JSONObject urlsJson = new JSONObject(urls);
            String key = getKeyByWhat(what);
            if (urlsJson.has(key)) {
                JSONObject temp_model = urlsJson.getJSONObject(key);
                urlModel = new URLModel();
                // The timeout is stored as a string of seconds, e.g.
                // {"line":{"url":"...","timeout":"10"}} gives 10000 ms. A non-numeric value throws
                // NumberFormatException, which this catch does not handle.
                urlModel.setTimeout(Integer.parseInt(temp_model.getString("timeout")) * 1000);
                urlModel.setWhatRequest(what);
                urlModel.setUrl(temp_model.getString("url"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urlModel;
    }

    public static URLModel getModel(int what) {
        return createURLModel(what);
    }

    /**
     * Combines fixed identifiers with the stored token, app version code, OS release, device model
     * and stored language, lowercased with "CN" becoming "cn".
     */
    public static JSONObject baseParams() {
        try {
            PackageInfo info = Utils.getPackageInfo();
            JSONObject map = new JSONObject();

            map.put("SYSTEMID", "2");
            map.put("BRANDID", 16);
            map.put("CHANNELID", "HMS-Global");
            map.put("TOKEN", SPUtil.getString("key.token"));
            map.put("appversion", info.versionCode);
            map.put("sysversion", Build.VERSION.RELEASE);
            map.put("device", Build.MODEL);
            map.put("LANG", SPUtil.getString("key.language", "CN").toLowerCase());

            return map;

        } catch (JSONException e) {
            // Callers get null instead of a partly filled object.
            return null;
        }
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes: 16 bytes give 32 characters.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte aMessageDigest : messageDigest) {
                // Masking turns a signed byte into 0 to 255, e.g. -1 becomes 255 and prints as
                // "ff".
                int g = aMessageDigest & 0xff;
                // Pads single digits so every byte takes two characters, e.g. 10 becomes "0a".
                if (g < 16) hexString.append("0");
                hexString.append(Integer.toHexString(g));
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Maps request numbers to names in the cached URL configuration; unlisted numbers such as 1001
     * fall through with the initial empty key.
     */
    private static String getKeyByWhat(int what) {

        String key = "";
        switch (what) {
            case 1012:
                key = "free_login";
                break;
            case 1002:
                key = "line";
                break;
            case 1003:
                key = "lang_package";
                break;
            case 1004:
                key = "lang";
                break;
            case 1005:
                key = "update_app";
                break;
            case 1013:
                key = "ip_info";
                break;

        }

        return key;
    }
}

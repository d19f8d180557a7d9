package com.misatro.android.vpn.proxy.util;

import com.misatro.android.vpn.proxy.util.common.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Texts of the current language, from the language package unzipped under files/lang.
 */
public class AppLanguage {
    private static final AppLanguage instance = new AppLanguage();
    /**
     * Swapped whole by setLang, so readers on any thread see one language.
     */
    private volatile Map<String, String> texts = new HashMap<>();

    private AppLanguage() {
    }

    public static AppLanguage getInstance() {
        return instance;
    }

    /**
     * The current language's text for key, "" when it has none.
     */
    public static String getString(String key) {
        String text = instance.texts.get(key);
        return text == null ? "" : text;
    }

    /**
     * The package's JSON array of {langKey, langName}, "" when there is none.
     */
    public String getConfig() {
        return Utils.readFile("lang/config.json");
    }

    /**
     * Makes the texts of files/lang/key.json current and calls back on this thread. A missing or
     * broken file leaves the current texts and calls back false.
     */
    public void setLang(String key, LangCallback callback) {
        boolean success = false;
        try {
            JSONObject json = new JSONObject(Utils.readFile("lang/" + key + ".json"));
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, json.getString(k));
            }
            texts = map;
            success = true;
        } catch (JSONException ignored) {
        }
        if (callback != null) callback.onResult(success);
    }

    public interface LangCallback {
        void onResult(boolean success);
    }
}

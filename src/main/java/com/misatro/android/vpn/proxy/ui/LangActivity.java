/*
 * Lists the languages described by AppLanguage's JSON config, an array of objects with langKey and
 * langName, and marks the entry matching the saved key. Tapping an entry asks AppLanguage to
 * switch, and only a successful switch saves the key, posts a SWITCHLANG event to every open
 * BaseActivity, and moves the selection mark. A failed switch leaves the saved key and the list
 * unchanged and shows a message.
 */
package com.misatro.android.vpn.proxy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misatro.android.vpn.proxy.R;
import com.misatro.android.vpn.proxy.model.LanguageModel;
import com.misatro.android.vpn.proxy.ui.adapter.BaseAdapter;
import com.misatro.android.vpn.proxy.ui.adapter.LanguageAdapter;
import com.misatro.android.vpn.proxy.util.AppLanguage;
import com.misatro.android.vpn.proxy.util.ClassEvent;
import com.misatro.android.vpn.proxy.util.common.SPUtil;
import com.misatro.android.vpn.proxy.util.common.T;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LangActivity extends BaseActivity {

    private final String TAG = "LineActivity";

    private RecyclerView languageRecycle;
    private List<LanguageModel> languageList;
    private LanguageAdapter languageAdapter;

    private TextView tv1, tv_back;
    /**
     * Holds the saved language key; it is lower-cased before comparison, so a saved "US" matches
     * an entry whose langKey is "us".
     */
    private String lang = "US";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lang);
        init();
    }

    @Override
    void SwitchLang() {
        tv_back.setText(AppLanguage.getString("k266"));
        tv1.setText(AppLanguage.getString("k243"));
    }

    private void init() {
        tv1 = findViewById(R.id.tv1);
        tv1.setText(AppLanguage.getString("k243"));

        tv_back = findViewById(R.id.tv_back);
        tv_back.setText(AppLanguage.getString("k266"));

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LangActivity.this.finish();
            }
        });

        languageList = new ArrayList<>();
        lang = SPUtil.getString("key.language", "US");

        languageRecycle = findViewById(R.id.lineRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        languageRecycle.setLayoutManager(layoutManager);

        String config = AppLanguage.getInstance().getConfig();
        try {
            // A malformed config, or an entry missing langKey or langName, throws and skips
            // creating the adapter, so the list shows nothing even if earlier entries were parsed.
            JSONArray jarray = new JSONArray(config);
            for (int i = 0; i < jarray.length(); i ++) {
                JSONObject jb = jarray.getJSONObject(i);
                LanguageModel lang = new LanguageModel();
                lang.setLanguageKey(jb.getString("langKey"));
                lang.setLanguageName(jb.getString("langName"));
                // The local lang shadows the field, so this.lang is needed to reach the saved key;
                // an entry whose langKey has upper-case letters never matches here.
                if (this.lang.toLowerCase().equals(jb.getString("langKey"))) {
                    lang.setSelected(true);
                } else
                    lang.setSelected(false);
                languageList.add(lang);
            }
            languageAdapter = new LanguageAdapter (this, languageList);
            languageAdapter.setItemClickListener(itemClickListener);
            languageRecycle.setAdapter(languageAdapter);
        } catch (JSONException ignored) {
            // ignored
        }
    }

    private BaseAdapter.OnItemClickListener<LanguageModel> itemClickListener = (model) -> {
        final String langKey = model.getLanguageKey();
        AppLanguage.getInstance().setLang(langKey, success -> {
            if (success) {
                // The key is saved only after setLang reports success, so a failed switch keeps
                // the previous choice on the next launch.
                SPUtil.putString("key.language", langKey);
                ClassEvent event = new ClassEvent(ClassEvent.EventType.SWITCHLANG);
                event.attr = model.getLanguageName();
                EventBus.getDefault().post(event);
                runOnUiThread(() -> {
                    tv1.setText(AppLanguage.getString("k7"));
                });
                // Unlike the initial marking, this compares keys exactly; with unique keys,
                // exactly one entry ends up selected.
                for (int i = 0; i < languageList.size(); i ++) {
                    if (languageList.get(i).getLanguageKey().equals(langKey))
                        languageList.get(i).setSelected(true);
                    else
                        languageList.get(i).setSelected(false);
                }
                // A full refresh is used because the mark can move between any two rows.
                languageAdapter.notifyDataSetChanged();
            } else {
                T.showLong(this, "switch failed");
            }
        });
    };
}

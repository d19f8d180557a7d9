/*
 * Lets the user choose which installed apps are proxied, and saves the choice as a comma-separated
 * list of package names. appLists holds every app from Utils.getAppList, and selectedLists holds
 * the chosen ones through the public addProxyApp and removeProxyApp. On the first run every app is
 * selected. After that the saved "key.proxy" list is matched back to installed apps. The list is
 * written to preferences only in onDestroy, so selectedLists must be complete by then.
 */
package com.misatro.android.vpn.proxy.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misatro.android.vpn.proxy.AppLoader;
import com.misatro.android.vpn.proxy.R;
import com.misatro.android.vpn.proxy.ad.ProxyAppAdapter;
import com.misatro.android.vpn.proxy.model.AppInfo;
import com.misatro.android.vpn.proxy.util.common.DispatchQueue;
import com.misatro.android.vpn.proxy.util.common.SPUtil;
import com.misatro.android.vpn.proxy.util.common.Utils;
import com.misatro.android.vpn.proxy.widget.Loading;

import java.util.ArrayList;
import java.util.List;

public class SelectAppActivity extends BaseActivity {

    private final String TAG = SelectAppActivity.class.getSimpleName();
    private RecyclerView appRecycler;
    private FrameLayout llBack;
    private Loading mLoading;
    private List<AppInfo> selectedLists = new ArrayList<>();
    private List<AppInfo> appLists = new ArrayList<>();
    private ProxyAppAdapter adapter;
    private EditText etSearch;
    private ImageView ivSelect;
    /**
     * Starts as true and is then replaced by the saved "selectAll" preference. It tracks which
     * state the toggle button last applied.
     */
    private boolean selectAll = true;
    private String appName = "";
    private volatile DispatchQueue appQueue = new DispatchQueue("appQueue");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectapp);
        mLoading = new Loading(this);
        mLoading.setCancelable(false);
        mLoading.setTitle("正在加载应用列表");
        onInit();
    }

    private void onInit() {
        llBack = findViewById(R.id.llBack);
        llBack.setOnClickListener(v -> finish());
        etSearch = findViewById(R.id.etName);
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                appName = etSearch.getText().toString();
                // An empty search is ignored, so the last filtered list stays in the adapter.
                if (!TextUtils.isEmpty(appName)) {
                    appQueue.postMainRunnable(() -> {
                        List<AppInfo> lists = new ArrayList<>();
                        for (AppInfo app : appLists) {
                            // The match is a case-sensitive substring test, so "Map" matches
                            // "Maps" but not "maps".
                            if (app.getAppName().contains(appName)) {
                                lists.add(app);
                            }
                        }
                        adapter.setData(lists);
                        adapter.notifyDataSetChanged();
                    }, 100);
                }
            }
            // Returning false lets the default editor action handling run as well.
            return false;
        });
        ivSelect = findViewById(R.id.ivSelect);
        selectAll = SPUtil.getBoolean("selectAll", selectAll);
        if (selectAll) {
            ivSelect.setBackgroundResource(R.drawable.ic_quanxuan);
        } else {
            ivSelect.setBackgroundResource(R.drawable.ic_buxuan);
        }
        ivSelect.setOnClickListener(v -> {
            // The button flips between selecting all and none. Its icon shows the state just
            // applied, and the flipped flag is saved so the next launch shows the same icon.
            if (selectAll) {
                adapter.unSelectAll();
                ivSelect.setBackgroundResource(R.drawable.ic_buxuan);
            } else {
                adapter.selectAll();
                ivSelect.setBackgroundResource(R.drawable.ic_quanxuan);
            }
            adapter.notifyDataSetChanged();
            selectAll = !selectAll;
            SPUtil.putBoolean("selectAll", selectAll);
        });
        appRecycler = findViewById(R.id.appRecycler);
        appRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty appLists. getApps replaces that field with a new list,
        // so it has to call setData as well.
        adapter = new ProxyAppAdapter(appLists);
        adapter.setActivity(this);
        appRecycler.setAdapter(adapter);
        mLoading.show();
        // The dialog is shown first, and the app list is loaded 500 ms later on the application
        // handler, then drawn and the dialog dismissed.
        AppLoader.applicationHandler.postDelayed(() -> {
            getApps();
            adapter.notifyDataSetChanged();
            mLoading.dismiss();
        }, 500);
    }

    @Override
    void SwitchLang() {

    }


    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); // 隐藏软键盘
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyActivity();
    }

    /**
     * contains uses AppInfo.equals, so adding the same app twice keeps a single entry.
     */
    public void addProxyApp(AppInfo item) {
        if (!selectedLists.contains(item)) {
            selectedLists.add(item);
        }
    }

    /**
     * remove drops only the first entry equal to item. The contains check makes a missing item a
     * no-op.
     */
    public void removeProxyApp(AppInfo item) {
        if (selectedLists.contains(item)) {
            selectedLists.remove(item);
        }
    }

    /**
     * Each package is written with a trailing comma. Two apps give "com.a,com.b,".
     */
    private void destroyActivity() {
        StringBuffer sb = new StringBuffer();
        SPUtil.putString("key.proxy", "");
        for (AppInfo proxy : selectedLists) {
            sb.append(proxy.getPackageName() + ",");
        }
        SPUtil.putString("key.proxy", sb.toString());
    }

    private void getApps() {
        appLists = Utils.getAppList(this);
        // The first-run flag is cleared at once, so only the first load selects every app. Later
        // loads restore the saved list.
        if (SPUtil.getBoolean("key.firstSelect", true)) {
            SPUtil.putBoolean("key.firstSelect", false);
            selectedLists.addAll(appLists);
            for (AppInfo app : appLists) {
                app.setSelected(true);
            }
        } else {
            filterApp();
        }
        adapter.setData(appLists);
    }

    private void filterApp() {
        String list = SPUtil.getString("key.proxy", "");
        // String.split drops trailing empty strings, so "com.a,com.b," gives two names.
        String[] packages = list.split(",");
        for (int i = 0; i < packages.length; i++) {
            AppInfo item = checkAppIsSelect(packages[i]);
            if (item != null) {
                // Saved packages that are no longer installed return null and are skipped, so the
                // next save leaves them out.
                selectedLists.add(item);
            }
        }
    }


    /**
     * Marks the first installed app whose package name equals item as selected and returns it.
     * Returns null if no app matches.
     */
    private AppInfo checkAppIsSelect(String item) {
        for (AppInfo item1 : appLists) {
            if (item.equals(item1.getPackageName())) {
                item1.setSelected(true);
                return item1;
            }
        }
        return null;
    }
}

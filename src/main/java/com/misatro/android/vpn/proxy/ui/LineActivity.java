/*
 * Shows the server regions and their line groups so the user can pick one, and stores that choice.
 * init sets up the list and click handling, then getDownInfo asks the server (request 1002) for
 * the line zip's URL and md5 and hands them to download. download runs FLHttpDownload on a new
 * thread with callBack. When the download ends, onFinish reads the region JSON from
 * LineUtils.getXianlu, builds the region and group models, adds them to lineData (the list the
 * adapter shares) and starts the adapter's ping from index 0. Picking an available region saves
 * its id, icon and name in preferences, sets AppConfig.selectLine and closes the screen.
 */
package com.misatro.android.vpn.proxy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misatro.android.vpn.proxy.AppConfig;
import com.misatro.android.vpn.proxy.R;
import com.misatro.android.vpn.proxy.model.ChildLineModel;
import com.misatro.android.vpn.proxy.model.DownloadModel;
import com.misatro.android.vpn.proxy.model.ParentLineModel;
import com.misatro.android.vpn.proxy.ui.adapter.BaseAdapter;
import com.misatro.android.vpn.proxy.ui.adapter.LineAdapter;
import com.misatro.android.vpn.proxy.util.AppLanguage;
import com.misatro.android.vpn.proxy.util.common.LineUtils;
import com.misatro.android.vpn.proxy.util.common.SPUtil;
import com.misatro.android.vpn.proxy.util.common.T;
import com.misatro.android.vpn.proxy.util.http.DownloadCallBack;
import com.misatro.android.vpn.proxy.util.http.FLHttp;
import com.misatro.android.vpn.proxy.util.http.FLHttpDownload;
import com.misatro.android.vpn.proxy.util.http.RequestCallBack;
import com.misatro.android.vpn.proxy.widget.Loading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineActivity extends BaseActivity {

    private final String TAG = LineActivity.class.getSimpleName();
    private RecyclerView lineRecycler;
    private LineAdapter lineAdapter;
    private List<ParentLineModel> lineData;
    private FLHttpDownload downloadRequest;
    private Loading mLoading;
    private TextView tv_back;

    @Override
    void SwitchLang() {
        // Re-applies the back label's text when the language switches, using the same key that
        // init sets.
        tv_back.setText(AppLanguage.getString("k266"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line);
        init();
    }

    private void init() {
        tv_back = findViewById(R.id.tv_back);
        tv_back.setText(AppLanguage.getString("k266"));
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lineRecycler = findViewById(R.id.lineRecycler);
        lineData = new ArrayList<>();
        // The adapter shares this list, so adding to lineData on the main thread and then notifying
        // is enough to fill the rows.
        lineAdapter = new LineAdapter(lineData);
        lineAdapter.setActivity(this);
        lineRecycler.setLayoutManager(new LinearLayoutManager(this));
        lineAdapter.setItemClickListener(new BaseAdapter.OnItemClickListener<ParentLineModel>() {
            @Override
            public void onItemClick(ParentLineModel selectLine) {
                // An unavailable region is not stored. The toast is shown and the screen stays
                // open.
                if (selectLine.isAvailable()) {
                    // The same region is saved in preferences and in the static
                    // AppConfig.selectLine, so it is available both from storage and in memory.
                    SPUtil.putString("key.line_group_id", selectLine.getMyId());
                    SPUtil.putString("key.line_icon", selectLine.getIcon());
                    SPUtil.putString("key.line_name", selectLine.getArrName());
                    AppConfig.selectLine = selectLine;
                    finish();
                } else {
                    T.showShort(LineActivity.this, "当前线路不可用");
                }
            }
        });
        lineRecycler.setAdapter(lineAdapter);
        mLoading = new Loading(this);
        // The dialog can't be cancelled, so it stays up until a success, failure or parse-error
        // path dismisses it.
        mLoading.setCancelable(false);
        getDownInfo();
    }

    private void getDownInfo() {
        mLoading.setTitle("Loading...");
        mLoading.show();
        RequestCallBack requestCallBack = new RequestCallBack() {
            @Override
            public void requestSuccess(int code, String response) {
                runOnUiThread(() -> {
                    try {
                        // The language defaults to "US" and is lowercased, so each language gets
                        // its own md5 key. With "US" the key becomes "key.us_line_md5".
                        String lang = SPUtil.getString("key.language", "US").toLowerCase();
                        JSONObject dataObject = new JSONObject(response).getJSONObject("data");
                        JSONObject lineObject = dataObject.getJSONObject("line_zip_info");
                        DownloadModel downloadModel = new DownloadModel();
                        downloadModel.setMd5(lineObject.getString("line_zip_md5"));
                        downloadModel.setMd5Key("key." + lang + "_line_md5");
                        downloadModel.setSaveFolder("line");
                        downloadModel.setFileUrl(lineObject.getString("line_zip_url"));
                        // download is called only after every field of the model is filled. If any
                        // JSON key is missing, the catch below runs instead.
                        download(downloadModel);
                    } catch (JSONException e) {
                        // A malformed answer closes the dialog and starts no download, so the list
                        // stays empty.
                        mLoading.dismiss();
                    }
                });
            }

            @Override
            public void requestFailed(int code, String msg) {
                runOnUiThread(() -> {
                    // A failed request only closes the dialog. Nothing is retried and the list
                    // stays empty.
                    mLoading.dismiss();
                });
            }
        };

        FLHttp flHttp = new FLHttp(1002, requestCallBack);
        flHttp.request();
    }

    private void download(DownloadModel downloadModel) {
        mLoading.setTitle("Loading...");
        // The FLHttpDownload object is created and its download() called on a new thread, not on
        // the main thread.
        Thread thread = new Thread(() -> {
            downloadRequest = new FLHttpDownload(LineActivity.this, downloadModel, callBack);
            downloadRequest.download();
        });
        thread.start();
    }

    /**
     * The callback is created with the activity. Its onFinish builds the rows, and its onError
     * only closes the dialog.
     */
    private DownloadCallBack callBack = new DownloadCallBack() {
        @Override
        public void onFinish() {
            mLoading.dismiss();
            // LineUtils.getXianlu returns the region JSON as text. Each entry needs a region name,
            // icon, id and a "line_group_list" array.
            String json = LineUtils.getXianlu();
            List<ParentLineModel> regions = new ArrayList<>();
            try {
                // If one region entry is malformed, parsing stops there. Regions parsed before it
                // are still shown.
                JSONArray parentArray = new JSONArray(json);
                int length = parentArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = parentArray.getJSONObject(i);
                    ParentLineModel parentLineModel = new ParentLineModel();
                    parentLineModel.setArrName(object.getString("line_region_name"));
                    parentLineModel.setIcon(object.getString("line_region_icon"));
                    parentLineModel.setMyId(object.getString("line_region_id"));
                    JSONArray childArray = object.getJSONArray("line_group_list");
                    List<ChildLineModel> childLines = getChildLines(childArray);
                    parentLineModel.setLineArr(childLines);
                    // Every region starts unselected, whatever was chosen before.
                    parentLineModel.setSelected(false);
                    regions.add(parentLineModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapter's list is filled and notified on the main thread, before pinging, so the
            // rows exist when beginPing(0) starts from the first index.
            runOnUiThread(() -> {
                lineData.addAll(regions);
                lineAdapter.notifyDataSetChanged();
            });
            // beginPing also goes through runOnUiThread after the fill above, so it is queued
            // behind the fill on the main thread.
            beginPing();
        }

        @Override
        public void onError(String errorMessage) {
            // On a download error only the dialog is closed, and the list stays empty.
            mLoading.dismiss();
        }
    };

    /**
     * Starts pinging from index 0 on the main thread.
     */
    private void beginPing() {
        runOnUiThread(() -> {
            lineAdapter.beginPing(0);
        });
    }

    /**
     * Turns one region's "line_group_list" into group models. If an entry is malformed, the groups
     * parsed before it are still returned. With a third entry that lacks "line_group_ip", the
     * result holds two groups.
     */
    private List<ChildLineModel> getChildLines(JSONArray array) {
        List<ChildLineModel> lines = new ArrayList<>();
        int length = array.length();
        try {
            for (int i = 0; i < length; i++) {
                JSONObject object = array.getJSONObject(i);
                ChildLineModel childLineModel = new ChildLineModel();
                childLineModel.setParentId(object.getString("line_group_region_id"));
                // Every group gets the fixed alter id 54 and a delay of 0 before any ping result.
                childLineModel.setAlterId(54);
                childLineModel.setDelay(0);
                childLineModel.setLineIp(object.getString("line_group_ip"));
                String port = object.getString("line_group_port");
                // The port comes as a string and is parsed to an int, so "443" becomes 443.
                childLineModel.setLinePort(Integer.parseInt(port));
                childLineModel.setLineName(object.getString("line_group_name"));
                childLineModel.setLineId(object.getString("line_group_id"));
                childLineModel.setSelected(false);
                lines.add(childLineModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lines;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

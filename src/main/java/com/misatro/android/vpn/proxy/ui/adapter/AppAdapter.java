/*
 * Binds each AppInfo to a row showing its icon, its name and an on or off switch image, with
 * striped backgrounds. It also lets the owning SelectAppActivity select or clear every entry at
 * once: each item's flag is updated and the activity's addProxyApp or removeProxyApp is called for
 * that item.
 */
package com.misatro.android.vpn.proxy.ui.adapter;

import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misatro.android.vpn.proxy.R;
import com.misatro.android.vpn.proxy.model.AppInfo;
import com.misatro.android.vpn.proxy.ui.SelectAppActivity;

import java.util.List;

public class AppAdapter extends BaseAdapter<AppInfo> {
    /**
     * Set through setActivity, and it must be set before selectAll or unSelectAll, which call it
     * once per item.
     */
    private SelectAppActivity activity;

    public AppAdapter(List<AppInfo> list) {
        super(R.layout.item_raoxing, list);
    }

    public void setActivity(SelectAppActivity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the list the adapter reads without notifying the RecyclerView, so the caller must
     * trigger a rebind before the new items show.
     */
    public void setData(List<AppInfo> list) {
        mList = list;
    }

    @Override
    protected void convert(BaseHolder holder, AppInfo data, int position) {
        RelativeLayout rlRoot = holder.getView(R.id.rlRoot);
        // Even positions get a light grey background and odd ones white, so position 0 is grey and
        // position 1 is white.
        if (position % 2 == 0) {
            rlRoot.setBackgroundColor(Color.parseColor("#efefef"));
        } else {
            rlRoot.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        ImageView itemIcon = holder.getView(R.id.itemIcon);
        ImageView ivSwitch = holder.getView(R.id.ivSwitch);
        TextView itemName = holder.getView(R.id.itemName);
        itemIcon.setBackground(data.getIcon());
        itemName.setText(data.getAppName());
        if (data.isSelected()) {
            ivSwitch.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            ivSwitch.setBackgroundResource(R.drawable.ic_switch_off);
        }
    }

    /**
     * No notify call is made here, so rows show the new switch image only after the next rebind.
     */
    public void selectAll() {
        for (AppInfo appInfo : mList) {
            appInfo.setSelected(true);
            activity.addProxyApp(appInfo);
        }
    }

    public void unSelectAll() {
        for (AppInfo appInfo : mList) {
            appInfo.setSelected(false);
            activity.removeProxyApp(appInfo);
        }
    }
}

/*
 * Shows the installed-app list in which the user picks which apps go through the proxy. Each row
 * is bound in convert, and tapping its switch flips the row's AppInfo flag and reports the change
 * to the SelectAppActivity given through setActivity. The same happens for every row at once in
 * selectAll and unSelectAll. setActivity must be called before any switch is tapped or a bulk
 * method runs, because all three paths call the activity without a null check.
 */
package com.misatro.android.vpn.proxy.ad;

import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misatro.android.vpn.proxy.R;
import com.misatro.android.vpn.proxy.model.AppInfo;
import com.misatro.android.vpn.proxy.ui.SelectAppActivity;
import com.misatro.android.vpn.proxy.ui.adapter.BaseAdapter;
import com.misatro.android.vpn.proxy.ui.adapter.BaseHolder;

import java.util.List;

public class ProxyAppAdapter extends BaseAdapter<AppInfo> {
    /**
     * Receives addProxyApp and removeProxyApp calls. It stays null until setActivity runs.
     */
    private SelectAppActivity activity;

    public ProxyAppAdapter(List<AppInfo> mList) {
        super(R.layout.item_raoxing, mList);
    }

    public void setActivity(SelectAppActivity activity) {
        this.activity = activity;
    }

    /**
     * 设置数据回来
     * @param mList
     */
    public void setData(List<AppInfo> mList) {
        // Only swaps the list reference. Nothing here asks the view to redraw, so the caller must
        // refresh it.
        this.mList = mList;
    }

    @Override
    protected void convert(BaseHolder holder, AppInfo info, int position) {
        RelativeLayout item_root = holder.getView(R.id.rlRoot);
        // Gives the rows alternating shades: positions 0, 2 and 4 get grey, and 1, 3 and 5 get
        // white.
        if (position % 2 == 0)
            item_root.setBackgroundColor(Color.parseColor("#efefef"));
        else
            item_root.setBackgroundColor(Color.parseColor("#ffffff"));

        ImageView iv_icon = holder.getView(R.id.itemIcon);
        ImageView iv_switch = holder.getView(R.id.ivSwitch);
        TextView tv_name = holder.getView(R.id.itemName);

        iv_icon.setBackground(info.getIcon());
        tv_name.setText(info.getAppName());
        // Sets the switch from the saved flag every time a row is bound, because a reused row view
        // may still show the previous item's state.
        if (info.isSelected()) {
            iv_switch.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            iv_switch.setBackgroundResource(R.drawable.ic_switch_off);
        }
        // Reads the old flag first to choose the icon and the activity call, then inverts it.
        // Tapping an "on" row therefore shows "off", calls removeProxyApp and leaves selected
        // false.
        iv_switch.setOnClickListener(v -> {
            if (info.isSelected()) {
                iv_switch.setBackgroundResource(R.drawable.ic_switch_off);
                activity.removeProxyApp(info);
            } else {
                iv_switch.setBackgroundResource(R.drawable.ic_switch_on);
                activity.addProxyApp(info);
            }
            info.setSelected(!info.isSelected());
        });
    }

    /**
     * 全选
     */
    public void selectAll() {
        // Sets every app to selected and calls addProxyApp for each, including apps already
        // selected. Nothing is redrawn here.
        for (AppInfo app : mList) {
            app.setSelected(true);
            activity.addProxyApp(app);
        }
    }

    /**
     * 全不选
     */
    public void unSelectAll() {
        // Clears every app's flag and calls removeProxyApp for each, whatever its previous state.
        for (AppInfo app : mList) {
            app.setSelected(false);
            activity.removeProxyApp(app);
        }
    }
}

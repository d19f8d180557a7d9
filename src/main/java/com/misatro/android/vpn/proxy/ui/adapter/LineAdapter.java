/*
 * Shows each ParentLineModel group as a row with a name, a flag and a spinner, which a measured
 * delay or an unavailable notice replaces. beginPing measures the groups one after another. For
 * the group at a position it starts one thread per child line, and each thread resolves the line's
 * address and pings it. The first result to take the shared lock settles the group and calls
 * beginPing for the next position, so the walk runs in list order until the end. Row refreshes are
 * posted to the main thread through the activity given to setActivity, which must be set before
 * binding or pinging.
 */
package com.misatro.android.vpn.proxy.ui.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.misatro.android.vpn.proxy.R;
import com.misatro.android.vpn.proxy.model.ChildLineModel;
import com.misatro.android.vpn.proxy.model.ParentLineModel;
import com.misatro.android.vpn.proxy.util.ping.Ping;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LineAdapter extends BaseAdapter<ParentLineModel> {
    /**
     * Called with the row's model on tap. The click handler in convert calls it without a null
     * check, so it must be set before any row is tapped.
     */
    private BaseAdapter.OnItemClickListener<ParentLineModel> itemClickListener;
    private final String TAG = "LineAdapter";
    /**
     * Needed by Glide in convert and for posting notifyItemChanged from ping threads to the main
     * thread.
     */
    private AppCompatActivity activity;
    private Random random = new Random();
    /**
     * Guards each group's complete check-and-set, the delays list and the recursive beginPing call
     * across all ping threads.
     */
    private Object lock = new Object();
    private int curIndex = 0;
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setItemClickListener(BaseAdapter.OnItemClickListener<ParentLineModel> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public LineAdapter(List<ParentLineModel> list) {
        super(R.layout.item_linelayout, list);
    }

    @Override
    protected void convert(BaseHolder holder, ParentLineModel data, final int position) {

        // 在这里将数据设置给View
        final RelativeLayout fl = holder.getView(R.id.fl);

        ImageView netIcon = holder.getView(R.id.iv_net);
        ImageView imageView = holder.getView(R.id.iv1);
        TextView tv = holder.getView(R.id.tv1);
        final TextView tv2 = holder.getView(R.id.tv2);
        tv.setText(data.getArrName());
        // Alternating stripes: even positions are light grey and odd ones are white.
        if (position % 2 == 0) {
            fl.setBackgroundColor(Color.parseColor("#efefef"));
        } else {
            fl.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        // The flag image path is built from the model's icon name under the assets folder guoqi.
        Glide.with(activity).load("file:///android_asset/guoqi/" + data.getIcon() + ".png").into(imageView);

        // The spinner starts on every bind, and only the complete branches below clear it, so an
        // incomplete row keeps spinning.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        netIcon.startAnimation(animation);

        // State 1 shows the delay in milliseconds. State 2 greys out both texts and shows the
        // unavailable notice.
        if (data.isComplete()) {

            if (data.getState() == 1) {
                netIcon.clearAnimation();
                netIcon.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(data.getDelay() + " ms");
                // Delays of 300 ms or more, 200 to 299 ms, and under 200 ms each get their own
                // color, so 250 ms takes the middle one.
                if (data.getDelay() >= 300) {
                    tv2.setTextColor(Color.parseColor("#FF4500"));
                } else if (data.getDelay() >= 200) {
                    tv2.setTextColor(Color.parseColor("#FFA500"));
                } else {
                    tv2.setTextColor(Color.parseColor("#00FF00"));
                }
                // The name color is reset here because state 2 greys it out and holders are reused
                // across rows.
                tv.setTextColor(Color.parseColor("#222222"));
            } else if (data.getState() == 2) {

                netIcon.clearAnimation();
                netIcon.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText("线路组不可用");
                tv2.setTextColor(Color.parseColor("#cccccc"));
                tv.setTextColor(Color.parseColor("#cccccc"));
            }
        } else {
            tv2.setVisibility(View.GONE);
            netIcon.setVisibility(View.VISIBLE);
        }
        fl.setOnClickListener(v -> {
            itemClickListener.onItemClick(data);
        });
    }

    /**
     * Returns true as soon as any entry is not -1. It returns false for an empty list or for one
     * holding only -1.
     */
    private boolean checkGroup(List<Integer> list){
        for (Integer i : list){
            if (i!=-1){
                return true;
            }
        }
        return false;
    }

    /**
     * Call with 0 to measure the whole list; position must be at most the list size. The walk ends
     * when position equals the size. It also stops at an already complete group, because that
     * return does not move on to position + 1.
     */
    public void beginPing(final int position) {
        if (position == mList.size()) {
            return;
        }
        final List<ChildLineModel> tempList = mList.get(position).getLineArr();
        if (mList.get(position).isComplete()) {
            return;
        }
        // Local to this call, so each group counts only its own unresolvable hosts.
        final List<Integer> delays = new ArrayList<>();
        // A group with no child lines gets a random delay of 200 to 279 ms, from nextInt(80) plus
        // 200, and the walk goes on to the next group.
        if (tempList.size() <= 0) {
            ParentLineModel lineModel = mList.get(position);
            lineModel.setComplete(true);
            lineModel.setState(1);
            int delay = new Random().nextInt(80) + 200;
            lineModel.setDelay(delay);
            // Posted to the main thread because later calls of beginPing run on ping threads.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(position);
                }
            });
            beginPing(position + 1);
            return;
        }
        // Starts one thread per child line; the first reply to arrive sets the group, and later
        // ones find it complete. The check and the setting are made under the lock, so only the
        // first sets it.
        for (int i = 0; i < tempList.size(); i++) {
            final ChildLineModel child = tempList.get(i);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Name resolution can block, which is one reason this work runs off the
                        // calling thread.
                        InetAddress address = InetAddress.getByName(child.getLineIp());
                        // Ping is run with run(), not on a new thread, so its callbacks arrive on
                        // this child line's thread.
                        new Ping(address, new Ping.PingListener() {
                            @Override
                            public void onPing(long timeTaken, int index) {
                                synchronized (lock) {
                                    if (!mList.get(position).isComplete()) {
                                        mList.get(position).setState(1);
                                        mList.get(position).setComplete(true);
                                        // Replies over 100 ms are stored 40 ms lower, so 150
                                        // becomes 110, while 100 or less is kept as is.
                                        int temp = (int) timeTaken;
                                        if (temp > 100)
                                            temp = temp - 40;
                                        mList.get(position).setDelay(temp);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The payload makes this a partial rebind; convert
                                                // still redraws the whole row.
                                                notifyItemChanged(position, tempList.size());
                                            }
                                        });
                                        // Only the callback that sets the group moves on to the
                                        // next position, so each group is measured once.
                                        beginPing(position + 1);
                                    }
                                }
                            }

                            @Override
                            public void onPingException(Exception e, int index) {
                                // A failed ping still marks the group reachable (state 1), with a
                                // random delay of 200 to 279 ms, if no other line has settled it
                                // first.
                                synchronized (lock) {
                                    if (!mList.get(position).isComplete()) {
                                        mList.get(position).setState(1);
                                        mList.get(position).setComplete(true);
                                        int delay = new Random().nextInt(80) + 200;
                                        mList.get(position).setDelay(delay);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyItemChanged(position, tempList.size());
                                            }
                                        });
                                        // As in onPing, only the callback that settles the group
                                        // moves the walk on.
                                        beginPing(position + 1);
                                    }
                                }
                            }
                        }).run();
                    } catch (UnknownHostException e) {
                        // An unresolvable host counts -1 in delays. When no line of the group can be
                        // resolved, the group is unavailable and the walk continues to the next group.
                        synchronized (lock) {
                            delays.add(-1);
                            // State 2 is reached only when every child line failed to resolve, for
                            // example 3 of 3. If any host resolves, its Ping callback settles the
                            // group instead, and this count never reaches the size.
                            if (delays.size() == tempList.size() && !mList.get(position).isComplete()) {
                                mList.get(position).setState(2);
                                mList.get(position).setComplete(true);
                                activity.runOnUiThread(() -> notifyItemChanged(position, tempList.size()));
                                beginPing(position + 1);
                            }
                        }
                    }
                }
            }).start();

        }
    }

}

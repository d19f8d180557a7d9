/*
 * Shows each ParentLineModel group as a row with a name, a flag and a spinner, which a delay or an
 * unavailable notice replaces. It measures the groups in order with a TCP exchange followed by one
 * system ping. For each group, beginPing rebinds the list and starts one thread per child line.
 * Each thread connects to the line's address and port, sends a ping line and expects "pong", then
 * runs /system/bin/ping once to read a round-trip time. Under a shared lock the threads count
 * finished lines in curIndex and gather delays, and the last one to finish settles the group and
 * calls beginPing for the next position. The activity from setActivity is needed for Glide and for
 * posting updates to the main thread.
 */
package com.misatro.android.vpn.proxy.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misatro.android.vpn.proxy.R;
import com.misatro.android.vpn.proxy.model.ChildLineModel;
import com.misatro.android.vpn.proxy.model.ParentLineModel;
import com.misatro.android.vpn.proxy.util.ping.Ping;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LineAdapters extends BaseAdapter<ParentLineModel> {
    /**
     * Called with the row's model on tap, without a null check, so it must be set before a row is
     * tapped.
     */
    private BaseAdapter.OnItemClickListener<ParentLineModel> itemClickListener;
    private final String TAG = "LineAdapter";
    private Activity activity;
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setItemClickListener(BaseAdapter.OnItemClickListener<ParentLineModel> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public LineAdapters(List<ParentLineModel> list) {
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
        if (position % 2 == 0) {
            fl.setBackgroundColor(Color.parseColor("#efefef"));
        } else {
            fl.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        Glide.with(activity).load("file:///android_asset/guoqi/" + data.getIcon() + ".png").into(imageView);

        // The spinner starts on every bind and is cleared only in the complete branches below.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        netIcon.startAnimation(animation);

        if (data.isComplete()) {

            // In state 1 the delay is shown in one dark color whatever its value. State 2 greys
            // out both texts.
            if (data.getState() == 1) {
                netIcon.clearAnimation();
                netIcon.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(data.getDelay() + " ms");
                tv2.setTextColor(Color.parseColor("#222222"));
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
     * True once any entry differs from -1; false for an empty list or an all -1 list.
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
     * Picks which gathered delay becomes the group's delay.
     */
    private Random random = new Random();

    //联系了TCP之后的测速方法
    private int curIndex = 0;
    /**
     * Guards curIndex and the group's delays list. curIndex counts the lines of the group being
     * measured that have finished, whatever their outcome.
     */
    private Object lock = new Object();

    public void beginPing(final int position) {
    // Each step rebinds the whole list before measuring, which restarts every row's spinner. Steps
    // after the first run on a line's thread, so the rebind is posted to the main thread.
    activity.runOnUiThread(this::notifyDataSetChanged);
        // The rebind above also runs on the call past the last group, so the finished list is
        // redrawn once more before the walk ends.
        if (position == mList.size()) {
            return;
        }
        final List<ChildLineModel> tempList = mList.get(position).getLineArr();
        // An already complete group stops the walk here, without moving on to position + 1.
        if (mList.get(position).isComplete()) {
            return;
        }
        // Holds the delays of the lines that answered. It is local to this call, so each group
        // gathers its own.
        final List<Integer> delays = new ArrayList<>();
        // With no child lines the group gets a random delay of 200 to 279 ms, and the walk goes on
        // to the next group.
        if (tempList.size() <= 0) {
            ParentLineModel lineModel = mList.get(position);
            lineModel.setComplete(true);
            lineModel.setState(1);
            int delay = new Random().nextInt(80) + 200;
            lineModel.setDelay(delay);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(position);
                }
            });
            beginPing(position + 1);
            return;
        }
        // One thread per child line. All of them share curIndex, which is why the count is reset
        // once the group is settled.
        for (int i = 0; i < tempList.size(); i++) {
            // A per-iteration copy of i so the lambda can capture it.
            int index = i;
            new Thread(() -> {
                final ChildLineModel lineModel = tempList.get(index);
                // try-with-resources closes the socket on every path. Failures to resolve, connect
                // or read land in the IOException handler below.
                try (Socket socket = new Socket(InetAddress.getByName(lineModel.getLineIp()), lineModel.getLinePort())) {
                    // readLine waits at most 500 ms for the reply; a timeout throws an IOException
                    // that counts the line as finished without a delay.
                    socket.setSoTimeout(500);
                    socket.setTcpNoDelay(true);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // The probe is "ping" followed by the current millisecond time without its
                    // first digit, so a time of 12345 gives "ping2345".
                    String pingStr = "ping" + ("" + System.currentTimeMillis()).substring(1);
                    out.writeBytes(pingStr + "\n");
                    String pongStr = input.readLine();
                    socket.close();
                    // Only a reply equal to "pong", ignoring case, goes on to the system ping;
                    // "PONG" also passes.
                    if (pongStr != null && pongStr.toLowerCase().equals("pong")) {
                        try {
                            // One echo request (-c 1), a 4 second deadline (-w 4) and a 24 byte
                            // payload (-s 24).
                            String str = "/system/bin/ping -c 1 -w 4 -s 24 " + lineModel.getLineIp();
                            Process p = Runtime.getRuntime().exec(str);
                            InputStream inputStream = p.getInputStream();
                            p.waitFor();

                            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuffer stringBuffer = new StringBuffer();
                            String content = "";
                            while ((content = in.readLine()) != null) {
                                // Keeps the first output line with "ms" after its first character;
                                // for an answered ping that is the reply line ending in time=...
                                // ms.
                                if (content.indexOf("ms") > 0) {
                                    stringBuffer.append(content);
                                    break;
                                }
                            }
                            in.close();
                            p.destroy();
                            // If no line was kept, result is empty and has no "=", so a random 200
                            // to 279 ms is used. Otherwise the text after the last "=" has " ms"
                            // removed and is parsed, so "time=42.3 ms" yields 42.3.
                            String result = stringBuffer.toString();
                            // A decimal such as "42.3" is cut to its whole milliseconds, 42.
                            int delay = (int) Double.parseDouble(result.contains("=") ? result.substring(result.lastIndexOf("=") + 1).replace(" ms", "") : String.valueOf(new Random().nextInt(80) + 200));
                            // Stored on the child line as well as gathered for the group.
                            lineModel.setDelay(delay);
                            synchronized (lock) {
                                curIndex++;
                                delays.add(delay);
                            }
                        } catch (Exception e) {
                            synchronized (lock) {
                                curIndex++;
                                delays.add(new Random().nextInt(120) + 100);
                            }
                        }
                    } else {
                        // A reply other than pong, or none at all when readLine returns null at
                        // end of stream, counts the line as finished without a delay.
                        synchronized (lock) {
                            curIndex++;
                        }
                    }
                } catch (IOException e) {
                    synchronized (lock) {
                        curIndex++;
                    }
                }
                // the last finished line of the group settles the group's delay; it is found, and
                // the count reset, under the lock, so only one thread settles the group
                boolean last;
                synchronized (lock) {
                    last = curIndex == tempList.size();
                    if (last) curIndex = 0;
                }
                if (last) {
                    ParentLineModel parentModel = mList.get(position);
                    parentModel.setComplete(true);
                    // The group delay is one gathered delay picked at random, minus 40: from [60,
                    // 90], picking 90 gives 50. With none gathered it is 200 to 279 ms. Both
                    // branches set state 1, so this path never marks a group unavailable.
                    if (delays.size() > 0) {
                        parentModel.setState(1);
                        int delay = delays.get(random.nextInt(delays.size()));
                        parentModel.setDelay(delay - 40);
                    } else {
                        parentModel.setState(1);
                        int delay = new Random().nextInt(80) + 200;
                        parentModel.setDelay(delay);
                    }
                    activity.runOnUiThread(() -> notifyItemChanged(position, tempList.size()));
                    delays.clear();
                    // The next group starts from this thread once the current group is settled.
                    beginPing(position + 1);
                }
            }).start();

        }
    }

    //Ping测速用的ping对象
    class PingRunnable implements Runnable {

        private final String mHost;
        /**
         * Collects one line per failure: the message, then " Error: " and the exception text when
         * there is an exception.
         */
        private final StringBuilder mSb = new StringBuilder();
        private int position;
        private final Runnable textSetter = new Runnable() {
            @Override
            public void run() {

            }
        };

        /**
         * position indexes the group in mList that onPing updates.
         */
        public PingRunnable(String host, int position) {
            mHost = host;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                final InetAddress dest = InetAddress.getByName(mHost);
                new Ping(dest, new Ping.PingListener() {

                    // Each reply sets state 1 and the reply time as the delay on the group at
                    // position, without setting complete, then posts a refresh of that row.
                    @Override
                    public void onPing(long duration, int index) {
                        ParentLineModel lineModel = mList.get(position);
                        lineModel.setState(1);
                        lineModel.setDelay((int) duration);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(position);
                            }
                        });
                    }

                    @Override
                    public void onPingException(Exception e, int index) {
                        // A failed ping is recorded with its index and the resolved address.
                        appendMessage("#" + index + " ip: " + dest.getHostAddress(), e);
                    }
                }).run();

            } catch (UnknownHostException e) {
                appendMessage("Unknown host", e);
            }

        }

        /**
         * Logs at debug level under the tag "Ping" before appending to the buffer.
         */
        private void appendMessage(String message, Exception e) {

            Log.d("Ping", message, e);

            mSb.append(message);
            if (e != null) {
                mSb.append(" Error: ");
                mSb.append(e.getMessage());
            }
            mSb.append('\n');
        }
    }
}

/*
 * Runs the VPN as an Android bound service that clients reach through the
 * "com.misatro.android.vpn.proxy.SERVICE" action. Through the returned ILWService binder they
 * start the VPN with a profile, stop it, and register callbacks for state and traffic updates.
 * startV2ray hands the profile's config to setup on a new thread; setup checks VPN consent, builds
 * the virtual interface with per-app rules, and starts the VPN thread and the traffic-monitor
 * thread, which stopV2ray later stops before calling stopSelf. A one-second Timer polls
 * TrafficMonitor while at least one callback is registered, and a private broadcast receiver can
 * also trigger stopV2ray.
 */
package com.misatro.android.vpn.proxy.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.misatro.android.vpn.proxy.AppLoader;
import com.misatro.android.vpn.proxy.ILWCallback;
import com.misatro.android.vpn.proxy.ILWService;
import com.misatro.android.vpn.proxy.LWProfile;
import com.misatro.android.vpn.proxy.model.TrafficMonitor;
import com.misatro.android.vpn.proxy.util.common.LWVPNThread;
import com.misatro.android.vpn.proxy.util.common.TrafficMonitorThread;
import com.misatro.android.vpn.proxy.util.common.Utils;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import v2ray.Instance;

public class LWVpnService extends VpnService implements Runnable {
    private final String TAG = "XMVpnService";
    /**
     * Starts at 4, the code BaseConn's callback handles as disconnected; volatile because binder
     * threads read it through getState while changeState writes it on the main thread.
     */
    private volatile int state = 4;     // 运行状态
    private ReceiveMessageHandler msgReceiver = null;       //本程序私有广播

    private ParcelFileDescriptor mInterface;
    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mBuilder = null;

    public Instance v2rayInstance;
    private ByteBuffer buffer = ByteBuffer.allocate(1501);
    public LWVPNThread vpnThread = null;
    private TrafficMonitorThread trafficMonitorThread = null;
    private LWProfile profile;
    private LWNotification notification;
    private Timer timer = null;

    public static final int NOTIFICATION_PENDING_INTENT_CONTENT = 0;
    public static final int NOTIFICATION_PENDING_INTENT_STOP_V2RAY = 1;
    public static final int NOTIFICATION_ID = 1;

    //远程代理对象
    private RemoteCallbackList<ILWCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Counts successful registrations so that the first one starts the traffic timer and the last
     * unregistration cancels it; changed only inside the stub's synchronized methods.
     */
    private int callbacksCount;
    /**
     * Handed out by onBind for the custom action; its methods run on binder threads, so start only
     * records the profile and spawns a worker thread.
     */
    public final ILWService binder = new ILWService.Stub() {
        @Override
        public int getState() {
            return state;
        }

        @Override
        public void start(LWProfile profile) {
            startV2ray(profile);
        }

        @Override
        public void stop() {
            stopV2ray();
        }

        // RemoteCallbackList.register returns false for a callback that is already registered, so
        // a duplicate neither raises the count nor gets a second snapshot.
        public synchronized void registerCallback(ILWCallback callback) throws RemoteException {
            if (callback != null && callbacks.register(callback)) {
                callbacksCount += 1;
                if (callbacksCount != 0 && timer == null) {
                    final TimerTask mTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (TrafficMonitor.updateRate()) {
                                updateTrafficRate();
                            }
                        }
                    };
                    timer = new Timer(true);
                    // Daemon timer, so it never keeps the process alive; the first poll runs 1000
                    // ms after the first registration and then every 1000 ms, and clients are only
                    // told when updateRate returns true.
                    timer.schedule(mTask, 1000, 1000);
                }
                // The new client gets a current snapshot right away instead of waiting up to a
                // second for the first timer tick.
                TrafficMonitor.updateRate();
                callback.trafficUpdated(TrafficMonitor.txRate, TrafficMonitor.rxRate, TrafficMonitor.txTotal, TrafficMonitor.rxTotal);
            }
        }

        // unregister returns false for a callback that was never registered, so the count cannot
        // drop below the live registrations and the timer is not cancelled early.
        public synchronized void unregisterCallback(ILWCallback callback) {
            if (callback != null && callbacks.unregister(callback)) {
                callbacksCount -= 1;
                if (callbacksCount == 0 && timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        msgReceiver = new ReceiveMessageHandler(this);
        try {
            // 注册本程序私有广播通道
            IntentFilter filterSelf = new IntentFilter("com.misatro.android.vpn.proxy.action.service");
            filterSelf.addAction(Intent.ACTION_SCREEN_ON);
            filterSelf.addAction(Intent.ACTION_SCREEN_OFF);
            filterSelf.addAction(Intent.ACTION_USER_PRESENT);
            filterSelf.addAction("com.misatro.android.vpn.proxy.action.start");
            filterSelf.addAction("com.misatro.android.vpn.proxy.action.stop");
            // Registered as not exported, so broadcasts from other apps do not reach it; a
            // registration failure is only logged and the service runs without the receiver.
            ContextCompat.registerReceiver(this, msgReceiver, filterSelf, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startV2ray(LWProfile profile) {
        // Stored before the thread starts because setup reads the per-app list from this field; an
        // empty config builds nothing and only shows a toast.
        this.profile = profile;
        new Thread(() -> {
            if (profile.getConfig().length() > 0) {
                setup(profile.getConfig());
            } else {
                Utils.toast("配置文件错误");
            }
        }).start();
    }

    /**
     * The VPN thread is stopped before the notification is removed and the counters are reset;
     * each thread field is nulled after stopping, so a second call (for example revoke plus the
     * stop broadcast) skips both threads.
     */
    private void stopV2ray() {
        if (vpnThread != null) {
            vpnThread.stopThread();
            vpnThread = null;
        }
        cancelNotification();

        TrafficMonitor.reset();
        if (trafficMonitorThread != null) {
            trafficMonitorThread.stopThread();
            trafficMonitorThread = null;
        }
        stopSelf();
    }

    public void updateTrafficRate() {
        // Rates and totals are copied once into locals so every client in this round gets the same
        // snapshot; beginBroadcast and finishBroadcast must pair, and a failing client is logged
        // without stopping the rest.
        AppLoader.applicationHandler.post(() -> {
            long txr = TrafficMonitor.txRate;
            long rxr = TrafficMonitor.rxRate;
            long txt = TrafficMonitor.txTotal;
            long rxt = TrafficMonitor.rxTotal;
            int count = callbacks.beginBroadcast();
            for (int k = 0; k < count; k++) {
                try {
                    ILWCallback callback = callbacks.getBroadcastItem(k);
                    callback.trafficUpdated(txr, rxr, txt, rxt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
        });
    }

    public void changeState(int state) {
        // Comparison and assignment both run inside the posted runnable, so states are handled in
        // posting order; from 4, changeState(1) notifies clients with 1, and a second
        // changeState(1) notifies nobody.
        new Handler(getMainLooper()).post(() -> {
            if (this.state != state) {
                int count = callbacks.beginBroadcast();
                for (int k = 0; k < count; k++) {
                    try {
                        ILWCallback callback = callbacks.getBroadcastItem(k);
                        callback.stateChanged(state, "");
                    } catch (Exception ignored) {
                    }
                }
                callbacks.finishBroadcast();
            }
            this.state = state;
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The platform's VpnService action gets the system binder, the custom action gets the AIDL
        // binder, and any other action gets null, so that bind yields no binder.
        String action = intent.getAction();
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        } else if ("com.misatro.android.vpn.proxy.SERVICE".equals(action)) {
            return (IBinder) binder;
        }
        return null;
    }

    public int getState() {
        return state;
    }

    @Override
    public void onRevoke() {
        Log.e("XMVpnService", "onRevoke stopV2ray");
        // The system revoked the VPN, for example because another VPN was started, so the threads
        // and notification are torn down before the superclass handles it.
        stopV2ray();
        super.onRevoke();
    }

    @Override
    public void onLowMemory() {
        Log.e("XMVpnService", "onLowMemory stopV2ray");
        stopV2ray();
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing is started here; the VPN only starts through the binder's start call, and
        // START_STICKY only asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Unregister broadcast receiver.
        unregisterReceiver(msgReceiver);
        cancelNotification();
        // The traffic poll ends with the service, even while clients are still registered.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 建立虚拟网卡（路由、DNS、分应用代理），并启动VPN线程和流量统计线程
     */
    public void setup(String config) {
        // A non-null intent means the user has not granted VPN consent; setup then returns without
        // building an interface or changing state.
        Intent prepare_intent = VpnService.prepare(this);
        if (prepare_intent != null) {//没有vpn权限
            return;
        }

        Log.e("V2RayService", config);
        VpnService.Builder builder = new VpnService.Builder();
        builder.setMtu(1500);
        // A /30 prefix gives the interface a four-address subnet; with MTU 1500 the interface
        // takes standard Ethernet-sized packets.
        builder.addAddress("10.233.233.233", 30);

        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer("8.8.8.8");

        builder.setSession("V2Ray");

        // The accel-app value is a comma-separated package list; when it is empty, or on
        // pre-Lollipop devices, every app but this one is tunnelled so the app's own traffic
        // bypasses the VPN.
        String proxyPackages = profile.getAccelApp();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || proxyPackages.equals("") ) {
            try {
                builder.addDisallowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Example: "a,,b" yields three entries; the empty middle one is skipped, so a and b
            // become the only apps routed through the VPN.
            String[] packages = proxyPackages.split(",");
            // A package that is not installed is skipped and the later entries are still added.
            // When none could be added, only this app is excluded, as with an empty list.
            boolean added = false;
            for (int i = 0; i < packages.length; i ++) {
                try {
                    if (!TextUtils.isEmpty(packages[i])) {
                        builder.addAllowedApplication(packages[i]);
                        added = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Allowed and disallowed apps are never mixed on one builder, because this app is
            // excluded only when no allowed app was added.
            if (!added) {
                try {
                    builder.addDisallowedApplication(getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        mInterface = builder.establish(); //Establish a new interface. 向系统注册虚拟网卡

        //启动VPN代理工作的线程
        vpnThread = new LWVPNThread(this, mInterface, v2rayInstance, config);
        vpnThread.start();
        notification = new LWNotification(this, false);

        // Counters are reset before the monitor thread starts, so totals count from zero for this
        // session.
        TrafficMonitor.reset();
        trafficMonitorThread = new TrafficMonitorThread();
        trafficMonitorThread.start();
        Log.e("XMVpnService", "TrafficMonitorThread start");
    }

    private void cancelNotification() {
        // Passing true also removes the foreground notification before the notification object is
        // destroyed.
        stopForeground(true);
        if (notification != null)
            notification.destroy();
    }

    @Override
    public void run() {

    }

    /**
     * The extra "key" and the action are checked separately, so one intent can trigger both
     * switches; a stop broadcast carrying key 4 calls stopV2ray twice, and the second call skips
     * both threads.
     */
    private class ReceiveMessageHandler extends BroadcastReceiver {
        private SoftReference<LWVpnService> mReference;

        public ReceiveMessageHandler(LWVpnService service) {
            mReference = new SoftReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reference can be cleared, so each stop path checks for null before calling
            // stopV2ray.
            LWVpnService mainService = mReference.get();

            //接收各个Activity发过来的广播
            switch (intent.getIntExtra("key", 0)) {
                case 2:
                    Log.d("com.misatro.android.vpn.proxy", "MSG_UNREGISTER_CLIENT");
                    break;
                case 3:
                    Log.d("com.misatro.android.vpn.proxy", "MSG_STATE_START");
                    break;
                case 4:
                    Log.e("service", "MSG_STATE_STOP ");
                    if (mainService != null)
                        mainService.stopV2ray();
                    break;
                default:
                    break;
            }

            String action = intent.getAction();
            switch (Objects.requireNonNull(action)) {
                case Intent.ACTION_SCREEN_ON:
                    Log.d("com.misatro.android.vpn.proxy", "SCREEN_ON, start querying stats");
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    Log.d("com.misatro.android.vpn.proxy", "SCREEN_OFF, stop querying stats");
                    break;
                case "com.misatro.android.vpn.proxy.action.stop":
                    Log.e("XMVpnService", "BROADCAST_ACTION_V2RAY_STOP stopV2ray");
                    if (mainService != null)
                        mainService.stopV2ray();
                    break;
                default:
                    break;
            }
        }
    }
}

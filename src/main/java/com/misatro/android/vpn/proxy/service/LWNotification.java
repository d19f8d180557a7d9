/*
 * Manages the VPN service's foreground notification. Its visibility follows the screen and lock
 * state, received through a broadcast receiver registered in the constructor. While the screen is
 * on, the notification registers an AIDL callback on the service binder, so each traffic update
 * re-posts it through startForeground. When the screen turns off, it lowers the notification's
 * importance or priority and drops that callback. destroy undoes the receiver and the callback,
 * then removes the notification.
 */
package com.misatro.android.vpn.proxy.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.misatro.android.vpn.proxy.ILWCallback;
import com.misatro.android.vpn.proxy.R;
import com.misatro.android.vpn.proxy.ui.HomeActivity;
import com.misatro.android.vpn.proxy.util.common.Utils;

public class LWNotification {
    private NotificationManager notificationManager;
    /**
     * Tracks whether the callback is currently registered with the binder, so unregisterCallback
     * only calls the binder after a registration.
     */
    private boolean callbackRegistered = false;
    private KeyguardManager keyGuard;
    private Notification.Builder builder;
    private Notification.BigTextStyle style;
    private LWVpnService service;
    private boolean showOnUnlock;
    private BroadcastReceiver lockReceiver;

    /**
     * Starts true, so the first hide request is treated as a real change.
     */
    private boolean isVisible = true;

    /**
     * Ignores state changes. Each traffic update only re-posts the current builder's notification,
     * which keeps the foreground notification alive.
     */
    private final ILWCallback.Stub callback = new ILWCallback.Stub() {
        @Override
        public void stateChanged(int state, String profileName) throws RemoteException {

        }

        @Override
        public void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) throws RemoteException {
            show();
        }
    };

    public LWNotification(LWVpnService service, boolean showOnUnlock) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later need a notification channel. The channel starts at low importance,
        // and later visibility changes adjust the channel instead of the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel("vpn_channel", service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            builder = new Notification.Builder(service)
                    .setChannelId("vpn_channel")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setContentIntent(PendingIntent.getActivity(service, LWVpnService.NOTIFICATION_PENDING_INTENT_CONTENT, new Intent(service, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0))
                    .setSmallIcon(R.drawable.ic_v);
        } else {
            builder = new Notification.Builder(service)
                    .setWhen(0).setColor(ContextCompat.getColor(service, R.color.colorAccent))
                    .setTicker("正在运行").setContentTitle(service.getString(R.string.app_name))
                    .setContentIntent(PendingIntent.getActivity(service, LWVpnService.NOTIFICATION_PENDING_INTENT_CONTENT,
                            new Intent(service, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0))
                    .setSmallIcon(R.drawable.ic_v);
        }

        // Showing on unlock is allowed only on Lollipop or newer.
        this.showOnUnlock = showOnUnlock && Utils.isLollipopOrAbove();
        keyGuard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
        style = new Notification.BigTextStyle(builder);

        lockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update(intent.getAction(), false);
            }
        };

        boolean screenOn = ((PowerManager) service.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        // Forces a first show whatever the VPN state, so startForeground is called right away. It
        // also registers the callback when the screen is already on.
        update(screenOn ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF, true);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Unlock events are listened for only when the notification may show on unlock.
        if (this.showOnUnlock) screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        service.registerReceiver(lockReceiver, screenFilter);

    }

    /**
     * Unregisters the receiver only once and nulls it, so a second destroy skips the receiver.
     */
    public void destroy() {
        if (lockReceiver != null) {
            service.unregisterReceiver(lockReceiver);
            lockReceiver = null;
        }
        unregisterCallback();
        service.stopForeground(true);
        notificationManager.cancel(LWVpnService.NOTIFICATION_ID);
    }

    /**
     * Set only on Android O and later. setVisible reads it only on that branch.
     */
    private NotificationChannel mChannel = null;

    public void show() {
        service.startForeground(LWVpnService.NOTIFICATION_ID, builder.build());
    }

    /**
     * Re-posts the notification only when visibility actually changes, or when force is true. For
     * example, going from visible to hidden on O lowers the channel to IMPORTANCE_MIN and shows it
     * again.
     */
    public void setVisible(boolean visible, boolean force) {
        if (isVisible != visible) {
            isVisible = visible;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel.setImportance(visible ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN);
            } else {
                builder.setPriority(visible ? Notification.PRIORITY_LOW : Notification.PRIORITY_MIN);
            }
            show();
        } else if (force) {
            show();
        }
    }

    public void unregisterCallback() {
        if (callbackRegistered) {
            try {
                service.binder.unregisterCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            callbackRegistered = false;
        }
    }

    /**
     * Events arriving while the service is in any state other than 2 are ignored unless forceShow
     * is true.
     */
    public void update(String action, boolean forceShow) {
        // state 2: VPN connected
        if (forceShow || service.getState() == 2)
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    // With the screen on, the notification is visible only if showing on unlock is
                    // allowed and the keyguard is not blocking input. Traffic updates are
                    // subscribed either way.
                    setVisible(showOnUnlock && !keyGuard.inKeyguardRestrictedInputMode(), forceShow);
                    try {
                        service.binder.registerCallback(callback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    callbackRegistered = true;
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    // With the screen off, the notification is hidden and traffic updates are
                    // dropped, so show is not called while the screen is off.
                    setVisible(false, forceShow);
                    unregisterCallback();
                    break;
                case Intent.ACTION_USER_PRESENT:
                    // After unlock, the notification becomes visible when showOnUnlock allows it.
                    // The traffic callback was already registered when the screen turned on.
                    setVisible(showOnUnlock, forceShow);
                    break;
            }
    }
}

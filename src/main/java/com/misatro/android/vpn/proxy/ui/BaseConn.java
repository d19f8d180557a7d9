/*
 * Base for screens that talk to LWVpnService: it binds with the service's custom action, keeps the
 * ILWService proxy, and registers one callback that maps state codes to isConnect and the
 * connected and disconnect hooks. Binding starts 130 ms after onCreate; the callback is registered
 * on onStart or on connection, whichever comes later, and unregistered on onStop, disconnect or
 * detach. A flag keeps at most one registration per binding, so the service's callback count,
 * which drives its traffic timer, stays accurate. If the service binder dies, the screen unbinds
 * and binds again.
 */
package com.misatro.android.vpn.proxy.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.misatro.android.vpn.proxy.AppLoader;
import com.misatro.android.vpn.proxy.ILWCallback;
import com.misatro.android.vpn.proxy.ILWService;
import com.misatro.android.vpn.proxy.service.LWVpnService;
import com.misatro.android.vpn.proxy.util.AppLanguage;
import com.misatro.android.vpn.proxy.widget.SystemDialog;

public abstract class BaseConn extends BaseActivity implements IBinder.DeathRecipient {
    protected ILWService bgService;
    private XMServiceConnection serviceConnection;
    protected SystemDialog switchDialog;
    private IBinder binder;
    private final String TAG = "BaseConn";
    /**
     * Must match the service's view of this callback; without it onStart and onServiceConnected
     * could both register and inflate the service's count.
     */
    private boolean callbackRegistered = false;
    private ILWCallback.Stub v2rayCallback = new ILWCallback.Stub() {
        public void stateChanged(int s, String msg) {
            // Callbacks arrive on a binder thread and are posted to the application handler before
            // touching fields; 2 means connected, 1 and 3 clear isConnect without a hook, 4 calls
            // disconnect, and other codes are ignored.
            AppLoader.applicationHandler.post(() -> {
                switch (s) {
                    case 2: //连接完成，连接过程结束
                        isConnect = true;
                        connected();
                        break;
                    case 1: {//开始连接
                        isConnect = false;
                        break;
                    }
                    case 3: {
                        isConnect = false;
                        break;
                    }
                    case 4: {
                        isConnect = false;
                        disconnect();
                        break;
                    }
                }
            });
        }

        // Traffic updates are ignored at this level.
        public void trafficUpdated(long txr, long rxr, long txt, long rxt) throws RemoteException {
        }
    };

    protected boolean isConnect = false;

    protected void connected() {

    }

    protected void disconnect() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switchDialog = new SystemDialog(this);
        switchDialog.setValue(AppLanguage.getString("k227"));

        // attachService also checks isDestroyed, so a screen closed within the 130 ms delay never
        // binds.
        AppLoader.applicationHandler.postDelayed(this::attachService, 130);
    }

    protected void showSwitchDialog(String str, View.OnClickListener btnClick) {
        switchDialog.setMessage(str);
        switchDialog.setClick(btnClick);
        switchDialog.show();
    }

    @Override
    public void binderDied() {
        // Detaching first unlinks the dead binder and drops the old connection, so the rebind
        // cannot leave two connections open.
        detachService();
        attachService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Does nothing until the proxy exists; onServiceConnected registers later in that case.
        registerCallback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        detachService();
        // Nulled after detaching so that any later register or unregister call, such as from a
        // late connection callback, is skipped.
        v2rayCallback = null;
    }

    public void attachService() {
        // Binds only when no service is held, so repeated calls add no extra connections, and not
        // after the activity is destroyed.
        if (bgService == null && !isDestroyed()) {
            Intent intent = new Intent(this, LWVpnService.class);
            intent.setAction("com.misatro.android.vpn.proxy.SERVICE");
            serviceConnection = new XMServiceConnection();
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void detachService() {
        // Must run before bgService is cleared, because unregisterCallback needs the proxy to
        // reach the service.
        unregisterCallback();

        if (serviceConnection != null) {
            try {
                // An IllegalArgumentException for a connection that is no longer bound is
                // swallowed, and the field is cleared either way.
                unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
            }
            serviceConnection = null;
        }

        if (binder != null) {
            binder.unlinkToDeath(this, 0);
            binder = null;
        }
        bgService = null;
    }

    protected void registerCallback() {
        if (bgService != null && v2rayCallback != null && !callbackRegistered) {
            try {
                bgService.registerCallback(v2rayCallback);
                callbackRegistered = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected void unregisterCallback() {
        if (bgService != null && v2rayCallback != null && callbackRegistered) {
            try {
                bgService.unregisterCallback(v2rayCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Cleared even when the remote call fails, so a later registration is still allowed.
            callbackRegistered = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of finishing, so the activity stays on the
        // back stack and keeps its binding.
        final Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    class XMServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            binder = iBinder;
            // If linkToDeath throws because the service already died, bgService stays null and the
            // registerCallback call below does nothing.
            try {
                binder.linkToDeath(BaseConn.this, 0);
                bgService = ILWService.Stub.asInterface(binder);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            registerCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service process is gone, so the remote unregister usually fails and is caught;
            // the flag is still cleared, and the connection stays bound so the system can
            // reconnect it.
            unregisterCallback();
            bgService = null;
            binder = null;
        }
    }
}

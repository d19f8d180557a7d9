package com.misatro.android.vpn.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.misatro.android.vpn.proxy.model.ChildLineModel;
import com.misatro.android.vpn.proxy.model.ParentLineModel;
import com.misatro.android.vpn.proxy.model.TrafficMonitor;
import com.misatro.android.vpn.proxy.model.V2rayConfig;
import com.misatro.android.vpn.proxy.service.LWVpnService;
import com.misatro.android.vpn.proxy.ui.HomeActivity;
import com.misatro.android.vpn.proxy.util.common.LWVPNThread;
import com.misatro.android.vpn.proxy.util.common.SPUtil;
import com.misatro.android.vpn.proxy.util.common.Utils;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.Host;
import stubs.host.ShadowVpnServiceBuilder;

public class VpnTest extends AppTest {
    private LWVpnService service;

    @Before
    public void bindService() {
        // The last builder is static and outlives tests, so it is cleared here. A null getLast
        // later then means this test built no tunnel.
        ShadowVpnServiceBuilder.reset();
        service = Host.bindVpnService();
        // Installed so the builder shadow's verifyApp accepts these names. Any other package makes
        // the builder throw NameNotFoundException.
        for (String name : new String[]{"com.example.mail", "com.example.maps"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // One region holding one line. Connecting from home uses AppConfig.selectLine, so the
        // logged config must carry this address, port and alterId.
        ParentLineModel region = new ParentLineModel();
        ChildLineModel line = new ChildLineModel();
        line.setLineIp("127.0.0.2");
        line.setLinePort(10086);
        line.setAlterId(54);
        region.setLineArr(Collections.singletonList(line));
        AppConfig.selectLine = region;
    }

    @After
    public void stopTunnel() throws Exception {
        service.binder.stop();
    }

    /**
     * The condition is never true, so this just runs the looper for about 300 ms of real time (15
     * rounds, 1500 ms of looper clock) so home can bind and settle.
     */
    private HomeActivity home() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.runUntil(() -> false, 300);
        return home;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeConnectsThroughTheServiceAndDisconnects() throws Exception {
        runSplash();
        // The trailing comma leaves an empty piece, which the builder's allowed list must not
        // contain.
        SPUtil.putString("key.proxy", "com.example.mail,com.example.maps,");
        // A null prepare result means consent is already given. Connect therefore goes straight to
        // the service instead of starting a consent activity.
        ShadowVpnService.setPrepareResult(null);
        HomeActivity home = home();
        home.findViewById(R.id.btnConnect).performClick();
        assertTrue(Host.runUntil(() -> service.getState() == 2 && text(home, R.id.tvState).equals("Connected"), 5000));
        // The service logs the config it runs under the V2RayService tag. The first entry is
        // parsed to check the outbound server, its user and the first routing rule.
        JSONObject config = new JSONObject(ShadowLog.getLogsForTag("V2RayService").get(0).msg);
        JSONObject server = config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
                .getJSONArray("vnext").getJSONObject(0);
        JSONObject user = server.getJSONArray("users").getJSONObject(0);
        assertEquals("127.0.0.2:10086", server.getString("address") + ":" + server.getInt("port"));
        assertEquals(54, user.getInt("alterId"));
        assertEquals(Utils.getUUID(home), user.getString("id"));
        JSONObject rule = config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0);
        assertEquals("direct", rule.getString("outboundTag"));
        assertTrue(rule.getJSONArray("ip").getString(0).endsWith("geoip.dat:us"));
        ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.getLast();
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"), tunnel.allowed);
        assertEquals(1500, tunnel.mtu);
        assertEquals(1, tunnel.addresses.size());
        assertEquals(1, tunnel.routes.size());
        assertEquals(1, tunnel.dnsServers.size());
        // setup() ends by starting the traffic monitor.
        assertTrue(Host.runUntil(() -> ShadowLog.getLogsForTag("XMVpnService").size() == 1, 3000));
        // Still in the foreground while connected; the disconnect below must end that.
        assertFalse(shadowOf(service).isForegroundStopped());

        // A packet written into the tunnel goes through the core and comes back after it.
        byte[] packet = "a packet from an app".getBytes("UTF-8");
        // Appending keeps the file's content. The 20-byte packet comes back after itself, so the
        // file grows to 40 bytes and bytes 20 to 39 must equal it.
        try (FileOutputStream out = new FileOutputStream(tunnel.tunFile, true)) {
            out.write(packet);
        }
        assertTrue(Host.runUntil(() -> tunnel.tunFile.length() == 2 * packet.length, 3000));
        byte[] both = Files.readAllBytes(tunnel.tunFile.toPath());
        assertArrayEquals(packet, Arrays.copyOfRange(both, packet.length, both.length));
        // A client registering now is handed the traffic counted so far.
        assertTrue(Host.runUntil(() -> TrafficMonitor.txTotal == packet.length && TrafficMonitor.rxTotal == packet.length, 3000));
        // Holds tx + rx as delivered, despite its name. The assert follows without running the
        // looper, so registering must itself deliver the totals: 20 + 20 = 40.
        AtomicLong txTotal = new AtomicLong();
        service.binder.registerCallback(new ILWCallback.Stub() {
            public void stateChanged(int state, String profileName) {
            }

            public void trafficUpdated(long txRate, long rxRate, long tx, long rx) {
                txTotal.set(tx + rx);
            }
        });
        assertEquals(2 * packet.length, txTotal.get());

        // Taken before disconnecting, since a stop clears service.vpnThread, so its descriptor can
        // still be checked afterwards.
        LWVPNThread thread = service.vpnThread;
        home.findViewById(R.id.btnConnect).performClick();
        // Connect while connected asks for confirmation, and OK disconnects.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(Host.runUntil(() -> service.getState() == 4 && text(home, R.id.tvState).equals("Not connected"), 5000));
        assertTrue(shadowOf(service).isForegroundStopped());
        // tunFd is private to the thread and read by reflection. An invalid descriptor shows the
        // stop closed the tunnel.
        ParcelFileDescriptor tunFd = ReflectionHelpers.getField(thread, "tunFd");
        assertFalse(tunFd.getFileDescriptor().valid());
    }

    @Test
    public void refusedConsentOrEmptyConfigStartsNothing() throws Exception {
        HomeActivity home = home();
        // Without setPrepareResult(null), connect asks for consent through an activity for result.
        // Cancelling it must start nothing.
        home.findViewById(R.id.btnConnect).performClick();
        Intent consent = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // An empty profile sent straight to the binder must end in a toast, no builder and state
        // 4.
        service.binder.start(new LWProfile("", ""));
        assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null, 3000));
        assertNull(ShadowVpnServiceBuilder.getLast());
        assertEquals(4, service.getState());
    }

    @Test
    public void withNoLineChosenConnectOpensTheLineScreen() throws Exception {
        // With no line chosen, connect opens LineActivity instead of the tunnel.
        AppConfig.selectLine = null;
        HomeActivity home = home();
        home.findViewById(R.id.btnConnect).performClick();
        assertEquals("com.misatro.android.vpn.proxy.ui.LineActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeHearsARestartedServiceAfterItsBinderDiesOrItsConnectionDrops() throws Exception {
        runSplash();
        HomeActivity home = home();
        // The service's process dies and comes back: home drops the dead binder and binds again.
        service = Host.bindVpnService();
        home.binderDied();
        start("");
        assertTrue(Host.runUntil(() -> text(home, R.id.tvState).equals("Connected"), 5000));
        service.binder.stop();
        // The system drops the connection and connects it again to a new service.
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName(home, LWVpnService.class);
        connection.onServiceDisconnected(name);
        service = Host.bindVpnService();
        connection.onServiceConnected(name, service.binder.asBinder());
        start("");
        assertTrue(Host.runUntil(() -> text(home, R.id.tvState).equals("Connected"), 5000));
    }

    /**
     * Starts the tunnel straight through the binder and waits until it runs.
     */
    private ShadowVpnServiceBuilder start(String accelApp) throws Exception {
        // A previous stop may finish later, so wait for state 4 before starting again.
        assertTrue(Host.runUntil(() -> service.getState() == 4, 5000));
        ShadowVpnService.setPrepareResult(null);
        // Mode 3 sends private addresses direct. accelApp is the comma list of apps to tunnel.
        service.binder.start(new LWProfile(new V2rayConfig().create("127.0.0.2", 10086, "id", 54, 3), accelApp));
        assertTrue(Host.runUntil(() -> service.getState() == 2, 5000));
        return ShadowVpnServiceBuilder.getLast();
    }

    @Test
    public void theAppListSkipsEmptyPiecesAndMissingApps() throws Exception {
        // Leading, doubled and trailing commas give empty pieces, which are skipped.
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"), start(",com.example.mail,,com.example.maps,").allowed);
        service.binder.stop();
        // no.such.app is not installed, so the builder rejects it and the two installed apps are
        // still added.
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"), start("no.such.app,com.example.mail,com.example.maps").allowed);
        service.binder.stop();
        // With no app that can be added, as with an empty list, all but this app go through the tunnel.
        for (String apps : new String[]{"", "no.such.app"}) {
            ShadowVpnServiceBuilder whole = start(apps);
            assertTrue(whole.allowed.isEmpty());
            // The builder refuses to mix allowed and disallowed apps, so the whole-device case
            // lists only the app itself as disallowed.
            assertEquals(Collections.singletonList(service.getPackageName()), whole.disallowed);
            service.binder.stop();
        }
    }

    @Test
    public void everyStopEndsTheTunnelAndAStopAgainIsHarmless() throws Exception {
        start("");
        // The stop broadcast is limited to the app's own package.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.misatro.android.vpn.proxy.action.stop").setPackage(service.getPackageName()));
        assertTrue(Host.runUntil(() -> service.getState() == 4, 5000));
        start("");
        // onRevoke must also stop the tunnel and clear vpnThread.
        service.onRevoke();
        assertTrue(Host.runUntil(() -> service.getState() == 4, 5000));
        assertNull(service.vpnThread);
        // A second stop on a stopped service must not throw, and the service stays out of the
        // foreground.
        service.binder.stop();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theRouteModesSendTheRightTrafficDirect() throws Exception {
        // Mode 2 sends the saved country direct, so with JP its rule ends in :jp.
        SPUtil.putString("key.country", "JP");
        String[][] expected = {
                {"freedom", "redirect", ":cn"},
                {"vmess", "direct", ":jp"},
                {"vmess", "direct", ":private"}};
        // Mode 1 gives a freedom outbound redirecting :cn, mode 2 vmess with the saved country
        // direct, and mode 3 vmess with :private direct.
        for (int mode = 1; mode <= 3; mode++) {
            JSONObject config = new JSONObject(new V2rayConfig().create("127.0.0.2", 10086, "id", 54, mode));
            JSONObject rule = config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0);
            assertEquals(expected[mode - 1][0], config.getJSONArray("outbounds").getJSONObject(0).getString("protocol"));
            assertEquals(expected[mode - 1][1], rule.getString("outboundTag"));
            assertTrue(rule.getJSONArray("ip").getString(0).endsWith(expected[mode - 1][2]));
        }
        // An unknown mode such as 9 gives no outbounds and no routing rules.
        JSONObject unknown = new JSONObject(new V2rayConfig().create("127.0.0.2", 10086, "id", 54, 9));
        assertEquals(0, unknown.getJSONArray("outbounds").length());
        assertFalse(unknown.getJSONObject("routing").has("rules"));
    }
}

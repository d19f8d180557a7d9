/*
 * Checks the splash screen. With the stub server up, it stores the endpoint map and the country,
 * fetches the language package and opens home. With the server down, or answering without a server
 * list, it shows a non-cancelable SystemDialog and opens nothing. After a restart with the server
 * down, texts come from what the earlier run stored.
 */
package com.misatro.android.vpn.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.misatro.android.vpn.proxy.ui.HomeActivity;
import com.misatro.android.vpn.proxy.ui.SplashActivity;
import com.misatro.android.vpn.proxy.util.AppLanguage;
import com.misatro.android.vpn.proxy.util.common.SPUtil;
import com.misatro.android.vpn.proxy.util.common.Utils;
import com.misatro.android.vpn.proxy.widget.SystemDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.server.StubServer;

public class SplashTest extends AppTest {

    @Test
    public void splashLoadsTheSettingsAndOpensHome() throws Exception {
        Intent home = runSplash();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(new JSONObject(SPUtil.getString("key.urls")).has("line"));
        assertEquals("US", SPUtil.getString("key.country"));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "lang/us.json").exists());
        // Texts may load after home has been started, so this wait comes before HomeActivity is
        // built.
        assertTrue(Host.runUntil(() -> AppLanguage.getString("k1").equals("Connect"), 3000));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.btnConnect)).getText().toString());
    }

    @Test
    public void serverDownWithNothingCachedShowsTheFailureDialog() throws Exception {
        server.stop();
        assertTheFailureDialogStaysUp();
    }

    @Test
    public void anAnswerWithoutTheServerListIsAFailureToo() throws Exception {
        server.stop();
        // Every API call gets an encrypted answer with code "0" and an empty data object.
        server = Host.startServer(new StubServer(data) {
            @Override
            protected byte[] api(String path, String body, InetAddress caller) throws Exception {
                return Utils.encryptParams("{\"code\": \"0\", \"message\": \"ok\", \"data\": {}}").getBytes("UTF-8");
            }
        });
        assertTheFailureDialogStaysUp();
    }

    private void assertTheFailureDialogStaysUp() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof SystemDialog, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void restartWithTheServerDownShowsTheTextsOfTheEarlierRun() throws Exception {
        runSplash();
        assertTrue(Host.runUntil(() -> AppLanguage.getString("k1").equals("Connect"), 3000));
        server.stop();
        // A new process: the app's static texts are fresh, its files and preferences stay.
        Field texts = AppLanguage.class.getDeclaredField("texts");
        texts.setAccessible(true);
        texts.set(AppLanguage.getInstance(), new HashMap<String, String>());
        // Runs application start-up again against the files and preferences that are still stored.
        RuntimeEnvironment.getApplication().onCreate();
        Intent home = runSplash();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // With the server stopped, "Connect" can only come from what the first run saved.
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.btnConnect)).getText().toString());
    }
}

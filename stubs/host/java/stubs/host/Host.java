// Stand-in for the Android host's part that Robolectric does not do by itself: it serves the app's
// API from the stub server, lets BaseConn's bindService reach LWVpnService's binder, runs the main
// looper while the app works, and shows a screen (its texts, and a PNG of it).
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misatro.android.vpn.proxy.service.LWVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

public final class Host {

    /**
     * Starts the stub server on free loopback ports, points the JVM's HTTPS proxy at it and trusts
     * its certificate, as a device would one installed on it, so the app's fixed first address
     * reaches it.
     */
    public static StubServer startServer(File dataDir) throws IOException {
        return startServer(new StubServer(dataDir));
    }

    public static StubServer startServer(StubServer server) throws IOException {
        int port = server.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.context(false).getSocketFactory());
        return server;
    }

    /**
     * Creates LWVpnService and hands its binder to bindService calls with the app's action.
     */
    public static LWVpnService bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        LWVpnService service = Robolectric.setupService(LWVpnService.class);
        Intent intent = new Intent(app, LWVpnService.class).setAction("com.misatro.android.vpn.proxy.SERVICE");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LWVpnService.class), service.onBind(intent));
        return service;
    }

    /**
     * Runs the main looper, moving its clock on, until the condition holds or about timeoutMs of
     * real time has passed. Returns the condition's last value.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited < timeoutMs; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * Prints the texts that the activity shows and writes a PNG of it to target/screens.
     */
    public static void show(Activity activity) throws IOException {
        String name = activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println(name + ":" + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}

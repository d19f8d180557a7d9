// The start: stands in for a device launching the app. It starts the stub server, launches
// SplashActivity as the launcher would, follows it to HomeActivity and shows each screen.
// Run it with: mvn -B test -Dtest=Start   (-Dstub.data=DIR serves other data files)
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.misatro.android.vpn.proxy.ui.HomeActivity;
import com.misatro.android.vpn.proxy.ui.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = Host.startServer(new File(System.getProperty("stub.data", "stubs/server-data")));
        Host.bindVpnService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Host.show(splash);
        ShadowActivity shadowSplash = shadowOf(splash);
        if (!Host.runUntil(() -> shadowSplash.peekNextStartedActivity() != null, 30000)) {
            Host.show(splash);
            throw new AssertionError("the splash did not open home");
        }
        Intent next = shadowSplash.getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        Host.runUntil(() -> false, 1000);
        Host.show(home);
        server.stop();
    }
}

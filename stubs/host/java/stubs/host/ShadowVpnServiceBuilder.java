// Stand-in for the tunnel device: a Robolectric shadow of android.net.VpnService.Builder, whose own
// String adders, app lists and establish() do not work under Robolectric. It keeps what it is given and
// establish() opens a fresh temporary file as the tunnel descriptor.
package stubs.host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder last;

    @RealObject
    private VpnService.Builder real;

    public int mtu;
    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowed = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    /** The file behind the descriptor establish() gave, or null before it. */
    public File tunFile;

    public ShadowVpnServiceBuilder() {
        last = this;
    }

    /** The shadow of the builder made last, or null. */
    public static ShadowVpnServiceBuilder getLast() {
        return last;
    }

    /** Forgets the last builder; Robolectric does not reset a custom shadow between tests. */
    public static void reset() {
        last = null;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (!disallowed.isEmpty()) throw new UnsupportedOperationException("addDisallowedApplication already called");
        verifyApp(packageName);
        allowed.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (!allowed.isEmpty()) throw new UnsupportedOperationException("addAllowedApplication already called");
        verifyApp(packageName);
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            tunFile = File.createTempFile("tun", ".bin");
            tunFile.deleteOnExit();
            return ParcelFileDescriptor.open(tunFile,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Throws NameNotFoundException when the package is not installed, as the real builder does. */
    private void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        Context service = ReflectionHelpers.getField(real, "this$0");
        service.getPackageManager().getApplicationInfo(packageName, 0);
    }
}

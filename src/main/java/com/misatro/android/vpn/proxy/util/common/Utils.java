package com.misatro.android.vpn.proxy.util.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import com.misatro.android.vpn.proxy.AppLoader;
import com.misatro.android.vpn.proxy.model.AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * App-wide helpers. The calls without a Context use AppLoader's.
 */
public class Utils {
    /**
     * AES key and IV of the API bodies; the stub server encodes with these same methods.
     */
    private static final String AES_KEY = "Mz7qK2vR9tXw4LpB";
    private static final String AES_IV = "h3Dn8sYc1fJ6uQe0";

    /**
     * Text of an asset, "" when it can't be read.
     */
    public static String readTextFromAssets(String name) {
        try (InputStream in = AppLoader.applicationContext.getAssets().open(name)) {
            return readText(in);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Text of a file under the files folder, path relative to it, "" when it can't be read.
     */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(new File(AppLoader.applicationContext.getFilesDir(), path))) {
            return readText(in);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Callable from any thread: the toast is posted to the main thread.
     */
    public static void toast(String msg) {
        AppLoader.applicationHandler.post(() -> Toast.makeText(AppLoader.applicationContext, msg, Toast.LENGTH_SHORT).show());
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /**
     * Status bar height in px, 0 when the system does not say.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Every installed app but this one, unselected.
     */
    public static List<AppInfo> getAppList(Context context) {
        PackageManager pm = context.getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (!info.packageName.equals(context.getPackageName())) {
                apps.add(new AppInfo(info.loadLabel(pm).toString(), info.packageName, pm.getApplicationIcon(info)));
            }
        }
        return apps;
    }

    /**
     * This install's id: made on the first call and kept in "key.uuid".
     */
    public static String getUUID(Context context) {
        String uuid = SPUtil.getString("key.uuid");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SPUtil.putString("key.uuid", uuid);
        }
        return uuid;
    }

    /**
     * Copies the geoip.dat asset to the files folder, where V2rayConfig's rules point.
     */
    public static void writeGeoIp() {
        Context context = AppLoader.applicationContext;
        try (InputStream in = context.getAssets().open("geoip.dat");
             OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "geoip.dat"))) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static PackageInfo getPackageInfo() {
        Context context = AppLoader.applicationContext;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES/CBC/PKCS5Padding of the UTF-8 text, as Base64 without line breaks.
     */
    public static String encryptParams(String text) {
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverse of encryptParams. Text that is not such a cipher text throws a RuntimeException.
     */
    public static String decryptParams(String text) {
        try {
            byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(AES_IV.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}

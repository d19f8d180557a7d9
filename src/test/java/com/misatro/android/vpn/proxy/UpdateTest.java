/*
 * Drives the splash's update flow against the stub server. Each test writes an update.json
 * offering version 2, starts SplashActivity and waits for the UpdateDialog it shows. From that
 * dialog the tests follow the update button into the Loading download dialog and the installer
 * intent, the close button into HomeActivity, and a download that fails. Dialogs are found through
 * ShadowDialog.getLatestDialog, so each step reads whichever dialog was shown most recently, and
 * the order of clicks and waits matters.
 */
package com.misatro.android.vpn.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.misatro.android.vpn.proxy.ui.HomeActivity;
import com.misatro.android.vpn.proxy.ui.SplashActivity;
import com.misatro.android.vpn.proxy.widget.Loading;
import com.misatro.android.vpn.proxy.widget.UpdateDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/**
 * The update check that the splash runs once it has the server's settings (the app's versionCode
 * is 1; the stub server offers update.json's). The current version is SplashTest's run.
 */
public class UpdateTest extends AppTest {

    @Test
    public void newerVersionDownloadsWithProgressAndOpensTheInstaller() throws Exception {
        // Not forced and 1 is below 2, so the stub server answers update_info "2", and the dialog
        // must keep its close button visible.
        offer(false, "app.apk");
        ShadowActivity splash = startSplash();
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster connects and bug fixes.", text(dialog, R.id.tvMessage));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnClose).getVisibility());

        // Updating dismisses the offer and shows Loading. The download comes from
        // /files/update.apk, which serves the file update.json names, here app.apk.
        dialog.findViewById(R.id.btnUpdate).performClick();
        assertFalse(dialog.isShowing());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof Loading && loading.isShowing());
        // The installer starts only after the whole download, so this one wait covers it. By then
        // the progress title must read 100%.
        assertTrue(Host.runUntil(() -> splash.peekNextStartedActivity() != null, 10000));
        assertEquals("100%", text(loading, R.id.tvTitle));

        Intent installer = splash.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI with read permission, not a file path.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = installer.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.misatro.android.vpn.proxy.fileprovider", uri.getAuthority());
        // The FileProvider of the manifest hands the installer the file as served.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(data, "app.apk").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void closeOpensHomeAndAForcedUpdateHasNoClose() throws Exception {
        // This first round leaves its UpdateDialog as the latest dialog. startSplash's before
        // check keeps the second round from taking it for the forced one.
        offer(false, "app.apk");
        ShadowActivity splash = startSplash();
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
        assertHome(splash);

        // Forced makes the server answer update_info "1". The dialog can't be cancelled and hides
        // its close button.
        offer(true, "app.apk");
        startSplash();
        UpdateDialog forced = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(forced != dialog && forced.isShowing());
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.findViewById(R.id.btnClose).getVisibility());
    }

    @Test
    public void failedDownloadDismissesTheLoadingAndOpensHome() throws Exception {
        // missing.apk passes the server's name check but has no file. Files.readAllBytes throws,
        // handle catches it and answers 404, so the download fails.
        offer(true, "missing.apk");
        ShadowActivity splash = startSplash();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUpdate).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof Loading);
        // Even a failed download must lead on to home, and Loading must be dismissed by then.
        assertHome(splash);
        assertFalse(loading.isShowing());
    }

    /** Makes the server offer version 2 with the given APK file. */
    private void offer(boolean forced, String apk) throws Exception {
        write("update.json", "{\"versionCode\": 2, \"forced\": " + forced
                + ", \"memo\": \"Faster connects and bug fixes.\", \"apk\": \"" + apk + "\"}");
    }

    /** Starts the splash and waits for its update dialog. */
    private ShadowActivity startSplash() throws InterruptedException {
        // Remembered so that a dialog left showing by an earlier splash in the same test is not
        // mistaken for this one.
        Dialog before = ShadowDialog.getLatestDialog();
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // runUntil idles the main looper 100 ms for every 20 ms it sleeps. The 20000 ms limit is
        // therefore about real time, while the app's clock runs five times faster.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog
                && ShadowDialog.getLatestDialog() != before, 20000));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return splash;
    }

    /**
     * getNextStartedActivity consumes the intent it checks, so each started activity can be
     * asserted only once.
     */
    private static void assertHome(ShadowActivity splash) throws InterruptedException {
        assertTrue(Host.runUntil(() -> splash.peekNextStartedActivity() != null, 10000));
        assertEquals(HomeActivity.class.getName(),
                splash.getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

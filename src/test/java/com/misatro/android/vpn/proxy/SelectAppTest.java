/*
 * Checks the screen that chooses which installed apps are kept in the "key.proxy" preference.
 * Before each test it installs four fake packages. It opens SelectAppActivity through open, reads
 * each row's switch from the drawable resource its background was made from, and compares the
 * saved list through saved and set. Tests read the saved list only after a visit has gone through
 * pause, stop and destroy, and they advance the main looper with idle because the list and the
 * search appear after delays.
 */
package com.misatro.android.vpn.proxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misatro.android.vpn.proxy.ui.HomeActivity;
import com.misatro.android.vpn.proxy.ui.SelectAppActivity;
import com.misatro.android.vpn.proxy.util.common.SPUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.host.Host;

public class SelectAppTest extends AppTest {
    /**
     * Package name and label of each fake app; switches(String...) pairs its states with these
     * labels in this order.
     */
    private static final String[][] APPS = {
            {"pkg.mail", "Mail Box"}, {"pkg.maps", "Map View"}, {"pkg.notes", "Notes"}, {"pkg.clock", "Clock"}};
    private ShadowPackageManager packages;

    @Before
    public void installApps() {
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String[] app : APPS) {
            ApplicationInfo info = new ApplicationInfo();
            info.packageName = app[0];
            info.name = app[1];
            // Rows show this label; nonLocalizedLabel provides it without a string resource.
            info.nonLocalizedLabel = app[1];
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = app[0];
            pkg.applicationInfo = info;
            packages.installPackage(pkg);
        }
    }

    @Test
    public void homeOpensTheListAndTheChoiceIsKept() {
        Host.bindVpnService();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tvApps).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectAppActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SelectAppActivity> visit = open(intent);
        // With nothing saved yet every app starts on, and closing saves the full set.
        assertEquals(switches("on", "on", "on", "on"), switches(visit));
        visit.pause().stop().destroy();
        assertEquals(set("pkg.mail", "pkg.maps", "pkg.notes", "pkg.clock"), saved());

        visit = open(intent);
        // Switching Notes off removes only pkg.notes from the saved list.
        row(visit, "Notes").findViewById(R.id.ivSwitch).performClick();
        visit.pause().stop().destroy();
        assertEquals(set("pkg.mail", "pkg.maps", "pkg.clock"), saved());

        // A third visit reads the saved list back, so only Notes shows off.
        assertEquals(switches("on", "on", "off", "on"), switches(open(intent)));
    }

    @Test
    public void theAllNoneIconSwitchesEveryAppAndIsKept() {
        ActivityController<SelectAppActivity> visit = open(null);
        // ic_quanxuan shows while every app is on; one tap turns all of them off and shows
        // ic_buxuan.
        assertEquals(R.drawable.ic_quanxuan, createdFrom(icon(visit)));
        icon(visit).performClick();
        assertEquals(R.drawable.ic_buxuan, createdFrom(icon(visit)));
        visit.pause().stop().destroy();
        // When every app is off no package is saved; set drops the empty piece that splitting an
        // empty string gives.
        assertEquals(set(), saved());

        visit = open(null);
        // When the screen reopens, both the icon and the switches follow the saved choice.
        assertEquals(R.drawable.ic_buxuan, createdFrom(icon(visit)));
        assertEquals(switches("off", "off", "off", "off"), switches(visit));
        icon(visit).performClick();
        assertEquals(R.drawable.ic_quanxuan, createdFrom(icon(visit)));
        visit.pause().stop().destroy();
        assertEquals(set("pkg.mail", "pkg.maps", "pkg.notes", "pkg.clock"), saved());

        visit = open(null);
        assertEquals(R.drawable.ic_quanxuan, createdFrom(icon(visit)));
        assertEquals(switches("on", "on", "on", "on"), switches(visit));
    }

    @Test
    public void searchShowsTheMatchingAppsAndAnEmptySearchLeavesTheList() {
        ActivityController<SelectAppActivity> visit = open(null);
        search(visit, "Ma");
        assertEquals(set("Mail Box", "Map View"), switches(visit).keySet());
        // An empty search keeps the last filtered list instead of showing every app again.
        search(visit, "");
        assertEquals(set("Mail Box", "Map View"), switches(visit).keySet());
        search(visit, "Clo");
        assertEquals(set("Clock"), switches(visit).keySet());
    }

    @Test
    public void aSavedPackageNoLongerInstalledIsSkipped() {
        // The first visit saves all four packages, and then Notes is uninstalled.
        open(null).pause().stop().destroy();
        packages.deletePackage("pkg.notes");
        ActivityController<SelectAppActivity> visit = open(null);
        Map<String, String> rest = switches("on", "on", "on", "on");
        rest.remove("Notes");
        assertEquals(rest, switches(visit));
        visit.pause().stop().destroy();
        // Saving again drops the package that is no longer installed.
        assertEquals(set("pkg.mail", "pkg.maps", "pkg.clock"), saved());
    }

    private ActivityController<SelectAppActivity> open(Intent intent) {
        ActivityController<SelectAppActivity> visit = Robolectric.buildActivity(SelectAppActivity.class, intent).setup();
        // Advances the looper so the delayed list load has run before any row is read.
        idle();
        return visit;
    }

    private void search(ActivityController<SelectAppActivity> visit, String text) {
        EditText name = visit.get().findViewById(R.id.etName);
        name.setText(text);
        // Sends Done the way the keyboard would; idle then lets the delayed search run.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** The name of each listed app with the state its switch shows. */
    private Map<String, String> switches(ActivityController<SelectAppActivity> visit) {
        idle();
        RecyclerView list = visit.get().findViewById(R.id.appRecycler);
        Map<String, String> shown = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int res = createdFrom(row.findViewById(R.id.ivSwitch));
            // Any other background gives "?", so an unexpected drawable fails the map comparison.
            String state = res == R.drawable.ic_switch_on ? "on" : res == R.drawable.ic_switch_off ? "off" : "?";
            // A TreeMap keyed by label makes the comparison ignore row order; two rows with the
            // same label would merge into one entry.
            shown.put(((TextView) row.findViewById(R.id.itemName)).getText().toString(), state);
        }
        return shown;
    }

    private static Map<String, String> switches(String... states) {
        Map<String, String> expected = new TreeMap<>();
        for (int i = 0; i < APPS.length; i++) {
            // states needs one entry per app in APPS order: mail, maps, notes, clock.
            expected.put(APPS[i][1], states[i]);
        }
        return expected;
    }

    /** Runs the main looper a second on: the list loads 500 ms after opening, a search 100 ms after. */
    private static void idle() {
        // idleFor moves the paused looper's clock forward and runs every task that falls due
        // within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View row(ActivityController<SelectAppActivity> visit, String name) {
        RecyclerView list = visit.get().findViewById(R.id.appRecycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.itemName)).getText().toString())) {
                return row;
            }
        }
        // Only rows currently attached to the RecyclerView are searched.
        throw new AssertionError("no row " + name);
    }

    private static View icon(ActivityController<SelectAppActivity> visit) {
        return visit.get().findViewById(R.id.ivSelect);
    }

    private static int createdFrom(View view) {
        // Works only for a background inflated from a resource; Robolectric records that
        // resource's id.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static Set<String> saved() {
        // Limit -1 keeps trailing empty pieces, and set then drops "", so "" gives the empty set
        // and "a,b" gives {a, b}.
        return set(SPUtil.getString("key.proxy").split(",", -1));
    }

    private static Set<String> set(String... items) {
        Set<String> set = new HashSet<>(Arrays.asList(items));
        // Dropping the empty string makes an empty preference compare equal to set().
        set.remove("");
        return set;
    }
}

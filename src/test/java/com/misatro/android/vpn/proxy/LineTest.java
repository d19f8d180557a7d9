/*
 * Checks the line list screen against the stub server. It covers opening the screen from home,
 * measuring and showing each region's delay, saving the tapped region and showing its name on
 * home, reusing a downloaded list while its md5 is unchanged, and coping with a stopped server or
 * malformed data. Tests run the splash first so the settings are in place. They read the screen
 * through rows, which polls until exactly n rows show a delay and the loading dialog is closed,
 * and through flag, which returns a view's image.
 */
package com.misatro.android.vpn.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misatro.android.vpn.proxy.ui.HomeActivity;
import com.misatro.android.vpn.proxy.ui.LineActivity;
import com.misatro.android.vpn.proxy.util.common.SPUtil;
import com.misatro.android.vpn.proxy.widget.Loading;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

public class LineTest extends AppTest {

    @Test
    public void homeOpensTheLinesAndShowsTheRegionTapped() throws Exception {
        Intent start = runSplash();
        Host.bindVpnService();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, start).setup();
        home.get().findViewById(R.id.llLine).performClick();
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LineActivity.class.getName(), started.getComponent().getClassName());
        // Home is paused and stopped as it would be when another screen covers it, so
        // restart().resume() below brings it back the way a return from the line screen does.
        home.pause().stop();
        LineActivity lines = Robolectric.buildActivity(LineActivity.class, started).setup().get();
        // HTTPUtils sends LANG "cn" (no "key.language" yet), so the served list is lines/cn.json.
        List<String> rows = rows(lines, 4);
        // The first three are pinged on loopback (a guess would be 200-279 ms); 德国 has no lines.
        String[] names = {"美国", "日本", "新加坡", "德国"};
        for (int i = 0; i < names.length; i++) {
            // The first three must show 0-199 ms (an optional leading 1, then one or two digits),
            // which rules out the 200-279 ms guess; 德国 may show any number.
            assertTrue(rows.get(i), rows.get(i).matches(names[i] + (i < 3 ? ": 1?\\d{1,2} ms" : ": \\d+ ms")));
        }
        RecyclerView recycler = lines.findViewById(R.id.lineRecycler);
        // Waits until the first row has its flag drawable before tapping a row.
        assertTrue(Host.runUntil(() -> flag(recycler.getChildAt(0), R.id.iv1) != null, 5000));
        recycler.getChildAt(1).performClick();
        assertEquals("2", SPUtil.getString("key.line_group_id"));
        assertEquals("jp", SPUtil.getString("key.line_icon"));
        assertEquals("日本", SPUtil.getString("key.line_name"));
        assertEquals("21", AppConfig.selectLine.getLineArr().get(0).getLineId());
        assertTrue(lines.isFinishing());
        // After the return, home must show the saved name and load a flag image for it.
        home.restart().resume();
        assertEquals("日本", ((TextView) home.get().findViewById(R.id.tvLine)).getText().toString());
        assertTrue(Host.runUntil(() -> flag(home.get().getWindow().getDecorView(), R.id.ivFlag) != null, 5000));
    }

    @Test
    public void anUnchangedListIsNotDownloadedAgainAndAChangedOneIs() throws Exception {
        runSplash();
        rows(Robolectric.setupActivity(LineActivity.class), 4);
        // The first visit stored the list's md5, which later visits compare against.
        assertNotEquals("", SPUtil.getString("key.us_line_md5"));
        // A download would write the served text over this mark.
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "line/us/xianlu.txt");
        // The file gets a trailing newline; the second visit must still show 4 rows and leave the
        // file byte for byte as it was.
        String marked = new String(Files.readAllBytes(saved.toPath()), "UTF-8") + "\n";
        Files.write(saved.toPath(), marked.getBytes("UTF-8"));
        assertEquals(4, rows(Robolectric.setupActivity(LineActivity.class), 4).size());
        assertEquals(marked, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        // The served list changes, and the next visit must fetch it and show only its one region,
        // 加拿大.
        write("lines/cn.json", "[{\"line_region_name\": \"加拿大\", \"line_region_icon\": \"us\","
                + " \"line_region_id\": \"9\", \"line_group_list\": []}]");
        List<String> rows = rows(Robolectric.setupActivity(LineActivity.class), 1);
        assertTrue(rows.get(0), rows.get(0).startsWith("加拿大: "));
    }

    @Test
    public void serverFailingDismissesTheLoadingWithAnEmptyList() throws Exception {
        runSplash();
        // The server is stopped after the splash, so the settings are present but the list request
        // fails.
        server.stop();
        LineActivity lines = Robolectric.setupActivity(LineActivity.class);
        // The loading dialog is up right after setup and must close on failure, leaving the
        // adapter empty.
        assertTrue(ShadowDialog.getLatestDialog() instanceof Loading);
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(0, ((RecyclerView) lines.findViewById(R.id.lineRecycler)).getAdapter().getItemCount());
    }

    @Test
    public void malformedRegionEndsTheListAndGroupsThatCantBeMeasuredGetAGuessOrAreUnavailable() throws Exception {
        runSplash();
        // A bracketed host name that can't be resolved; it is used twice, so its group has two
        // lines and neither can be resolved.
        String nowhere = "{\"line_group_region_id\": \"3\", \"line_group_ip\": \"[nowhere]\", \"line_group_port\":"
                + " \"10086\", \"line_group_name\": \"无址\", \"line_group_id\": \"31\"}";
        // Five entries: 远方 with one line at the broadcast address, 空 with no lines, 无址 with two
        // unresolvable lines, a region with only a name, and 其后 after it; only the first three
        // rows are expected.
        write("lines/cn.json", "[" + region("远方", "1", "[{\"line_group_region_id\": \"1\", \"line_group_ip\":"
                + " \"255.255.255.255\", \"line_group_port\": \"10086\", \"line_group_name\": \"远方 1\","
                + " \"line_group_id\": \"11\"}]") + ", " + region("空", "2", "[]")
                + ", " + region("无址", "3", "[" + nowhere + ", " + nowhere + "]")
                + ", {\"line_region_name\": \"坏\"}, " + region("其后", "4", "[]") + "]");
        LineActivity lines = Robolectric.setupActivity(LineActivity.class);
        List<String> rows = rows(lines, 3);
        // The broadcast address is refused at once (no packet leaves); like a group with no lines it
        // gets a random 200-279 ms and stays available.
        assertTrue(rows.get(0), rows.get(0).matches("远方: 2[0-7]\\d ms"));
        assertTrue(rows.get(1), rows.get(1).matches("空: 2[0-7]\\d ms"));
        // No line of the group can be resolved, so it is unavailable and can't be chosen.
        assertEquals("无址: 线路组不可用", rows.get(2));
        RecyclerView recycler = lines.findViewById(R.id.lineRecycler);
        // Tapping the unavailable row must leave the screen open; tapping 远方 finishes it and
        // selects that region.
        recycler.getChildAt(2).performClick();
        assertFalse(lines.isFinishing());
        recycler.getChildAt(0).performClick();
        assertTrue(lines.isFinishing());
        assertEquals("远方", AppConfig.selectLine.getArrName());
    }

    private static String region(String name, String id, String lines) {
        // Builds one region object with icon "us"; lines is pasted in as raw JSON.
        return "{\"line_region_name\": \"" + name + "\", \"line_region_icon\": \"us\", \"line_region_id\": \""
                + id + "\", \"line_group_list\": " + lines + "}";
    }

    /**
     * Waits until the screen shows n rows, each with its delay, and gives them as "name: delay".
     */
    private static List<String> rows(LineActivity activity, int n) throws InterruptedException {
        RecyclerView recycler = activity.findViewById(R.id.lineRecycler);
        List<String> rows = new ArrayList<>();
        assertTrue(Host.runUntil(() -> {
            // Cleared at each poll so that rows holds only the latest pass.
            rows.clear();
            for (int i = 0; i < recycler.getChildCount(); i++) {
                TextView delay = recycler.getChildAt(i).findViewById(R.id.tv2);
                // A row whose delay view isn't visible yet is left out, so the wait ends only when
                // every row shows its delay.
                if (delay.getVisibility() == View.VISIBLE) {
                    rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.tv1)).getText() + ": "
                            + delay.getText());
                }
            }
            // The child count must match as well, which rejects extra rows that have no delay yet.
            return rows.size() == n && recycler.getChildCount() == n;
        }, 15000));
        // Once the rows are in, the latest dialog must be closed; the test fails if no dialog was
        // ever shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return rows;
    }

    private static Object flag(View parent, int id) {
        // Gives null until an image has been set on the view.
        return ((ImageView) parent.findViewById(id)).getDrawable();
    }
}

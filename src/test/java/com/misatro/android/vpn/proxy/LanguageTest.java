/*
 * Checks the language screen: it lists the languages of the language package, marks the saved one,
 * and switches the texts on the open screens when a row is tapped. Each test begins with start,
 * which runs the splash and waits until AppLanguage gives the expected k8 text. Screens are read
 * through row, text, names and marked, which assume the rows are in package order us, cn, jp.
 */
package com.misatro.android.vpn.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misatro.android.vpn.proxy.ui.HomeActivity;
import com.misatro.android.vpn.proxy.ui.LangActivity;
import com.misatro.android.vpn.proxy.util.AppLanguage;
import com.misatro.android.vpn.proxy.util.common.SPUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

public class LanguageTest extends AppTest {

    @Test
    public void tappingALanguageRelabelsTheOpenScreens() throws Exception {
        Intent intent = start("Language");
        Host.bindVpnService();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TextView tvLang = home.findViewById(R.id.tvLang);
        assertEquals("Language", tvLang.getText().toString());
        tvLang.performClick();
        // The click only queues an intent, so LangActivity is built from it by hand.
        intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LangActivity.class.getName(), intent.getComponent().getClassName());
        LangActivity lang = Robolectric.buildActivity(LangActivity.class, intent).setup().get();
        assertEquals("Language", text(lang, R.id.tv1));
        assertEquals("Back", text(lang, R.id.tv_back));
        RecyclerView list = lang.findViewById(R.id.lineRecycler);
        // Row flags load after the rows themselves, so the test waits until each of the first
        // three rows has a drawable.
        assertTrue(Host.runUntil(() -> {
            for (int i = 0; i < 3; i++) {
                if (((ImageView) row(list, i).findViewById(R.id.iv_flag)).getDrawable() == null) return false;
            }
            return true;
        }, 5000));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("English 中文 日本語", names(list));
        assertEquals("us", marked(list));

        // Tapping row 1 (cn) saves the key and relabels the language screen and the same tvLang
        // view on home straight away; the check mark moves later, hence the wait at the end.
        row(list, 1).findViewById(R.id.fl).performClick();
        assertEquals("cn", SPUtil.getString("key.language"));
        assertEquals("语言已切换", text(lang, R.id.tv1));
        assertEquals("返回", text(lang, R.id.tv_back));
        assertEquals("语言", tvLang.getText().toString());
        assertEquals("连接", text(home, R.id.btnConnect));
        assertTrue(Host.runUntil(() -> marked(list).equals("cn"), 2000));
    }

    @Test
    public void aLanguageWithoutReadableTextsChangesNothing() throws Exception {
        LangActivity lang = Robolectric.buildActivity(LangActivity.class, start("Language")).setup().get();
        RecyclerView list = lang.findViewById(R.id.lineRecycler);
        assertTrue(Host.runUntil(() -> list.getChildCount() == 3, 2000));
        // jp is listed without texts in the package; then its file is there but cut short.
        File jp = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lang/jp.json");
        // Two rounds: first jp has no text file at all, then it has a truncated JSON file, and
        // each round must leave language, texts and mark unchanged.
        for (String texts : new String[] {null, "{\"k7\": \"言語"}) {
            if (texts != null) {
                Files.write(jp.toPath(), texts.getBytes("UTF-8"));
            }
            // Cleared so that the toast checked below is the one from this tap.
            ShadowToast.reset();
            row(list, 2).findViewById(R.id.fl).performClick();
            assertEquals("switch failed", ShadowToast.getTextOfLatestToast());
            assertEquals("", SPUtil.getString("key.language"));
            assertEquals("Language", text(lang, R.id.tv1));
            assertEquals("Language", AppLanguage.getString("k8"));
            // Runs pending main-thread work, so a late re-mark of the rows would show before
            // marked is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("us", marked(list));
        }
    }

    @Test
    public void theSavedLanguageIsMarkedWhateverItsCase() throws Exception {
        // The key is saved in upper case, yet the lower-case row "cn" must still get the mark.
        SPUtil.putString("key.language", "CN");
        LangActivity lang = Robolectric.buildActivity(LangActivity.class, start("语言")).setup().get();
        RecyclerView list = lang.findViewById(R.id.lineRecycler);
        assertTrue(Host.runUntil(() -> marked(list).equals("cn"), 2000));
    }

    /**
     * Runs the splash and waits until the language package is in and its texts current (k8 as
     * given; texts left by an earlier test in this JVM are cleared first). Returns home's intent.
     */
    private Intent start(String k8) throws Exception {
        // An empty object, selected below, leaves no k8 text behind, so the wait can only succeed
        // once the splash has loaded the package.
        File none = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lang/none.json");
        none.getParentFile().mkdirs();
        Files.write(none.toPath(), "{}".getBytes("UTF-8"));
        AppLanguage.getInstance().setLang("none", null);
        Intent home = runSplash();
        assertTrue(Host.runUntil(() -> k8.equals(AppLanguage.getString("k8")), 10000));
        return home;
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Fails instead of returning null when the position has no bound holder, for example a row
        // that is not laid out yet.
        assertNotNull(holder);
        return holder.itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String names(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Names are joined by single spaces, e.g. "English 中文 日本語" for the three rows.
            names.append(i > 0 ? " " : "").append(((TextView) row(list, i).findViewById(R.id.tv1)).getText());
        }
        return names.toString();
    }

    /** The keys of the rows that show the check mark (rows in the package's order: us, cn, jp). */
    private static String marked(RecyclerView list) {
        // Only holds for at most three rows in this order; row i is named keys[i].
        String[] keys = {"us", "cn", "jp"};
        StringBuilder marked = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Several visible marks run together, e.g. "uscn", and no mark gives "", so a single
            // equals checks both that exactly one row is marked and which one.
            if (row(list, i).findViewById(R.id.iv1).getVisibility() == View.VISIBLE) {
                marked.append(keys[i]);
            }
        }
        return marked.toString();
    }
}

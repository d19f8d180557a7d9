/*
 * Exercises the HTTP request and download helpers against the stub server. Every callback appends
 * one line to results, so a test can compare the kind and order of outcomes. One test checks that
 * failing requests reach requestFailed with their request code. The others check that
 * FLHttpDownload skips a download whose md5 equals the stored one, and that a zip entry pointing
 * outside the target folder is not extracted while the other entries are and the new md5 is
 * stored.
 */
package com.misatro.android.vpn.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misatro.android.vpn.proxy.model.DownloadModel;
import com.misatro.android.vpn.proxy.util.common.SPUtil;
import com.misatro.android.vpn.proxy.util.http.DownloadCallBack;
import com.misatro.android.vpn.proxy.util.http.FLHttp;
import com.misatro.android.vpn.proxy.util.http.FLHttpDownload;
import com.misatro.android.vpn.proxy.util.http.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

public class HttpTest extends AppTest {
    /**
     * Holds lines such as "success 1013", "failed 1002 <message>", "finish" or "error"; tests wait
     * on its size or compare its toString.
     */
    private final List<String> results = new ArrayList<>();

    private final RequestCallBack callBack = new RequestCallBack() {
        @Override
        public void requestSuccess(int what, String response) {
            results.add("success " + what);
        }

        @Override
        public void requestFailed(int what, String message) {
            results.add("failed " + what + " " + message);
        }
    };

    private final DownloadCallBack downloadCallBack = new DownloadCallBack() {
        @Override
        public void onFinish() {
            results.add("finish");
        }

        @Override
        public void onError(String errorMsg) {
            results.add("error");
        }
    };

    @Test
    public void anAnswerWithAnotherCodeOrNoAnswerReachesRequestFailed() throws Exception {
        // Saved endpoint map: ip_info points at the stub server with an 8 s timeout, and line
        // points at loopback port 1 with a 1 s timeout, so requests sent there fail.
        SPUtil.putString("key.urls", "{\"ip_info\":{\"url\":\"" + server.url("/api/ip_info")
                + "\",\"timeout\":\"8\"},\"line\":{\"url\":\"http://127.0.0.1:1/none\",\"timeout\":\"1\"}}");
        // With ip.json gone the server can't give its usual answer, and the failure message of
        // request 1013 is expected to name that file.
        new File(data, "ip.json").delete();
        new FLHttp(1013, callBack).request();
        assertTrue(Host.runUntil(() -> results.size() == 1, 5000));
        assertTrue(results.get(0), results.get(0).startsWith("failed 1013 ") && results.get(0).contains("ip.json"));
        new FLHttp(1002, callBack).request();
        assertTrue(Host.runUntil(() -> results.size() == 2, 5000));
        assertTrue(results.get(1).startsWith("failed 1002 "));
    }

    private DownloadModel model(String md5, String url) {
        DownloadModel model = new DownloadModel();
        model.setMd5(md5);
        model.setMd5Key("key.test_md5");
        model.setSaveFolder("lang");
        model.setType(1);
        model.setFileUrl(url);
        return model;
    }

    @Test
    public void anUnchangedMd5SkipsTheDownload() {
        // The stored md5 matches the first model, so that download finishes without fetching. The
        // second model has a new md5 and an unreachable URL, so it reports an error and the stored
        // md5 stays "abc".
        SPUtil.putString("key.test_md5", "abc");
        new FLHttpDownload(RuntimeEnvironment.getApplication(), model("abc", "http://127.0.0.1:1/none"), downloadCallBack).download();
        new FLHttpDownload(RuntimeEnvironment.getApplication(), model("abd", "http://127.0.0.1:1/none"), downloadCallBack).download();
        // There is no wait here: both outcomes are expected before download() returns.
        assertEquals("[finish, error]", results.toString());
        assertEquals("abc", SPUtil.getString("key.test_md5"));
    }

    @Test
    public void anEntryThatWouldLandOutsideItsFolderIsSkipped() throws Exception {
        File zip = new File(data, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The first name climbs one level out of the extraction folder; the second is an
            // ordinary entry.
            for (String name : new String[]{"../evil.json", "us.json"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write("{}".getBytes("UTF-8"));
            }
        }
        // A file: URL to the zip in the data folder, with md5 "new", which differs from anything
        // stored, so the download goes ahead.
        new FLHttpDownload(RuntimeEnvironment.getApplication(), model("new", zip.toURI().toString()), downloadCallBack).download();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertEquals("[finish]", results.toString());
        assertTrue(new File(files, "lang/us.json").exists());
        // If the "../" entry were followed, evil.json would land directly in the files folder, one
        // level above lang.
        assertFalse(new File(files, "evil.json").exists());
        assertEquals("new", SPUtil.getString("key.test_md5"));
    }
}

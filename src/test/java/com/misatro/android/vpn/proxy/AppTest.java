/*
 * Base class for the Robolectric tests. Before each test it copies every regular file under
 * stubs/server-data into a new temporary folder, starts the stub server on that copy and clears
 * AppConfig.selectLine; after each test it stops the server. Subclasses change what is served
 * through data and write, and drive the app's start through runSplash.
 */
package com.misatro.android.vpn.proxy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.misatro.android.vpn.proxy.ui.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.host.Host;
import stubs.server.StubServer;

/**
 * Runs each test against the stub server serving a copy of stubs/server-data that the test may
 * change.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File data;
    protected StubServer server;

    @Before
    public void startServer() throws IOException {
        // A new folder for each test, so edits made by one test never reach the next;
        // TemporaryFolder deletes it afterwards.
        data = temp.newFolder("data");
        Path from = new File("stubs/server-data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields directories too, so only regular files are copied, and each
            // target's parent folders are created first because Files.copy does not make them.
            for (Path path : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(path)) {
                    Path to = data.toPath().resolve(from.relativize(path));
                    Files.createDirectories(to.getParent());
                    Files.copy(path, to);
                }
            }
        }
        server = Host.startServer(data);
        // selectLine is static and outlives a test within the same JVM, so it is reset here.
        AppConfig.selectLine = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void write(String name, String text) throws IOException {
        // Writes the text as UTF-8 to data/name, relative names such as "lines/cn.json" included;
        // the parent folder must already exist.
        Files.write(new File(data, name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Runs the splash, as every start of the app does, until it opens the next screen.
     */
    protected Intent runSplash() throws InterruptedException {
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // Fails the test if no next activity has started within 20 s; getNextStartedActivity then
        // takes that intent off the queue.
        assertTrue(Host.runUntil(() -> splash.peekNextStartedActivity() != null, 20000));
        return splash.getNextStartedActivity();
    }
}

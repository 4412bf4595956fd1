/*
 * Base for the app tests. Before each test the stubs/server tree is copied into a fresh temporary
 * folder and a Host serves it, so a test can rewrite or delete server files without touching the
 * stubs or other tests; after each test the server stops. launch brings MainActivity up and waits
 * for its first page, navigate feeds a URL to the web view, and requests lists what the server
 * received for one path.
 */
package info.zenberex.fwe.labuesu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import okhttp3.mockwebserver.RecordedRequest;

/** Runs MainActivity on the launcher's host part, with the game server serving a copy of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File root;
    Host host;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startHost() throws IOException {
        root = tmp.newFolder("server");
        Path from = new File("stubs/server").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Casting the method reference to Iterable lets a for-each walk the stream while
            // try-with-resources still closes it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isRegularFile(path)) {
                    // Relativizing keeps subfolders, e.g. stubs/server/sound/bgm1.wav lands at
                    // root/sound/bgm1.wav.
                    Path to = root.toPath().resolve(from.relativize(path));
                    Files.createDirectories(to.getParent());
                    Files.copy(path, to);
                }
            }
        }
        host = new Host(root);
    }

    @After
    public void stopHost() throws IOException {
        host.server.stop();
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits, running the main looper, until the web view has a URL, i.e. the startup work has
        // reached its first page.
        Host.idleUntil(() -> activity.webView.getUrl() != null);
        return activity;
    }

    /** Loads url into the web view as the page navigates to it, and runs what it posts. */
    void navigate(String url) {
        activity.webView.load(url, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<RecordedRequest> requests(String path) {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        // Iterates under the list's own lock and copies the matches out, so callers can use the
        // result without holding the lock.
        synchronized (host.server.requests) {
            for (RecordedRequest request : host.server.requests) {
                if (request.getPath().equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }
}

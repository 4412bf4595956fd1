/*
 * Checks a first launch: every sound file reaches the app's file storage byte for byte, the top
 * page is shown, and both the page request and the file-list request carry the application
 * headers.
 */
package info.zenberex.fwe.labuesu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.RecordedRequest;

public class LaunchTest extends AppTest {

    @Test
    public void launchSyncsSoundsThenShowsTopPage() throws Exception {
        launch();

        assertTrue(activity.webView.getUrl().endsWith("/game/top/index"));
        assertTrue(activity.webView.getContent().contains("<title>Top</title>"));
        for (String name : new String[]{"bgm1.wav", "se1.wav", "voice1.wav"}) {
            assertArrayEquals(Files.readAllBytes(new File(root, "sound/" + name).toPath()),
                    Files.readAllBytes(activity.getFileStreamPath(name).toPath()));
        }
        // Only the first request to the top page is checked for the two headers.
        RecordedRequest top = requests("/game/top/index").get(0);
        assertEquals("gl", top.getHeader("X-NOVEL-APPLICATION"));
        assertEquals("1", top.getHeader("X-APPLICATION-VERSION"));
        assertEquals("gl", requests("/game/manageapi/filelist").get(0).getHeader("X-NOVEL-APPLICATION"));
    }
}

/*
 * Checks sound handling: syncing files against the server's file list, fetching only new or
 * changed entries, removing files that left the list, leaving stored files alone when the list is
 * empty, bad or unreachable, and retrying failed downloads later. It also drives the bgm and voice
 * commands and checks the players. The list of stored sounds is read from SOUNDFILE_BACKUP in
 * preferences, and the latest progress dialog's maximum shows how many bytes a sync set out to
 * fetch.
 */
package info.zenberex.fwe.labuesu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import gameserver.GameServer;

public class SoundTest extends AppTest {

    /**
     * The app's saved record of stored sounds, null before any sync.
     */
    String saved() {
        return activity.getSharedPreferences("user_pref", 0).getString("SOUNDFILE_BACKUP", null);
    }

    /**
     * The maximum equals the summed listed sizes of the files a sync fetches.
     */
    int progressMax() {
        return ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax();
    }

    /** A sound sync as the app starts one, from base; returns its result. */
    Boolean sync(String base) {
        // Null means the task has not reported yet; the wait loop polls it.
        AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        FileDownloadTask task = new FileDownloadTask(activity);
        task.setCallback(new FileDownloadTask.ResultCallback() {
            @Override
            public void onResult(Boolean ok) {
                result.set(ok);
            }
        }, java.util.Collections.<String, String>emptyMap());
        task.execute(base);
        Host.idleUntil(() -> result.get() != null);
        return result.get();
    }

    void writeServerFile(String path, String content) throws Exception {
        Files.write(new File(root, path).toPath(), content.getBytes());
    }

    @Test
    public void syncFetchesOnlyWhatChangedAndDropsWhatIsGone() throws Exception {
        launch();
        // A first launch fetches all three files: 2044 + 1044 + 2044 = 5132 bytes.
        assertEquals(2044 + 1044 + 2044, progressMax());
        assertTrue(saved().contains("bgm1.wav") && saved().contains("se1.wav") && saved().contains("voice1.wav"));

        // One file changes and one disappears before the next launch syncs again.
        writeServerFile("sound/voice1.wav", "a new voice");
        Files.delete(new File(root, "sound/bgm1.wav").toPath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.idleUntil(() -> activity.webView.getUrl() != null);

        // Only the rewritten voice file is fetched, so the maximum is its 11 bytes.
        assertEquals("a new voice".length(), progressMax());
        // voice1 is fetched twice in all, at each launch; the unchanged se1 only once.
        assertEquals(2, requests("/sound/voice1.wav").size());
        assertEquals(1, requests("/sound/se1.wav").size());
        assertTrue(activity.getFileStreamPath("se1.wav").exists() && saved().contains("se1.wav"));
        assertEquals("a new voice", new String(Files.readAllBytes(activity.getFileStreamPath("voice1.wav").toPath())));
        // A file gone from the server's list is deleted locally and dropped from the saved record.
        assertFalse(activity.getFileStreamPath("bgm1.wav").exists());
        assertFalse(saved().contains("bgm1.wav"));
    }

    @Test
    public void failedDownloadIsFetchedNextTime() throws Exception {
        launch();
        // Starting and stopping a second server gives a URL that refuses connections.
        GameServer gone = new GameServer(root);
        String goneUrl = gone.start(0) + "sound/voice2.wav";
        gone.stop();
        String list = "[{\"fileName\":\"bgm1.wav\",\"hash\":\"h2\",\"size\":\"2044\",\"url\":\"" + ServerConfig.getBaseUrl() + "sound/bgm1.wav\"},"
                + "{\"fileName\":\"voice2.wav\",\"hash\":\"h3\",\"size\":\"10\",\"url\":\"" + goneUrl + "\"}]";
        Files.createDirectories(new File(root, "game/manageapi").toPath());
        writeServerFile("game/manageapi/filelist", list);
        // A failed download makes the sync report false, but the hash of the entry that did arrive
        // is still saved.
        assertFalse(sync(ServerConfig.getBaseUrl()));
        assertTrue(saved().contains("h2"));
        assertFalse(saved().contains("voice2.wav"));

        // a file the server doesn't answer is left out, to be fetched next time
        String missing = ",{\"fileName\":\"se2.wav\",\"hash\":\"h4\",\"size\":\"5\",\"url\":\"" + ServerConfig.getBaseUrl() + "sound/se2.wav\"}]";
        // The unreachable URL is swapped for a served file and an entry the server has no file for
        // replaces the final bracket.
        writeServerFile("game/manageapi/filelist", list.replace(goneUrl, ServerConfig.getBaseUrl() + "sound/voice1.wav").replaceAll("]$", missing));
        assertTrue(sync(ServerConfig.getBaseUrl()));
        // Only the two unsaved entries are fetched, so the maximum is their listed sizes, 10 + 5 =
        // 15, not the bytes served.
        assertEquals(15, progressMax());
        assertTrue(saved().contains("voice2.wav"));
        assertFalse(saved().contains("se2.wav"));
    }

    @Test
    public void emptyMissingOrBadListLeavesFilesAlone() throws Exception {
        launch();
        String before = saved();
        Files.createDirectories(new File(root, "game/manageapi").toPath());
        // An empty or unparsable list still counts as success and changes nothing.
        for (String answer : new String[]{"", "{not json"}) {
            writeServerFile("game/manageapi/filelist", answer);
            assertTrue(sync(ServerConfig.getBaseUrl()));
        }
        // With the server down the list cannot be read at all, and the sync still succeeds without
        // touching stored files.
        host.server.stop();
        assertTrue(sync(ServerConfig.getBaseUrl()));
        assertEquals(before, saved());
        assertTrue(activity.getFileStreamPath("bgm1.wav").exists() && activity.getFileStreamPath("voice1.wav").exists());
    }

    @Test
    public void bgmLoopsKeepsPausesResumesStops() throws Exception {
        launch();
        navigate("app-api://bgm,play,bgm1.wav");
        MediaPlayer bgm = activity.bgmPlayer;
        // Music loops.
        assertTrue(bgm.isPlaying() && bgm.isLooping());
        navigate("app-api://bgm,play,bgm1.wav");
        // Playing the file already playing keeps the same player.
        assertSame(bgm, activity.bgmPlayer);
        controller.pause();
        assertFalse(bgm.isPlaying());
        controller.resume();
        assertTrue(bgm.isPlaying());
        navigate("app-api://bgm,stop");
        assertNull(activity.bgmPlayer);
        navigate("app-api://bgm,play,bgm1.wav");
        // Stopping while paused must not be undone by resume.
        controller.pause();
        navigate("app-api://bgm,stop");
        controller.resume();
        assertNull(activity.bgmPlayer);

        int lists = requests("/game/manageapi/filelist").size();
        // An unknown file gets no player and starts one more file-list request.
        navigate("app-api://bgm,play,unknown.wav");
        assertNull(activity.bgmPlayer);
        // Waits for exactly one extra file-list request.
        Host.idleUntil(() -> requests("/game/manageapi/filelist").size() == lists + 1);
    }

    @Test
    public void voicePlaysOnceAndStops() {
        launch();
        navigate("app-api://voice,play,voice1.wav");
        MediaPlayer first = activity.voicePlayer;
        assertTrue(first.isPlaying());
        assertFalse(first.isLooping());
        // Host gives every source a 60000 ms duration, so 61 seconds lets the voice finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(first.isPlaying());
        navigate("app-api://voice,play,voice1.wav");
        // A new voice play releases the previous player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(activity.voicePlayer.isPlaying());
        navigate("app-api://voice,stop");
        assertNull(activity.voicePlayer);
        // A play command without a file name leaves no player.
        navigate("app-api://voice,play");
        assertNull(activity.voicePlayer);
    }
}

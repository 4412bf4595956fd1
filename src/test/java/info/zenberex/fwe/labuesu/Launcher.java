/*
 * Command-line entry point. main runs this class through JUnit so Robolectric sets up the Android
 * environment, passing the arguments in a system property because the runner creates the test
 * instance itself, and exits 0 or 1 by the result. start serves stubs/server directly, not a copy,
 * loads each argument into the web view, gives the page 1.5 seconds of main-looper time, and
 * prints the state after each step.
 */
package info.zenberex.fwe.labuesu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The start: launches MainActivity in Robolectric against the game server stand-in, then loads each
 * argument into the web view as the game page would navigate to it, and prints what the web view
 * shows and runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Newline-joined here and split again in start; no arguments give an empty string whose
        // single empty piece is skipped.
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Failure traces are already printed, so the exit code alone signals the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Log tags whose entries print echoes; others are ignored.
     */
    static final List<String> STAND_INS = Arrays.asList("XWalkView", "Tapjoy", "Tracking", "FirebaseAnalytics");

    /**
     * Index of the first log entry not yet printed, so each print shows only entries added since
     * the last one.
     */
    int logsPrinted;
    /**
     * Null until the first print, so the first content always prints and later it prints only when
     * it changed.
     */
    String contentPrinted;

    @Test
    public void start() throws Exception {
        Host host = new Host(new File("stubs/server"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.idleUntil(() -> activity.webView.getUrl() != null);
        print(activity);
        for (String arg : System.getProperty("launcher.args", "").split("\n")) {
            if (arg.isEmpty()) {
                continue;
            }
            System.out.println("> " + arg);
            activity.webView.load(arg, null);
            // A fixed window rather than a condition: the main looper runs until the deadline so
            // work the page posts can finish.
            long end = System.currentTimeMillis() + 1500;
            Host.idleUntil(() -> System.currentTimeMillis() > end);
            print(activity);
        }
        // The activity is torn down before the server stops.
        controller.pause().stop().destroy();
        host.server.stop();
    }

    void print(MainActivity activity) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsPrinted < logs.size(); logsPrinted++) {
            ShadowLog.LogItem item = logs.get(logsPrinted);
            if (STAND_INS.contains(item.tag)) {
                System.out.println("  [" + item.tag + "] " + item.msg);
            }
        }
        System.out.println("shown: " + activity.webView.getUrl());
        if (!activity.webView.getContent().equals(contentPrinted)) {
            contentPrinted = activity.webView.getContent();
            System.out.println(contentPrinted);
        }
        System.out.println("files: " + String.join(", ", activity.fileList()));
        System.out.println("bgm: " + (activity.bgmPlayer != null && activity.bgmPlayer.isPlaying() ? activity.bgmFilename : "-")
                + ", voice: " + (activity.voicePlayer != null && activity.voicePlayer.isPlaying() ? activity.voiceFilename : "-"));
        Intent started;
        // Drains the started-activity queue so each intent is printed once.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + started);
        }
    }
}

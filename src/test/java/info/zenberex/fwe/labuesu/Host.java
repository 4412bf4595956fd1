package info.zenberex.fwe.labuesu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import store.StoreService;

/**
 * The phone's part, for the launcher and the tests: the game server stand-in serving root, with the
 * base URL pointed at it; the store stand-in bound to the billing intent; a media player that plays
 * every data source.
 */
public class Host {

    public final GameServer server;
    public final StoreService store;

    public Host(File root) throws IOException {
        server = new GameServer(root);
        // Port 0 picks a free port; the property is set before the activity reads the base URL.
        System.setProperty("labuesu.baseUrl", server.start(0));
        Application app = RuntimeEnvironment.getApplication();
        store = new StoreService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Same action and package that IabHelper binds, so its bindService reaches store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // Every source reports 60000 ms, so a non-looping player stops after 60 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Runs the main looper until done, as background work posts to it. */
    public static void idleUntil(BooleanSupplier done) {
        // Gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idles before checking, so done sees work posted since the last pass; the sleep lets
            // background threads move.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

package au.com.selvaria.ozradar2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubsite.RadarSiteServer;

/** Runs the main looper until a condition holds, as the app's threads and timers post their work. */
public final class RadarTestSupport {
    private RadarTestSupport() {
    }

    static final List<ActivityController<MainActivity>> STARTED = new ArrayList<>();

    /** Starts the radar screen as the launcher would; finishAll pauses it, which stops its timer. */
    static MainActivity startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        STARTED.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Turns the screen: the newest radar screen is destroyed and made again from its saved state. */
    static MainActivity rotate() {
        ActivityController<MainActivity> controller = STARTED.get(STARTED.size() - 1);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Lets each screen's loads end, so none reports into the next test, then closes it. */
    static void finishAll() throws InterruptedException {
        for (ActivityController<MainActivity> controller : STARTED) {
            MainActivity main = controller.get();
            RadarReader reader;
            do {
                reader = main.getRadarReader();
                waitUntil(() -> main.getRadarReader().isLoadComplete());
            } while (reader != main.getRadarReader());
            controller.pause().stop().destroy();
        }
        STARTED.clear();
    }

    public static RadarSiteServer startSite() throws Exception {
        return RadarSiteServer.withDefaultRadars().start();
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the radar screen's load has completed and its Loading dialog has closed. */
    static void waitForLoad(MainActivity main) throws InterruptedException {
        waitUntil(() -> main._isLoadCompleted && main._loadingProgress == null);
    }
}

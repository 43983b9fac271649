package au.com.selvaria.ozradar2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubsite.RadarSiteServer;

/** Runs the main looper until a condition holds, as the app's threads and timers post their work. */
final class RadarTestSupport {
    private RadarTestSupport() {
    }

    static RadarSiteServer startSite() throws Exception {
        return RadarSiteServer.withDefaultRadars().start();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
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

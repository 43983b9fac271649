/*
 * A new `RadarSiteServer` is started before each test and stopped after it, and `site.requests`
 * records the paths that server is asked for. Each test first stores an area and range in the
 * default preferences with `startAt`, then starts the screen, which loads from those settings. The
 * tests cover a screen turn during a load, frame animation with the play button and slider, a
 * timed reload, failure and Reload, fallback to nearby stations, a frame name parsed from a cached
 * page, and reuse and pruning of cached files. Tests that break the site do so by stopping it or
 * replacing it, which is why `site` is a field that tests reassign.
 */
package au.com.selvaria.ozradar2;

import static au.com.selvaria.ozradar2.RadarTestSupport.waitForLoad;
import static au.com.selvaria.ozradar2.RadarTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubsite.RadarSiteServer;

@RunWith(RobolectricTestRunner.class)
public class RadarLoadingTest {
    RadarSiteServer site;

    @Before
    public void startSite() throws Exception {
        // Each test gets a new server, so its `requests` list holds only this test's fetches.
        site = RadarTestSupport.startSite();
    }

    @After
    public void stopSite() throws InterruptedException {
        // Screens are finished before the server stops, so loads still in flight end against a
        // live site rather than failing into the next test.
        RadarTestSupport.finishAll();
        site.stop();
    }

    static boolean hasImage(MainActivity main, int id) {
        ImageView view = main.findViewById(id);
        // A null drawable fails the `instanceof`, so a view that shows nothing gives false rather
        // than throwing.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /** Counts the "Loading" dialogs shown so far that are still showing, or that have closed. */
    static int loadingDialogs(boolean showing) {
        int count = 0;
        // `getShownDialogs` keeps every dialog shown during the test, including closed ones, so
        // passing false counts dialogs that have been dismissed. Only `ProgressDialog` instances
        // count, so alert dialogs are ignored.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing() == showing)
                count++;
        return count;
    }

    @Test
    public void loadsSavedStationLayersAndFrames() throws Exception {
        startAt("02", "3");
        // A turn of the screen mid-load closes that screen's Loading dialog; the new screen loads again.
        MainActivity main = RadarTestSupport.rotate();
        // Just after the turn exactly one Loading dialog shows, the new screen's.
        assertEquals(1, loadingDialogs(true));
        waitForLoad(main);
        // Both the old screen's dialog and the new one's are now closed, giving 2.
        assertEquals(2, loadingDialogs(false));

        assertEquals("\uD83D\uDCE1128km, Melbourne", main.getSupportActionBar().getTitle().toString());
        assertEquals(6, main.getRadarReader().numberOfFrames());
        for (int i = 0; i < 6; i++)
            assertNotNull(main.getRadarReader().frameImage(i));
        // Range code "3" gives a scale of 128, matching the "128km" in the title above.
        assertEquals(128f, main.getRadarReader().getRangeScale(), 0);
        for (int id : new int[]{R.id.imageBackground, R.id.imageLocations, R.id.imageRange, R.id.imageTopography, R.id.imageObservations})
            assertTrue(hasImage(main, id));
        assertEquals(R.mipmap.legend_rain, shadowOf(main._legend.getBackground()).getCreatedFromResId());
        // The path carries the stored area "02" and range "3", showing that the page was fetched
        // from the server.
        assertTrue(site.requests.contains("/products/IDR023.loop.shtml"));
    }

    static MainActivity startAt(String area, String range) {
        // `commit()` writes the settings before the screen is created, so its first load reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MainActivity.AREA_NO_KEY, area).putString(MainActivity.RANGE_CODE_KEY, range).commit();
        return RadarTestSupport.startMain();
    }

    static Bitmap shownFrame(MainActivity main) {
        // Throws if the dynamic image holds no `BitmapDrawable`, so call it only once a frame has
        // been shown.
        return ((BitmapDrawable) main._imageDynamic.getDrawable()).getBitmap();
    }

    @Test
    public void playStopSliderAndTimedReload() throws Exception {
        MainActivity main = startAt("71", "3");
        waitForLoad(main);
        RadarReader reader = main.getRadarReader();
        // A negative index is treated here as no frame shown yet.
        waitUntil(() -> main._currentDynamicFrame >= 0);
        int first = main._currentDynamicFrame;
        // `assertSame` checks that the view holds the reader's own `Bitmap` object, not an equal
        // copy.
        assertSame(reader.frameImage(first), shownFrame(main));
        // Waiting for the index to differ from `first` shows that the animation timer moves on by
        // itself.
        waitUntil(() -> main._currentDynamicFrame >= 0 && main._currentDynamicFrame != first);
        assertSame(reader.frameImage(main._currentDynamicFrame), shownFrame(main));

        main._stopPlayButton.performClick();
        assertEquals(R.mipmap.btn_play, shadowOf(main._stopPlayButton.getBackground()).getCreatedFromResId());
        int stoppedAt = main._currentDynamicFrame;
        // 1200 ms of real time followed by an idle gives a running timer time to advance. The
        // index staying at `stoppedAt` shows that pause stops it.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stoppedAt, main._currentDynamicFrame);
        main._stopPlayButton.performClick();
        assertEquals(R.mipmap.btn_pause, shadowOf(main._stopPlayButton.getBackground()).getCreatedFromResId());

        // A user's move of the slider shows that frame and stops play.
        shadowOf(main._seekBar).getOnSeekBarChangeListener().onProgressChanged(main._seekBar, 1, true);
        assertSame(reader.frameImage(1), shownFrame(main));
        assertEquals(R.mipmap.btn_play, shadowOf(main._stopPlayButton.getBackground()).getCreatedFromResId());

        // Moves the load time 331 000 ms (5 min 31 s) into the past. The wait below needs the
        // screen to start a new load when the last load is this old.
        main._timeOfLoad = new Date(System.currentTimeMillis() - 331000);
        // A reload makes a new `RadarReader`, so comparing references detects it.
        waitUntil(() -> main.getRadarReader() != reader);
        waitForLoad(main);
    }

    @Test
    public void loadFailureShowsReloadUntilSiteIsBack() throws Exception {
        // The server is down before the screen starts, so the very first load fails.
        site.stop();
        MainActivity main = startAt("71", "2");
        waitUntil(() -> main._reloadButton.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loadFailedMessage).getVisibility());
        assertEquals("Unable to load Radar. Press Reload to try again", ShadowToast.getTextOfLatestToast());

        // A new server is started and assigned to `site`, so `@After` stops this one.
        site = RadarTestSupport.startSite();
        main._reloadButton.performClick();
        // The button is hidden as soon as it is clicked, before the new load finishes.
        assertEquals(View.GONE, main._reloadButton.getVisibility());
        waitForLoad(main);
        assertEquals(6, main.getRadarReader().numberOfFrames());
        assertEquals(View.GONE, main.findViewById(R.id.loadFailedMessage).getVisibility());
    }

    @Test
    public void stationWithoutFramesFallsBackToNearestOthers() throws Exception {
        // Brewarrina, then Moree and Namoi, are not on the site; Newcastle is, at range 3 for 4.
        MainActivity main = startAt("93", "4");
        // The wait ends only when the fallback chain has settled on area "04".
        waitUntil(() -> "04".equals(main.getRadarReader().getAreaNo()));
        waitForLoad(main);
        // Range "3" is used because the stored range "4" is not loaded for the fallback station.
        assertEquals("3", main.getRadarReader().getRange());
        assertEquals(6, main.getRadarReader().numberOfFrames());
        // A station that failed stays flagged in `StationList` after the fallback.
        assertTrue(StationList.getStationByAreaNo("69").isLoadFailed());
        assertEquals("\uD83D\uDCE1128km, Newcastle", main.getSupportActionBar().getTitle().toString());
        assertEquals("Unable to load Namoi (Blackjack Mountain). Trying for a nearby one.", ShadowToast.getTextOfLatestToast());

        // Wind falls back to range 2.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(MainActivity.RANGE_CODE_KEY, "I").commit();
        // Rereads the preferences into a new load on the same screen, without restarting the
        // activity.
        main.loadRadarFromSettings();
        waitUntil(() -> "04".equals(main.getRadarReader().getAreaNo()));
        assertEquals("2", main.getRadarReader().getRange());
        waitForLoad(main);
    }

    @Test
    public void noStationLeftShowsReload() throws Exception {
        site.stop();
        // The empty map means this server offers no radar, so every fallback attempt fails too.
        site = new RadarSiteServer(new HashMap<String, double[]>()).start();
        MainActivity main = startAt("71", "1");
        waitUntil(() -> main._reloadButton.getVisibility() == View.VISIBLE);
        int failed = 0;
        for (StationList.Station station : StationList.getStations())
            if (station.isLoadFailed())
                failed++;
        // Six stations end up flagged before the screen gives up and shows Reload.
        assertEquals(6, failed);
    }

    @Test
    public void frameNameWithoutRadarPathIsTimedNow() throws Exception {
        // Writes a loop page into the app's files directory under the name the reader uses for
        // area "71" range "2". The page lists a single frame whose name has no radar path.
        try (FileOutputStream page = RuntimeEnvironment.getApplication().openFileOutput("https.__www.bom.gov.au_products_IDR712.loop.shtml", 0)) {
            page.write("theImageNames[0] = \"IDR712.T.202001010000.png\";".getBytes());
        }
        // Taken before the screen starts, so a frame date at or after it shows the date came from
        // load time rather than from the frame name.
        long before = System.currentTimeMillis();
        MainActivity main = startAt("71", "2");
        waitUntil(() -> main.getRadarReader().isLoadComplete());
        assertEquals(1, main.getRadarReader().numberOfFrames());
        assertTrue(main.getRadarReader().frameDate(0).getTime() >= before);
    }

    @Test
    public void cacheReusesPageAndImagesAndDropsOldFrames() throws Exception {
        MainActivity main = startAt("71", "2");
        waitForLoad(main);
        // A frame file that the page does not list, dated 61 minutes back below so that it counts
        // as old.
        File old = main.getFileStreamPath("https.__www.bom.gov.au__radar_IDR712.T.202001010000.png");
        assertTrue(old.createNewFile());
        assertTrue(old.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000));

        // Cleared so that the assertion below sees only fetches made by the reload.
        site.requests.clear();
        main._reloadButton.performClick();
        waitForLoad(main);
        assertEquals(6, main.getRadarReader().numberOfFrames());
        assertNotNull(main.getRadarReader().frameImage(5));
        // No request at all: the page and all six images came from the files saved by the first
        // load.
        assertEquals(Collections.emptyList(), site.requests);
        // The reload deletes the old, unlisted frame file.
        assertFalse(old.exists());
    }
}

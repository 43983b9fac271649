/*
 * Drives the main screen through touch, location, menu, settings, reset, update-notice and ad
 * checks. Only tests that need loaded radar layers start a `RadarSiteServer`. The others run
 * against the screen alone, so `@After` stops the server only when one was started. Preferences
 * are read and set through `prefs()`, and the child screens (station picker, settings) are built
 * from the intents the main screen started. Their results are handed back with `receiveResult`,
 * after which the main screen applies the saved preferences. `touch` builds multi-pointer events,
 * `values` reads a matrix, and `dialogs` counts every alert shown so far by its title or message.
 */
package au.com.selvaria.ozradar2;

import static au.com.selvaria.ozradar2.RadarTestSupport.startMain;
import static au.com.selvaria.ozradar2.RadarTestSupport.waitForLoad;
import static au.com.selvaria.ozradar2.RadarTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import au.com.selvaria.ozradar2.activity.RadarStationNamesActivity;
import au.com.selvaria.ozradar2.activity.SettingsActivity;
import au.com.selvaria.ozradar2.activity.StationSelectActivity;
import stubsite.RadarSiteServer;

@RunWith(RobolectricTestRunner.class)
public class RadarScreenTest {
    /**
     * Stays null in tests that run without a server.
     */
    RadarSiteServer site;

    @After
    public void stopSite() throws InterruptedException {
        RadarTestSupport.finishAll();
        if (site != null)
            site.stop();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    static MotionEvent touch(int action, float... xy) {
        // The coordinates come in x, y pairs, and the count uses integer division, so an odd
        // trailing value is ignored. For example, `touch(ACTION_MOVE, 100, 100, 200, 100)` gives
        // two pointers, at (100, 100) and (200, 100).
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the argument order, so the same finger keeps the same id across
            // events.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. Meta state, button state, device, edge flags,
        // source and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static float[] values(Matrix matrix) {
        float[] v = new float[9];
        // Fills the nine values row by row, so index 0 is the x scale and index 2 is the x
        // translation.
        matrix.getValues(v);
        return v;
    }

    static final String NEAREST_QUESTION = "Do you want to switch to the nearest radar.";

    /** Counts the alert dialogs shown so far whose title or message is the given text. */
    static int dialogs(String text) {
        int count = 0;
        // `String.valueOf` turns a null title or message into "null", so dialogs without one do
        // not throw. The count includes closed dialogs, so it never falls when a dialog is
        // dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))))
                count++;
        return count;
    }

    @Test
    public void dragAndPinchMoveEveryLayerWithinLimits() throws Exception {
        site = RadarTestSupport.startSite();
        MainActivity main = startMain();
        waitForLoad(main);
        View image = main._imageDynamic;
        float width = image.getMeasuredWidth();
        // The scale at which the image's width equals the view's width.
        float minScale = width / MainActivity.IMAGE_W;
        float scale = values(main._matrix)[0];

        // A one-finger drag of -500 px in x, far past the image's edge.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -400, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -400, 100));
        // Dragged far left, the image's right edge stops at the view's.
        assertEquals(width - scale * MainActivity.IMAGE_W, values(main._matrix)[2], 0.01);

        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The second pointer goes down with index 1 placed in the action's pointer-index bits, 50
        // px from the first.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
        // The spread grows from 50 px to 100 px, so the scale doubles.
        assertEquals(scale * 2, values(main._matrix)[0], 0.01);
        // A spread of 4900 px would give 98 times the starting scale. The scale is capped at 5
        // times `minScale`.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 5000, 100));
        assertEquals(minScale * 5, values(main._matrix)[0], 0.01);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));

        // All six layers share the one matrix, so they stay aligned after a drag or pinch.
        for (int id : new int[]{R.id.imageDynamic, R.id.imageBackground, R.id.imageLocations, R.id.imageRange, R.id.imageTopography, R.id.imageObservations})
            assertEquals(main._matrix, ((ImageView) main.findViewById(id)).getImageMatrix());
    }

    @Test
    public void locationFixAsksOnceForNearestRadarAndShowsMarker() throws Exception {
        site = RadarTestSupport.startSite();
        // Permissions are granted before the screen starts, so it registers for location updates
        // when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startMain();
        waitForLoad(main);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(150.8);   // near Wollongong (Appin)
        fix.setLatitude(-34.3);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The simulated fix is delivered to listeners through the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The fix is saved with longitude as X and latitude as Y.
        assertEquals(150.8f, prefs().getFloat(MainActivity.POSITION_X, 0), 0.001);
        assertEquals(-34.3f, prefs().getFloat(MainActivity.POSITION_Y, 0), 0.001);
        assertEquals(1, dialogs(NEAREST_QUESTION));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing Yes stores the nearest area and retitles the screen at once, before its new
        // load has ended.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("03", prefs().getString(MainActivity.AREA_NO_KEY, null));
        assertEquals("\uD83D\uDCE1512 km composite, Wollongong (Appin)", title(main));
        waitForLoad(main);
        // The marker view can be null until the load ends, hence the null check.
        waitUntil(() -> main._relativeGps != null && main._relativeGps.getVisibility() == View.VISIBLE);

        // A later fix asks nothing more.
        shadowOf(locationManager).simulateLocation(LocationManager.NETWORK_PROVIDER, fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dialogs(NEAREST_QUESTION));

        // The change is made in preferences while the screen runs. The marker hides without a
        // restart.
        prefs().edit().putBoolean(MainActivity.KEY_SHOW_GPS, false).commit();
        waitUntil(() -> main._relativeGps.getVisibility() == View.INVISIBLE);

        // After a turn of the screen only the new screen listens for fixes.
        MainActivity turned = RadarTestSupport.rotate();
        // The destroyed screen must no longer be registered, or it would keep receiving fixes.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(main));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(turned));
    }

    @Test
    public void rangeMenuListsRangesAndReloadsWithChosenOne() {
        // No server runs here; the menus work without loaded radar.
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_range);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listview);
        // The list has one row per range that station "71" offers.
        assertEquals(StationList.getStationByAreaNo("71").Ranges.size(), list.getAdapter().getCount());
        View current = list.getAdapter().getView(3, null, list);   // "1", 512 km composite
        View other = list.getAdapter().getView(4, null, list);     // "I", Doppler wind
        assertEquals("512 km composite", ((TextView) current.findViewById(R.id.text)).getText().toString());
        // The current range's row has a coloured background, while other rows have colour 0.
        assertEquals(0x80F0F000, ((android.graphics.drawable.ColorDrawable) current.getBackground()).getColor());
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) other.getBackground()).getColor());

        // Choosing a row saves its code, retitles the screen, switches the legend and closes the
        // dialog.
        list.performItemClick(other, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("I", prefs().getString(MainActivity.RANGE_CODE_KEY, null));
        assertEquals("\uD83D\uDCE1Wind, Sydney (Terrey Hills)", title(main));
        assertEquals(R.mipmap.legend_wind, shadowOf(main._legend.getBackground()).getCreatedFromResId());
        assertFalse(dialog.isShowing());

        // The dialog made again after a turn of the screen still passes the choice on.
        shadowOf(main).clickMenuItem(R.id.action_range);
        // The turn happens while the dialog is open. The dialog fragment is found again on the new
        // screen by its tag, and its choice must reach the new screen.
        MainActivity turned = RadarTestSupport.rotate();
        list = ((DialogFragment) turned.getFragmentManager().findFragmentByTag("DialogSelectRadarRange")).getDialog().findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", prefs().getString(MainActivity.RANGE_CODE_KEY, null));
        assertEquals("\uD83D\uDCE1512 km composite, Sydney (Terrey Hills)", title(turned));
    }

    @Test
    public void locationMenuPicksStationFromNearbyOrAtoZ() {
        // A stored position and range "3". Picking a station from the A-to-Z list below replaces
        // the range with "1".
        prefs().edit().putFloat(MainActivity.POSITION_X, 151.2f).putFloat(MainActivity.POSITION_Y, -33.8f)
                .putString(MainActivity.RANGE_CODE_KEY, "3").commit();
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_location);
        // The location menu starts the picker for a result. The test builds that picker from the
        // started intent.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        StationSelectActivity group = Robolectric.buildActivity(StationSelectActivity.class, pick).setup().get();
        TabHost tabs = group.findViewById(R.id.tab_host);

        RadarStationNamesActivity nearby = Robolectric.buildActivity(RadarStationNamesActivity.class,
                shadowOf(shadowOf(tabs).getSpecByTag("stationNamesNear")).getContentAsIntent()).setup().get();
        View first = nearby.getListAdapter().getView(0, null, nearby.getListView());
        assertEquals("Sydney (Terrey Hills)", ((TextView) first.findViewById(R.id.label)).getText().toString());
        assertEquals("64 km", ((TextView) first.findViewById(R.id.r64)).getText().toString());
        assertEquals("Wind", ((TextView) first.findViewById(R.id.wind)).getText().toString());
        // The distance is measured from the stored position.
        assertEquals("11km", ((TextView) first.findViewById(R.id.distance)).getText().toString());

        RadarStationNamesActivity aToZ = Robolectric.buildActivity(RadarStationNamesActivity.class,
                shadowOf(shadowOf(tabs).getSpecByTag("stationNamesAbc")).getContentAsIntent()).setup().get();
        // With the group as parent, the A-to-Z pick finishes the child, and `finishFromChild`
        // passes the result on to the group.
        shadowOf(aToZ).setParent(group);
        ListView list = aToZ.getListView();
        assertEquals("Adelaide (Buckland Park)", ((StationList.Station) list.getAdapter().getItem(0)).Title);
        int hobart = StationList.getStations().indexOf(StationList.getStationByAreaNo("76"));
        // The A-to-Z list is in `StationList.getStations()` order, so the station's index there is
        // its list position.
        shadowOf(list).performItemClick(hobart);
        assertTrue(aToZ.isFinishing());
        group.finishFromChild(aToZ);
        assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
        assertEquals("76", prefs().getString(MainActivity.AREA_NO_KEY, null));
        assertEquals("1", prefs().getString(MainActivity.RANGE_CODE_KEY, null));

        // Handing the picker's result to the main screen makes it load the station saved in
        // preferences.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("\uD83D\uDCE1512 km composite, Hobart (Mt Koonya)", title(main));
    }

    @Test
    public void settingsMenuSavesBoxesAndScreenAppliesThem() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;

        SettingsActivity discarded = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        CheckBox gps = discarded.findViewById(R.id.checkGps);
        ((ViewGroup) gps.getParent()).getChildAt(1).performClick();
        assertFalse(gps.isChecked());
        // Leaving by the home button finishes without saving, so the changed box leaves no
        // preference behind.
        shadowOf(discarded).clickMenuItem(android.R.id.home);
        assertTrue(discarded.isFinishing());
        assertFalse(prefs().contains(MainActivity.KEY_SHOW_GPS));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        int[] boxes = {R.id.checkGps, R.id.checkWeatherReadings, R.id.checkLegend, R.id.checkPlaySlider};
        // The defaults in the same order as `boxes`; only the play slider starts unchecked.
        boolean[] defaults = {true, true, true, false};
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = settings.findViewById(boxes[i]);
            assertEquals(defaults[i], box.isChecked());
            ((ViewGroup) box.getParent()).getChildAt(1).performClick();
            assertEquals(!defaults[i], box.isChecked());
        }
        CheckBox ads = settings.findViewById(R.id.checkShowAds);
        assertTrue(ads.isChecked());
        ads.performClick();
        // Save finishes with `RESULT_OK` and writes every box, including the ads box clicked
        // directly.
        shadowOf(settings).clickMenuItem(R.id.actionSave);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertFalse(prefs().getBoolean(MainActivity.KEY_SHOW_GPS, true));
        assertFalse(prefs().getBoolean(MainActivity.KEY_SHOW_WEATHER_READINGS, true));
        assertFalse(prefs().getBoolean(MainActivity.KEY_SHOW_LEGEND, true));
        assertTrue(prefs().getBoolean(MainActivity.KEY_SHOW_PLAY_SLIDER, false));
        assertFalse(prefs().getBoolean(MainActivity.SHOW_ADS, true));

        // Once the result arrives, the screen shows the slider, hides the legend and the ad view,
        // and makes the observations layer invisible.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.playSlider).getVisibility());
        assertEquals(View.GONE, main._legend.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imageObservations).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void resetSettingsDeletesCacheAndReloads() throws Exception {
        site = RadarTestSupport.startSite();
        MainActivity main = startMain();
        waitForLoad(main);
        // The page saved by the first load, at the starting area and range.
        File cached = main.getFileStreamPath("https.__www.bom.gov.au_products_IDR711.loop.shtml");
        assertTrue(cached.exists());
        RadarReader before = main.getRadarReader();
        site.requests.clear();

        shadowOf(main).clickMenuItem(R.id.action_reset_settings);
        assertEquals("All settings reset", ShadowToast.getTextOfLatestToast());
        // Reset swaps in a new reader at once, and the page request below shows that the cached
        // page was not reused.
        assertNotSame(before, main.getRadarReader());
        waitForLoad(main);
        assertTrue(site.requests.contains("/products/IDR711.loop.shtml"));
        assertEquals(6, main.getRadarReader().numberOfFrames());
    }


    @Test
    public void updateNoticeShowsAtEachStartUntilPressed() {
        startMain();
        startMain();
        // Each start without a press shows the notice again, so two starts give two.
        assertEquals(2, dialogs("Update"));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        startMain();
        // After the press, a third start shows no notice, so the count stays at 2.
        assertEquals(2, dialogs("Update"));
    }

    @Test
    public void adsInitialisedPlayServicesCheckedAndSettingApplied() {
        MainActivity main = startMain();
        boolean initialised = false, statusLogged = false, adRequested = false;
        // Checks the Robolectric log for the start-up messages about ads and Play services.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            initialised |= item.msg.equals("Initialised with " + main.getString(R.string.ad_unit_id));
            statusLogged |= item.tag.equals("Oz Radar Main") && item.msg.startsWith("Google Play Status = ");
            adRequested |= item.msg.equals("Ad requested");
        }
        assertTrue(initialised);
        // Robolectric has no Play services: the check's answer hides the ad instead of loading it.
        assertTrue(statusLogged);
        assertFalse(adRequested);
        // With the ads setting on, the ad view stays visible even though no ad was requested.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        prefs().edit().putBoolean(MainActivity.SHOW_ADS, false).commit();
        // A screen started after the setting is turned off hides the ad view.
        assertEquals(View.GONE, startMain().findViewById(R.id.adView).getVisibility());
    }
}

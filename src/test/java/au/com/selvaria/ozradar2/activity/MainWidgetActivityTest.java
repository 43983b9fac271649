/*
 * Exercises the radar home-screen widget under Robolectric against a local copy of the radar site
 * started for each test. Each test places a widget through the shadow AppWidgetManager, fires the
 * alarm it schedules and idles the main looper so the queued broadcasts run. It then waits for the
 * background load, which finishes on other threads. The provider keeps its reader and completion
 * timer in static fields that persist from one test to the next, so tests wait for both to settle
 * before checking the views.
 */
package au.com.selvaria.ozradar2.activity;

import static au.com.selvaria.ozradar2.RadarTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import au.com.selvaria.ozradar2.MainActivity;
import au.com.selvaria.ozradar2.R;
import au.com.selvaria.ozradar2.RadarTestSupport;
import stubsite.RadarSiteServer;

@RunWith(RobolectricTestRunner.class)
public class MainWidgetActivityTest {
    Application app;
    ShadowAppWidgetManager widgets;
    ShadowAlarmManager alarms;
    RadarSiteServer site;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        site = RadarTestSupport.startSite();
        // As on a home screen, a full update replaces the widget's views and a partial one is
        // merged into them (WidgetHostShadow).
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void tearDown() throws Exception {
        // The reader and timer are static and outlive the test, so this waits for any load still
        // in progress before the site stops and the next test starts.
        waitUntil(() -> MainWidgetActivity._completeTimer == null
                && (MainWidgetActivity._radarReader == null || MainWidgetActivity._radarReader.isLoadComplete()));
        site.stop();
    }

    ImageView frameView(int id) {
        return widgets.getViewFor(id).findViewById(R.id.imageDynamic);
    }

    boolean showsFrame(int id) {
        // Compares bitmap identity with the reader's first frame, not pixels; an error drawable or
        // an empty view gives false.
        return frameView(id).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) frameView(id).getDrawable()).getBitmap() == MainWidgetActivity._radarReader.frameImage(0);
    }

    void assertOpensApp(int id) {
        // getNextStartedActivity removes the intent it returns, so each check needs its own click
        // and cannot see an activity started by an earlier one.
        widgets.getViewFor(id).findViewById(R.id.backgroundButton).performClick();
        assertEquals(new ComponentName(app, MainActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
    }

    /** Places a widget as a home screen does and fires its first alarm. */
    int placeAndTick() throws InterruptedException {
        // Unlike the first test, this does not idle the looper between placing and firing, so the
        // placement update and the first tick run in the same idle.
        int id = widgets.createWidget(MainWidgetActivity.class, R.layout.activity_widget_main);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    @Test
    public void placedWidgetTicksAndShowsNewestFrameOverLayers() throws Exception {
        int id = widgets.createWidget(MainWidgetActivity.class, R.layout.activity_widget_main);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 900000 ms / 3 gives a 300000 ms (5 minute) repeat.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3, alarm.getIntervalMs());

        // Placing it broadcast APPWIDGET_UPDATE, which loads; the alarm's first tick comes within 10 minutes.
        shadowOf(Looper.getMainLooper()).idle();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The load runs off the main thread, so idling the looper alone does not finish it.
        waitUntil(() -> MainWidgetActivity._radarReader.isLoadComplete() && MainWidgetActivity._completeTimer == null);
        // The widget loads just one frame, and only one /radar/ request is counted below, although
        // the site's loop page lists six.
        assertEquals(1, MainWidgetActivity._radarReader.numberOfFrames());
        assertTrue(showsFrame(id));
        for (int layer : new int[]{R.id.imageBackground, R.id.imageLocations, R.id.imageRange, R.id.imageTopography})
            assertTrue(((ImageView) widgets.getViewFor(id).findViewById(layer)).getDrawable() instanceof BitmapDrawable);
        // Only the four layers above carry bitmaps; the observations overlay stays hidden.
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.imageObservations).getVisibility());
        assertEquals("512 km composite, Sydney (Terrey Hills)",
                ((TextView) widgets.getViewFor(id).findViewById(R.id.topTitle)).getText().toString());
        // Matches text such as "Monday 3:05pm" or "Saturday 12:40am": a capitalised day name,
        // spaces, hour, two-digit minutes and am or pm.
        assertTrue(((TextView) widgets.getViewFor(id).findViewById(R.id.bottomTitle)).getText().toString()
                .matches("[A-Z][a-z]+day +\\d{1,2}:\\d\\d[ap]m"));
        assertOpensApp(id);
        // requests is filled by the server's threads; filtering on "/radar/" counts frame images
        // only, not the loop page or layers.
        long frameRequests = site.requests.stream().filter(p -> p.startsWith("/radar/")).count();
        assertEquals(1, frameRequests);

        // Within 10 minutes a tick or screen-on does nothing unless forced.
        Object reader = MainWidgetActivity._radarReader;
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The same reader object shows that neither the alarm nor screen-on started a new load.
        assertSame(reader, MainWidgetActivity._radarReader);
        assertTrue(showsFrame(id));
        // A forced change replaces the reader even within the 10-minute window.
        app.sendBroadcast(new Intent(MainWidgetActivity.WEATHER_WIDGET_CHANGE));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(reader, MainWidgetActivity._radarReader);
        assertOpensApp(id);

        // Removing one of two widgets keeps the shared alarm; removing the last disables the provider.
        widgets.createWidget(MainWidgetActivity.class, R.layout.activity_widget_main);
        // Only the first widget's id is deleted, so the alarm must survive.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app, MainWidgetActivity.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, MainWidgetActivity.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void failedLoadShowsErrorImage() throws Exception {
        // With the site down before placement, the first load fails and the frame view should show
        // the system_error drawable.
        site.stop();
        int id = placeAndTick();
        waitUntil(() -> frameView(id).getDrawable() != null
                && shadowOf(frameView(id).getDrawable()).getCreatedFromResId() == R.drawable.system_error);
        // The error screen of a forced reload that fails again keeps the tap target.
        app.sendBroadcast(new Intent(MainWidgetActivity.WEATHER_WIDGET_CHANGE));
        // The forced reload fails as well; the test waits for it to finish before tapping.
        waitUntil(() -> MainWidgetActivity._radarReader.isLoadComplete());
        assertOpensApp(id);
        site = RadarTestSupport.startSite();
    }

    @Test
    public void stationWithoutFramesFallsBackToNearbyOne() throws Exception {
        // commit() writes synchronously, so the widget reads area 93 and range code 2 at its first
        // update; 93 is expected to give a loop page with no frames.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(MainActivity.AREA_NO_KEY, "93").putString(MainActivity.RANGE_CODE_KEY, "2").commit();
        int id = placeAndTick();
        // Waits until the reader has moved to area "04", the fallback station, and its timer has
        // cleared.
        waitUntil(() -> "04".equals(MainWidgetActivity._radarReader.getAreaNo()) && MainWidgetActivity._completeTimer == null);
        assertTrue(showsFrame(id));
        // Range code 2 gives the 256 km title, with the fallback station's name.
        assertEquals("256km, Newcastle", ((TextView) widgets.getViewFor(id).findViewById(R.id.topTitle)).getText().toString());
        assertOpensApp(id);
    }
}

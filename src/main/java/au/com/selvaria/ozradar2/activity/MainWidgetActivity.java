package au.com.selvaria.ozradar2.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import au.com.selvaria.ozradar2.MainActivity;
import au.com.selvaria.ozradar2.R;
import au.com.selvaria.ozradar2.RadarReader;
import au.com.selvaria.ozradar2.StationList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

// You must enable the receiver in android manifest file.
public class MainWidgetActivity extends AppWidgetProvider implements ImageUpdateCallback {
    private static final String LOG = "Oz Radar Widget";

    // Should be in the form of the application id.  This way we don't conflict with other applications.
    public static String WEATHER_WIDGET_CHANGE = "au.com.selvaria.widget.WIDGET_CHANGE";
    public static String WEATHER_WIDGET_TIMER = "au.com.selvaria.widget.WIDGET_TIMER";
    /**
     * These fields are static because the provider instance can change from one broadcast to the
     * next, and the reader, context and poll timer must survive between them.
     */
    static RadarReader _radarReader;
    /**
     * Set on every onReceive before dispatch. loadBitmapIntoResource and the posted callbacks rely
     * on it being non-null.
     */
    static Context _context;
    /**
     * There is at most one completion poll at a time. Every path that starts or abandons a load
     * cancels it first.
     */
    static Timer _completeTimer;
    static int _updateCount;

    // Ensure when we update widget manually (in response to an external action) we do it no more than once every 10 minutes.
    static long _lastUpdateTime;
    /**
     * Stops the completion poll and shows the newest frame, at index numberOfFrames() - 1. With no
     * frames the widget keeps whatever it shows.
     */
    public static Handler _completeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (_completeTimer != null) {
                _completeTimer.cancel();
            }
            _completeTimer = null;

            if (_radarReader.numberOfFrames() < 1) {
                return; // No images.
            }

            Bitmap frameBitmap = _radarReader.frameImage(
                    _radarReader.numberOfFrames() - 1);
            loadBitmapIntoResource(R.id.imageDynamic, frameBitmap, true);
        }
    };

    /**
     * Exceptions are only logged, so a failed update leaves the alarm and the other widgets
     * running.
     */
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {
        try {
            super.onUpdate(context, widgetManager, appWidgetIds);

            // Re-enable the timer so it keeps running.
            reEnableTimer(context);

            attachButtonToIntent(context, widgetManager, appWidgetIds);
        } catch(Exception ex) {
            Log.e(LOG, ex.getLocalizedMessage());
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Log.d(LOG, "Widget Provider enabled.  Starting timer to update widget in 1 second then every 5 minutes");

        reEnableTimer(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        Log.d(LOG, "Widget Provider disabled. Turning off timer");

        cancelTimer(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        Log.d(LOG, "Oz Radar Weather Deleted");
        // The alarm is shared by every widget, so it stops only when none is left.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MainWidgetActivity.class)).length == 0) {
            cancelTimer(context);
        }

        Toast.makeText(context, "Oz Radar Weather Deleted", Toast.LENGTH_LONG).show();
    }

    /**
     * Cancels before scheduling so repeated calls never leave two repeating alarms.
     */
    private void reEnableTimer(Context context) {
        // Force a refresh immediately.
        _lastUpdateTime = 0;

        cancelTimer(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, 1);

        // Tick every 5 minutes, starting in 1 second.
        alarmManager.setRepeating(AlarmManager.RTC,
                cal.getTimeInMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3,
                createClockTickIntent(context));
    }

    private void cancelTimer(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createClockTickIntent(context));
    }

    /**
     * Every call uses the same action, request code 0 and no extras, so cancelTimer matches the
     * alarm set by reEnableTimer.
     */
    private PendingIntent createClockTickIntent(Context context) {
        Intent intent = new Intent(MainWidgetActivity.WEATHER_WIDGET_TIMER);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Rebinds each widget's tap target. Like every update here it is partial, merged into what the
     * widget shows, so a timer tick that the 10-minute limit skips keeps the radar image. A running
     * completion poll is left alone: such a tick must not drop a load still in progress, and
     * loadRadarWith replaces the poll when a new load starts.
     */
    private void attachButtonToIntent(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.activity_widget_main);

            // Hide the observations image for the widget.
            views.setViewVisibility(R.id.imageObservations, View.INVISIBLE);

            // Create an Intent to launch MainActivity
            Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Link the button with the intent.
            views.setOnClickPendingIntent(R.id.backgroundButton, PendingIntent.getActivity(context, 0, intent, 0));

            // Instruct the widget manager to update the widget
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Clears every station's failed flag, so each load from settings starts a fresh fallback
     * chain. When nothing is saved it uses areaNo "71" and rangeCode "1".
     */
    static void loadRadarFromSettings(RemoteViews views, Context context, MainWidgetActivity mainWidgetActivity) {
        // Reset the failed load flag on all the stations.
        for (StationList.Station station : StationList.getStations()) {
            station.setLoadFailed(false);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String areaNo = prefs.getString("areaNo", "71");
        String rangeCode = prefs.getString("rangeCode", "1");

        loadRadarWith(areaNo, rangeCode, views, context, mainWidgetActivity);
    }

    /**
     * Replaces the shared reader. Any exception is logged here and not rethrown, so the widget
     * keeps the waiting image.
     */
    static void loadRadarWith(String areaNo, String rangeCode, RemoteViews views, Context context, MainWidgetActivity mainWidgetActivity) {
        try {
            Bitmap initImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.wait_loading);

            // Place the wait loading image on the screen.
            views.setImageViewBitmap(R.id.imageDynamic, initImage);
            // Remove the observation numbers.
            views.setImageViewBitmap(R.id.imageObservations, null);

            _radarReader = new RadarReader(mainWidgetActivity,
                    areaNo, rangeCode,
                    context, /* lastImageOnly= */ true);

            // Set the title for the station.
            views.setTextViewText(R.id.topTitle, StationList.getTitle(areaNo, rangeCode));

            if (_completeTimer != null) {
                _completeTimer.cancel();
            }
            // Polls once a second, first after 1 s, on the Timer's own thread rather than the UI
            // thread.
            final Timer completeTimer = new Timer();
            _completeTimer = completeTimer;
            completeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(LOG, "Widget completion timer");
                    // Periodically check if the load is complete, then show the latest frame.
                    if (_radarReader != null) {
                        if (_radarReader.isLoadComplete()) {
                            // Returning leaves the timer scheduled, so it checks again next
                            // second.
                            if (_radarReader.numberOfFrames() < 1) {
                                return; // No images.
                            }

                            Bitmap frameBitmap = _radarReader.frameImage(
                                    _radarReader.numberOfFrames() - 1);
                            loadBitmapIntoResource(R.id.imageDynamic, frameBitmap, true);

                            // Stop this poll's own timer. A newer load may already have
                            // replaced _completeTimer, and its poll must keep running.
                            completeTimer.cancel();
                            if (_completeTimer == completeTimer) {
                                _completeTimer = null;
                            }
                        }
                    }
                }
            }, 1000, 1000);
        } catch(Exception ex) {
            Log.e(LOG, ex.getLocalizedMessage());
        }
    }

    /**
     * The image is posted to the main looper without a timestamp. The completion poll adds the
     * timestamp later.
     */
    @Override
    public void onUpdateImage(final int resourceId, final Bitmap image) {
        // Post the update to the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadBitmapIntoResource(resourceId, image, false);
            }
        });
    }

    /**
     * Updates every instance of this widget, not just one id. Needs _context to be set.
     */
    private static void loadBitmapIntoResource(int resourceId, Bitmap frameBitmap, boolean includeTimeStamp) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(_context.getApplicationContext());
            int[] ids = mgr.getAppWidgetIds(
                    new ComponentName(_context.getApplicationContext(), MainWidgetActivity.class));

            for (int i = 0; i < ids.length; i++) {
                RemoteViews views = new RemoteViews(_context.getPackageName(), R.layout.activity_widget_main);

                if (includeTimeStamp) {
                    // Add the date timestamp onto the screen.
                    Date dateNow = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE ");
                    SimpleDateFormat sdf2 = new SimpleDateFormat(" h:mma");
                    // For example, "EEEE " plus " h:mma" lowercased gives "Monday  3:05pm", with
                    // two spaces.
                    String currentDate = sdf.format(dateNow)
                            + sdf2.format(dateNow).toLowerCase();
                    views.setTextViewText(R.id.bottomTitle, currentDate);
                }

                views.setImageViewBitmap(resourceId, frameBitmap);
                // Partial, so the other layers, the titles and the tap target stay.
                mgr.partiallyUpdateAppWidget(ids[i], views);
            }
        } catch (Exception ex) {
            Log.e(LOG, ex.getLocalizedMessage());
        }
    }

    @Override
    public void onLoadErrorOccurred() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stops the poll so it cannot replace the error image with a frame later.
                if (_completeTimer != null) {
                    _completeTimer.cancel();
                }
                _completeTimer = null;

                // This is called in the UI thread.
                AppWidgetManager mgr = AppWidgetManager.getInstance(_context.getApplicationContext());
                int[] ids = mgr.getAppWidgetIds(
                        new ComponentName(_context.getApplicationContext(), MainWidgetActivity.class));

                // Switch to the error screen.
                for (int i = 0; i < ids.length; i++) {
                    int appWidgetId = ids[i];

                    RemoteViews views = new RemoteViews(_context.getPackageName(), R.layout.activity_widget_main);
                    views.setImageViewResource(R.id.imageDynamic, R.drawable.system_error);
                    mgr.partiallyUpdateAppWidget(appWidgetId, views);
                }

                Log.e(LOG, "Load ERROR");
            }
        });
    }

    @Override
    public void onNoRadarsFound() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Current station. Find another nearest neighbour and flag this one failed.
                StationList.Station station = StationList.getStationByAreaNo(_radarReader.getAreaNo());
                Log.d(LOG, "Unable to load " + station.Title + ". Trying for a nearby one.");
                // Must be flagged before searching so nearestNonLoadFailedAreaNo does not return
                // this same station.
                station.setLoadFailed(true);

                String rangeCode = _radarReader.getRange();
                // Totals and winds fall back to range 2 when substituting.
                if (_radarReader.isTotalsRange() || _radarReader.isWindRange()) {
                    rangeCode = "2";
                }

                // Ensure we don't continue as 4.
                if (rangeCode.equalsIgnoreCase("4")) {
                    rangeCode = "3";
                }

                // This is called in the UI thread.
                AppWidgetManager mgr = AppWidgetManager.getInstance(_context.getApplicationContext());
                int[] ids = mgr.getAppWidgetIds(
                        new ComponentName(_context.getApplicationContext(), MainWidgetActivity.class));

                for (int i = 0; i < ids.length; i++) {
                    int appWidgetId = ids[i];

                    RemoteViews views = new RemoteViews(_context.getPackageName(), R.layout.activity_widget_main);
                    // See if we can grab a fall back somewhere.
                    String substituteAreaNo = StationList.nearestNonLoadFailedAreaNo(station, 3);
                    if (substituteAreaNo == null) {
                        // We can't do anything, default to the error screen.
                        views.setImageViewResource(R.id.imageDynamic, R.drawable.system_error);
                    } else {
                        // Got a station ID, load it up (and hope for the best).
                        // Can't use loadRadarFromSettings as that blats the current failure flags.
                        loadRadarWith(substituteAreaNo, rangeCode, views, _context, MainWidgetActivity.this);
                    }

                    mgr.partiallyUpdateAppWidget(appWidgetId, views);
                }
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG, intent.getAction() == null ? "Null" : intent.getAction());

        // Stored before super.onReceive so callbacks dispatched from it, and the timer thread, can
        // reach a context.
        _context = context;
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = null;
        int[] appWidgetIds = null;
        final Context appContext = context.getApplicationContext();
        if (appContext != null) {
            appWidgetManager = AppWidgetManager.getInstance(appContext);
            if (appWidgetManager != null) {
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(),
                        MainWidgetActivity.class));
            }
        }

        String intentAction = intent.getAction();
        if (intentAction == null) {
            Toast.makeText(context, "NULL Action", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only WEATHER_WIDGET_CHANGE skips the 10-minute throttle. Timer ticks, SCREEN_ON and
        // APPWIDGET_UPDATE all respect it.
        boolean forceLoad = WEATHER_WIDGET_CHANGE.equals(intent.getAction());
        if (forceLoad || WEATHER_WIDGET_TIMER.equals(intent.getAction())) {
            // Make sure the intent actually works.
            attachButtonToIntent(context, appWidgetManager, appWidgetIds);

            startLoadProcess(context, appWidgetManager, appWidgetIds, forceLoad);
        } else if (intentAction.equals("android.intent.action.SCREEN_ON") ||
                intentAction.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            //if SCREEN_ON or APPWIDGET_UPDATE, Start a download
            startLoadProcess(context, appWidgetManager, appWidgetIds, false);
        }
    }
    /**
     * Each widget starts a load, but _radarReader and _completeTimer are shared, so the last load
     * started is the one shown on all widgets.
     */
    private void startLoadProcess(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean alwaysLoad) {
        // Calculate how long since the last update.
        float timeSinceLastUpdate = ((new Date().getTime() - _lastUpdateTime) / 1000 / 60f); // minutes
        // Less than 10 minutes since the last load means skip this cycle unless forced.
        if (timeSinceLastUpdate < 10f && !alwaysLoad) {
            Log.d(LOG, "startLoadProcess. Not ready to start load.");
            return;
        }

        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            Log.d(LOG, "startLoadProcess widgetId=" + appWidgetId);

            // Create a new Remote view just for this widget.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.activity_widget_main);
            // The bottom title shows the update counter until the completion poll overwrites it
            // with the timestamp.
            views.setTextViewText(R.id.bottomTitle, Integer.toString(_updateCount ++));
            views.setImageViewResource(R.id.imageBackground, R.drawable.wait_loading);
            try {
                loadRadarFromSettings(views, context, this);
                // Set only when loadRadarFromSettings returns normally. Without it every tick
                // would reload.
                _lastUpdateTime = new Date().getTime();
            } catch (Exception ex) {
                views.setImageViewResource(R.id.imageBackground, R.drawable.system_error);
            }
            // Instruct the widget manager to update the widget
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
    }
}

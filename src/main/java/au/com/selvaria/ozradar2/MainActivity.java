/*
 * Runs the app's main radar screen. loadRadarWith builds a RadarReader for a station area and
 * range, and the reader reports back through onUpdateImage, onLoadErrorOccurred and
 * onNoRadarsFound. A 500 ms Timer posts to two main-thread handlers: one fires once when a load
 * completes, and the other steps the animation frame and reloads the radar after five and a half
 * minutes. One shared Matrix, built in resetLayout and edited by pinch and drag in onTouch, is
 * applied to every stacked map layer so they stay aligned, and the GPS marker is placed through
 * the same matrix. Location fixes, the settings and station screens, and the range dialog all lead
 * back to loadRadarFromSettings.
 */
package au.com.selvaria.ozradar2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import au.com.selvaria.ozradar2.activity.ImageUpdateCallback;
import au.com.selvaria.ozradar2.activity.MainWidgetActivity;
import au.com.selvaria.ozradar2.activity.SettingsActivity;
import au.com.selvaria.ozradar2.activity.StationSelectActivity;
import au.com.selvaria.ozradar2.dialog.DialogSelectRadarRange;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each interface is a callback this activity registers itself for: the click, seek bar and touch
 * listeners in onCreate, location in startGpsReceiving, the range dialog in onOptionsItemSelected,
 * and image results through the RadarReader built in loadRadarWith.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
LocationListener, DialogSelectRadarRange.onSetRangeListener, View.OnTouchListener, ImageUpdateCallback {



    private final static String LOG="Oz Radar Main";    // Log Anchor

    ImageView _imageDynamic=null;   // Main Dynamic image
    ProgressDialog _loadingProgress;// Creation/Update process
    RelativeLayout _relativeGps =null;  // RelativeLayout containing the two GPS dots
    LocationManager _locationManager=null; // GPS Location manager instance
    /**
     * Created in onResume and cancelled and cleared in onPause, so at most one ticking timer
     * exists while the activity is in the foreground.
     */
    Timer _timer=null;  // Timer to Animate image frames
    ImageView _legend;  // Legend image
    /**
     * Replaced by a new instance on every load; the handlers and touch code always read the
     * current one.
     */
    RadarReader _radarReader;   // Current Radar

    Button  _reloadButton;  // Reload on download error occurs
    /**
     * Reset to false by loadRadarWith and set by the timer task the first time the reader reports
     * completion, so _completeHandler gets one message per load.
     */
    boolean _isLoadCompleted;  // set when just completed
    SeekBar _seekBar;   // Seek Bar for playing

    Button _stopPlayButton; // Auto play/stop button
    /**
     * -1 means no frame shown yet; the first animated tick increments it to 0.
     */
    int    _currentDynamicFrame;// Currently displayed frame
    /**
     * Zero means no known position; gotLocation ignores zero coordinates, and displayGpsMarker
     * hides the marker while longitude is zero.
     */
    double _gpsLng=0,_gpsLat=0;

    private final static String PLAY_ANIMATED="Animated";   // State = Auto play
    private final static String PLAY_STOPPED="Stopped";     // State = stopped

    private static final int GPS_SIZE =120;    // Size of GPS marker bitmap in pixels

    //Request code for the radar station selection activity.
    public static final int REQUEST_CODE_RADAR_CHANGED = 100;
    //This constant is a response of user changes some properties in settings activity.
    public static final int REQUEST_CODE_SETTINGS_CHANGED = 110;

    public static final String AREA_NO_KEY = "areaNo";
    public static final String RANGE_CODE_KEY = "rangeCode";    // Key for getting Range
    public static final String POSITION_X = "PositionX";    // key for GPS longitude
    public static final String POSITION_Y = "PositionY";    // key for GPS latitude
    public static final String KEY_SHOW_WEATHER_READINGS="ShowWeatherReadings";
    public static final String KEY_SHOW_GPS="ShowGps";
    public static final String KEY_SHOW_PLAY_SLIDER="ShowPlaySlider";
    public static final String KEY_SHOW_LEGEND="ShowLegend";
    public static final String KEY_NEAREST_LOCATION_ASKED="NearestLocationAsked_12";    // key set once the nearest radar question was asked
    public static final String KEY_NEW_START_MSG="StartMessageAsked_11";    // key for showing the start up message
    /**
     * Boolean preference read in resetLayout; its default of true keeps the ad view visible.
     */
    public static final String SHOW_ADS="BeNicePerson";    // Show Advert

    /**
     * Fallbacks used by loadRadarFromSettings when no area or range has been saved yet.
     */
    public static final String AREA_NO_DEFAULT = "71";
    public static final String RANGE_CODE_DEFAULT = "1";

    private AdView _adView;

    /**
     * Compared on every timer tick; once more than 330,000 ms have passed since this was set, the
     * radar reloads.
     */
    Date      _timeOfLoad;  // Time the Radar started loading

    public RadarReader getRadarReader() {
        return _radarReader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, getApplicationContext().getString(R.string.ad_unit_id));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        _legend=findViewById(R.id.legendImage);
        _adView=findViewById(R.id.adView);
        int playServices=GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // isGooglePlayServicesAvailable returns ConnectionResult.SUCCESS when services are
        // usable; any other code hides the ad view and is logged.
        if (playServices==ConnectionResult.SUCCESS)
            _adView.loadAd(new AdRequest.Builder().build());
        else {
            _adView.setVisibility(View.GONE);
            Log.e(LOG,"Google Play Status = "+playServices);
        }
        // Permissions Request for GPS
        ActivityCompat.requestPermissions(this,
                new String[]
                {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                1);
        // start receiving GPS updates
        startGpsReceiving();
        // if saved (not 0) update radar list with users location
        if (sharedPreferences.getFloat(POSITION_X, 0) != 0) {
            // The stored float position seeds StationList before any fresh fix arrives; a stored
            // longitude of exactly 0 counts as no position.
            _gpsLng = sharedPreferences.getFloat(POSITION_X, 0);// get stored GPS longitude
            _gpsLat = sharedPreferences.getFloat(POSITION_Y, 0);// get stored GPS latitude
            StationList.applyUserLocation( _gpsLng,_gpsLat);
        }

        //Time Slider
        _seekBar = findViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(this);

        // Time Slider Play/Stop button
        _stopPlayButton=findViewById(R.id.stopPlayButton);
        _stopPlayButton.setOnClickListener(this);
        // Reload button - visible only when original load fails
        _reloadButton=findViewById(R.id.reloadButton);
        _reloadButton.setOnClickListener(this);

        // Radar image - panned and zoomed by touch
        _imageDynamic = findViewById(R.id.imageDynamic);
        // Touches drive pan and zoom in onTouch; MATRIX scale type is what lets setMatrix push one
        // shared matrix to this and every other layer.
        _imageDynamic.setOnTouchListener(this);
        _imageDynamic.setScaleType(ImageView.ScaleType.MATRIX);
        // Sets the play tag and icon before any load starts, because the timer handler reads that
        // tag on every tick.
        setAnimation(true); // set animated (play)

        // Must run after the views above are found, since loadRadarWith clears _imageDynamic,
        // hides the reload button and calls resetLayout, which reads the view size.
        loadRadarFromSettings();    // Load Radar

        //set the toolbar for the options menu
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // display a start up message aimed at existing users - check key set
        if (sharedPreferences.getBoolean(KEY_NEW_START_MSG,true)) {
            // Shown on every start until the positive button is pressed; only that button writes
            // false to KEY_NEW_START_MSG.
            new AlertDialog.Builder(this)
                    .setTitle("Update")
                    .setMessage("This new releas has some of the new radars added. Enjoy. Please let me know if you have any issues with the updated version. (I'm expecting a few bugs)")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            editor.putBoolean(KEY_NEW_START_MSG,false);
                            editor.apply();
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher_oz)
                    .show();
        }
    }

    // Apply display settings and fit the images to the view height
    void resetLayout() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        ImageView imageObservations = findViewById(R.id.imageObservations);
        imageObservations.setVisibility(sharedPreferences.getBoolean(KEY_SHOW_WEATHER_READINGS, true) ? View.VISIBLE : View.INVISIBLE); //weather station data

        float h, w, z;
        // Measured sizes are 0 before the first layout pass, so a 1000 by 1000 view is assumed;
        // later calls from onUpdateImage refit with the real size.
        h = _imageDynamic.getMeasuredHeight();  // Just to bottom of screen
        w = _imageDynamic.getMeasuredWidth();
        if (h==0)   // Not yet measured
            h=1000;
        if (w==0)   // Not yet measured
            w=1000;
        LinearLayout playSlider = findViewById(R.id.playSlider);
        playSlider.setVisibility(sharedPreferences.getBoolean(KEY_SHOW_PLAY_SLIDER, false) ? View.VISIBLE : View.GONE);

        _legend.setVisibility(sharedPreferences.getBoolean(KEY_SHOW_LEGEND, true) ?View.VISIBLE:View.GONE);
        _adView.setVisibility(sharedPreferences.getBoolean(SHOW_ADS, true) ?View.VISIBLE:View.GONE);
        // Worked case: h=1024 and w=800 give scale 2, a 1024-pixel-wide image, and z = 800 − 1024
        // = −224.
        z = h/IMAGE_W;
        z = w-z*IMAGE_W;
        // Row by row the values are scale x, skew, translate x, skew, scale y, translate y. The
        // image is fitted to the view height and centred horizontally with translate x = z/2 (−112
        // in the example above). The y translation h − (h/512)·512 is zero apart from rounding.
        _matrix.setValues(new float[]{h/IMAGE_W, 0, z/2, 0, h/IMAGE_W, (h-h/IMAGE_W*IMAGE_W)/2, 0, 0, 1});
        // The matrix is rebuilt from scratch here, so any pan or zoom the user made is discarded.
        setMatrix();
    }
    //  States  - Start/Stop
    @Override
    protected void onResume() {
        super.onResume();
        _adView.resume();
        // Keeps a second timer from starting if one is already running.
        if (_timer!=null)
            return;
        _timer = new Timer();
        // The TimerTask runs on a background thread, first after 500 ms and then every 500 ms. It
        // touches no views and only posts messages. The handlers process those messages on the
        // main thread because they were created on it with the default Handler constructor.
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // TODO: Must be a better way of indicating load complete
                if ((_radarReader != null)&&(_radarReader.isLoadComplete())&&(!_isLoadCompleted)) {
                    // only the frist time load complete
                    _isLoadCompleted=true;
                    // Reached once per load, because the flag blocks later ticks until
                    // loadRadarWith clears it again.
                    _completeHandler.obtainMessage(1).sendToTarget();
                }
                // Posted on every tick whatever the load state; the handler decides whether to
                // reload, wait or advance a frame.
                _loadDynamicImageHandler.obtainMessage().sendToTarget();
            }
        }, 500, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        _adView.pause();
        // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and the
        // next onResume creates a new one.
        if (_timer != null)
            _timer.cancel();
        _timer=null;
    }

    @Override
    protected void onDestroy() {
        _adView.destroy();
        // A rotation or finish ends this screen: its Loading dialog and location updates go with it.
        if (_loadingProgress != null)
            _loadingProgress.dismiss();
        if (_locationManager != null)
            _locationManager.removeUpdates(this);
        super.onDestroy();
    }

    // Make the play/stop button square, matching the slider height
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Uses the slider's measured height, which exists only after the window has been laid out.
        int sbH=_seekBar.getMeasuredHeight();
        ViewGroup.LayoutParams buttonParams=_stopPlayButton.getLayoutParams();
        buttonParams.width=sbH;
        buttonParams.height=sbH;
        _stopPlayButton.setLayoutParams(buttonParams);
        super.onWindowFocusChanged(hasFocus);
    }
    // called by background image load and update
    @Override
    public void onUpdateImage(final int resourceID, final Bitmap bitmap ) {

        // Do update in main thread
        Handler handler = new Handler (Looper.getMainLooper());
        // RadarReader calls this off the main thread, and views may only be changed on the main
        // looper. resetLayout then refits all layers, which also resets the user's zoom.
        handler.post (new Runnable () {
            @Override
            public void run() {
                ((ImageView) findViewById(resourceID)).setImageBitmap(bitmap);
                resetLayout();
            }
        });
    }
    // Load Error - display Load button
    @Override
    public void onLoadErrorOccurred() {
        // Posted to the main looper for the same reason as in onUpdateImage; the reload button
        // then reruns loadRadarFromSettings.
        Handler handler = new Handler (Looper.getMainLooper());
        handler.post (new Runnable () {
            @Override
            public void run() {
                loadResultButton(View.VISIBLE);
                Toast.makeText(getApplication(), "Unable to load Radar. Press Reload to try again", Toast.LENGTH_LONG).show();
                Log.e(LOG, "Load ERROR");
            }
        });
    }

    /* No radar images found - tries to load the next nearest radar
     */
    @Override
    public void onNoRadarsFound() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                StationList.Station station=
                        StationList.getStationByAreaNo(_radarReader.getAreaNo());
                Toast.makeText(getApplication(), "Unable to load "+station.Title+". Trying for a nearby one.", Toast.LENGTH_LONG).show();
                // Marking the station failed keeps the nearest-station search below from choosing
                // it again; only loadRadarFromSettings clears these flags.
                station.setLoadFailed(true);    // Remove from list
                // try to load new radar
                String reqRange=_radarReader.getRange(); // get current range
                // Totals and wind ranges fall back to range "2"
                if (_radarReader.isTotalsRange()||_radarReader.isWindRange())
                    reqRange="2";
                // Range "4" falls back to range "3"
                if (reqRange.equalsIgnoreCase("4"))
                    reqRange="3";
                // Examples: a totals or wind range asks for "2", range "4" asks for "3", and any
                // other range is kept. With no candidate the reload button appears. Otherwise
                // loadRadarWith starts a fresh load without clearing flags, so a further failure
                // continues the chain past every station already tried.
                String nearestAreaNo=StationList.nearestNonLoadFailedAreaNo(station,5);
                if (nearestAreaNo==null)
                    loadResultButton(View.VISIBLE);
                else
                    loadRadarWith(nearestAreaNo,reqRange);
            }
        });
    }

    // Show or hide the reload button and load failed message
    void loadResultButton(int status) {
        // status is a View visibility constant, applied to both the reload button and the failure
        // message.
        _reloadButton.setVisibility(status);
        findViewById(R.id.loadFailedMessage).setVisibility(status);
    }
    /**
     * Saves the nearest area with the default range so the choice lasts across restarts, then
     * reloads through the normal settings path.
     */
    private void loadNearestRadar() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString(AREA_NO_KEY, _nearestAreaNo);
        edit.putString(RANGE_CODE_KEY,RANGE_CODE_DEFAULT);
        edit.apply();
        loadRadarFromSettings();

    }
    @Override
    // GPS location changed - TODO:But only at start up - don't track continuously
    public void onLocationChanged(Location location) {
        // Longitude goes first, matching the parameter order of gotLocation.
        gotLocation(location.getLongitude(), location.getLatitude());
    }
    /**
     * Set in gotLocation just before the question dialog and read by loadNearestRadar if the user
     * answers Yes.
     */
    String _nearestAreaNo;

    void gotLocation(double longitude, double latitude) {
        // Zero is the "no position" marker for the stored preferences and in displayGpsMarker, so
        // a fix with exactly zero latitude or longitude is dropped.
        if ((latitude==0)||(longitude==0))
            return;
        _gpsLng=longitude;
        _gpsLat=latitude;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        // Stored as float, which keeps about seven significant digits; onCreate reads these values
        // back on the next start.
        editor.putFloat(POSITION_X, (float) longitude);
        editor.putFloat(POSITION_Y, (float) latitude);

        // The question is asked at most once per install: the flag is written even when the
        // nearest station is already the current one, so no later fix raises it.
        if (!sharedPreferences.getBoolean(KEY_NEAREST_LOCATION_ASKED,false)) {
            _nearestAreaNo = StationList.getNearestAreaNo(longitude, latitude);
            // No dialog is shown when the current reader already uses the nearest area number,
            // compared without regard to case.
            if (!_nearestAreaNo.equalsIgnoreCase(_radarReader.getAreaNo())) {
                DialogInterface.OnClickListener askNearest = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes saves and loads the nearest station. No does nothing, but
                                // the flag below still records that the question was asked.
                                loadNearestRadar();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this)
                        .setMessage("Do you want to switch to the nearest radar.")
                        .setPositiveButton("Yes", askNearest)
                        .setNegativeButton("No", askNearest)
                        .show();
            }
            editor.putBoolean(KEY_NEAREST_LOCATION_ASKED,true);
        }
        // Writes the position and the asked flag together; this does not wait for the dialog's
        // answer.
        editor.apply();
        // Passes the new position to StationList, as onCreate does with the stored one.
        StationList.applyUserLocation(longitude, latitude);
    }


    // Remaining LocationListener callbacks - only logged
    @Override
    public void onProviderDisabled(String provider) {
        Log.e(LOG,"GPS Provider disabled for "+provider);
    }
    @Override
    public void onProviderEnabled(String provider) {
        String msg="GPS Provider enabled for "+provider;
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        Log.e(LOG,msg);
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e(LOG,"GPS provider "+provider+" status="+status);
    }

    // Permission GPS - only done once
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 matches the requestPermissions call in onCreate. Only the first result (fine
        // location) is checked here, and startGpsReceiving repeats the full permission check
        // itself.
        if (requestCode == 1)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startGpsReceiving();
            }
    }

    private void startGpsReceiving() {
        // Permission check
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // On first run this is also reached from onCreate, because the permission request is
            // still unanswered, so the toast can appear next to the permission prompt.
            Log.d("JM:Permision","No access to GPS");
            Toast.makeText(this, "GPS Access disabled!!!", Toast.LENGTH_LONG).show();
            return;
        }
        // One update in 30 minuts/10km of movement
        _locationManager= (LocationManager) getSystemService(LOCATION_SERVICE);
        // TODO: location not continually updated
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1800000,10000,this);
        // Network updates come at most every 3,600,000 ms (60 min) or 20,000 m. Both providers
        // deliver to onLocationChanged on the main thread, which made these calls.
        _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,3600000,20000,this);
    }




    // Sent once the radar has finished loading: closes the progress dialog and refreshes the widgets
    public Handler _completeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Closes the dialog opened by loadRadarWith; clearing the field stops loadRadarWith
            // from dismissing it a second time.
            if (_loadingProgress != null)
                _loadingProgress.dismiss();
            _loadingProgress = null;

            Context context = getApplicationContext();
            Intent intent = new Intent(context, MainWidgetActivity.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            ComponentName name = new ComponentName(context, MainWidgetActivity.class);

            AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(name);
            
            // Broadcasts ACTION_APPWIDGET_UPDATE with every MainWidgetActivity widget id; nothing
            // is sent when no widget is placed.
            if (ids != null && ids.length > 0) {
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }            
        }
    };
    //Creates meniu options in the toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_reset_settings:
                // Passes the app's internal files directory to SHTools.deleteRecursive and
                // reloads; the preferences read by loadRadarFromSettings are not changed here.
                SHTools.deleteRecursive(getFilesDir());
                Toast.makeText(this,"All settings reset", Toast.LENGTH_LONG).show();
                loadRadarFromSettings();
                return true;
            case R.id.action_range:
                DialogSelectRadarRange dialogSelectRadarRange = new DialogSelectRadarRange();
                // The listener is set by assigning the dialog's field directly; the chosen code
                // returns through onSetRange.
                dialogSelectRadarRange.setRangeListener = this;
                dialogSelectRadarRange.show(getFragmentManager(), "DialogSelectRadarRange");
                return true;

            case R.id.action_location: {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), StationSelectActivity.class);
                // The result is handled in onActivityResult under REQUEST_CODE_RADAR_CHANGED.
                startActivityForResult(intent, REQUEST_CODE_RADAR_CHANGED);
            }
            return true;

            case R.id.action_settings:
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SETTINGS_CHANGED);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSetRange(String rangeCode) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString(RANGE_CODE_KEY, rangeCode);
        // commit writes to storage synchronously before the reload begins.
        edit.commit();
        loadRadarFromSettings();
    }
    /**
     * Create Radar using user Settings
     */
    void loadRadarFromSettings() {
        // Clear the LoadFailed Setting
        for (StationList.Station station : StationList.getStations()) {
            // Gives every station a fresh chance on a user- or settings-driven load; the automatic
            // fallback in onNoRadarsFound calls loadRadarWith directly and keeps its flags.
            station.setLoadFailed(false);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadRadarWith(sharedPreferences.getString(AREA_NO_KEY, AREA_NO_DEFAULT), sharedPreferences.getString(RANGE_CODE_KEY, RANGE_CODE_DEFAULT));
    }


    /**
     * Load Radar for current Location with specified range
     */
    void loadRadarWith(String areaNo,String range) {
        // Hide Reload Error message(s)
        loadResultButton(View.GONE);

        // Dismissing first stops an earlier dialog from staying on screen when a new load starts
        // before the last one completed.
        if (_loadingProgress!=null)
            _loadingProgress.dismiss();

        _loadingProgress=
                ProgressDialog
                        .show(this, null, "Loading");

        // Restarts the 5.5-minute refresh clock.
        _timeOfLoad=new Date();
        // With -1, the first animated tick advances to frame 0.
        _currentDynamicFrame = -1;  // force 1st frame to be displayed
        _imageDynamic.setImageBitmap(null); // clear old radar
        ((ImageView) findViewById(R.id.imageObservations)).setImageBitmap(null);
        // This activity is passed both as context and as the callback that receives this load's
        // images and errors.
        _radarReader = new RadarReader(this, areaNo, range, this, false);
        // Re-arms the one-time completion message only now, so a timer tick in between cannot
        // report the old, finished reader as this load's completion.
        _isLoadCompleted=false;

        setTitle("\uD83D\uDCE1"+StationList.getTitle(areaNo, range));
        ImageView LegendImageView=findViewById(R.id.legendImage);
        // The legend is chosen from the range type: wind first, then totals, otherwise rain.
        if (_radarReader.isWindRange())
            LegendImageView.setBackgroundResource(R.mipmap.legend_wind);
        else if (_radarReader.isTotalsRange())
            LegendImageView.setBackgroundResource(R.mipmap.legend_total_rain);
        else
            LegendImageView.setBackgroundResource(R.mipmap.legend_rain);

        // Reapplies the visibility preferences and the fitted matrix to all layers.
        resetLayout();  // Force image resizing
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result leaves the current radar as it is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        //called from radar station list activity.
        if (requestCode == REQUEST_CODE_RADAR_CHANGED) {
            loadRadarFromSettings();
        }

        if (requestCode == REQUEST_CODE_SETTINGS_CHANGED ) {
            // Settings may have toggled the GPS marker or layer visibility, so the marker, the
            // radar and the layout are all refreshed.
            displayGpsMarker();
            loadRadarFromSettings();
            resetLayout();
        }
    }

    // Stop/Play auto animation button pressed event and Load button event
    @Override
    public void onClick(View view) {
        if (view== _reloadButton)
            loadRadarFromSettings();
        // A reference comparison on the tag works because setAnimation only ever stores one of the
        // two constant strings.
        if (view==_stopPlayButton)
            setAnimation(_stopPlayButton.getTag()==PLAY_STOPPED);
    }

    // Set Stop/Play button tag and look
    void setAnimation(boolean isPlay) {
        // The tag holds the play state read by onClick and by the timer handler; a pause icon is
        // shown while playing.
        _stopPlayButton.setTag(isPlay?PLAY_ANIMATED:PLAY_STOPPED);
        _stopPlayButton.setBackgroundResource(isPlay?R.mipmap.btn_pause:R.mipmap.btn_play);
    }

    // (Manual) Move seek bar to new frame
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
        // Only a user drag stops auto play; the timer's own setProgress calls arrive with isUser
        // false and leave playback running.
        if (isUser)
            setAnimation(false);    // cancel auto play
        // Ignores positions past the loaded frames, for example after a new load when fewer frames
        // are ready than the bar's current maximum.
        if (progress<_radarReader.numberOfFrames()) { // is valid frame
            _imageDynamic.setImageBitmap(_radarReader.frameImage(progress));
            _currentDynamicFrame=progress;
        }

    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)  {
    }

    void displayGpsMarker() {
        // All three are needed: the preference, a loaded range (nonzero scale) and a known
        // position.
        boolean isVisible =
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_SHOW_GPS, true)
                        &&
                        _radarReader.getRangeScale() != 0 // Radar has been loaded
                        &&
                        _gpsLng != 0; // Have a valid Position
        if (isVisible) {
            // The markers are drawn and animated only the first time they become visible; later
            // calls just move the layout.
            if (_relativeGps == null) {
                _relativeGps =findViewById(R.id.relativeGps);
                _relativeGps.setVisibility(View.VISIBLE);
                createGpsMarker(R.id.imageGps1, true);
                createGpsMarker(R.id.imageGps2, false);
            }
            // y is the north offset in km, at 111.11 km per degree of latitude. x goes straight to
            // image pixels: the longitude difference times the length of a degree at this latitude
            // (cos of latitude, with /57.29 turning degrees into radians), with rangeScale km
            // mapped to 256 pixels.
            double rangeScale = _radarReader.getRangeScale(); // Size of Range in km
            // Difference in Latitude from radar Station
            double y = (_gpsLat - _radarReader.getLatScale()) * 111.11;
            // Difference in Longitude from radar Station
            double x =
                    (_gpsLng - _radarReader.getLngScale()) // Radar lat & long give zero location
                            *                   //
                            (111.11 * Math.cos(_gpsLat / 57.29)) // 111.11 x Latitude - gives size of one degree
                            / // at this latitude
                            rangeScale * 256; // scaled by image/range
            // pointsIn holds coordinates on the 512-pixel bitmap; pointsOut receives view
            // coordinates after mapping.
            float[] pointsIn = new float[2];    // Bitmap Coords
            float[] pointsOut = new float[2];   // Screen Coords

            // Give new Position relative to center.
            pointsIn[0] = (float) x + 256;
            // The image centre 256,256 is the reference point, and y is negated because pixel rows
            // grow downward. Example: rangeScale 128 km and a position 0.5° north give y = 55.56
            // km and row 256 − 55.56/128·256 ≈ 144.9.
            pointsIn[1] = (float) (y / -rangeScale * 256) + 256;

            // Uses the same matrix as the map layers, so the marker follows every pan and zoom.
            _matrix.mapPoints(pointsOut,pointsIn);

            // Subtracting half the layout size centres the marker on the mapped point.
            _relativeGps.setTranslationX((pointsOut[0] - _relativeGps.getWidth() / 2));
            _relativeGps.setTranslationY((pointsOut[1]-_relativeGps.getHeight()/2));
        }
        // Once the layout exists, a failed condition only hides it; it is never removed.
        if (_relativeGps != null)
            _relativeGps.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }
    // Draw a rotating cross hair GPS marker into the given image view
    private void createGpsMarker(int viewID, boolean isCurrent) {
        // A 120-pixel square. Each cross-hair arm runs from an edge to 30% of the size (36 px) in,
        // leaving an empty centre between 36 and 84 px.
        Bitmap bm= Bitmap.createBitmap(GPS_SIZE, GPS_SIZE, Bitmap.Config.ARGB_4444);
        Canvas canvas=new Canvas(bm);
        Paint paint=new Paint();

        if (isCurrent) {
            paint.setARGB(255, 0, 0, 255);
            paint.setStrokeWidth(5);
            canvas.drawLine(0,GPS_SIZE/2,GPS_SIZE*0.3f,GPS_SIZE/2,paint);
            canvas.drawLine(GPS_SIZE*0.7f,GPS_SIZE/2,GPS_SIZE,GPS_SIZE/2,paint);
            canvas.drawLine(GPS_SIZE/2,0,GPS_SIZE/2,GPS_SIZE*0.3f,paint);
            canvas.drawLine(GPS_SIZE/2,GPS_SIZE*0.7f,GPS_SIZE/2,GPS_SIZE,paint);
            // Alpha 60 fills a faint blue dot of radius 12 inside the empty centre.
            paint.setARGB(60, 0, 0, 255);
            canvas.drawCircle(GPS_SIZE/2,GPS_SIZE/2,GPS_SIZE/10,paint);
        } else {
            paint.setARGB(255, 255, 0, 0);
            paint.setStrokeWidth(5);
            canvas.drawLine(0,GPS_SIZE/2,GPS_SIZE*.3f,GPS_SIZE/2,paint);
            canvas.drawLine(GPS_SIZE*0.7f,GPS_SIZE/2,GPS_SIZE,GPS_SIZE/2,paint);
            canvas.drawLine(GPS_SIZE/2,0,GPS_SIZE/2,GPS_SIZE*.3f,paint);
            canvas.drawLine(GPS_SIZE/2,GPS_SIZE*.7f,GPS_SIZE/2,GPS_SIZE,paint);
            // STROKE style draws the red circle of radius 24 as an outline only.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(GPS_SIZE/2,GPS_SIZE/2,GPS_SIZE*.2f,paint);
        }

        ImageView iv=findViewById(viewID);
        iv.setImageBitmap(bm);

        // The pivot 60,60 is the bitmap centre in absolute pixels. The current marker turns
        // clockwise every 3.3 s and the other turns anticlockwise every 4 s, so the two
        // counter-rotate.
        RotateAnimation rotate = new RotateAnimation(
                isCurrent?0:360,isCurrent?360:0,
                GPS_SIZE/2, GPS_SIZE/2);
        rotate.setDuration(isCurrent?3300:4000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setInterpolator(new LinearInterpolator());
        iv.setAnimation(rotate);
    }

    /**
     * Shared by all map layers and the GPS marker; resetLayout rebuilds it and onTouch edits it.
     */
    final Matrix _matrix =new Matrix();
    /**
     * Snapshot taken when the first or second finger goes down; each move is recomputed from it,
     * so offsets do not pile up.
     */
    final Matrix _startMatrix=new Matrix();
    /**
     * Radar images are treated as 512 pixels square, so this width also serves as the height in
     * the vertical clamps.
     */
    static final float IMAGE_W =512;
    /**
     * These are positions in the nine-value array from Matrix.getValues, stored row by row.
     */
    static final int S_IDX =0;  // Index of Scale x/y
    static final int X_IDX =2;  // Index of Translate x
    static final int Y_IDX =5;  // Index of Translate y
    static final int S_IDX_OTHER =4;  // Index of Scale y
    int mode = NONE;

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    PointF _dragStart = new PointF();
    PointF _zoomMiddle = new PointF();
    /**
     * Starts at 1 so a ratio never divides by zero; it is replaced each time a second finger goes
     * down.
     */
    float _originalFingerGap = 1f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float screenW=_imageDynamic.getMeasuredWidth(); // Not on full screen
        float screenH =_imageDynamic.getMeasuredHeight();   // Below menu bar-doesn't account for nav bar
        // The minimum scale fits the image width to the view. Example: a 1080-pixel view gives
        // 2.109 and a maximum of 10.55.
        float imageMinScale = screenW /IMAGE_W; // The Initial size of the image
        float imageMaxScale = imageMinScale * 5;
        float p[] = new float[9]; // Readback Matrix

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                _startMatrix.set(_matrix);
                _dragStart.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            }
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture; after the second finger lifts, the remaining
            // finger does not drag until it is pressed again.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE: {
                if (mode == DRAG) {
                    _matrix.set(_startMatrix);
                    _matrix.getValues(p); // get current translations

                    // dx and dy are the total movement since touch down, applied to the snapshot
                    // rather than to the last position.
                    float dx = event.getX() - _dragStart.x;
                    float dy = event.getY() - _dragStart.y;
                    // Horizontal clamp example: with translate x at −200 and a drag of +300, dx
                    // becomes 200, so the left edge stops exactly at the view's edge.
                    float currentW = p[0] * IMAGE_W; // current scaled image width

                    // don't scroll image off screen
                    if (dx + p[X_IDX] >= 0) // check left
                        dx = 0 - p[X_IDX];
                    else if ((p[X_IDX] + currentW + dx) < screenW) // check right
                        dx = screenW - p[X_IDX] - currentW;

                    // A scaled image shorter than the view stays pinned to the top; a taller one
                    // cannot move past either vertical edge.
                    if ((dy + p[Y_IDX] >= 0)||(currentW<screenH)) // check top  - scrolling is excluded for portrait
                        dy = 0 - p[Y_IDX];
                    else if ((p[Y_IDX] + currentW + dy) < screenH) // check bottom
                        dy = screenH - p[Y_IDX] - currentW;

                    _matrix.postTranslate(dx, dy);
                }
                if (mode == ZOOM) {
                    float newDist = spacing(event); // get the gap between the touches
                    // Gaps of 5 pixels or less are ignored, which avoids huge ratios from
                    // near-zero distances.
                    if (newDist > 5f) { // do nothing when fingers touching
                        _matrix.set(_startMatrix); // start from last known matrix
                        // Example: fingers moving from 200 to 400 px apart give 2, doubling the
                        // snapshot scale. The result is then clamped so the final scale stays
                        // between min and max.
                        float scale = newDist / _originalFingerGap; // start from 0
                        _matrix.getValues(p); // get current translations
                        // Don't zoom off minimum
                        if ((p[S_IDX] * scale) < imageMinScale)
                            scale = imageMinScale / p[S_IDX];
                        if ((p[S_IDX] * scale) > imageMaxScale)
                            scale = imageMaxScale / p[S_IDX];

                        // Scales about the midpoint recorded when the second finger went down, so
                        // that spot stays under the fingers.
                        _matrix.postScale(scale, scale, _zoomMiddle.x, _zoomMiddle.y);
                    }
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                _originalFingerGap = spacing(event);
                // Fingers too close together leave the mode unchanged, so a drag in progress
                // continues.
                if (_originalFingerGap > 5f) {
                    _startMatrix.set(_matrix);
                    midPoint(_zoomMiddle, event);
                    mode = ZOOM;
                }
            }
            break;
        }
        // Runs on every event, down and up included. The scale is forced into range, the y scale
        // is copied from x so the image stays square, and the translations are clamped as in the
        // drag step. In a view wider than tall, the first touch therefore raises resetLayout's
        // height-fit scale to at least the width-fit minimum.
        _matrix.getValues(p);
        // limit zoom
        p[S_IDX] = Math.min(Math.max(p[S_IDX], imageMinScale), imageMaxScale);
        p[S_IDX_OTHER] = p[S_IDX];

        float cW = p[S_IDX] * IMAGE_W; // current scaled image width
        if (p[X_IDX] >= 0)
            p[X_IDX] = 0;
        else if (p[X_IDX] + cW < screenW)
            p[X_IDX] = screenW - cW;
        if ((p[Y_IDX] >= 0)||(cW<screenH))
            p[Y_IDX] = 0;
        else if (p[Y_IDX] + cW < screenH)
            p[Y_IDX] = screenH - cW;
        _matrix.setValues(p);
        setMatrix();
        // Returning true consumes the event, so later move and pointer events keep arriving here.
        return true;
    }
    /**
     * All six layers get one matrix so the overlays stay aligned with the radar frames; the GPS
     * marker is then moved to match.
     */
    void setMatrix() {
        setMatrix(_matrix, R.id.imageDynamic);
        setMatrix(_matrix, R.id.imageBackground);
        setMatrix(_matrix, R.id.imageLocations);
        setMatrix(_matrix, R.id.imageRange);
        setMatrix(_matrix, R.id.imageTopography);
        setMatrix(_matrix, R.id.imageObservations);
        displayGpsMarker();
    }
    void setMatrix(Matrix matrix, int  imageid) {
        ImageView iv = findViewById(imageid);
        if (iv.getScaleType()!= ImageView.ScaleType.MATRIX)
            iv.setScaleType(ImageView.ScaleType.MATRIX);
        iv.setImageMatrix(matrix);
    }
    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {

        // Reads pointers 0 and 1 only. It is called on pointer-down or while in ZOOM mode, which
        // pointer-up ends, so two pointers are present.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }
    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Called on every timer tick: reloads the radar once the loaded data is
     * older than five and a half minutes, otherwise advances the animation frame.
     */
    public Handler _loadDynamicImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ticks do nothing until the reader and the play button exist.
            if (_radarReader == null || _stopPlayButton==null)
                return;
            // 1000·60·5 + 30·1000 = 330,000 ms. The reload resets _timeOfLoad, so while the
            // activity is resumed this fires every 5.5 minutes.
            if ( (new Date().getTime()-_timeOfLoad.getTime()) > 1000 * 60 * 5 + 30 * 1000) {
                loadRadarFromSettings();
                return;
            }

            displayGpsMarker(); // just in case GPS radar co-ords changed

            // Frames arrive gradually; with none loaded there is nothing to show yet.
            int frameCount=_radarReader.numberOfFrames();
            if (frameCount<1)
                return;
            // The maximum is refreshed on every tick because the frame count grows as frames load.
            _seekBar.setMax(frameCount-1);

            // While stopped the frame stays put. While playing, setProgress below triggers
            // onProgressChanged with isUser false, and that call draws the frame.
            if (_stopPlayButton.getTag() == PLAY_ANIMATED)
                _currentDynamicFrame++;
            // Example with 3 frames while playing: ticks show 0, 1, 2. The next tick reaches 3,
            // resets to −1 and returns without moving the bar, so the last frame stays up an extra
            // 500 ms before 0 shows again.
            if (_currentDynamicFrame >= frameCount) {
                _currentDynamicFrame = -1;
                return;
            }
            // TODO: Shouldn't control moving thumb = use setAnimating method
            if (_stopPlayButton.getTag() == PLAY_ANIMATED)
                _seekBar.setProgress(Math.max(0,_currentDynamicFrame) );
        }
    };
    }

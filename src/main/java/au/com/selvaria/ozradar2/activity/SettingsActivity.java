/*
 * Edits five boolean display preferences through check boxes. onCreate fills each box from the
 * default shared preferences, and the click handlers flip boxes only in memory. Only the Save menu
 * action writes all five back, reports RESULT_OK and finishes. Leaving any other way discards the
 * changes, since nothing else writes these preferences.
 */
package au.com.selvaria.ozradar2.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import au.com.selvaria.ozradar2.R;

public class SettingsActivity extends AppCompatActivity {
	static final String LOG = "OZ Radar Settings";

	CheckBox _checkGps;
	CheckBox _checkWeatherReadings;
	CheckBox _checkLegend;
	CheckBox _checkPlaySlider;
	CheckBox _checkAds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		setTitle("Settings");

		// Grab the settings from the shared data.
		_checkGps = findViewById(R.id.checkGps);
		_checkWeatherReadings = findViewById(R.id.checkWeatherReadings);
		_checkLegend = findViewById(R.id.checkLegend);
		_checkPlaySlider = findViewById(R.id.checkPlaySlider);
		_checkAds = findViewById(R.id.checkShowAds);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The defaults apply only when a key has never been saved: every option starts on except
		// the play slider.
		_checkGps.setChecked(prefs.getBoolean("ShowGps", true));
		_checkWeatherReadings.setChecked(prefs.getBoolean("ShowWeatherReadings", true));
		_checkLegend.setChecked(prefs.getBoolean("ShowLegend", true));
		_checkPlaySlider.setChecked(prefs.getBoolean("ShowPlaySlider", false));
		_checkAds.setChecked(prefs.getBoolean("BeNicePerson", true));

		TextView item = findViewById(R.id.versionLabel);
		try {
			// The version text is a fixed string, not read from the installed package.
			item.setText("Version : 3.12    (Build : 312)");
		} catch (Exception ex) {
			item.setText("Version : ?");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.settings_activity_menu, menu);
		// Returning the superclass result keeps the menu shown, since the default implementation
		// returns true.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up behaves like Back, so this exit finishes without saving the check boxes.
		onBackPressed();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.actionSave:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("ShowGps", _checkGps.isChecked());
			editor.putBoolean("ShowWeatherReadings", _checkWeatherReadings.isChecked());
			editor.putBoolean("ShowLegend", _checkLegend.isChecked());
			editor.putBoolean("ShowPlaySlider", _checkPlaySlider.isChecked());
			editor.putBoolean("BeNicePerson", _checkAds.isChecked());
			// apply writes to disk in the background, while other readers of the same preferences
			// see the new values in memory at once.
			editor.apply();

			// If we have a parent then send the result to that parent, else send it back to the current activity.
			if (this.getParent() == null) {
				setResult(Activity.RESULT_OK, null);
			} else {
				this.getParent().setResult(Activity.RESULT_OK, null);
			}

			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Flips the box so a tap anywhere on its row toggles it. The public signature taking a View is
	 * the one Android requires for a handler named in a layout onClick attribute.
	 */
	public void onClickGps(View view) {
		Log.d(LOG, "onClickGps");
		_checkGps.setChecked(!_checkGps.isChecked());
	}

	public void onClickWeatherReadings(View view) {
		Log.d(LOG, "onClickWeatherReadings");
		_checkWeatherReadings.setChecked(!_checkWeatherReadings.isChecked());
	}

	public void onClickLegend(View view) {
		Log.d(LOG, "onClickLegend");
		_checkLegend.setChecked(!_checkLegend.isChecked());
	}

	public void onClickPlaySlider(View view) {
		Log.d(LOG, "onClickPlaySlider");
		_checkPlaySlider.setChecked(!_checkPlaySlider.isChecked());
	}
}

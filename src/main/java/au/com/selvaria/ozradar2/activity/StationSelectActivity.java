package au.com.selvaria.ozradar2.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import au.com.selvaria.ozradar2.R;

public class StationSelectActivity extends ActivityGroup {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.station_select);
		TabHost tabHost = findViewById(R.id.tab_host);
		// Setup must be called before adding tabs
		tabHost.setup(this.getLocalActivityManager());

		// Create the tab which displays the nearest stations.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StationSelectActivity.this);
		// A stored PositionX of exactly 0 is treated as "no position known", so the Nearby tab is
		// hidden.
		if (prefs.getFloat("PositionX", 0f) != 0f) {
			// Only do this if we have a position.
			TabHost.TabSpec tab1 = tabHost.newTabSpec("stationNamesNear");
			// Added before the A to Z tab, so when present it is the tab shown first.
			tab1.setIndicator("Nearby");
			Intent i1 = new Intent(getApplicationContext(), RadarStationNamesActivity.class);
			// The key must match RadarStationNamesActivity.IS_ALPHABETICAL.
			i1.putExtra("IsAlphabetical", false);
			tab1.setContent(i1);
			tabHost.addTab(tab1);
		}

		// Create the tab which lists stations in A to Z.
		TabHost.TabSpec tab2 = tabHost.newTabSpec("stationNamesAbc");
		tab2.setIndicator("Stations A to Z");
		Intent i2 = new Intent(getApplicationContext(), RadarStationNamesActivity.class);
		i2.putExtra("IsAlphabetical", true);
		tab2.setContent(i2);
		tabHost.addTab(tab2);
	}
}

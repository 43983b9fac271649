/*
 * Lists the radar stations, either alphabetically or by distance depending on a boolean extra. A
 * tap saves that station's area number and range code "1" into the default shared preferences. It
 * then reports RESULT_OK and closes.
 */
package au.com.selvaria.ozradar2.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import au.com.selvaria.ozradar2.StationList;
import au.com.selvaria.ozradar2.adaptor.RadarStationNameAdaptor;

public class RadarStationNamesActivity extends ListActivity {
	public static final String IS_ALPHABETICAL = "IsAlphabetical";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// The extra defaults to true, so an intent that omits it gets the alphabetical list.
		boolean isAlphabetical = intent.getBooleanExtra(IS_ALPHABETICAL, true);
		if (isAlphabetical)
			setListAdapter(new RadarStationNameAdaptor(this, StationList.getStations()));
		else
			setListAdapter(new RadarStationNameAdaptor(this, StationList.getStationByDistance()));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		StationList.Station station = (StationList.Station) getListAdapter().getItem(position);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("areaNo", station.AreaNo);
		editor.putString("rangeCode", "1"); // Start at range 1 for a newly selected station.
		// commit writes synchronously, so the new station is stored before finish hands control
		// back to the caller.
		editor.commit();

		// If we have a parent then send the result to that parent, else send it back to the current activity.
		if (this.getParent() == null) {
			setResult(Activity.RESULT_OK, null);
		} else {
			this.getParent().setResult(Activity.RESULT_OK, null);
		}
		finish();
	}
}

/*
 * Renders the station picker rows, each showing a station title, six fixed-width columns filled
 * from the station's range, wind and total strings, and a distance text. The column width comes
 * from the parent's current width, so it is recomputed for every row.
 */
package au.com.selvaria.ozradar2.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.selvaria.ozradar2.R;
import au.com.selvaria.ozradar2.StationList;

import java.util.List;

public class RadarStationNameAdaptor extends ArrayAdapter<StationList.Station> {
    private final Context context;
    private final List<StationList.Station> _stations;

    public RadarStationNameAdaptor(Context context, List<StationList.Station> stations) {
        super(context, R.layout.adaptor_radar_station, stations);
        this.context = context;
        _stations = stations;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.adaptor_radar_station, parent, false);

        StationList.Station station = _stations.get(position);
        TextView label = rowView.findViewById(R.id.label);
        label.setText(station.Title);

        // Splits the parent width, less a 10-pixel margin, evenly among the six value columns; a
        // 610-pixel parent gives 100 each. Integer division drops the remainder, and a parent
        // width of 0 yields -1, which LayoutParams reads as MATCH_PARENT.
        int textWidth = (parent.getWidth() - 10) / 6;

        setTextAndSize(rowView, textWidth, station.Range64(), R.id.r64);
        setTextAndSize(rowView, textWidth, station.Range128(), R.id.r128);
        setTextAndSize(rowView, textWidth, station.Range256(), R.id.r256);
        setTextAndSize(rowView, textWidth, station.Range512(), R.id.r512);
        setTextAndSize(rowView, textWidth, station.Wind(), R.id.wind);
        setTextAndSize(rowView, textWidth, station.Total(), R.id.totals);

        TextView distance = rowView.findViewById(R.id.distance);
        distance.setText(station.Distance);

        return rowView;
    }

    /**
     * Sets one column's text and forces its layout width; the params are fetched, changed and
     * assigned back so the view takes up the new width.
     */
    void setTextAndSize(View rowView, int width, String text, int id) {
        TextView t = rowView.findViewById(id);
        t.setText(text);
        ViewGroup.LayoutParams l = t.getLayoutParams();
        l.width = width;
        t.setLayoutParams(l);
    }
}

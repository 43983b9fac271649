/*
 * Builds one list row per radar range of a station, showing the range title, an icon chosen from
 * the title text, and a highlight when the range code matches the one given at construction,
 * compared without regard to case.
 */
package au.com.selvaria.ozradar2.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.selvaria.ozradar2.R;
import au.com.selvaria.ozradar2.StationList;

import java.util.List;

public class RadarRangeAdaptor extends ArrayAdapter<StationList.Range> {
    private final Context context;
    private final List<StationList.Range> _ranges;
    private final String _currentRangeCode;

    public RadarRangeAdaptor(Context context, List<StationList.Range> ranges, String currentRangeCode) {
        super(context, R.layout.adaptor_radar_station, ranges);
        this.context = context;
        _ranges = ranges;
        _currentRangeCode = currentRangeCode;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.adaptor_radar_range, parent, false);

        StationList.Range range = _ranges.get(position);
        TextView label = rowView.findViewById(R.id.text);
        label.setText(range.Title);

        ImageView imageView = rowView.findViewById(R.id.image);
        // indexOf must return more than 0, so the text has to start after the first character; a
        // title starting with "km" gets no icon. When both checks match, the wind icon wins
        // because it is set second.
        if (range.Title.indexOf("km") > 0) imageView.setBackgroundResource(R.mipmap.radar_range_rain);
        if (range.Title.indexOf("ind") > 0) imageView.setBackgroundResource(R.mipmap.radar_range_wind);

        // The selected row gets a half-transparent ARGB tint (alpha 0x80), and every other row is
        // set to fully transparent 0.
        if (range.Code.equalsIgnoreCase(_currentRangeCode))
            rowView.setBackgroundColor(0x80F0F000);
        else
            rowView.setBackgroundColor(0);

        return rowView;
    }
}

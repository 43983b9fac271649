/*
 * Shows a title-less dialog listing the radar ranges of the station whose area number the host's
 * RadarReader holds, with the reader's current range highlighted. Tapping a row sends that range's
 * code to setRangeListener and then closes the dialog. The host must be a MainActivity, which also
 * acts as the listener when none was assigned.
 */
package au.com.selvaria.ozradar2.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.selvaria.ozradar2.MainActivity;
import au.com.selvaria.ozradar2.R;
import au.com.selvaria.ozradar2.RadarReader;
import au.com.selvaria.ozradar2.StationList;
import au.com.selvaria.ozradar2.adaptor.RadarRangeAdaptor;

public class DialogSelectRadarRange extends DialogFragment {
    /**
     * Assigned by the caller; a dialog that Android makes again after a rotation takes its host.
     */
    public onSetRangeListener setRangeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature has to come before setContentView, because Android rejects window
        // features once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_radar_range);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (setRangeListener == null) {
            setRangeListener = mainActivity;
        }
        RadarReader radarReader = mainActivity.getRadarReader();

        // The station is found from the reader's area number. Its Ranges list feeds the adaptor,
        // and getRange() picks which row is highlighted.
        StationList.Station station = StationList.getStationByAreaNo(radarReader.getAreaNo());

        ListView listView = dialog.findViewById(R.id.listview);
        RadarRangeAdaptor adaptor = new RadarRangeAdaptor(getActivity().getApplicationContext(),
                station.Ranges,
                radarReader.getRange());

        listView.setAdapter(adaptor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final StationList.Range item = (StationList.Range) parent.getItemAtPosition(position);

                // The listener gets the range code, not its title, and the dialog is dismissed
                // only after the listener returns.
                setRangeListener.onSetRange(item.Code);

                dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Callback that receives the chosen range code.
     */
    public interface onSetRangeListener {
        void onSetRange(String code);
    }
}

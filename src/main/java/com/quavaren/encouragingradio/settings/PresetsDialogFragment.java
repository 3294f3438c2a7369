/*
 * Dialog that lets the user choose and reorder which stations appear as presets. On creation it
 * loads the preset JSON saved in preferences. When none is stored, it builds a default set of
 * seven stations, all marked selected. It then hands that list to a PresetsAdapter and attaches an
 * ItemTouchHelper for drag reordering. The adapter and this fragment share one list object, so
 * checkbox callbacks here and reorders in the adapter both change and save the same data.
 */
package com.quavaren.encouragingradio.settings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavaren.encouragingradio.PreferencesManager;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.data.Preset;
import com.quavaren.encouragingradio.widget.OnStartDragListener;
import com.quavaren.encouragingradio.widget.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;

public class PresetsDialogFragment extends DialogFragment implements OnStartDragListener, PresetsAdapter.CustomItemClickListener {

    RecyclerView _rv;
    PresetsAdapter _adapter;
    ArrayList<Preset> _stations;
    /**
     * The list that is actually shown and saved; _stations only serves as the source for the
     * default picks.
     */
    ArrayList<Preset> _secondaryStations;
    PreferencesManager _pref;
    Gson _gson;

    private ItemTouchHelper mItemTouchHelper;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.presets_dialog, container, false);

        _stations = new ArrayList<>();
        _secondaryStations = new ArrayList<>();
        _pref = new PreferencesManager(getActivity());
        _gson = new Gson();


        _rv = v.findViewById(R.id.presets_rv);
        _rv.setLayoutManager(new LinearLayoutManager(getActivity()));


        setData();


        return v;
    }

    private void setData() {

        if (_pref.getPresetStations() == null || _pref.getPresetStations().isEmpty()) {
            Log.d("PresetDialog", "not null");


            // Builds one Preset per STATION_ARRAY entry, each selected by default, so the INDEX_
            // constants below can pick from it by position.
            for (int i = 0; i < Constants.STATION_ARRAY.length; i++) {
                Preset station = new Preset(Constants.STATION_ARRAY[i].getStreamName(), Constants.STATION_ARRAY[i].getStationIndex(), true);

                _stations.add(station);

            }

            // These are the default presets, in this order, used when nothing is stored yet.
            // Nothing is written to preferences until a checkbox changes or a drag is cleared.
            _secondaryStations.add(_stations.get(Constants.INDEX_THEGIFT));
            _secondaryStations.add(_stations.get(Constants.INDEX_PER_FM));
            _secondaryStations.add(_stations.get(Constants.INDEX_SPIRIT_FM));
            _secondaryStations.add(_stations.get(Constants.INDEX_WCQR));
            _secondaryStations.add(_stations.get(Constants.INDEX_WALK_FM));
            _secondaryStations.add(_stations.get(Constants.INDEX_POSITIVE_GOLD));
            _secondaryStations.add(_stations.get(Constants.INDEX_JOY_FM));
        } else {
            Log.d("PresetDialog", "null");

            // A stored list replaces the defaults completely and keeps its saved order and
            // selection flags.
            _secondaryStations = _gson.fromJson(_pref.getPresetStations(), new TypeToken<List<Preset>>() {
            }.getType());

        }

        // The fragment passes itself twice: once as the drag starter and once as the checkbox
        // listener.
        _adapter = new PresetsAdapter(_secondaryStations, this, PresetsDialogFragment.this, _gson, _pref);

        _rv.setAdapter(_adapter);

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(_adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        // Kept in mItemTouchHelper so that onStartDrag can start drags by hand.
        mItemTouchHelper.attachToRecyclerView(_rv);


    }

    @Override
    public void onResume() {
        super.onResume();
        //set the width and height of dialog
        float width = getResources().getDisplayMetrics().widthPixels * 0.80f;
        float height = getResources().getDisplayMetrics().heightPixels * 0.70f;
        // Sized in onResume because the dialog's window exists by then. For example, on a 1080 by
        // 1920 pixel screen this gives 864 by 1344, and the casts drop any fraction.
        getDialog().getWindow().setLayout((int) width, (int) height);


    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        mItemTouchHelper.startDrag(holder);
    }

    @Override
    public void onItemClick(View v, int position, boolean isSelected) {

        // position indexes the shared list, so it names the right preset even after drags.
        _secondaryStations.get(position).set_isSelected(isSelected);

        // Saves the whole list, in its current order, on every checkbox change.
        String json = _gson.toJson(_secondaryStations);
        _pref.setPresetStations(json);
    }
}

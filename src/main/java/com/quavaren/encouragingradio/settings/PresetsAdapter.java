/*
 * Shows preset stations as a reorderable list of rows, each with a station name and a checkbox.
 * Drag moves swap entries in the list the adapter was given. When the holder's onItemClear runs,
 * updatePositions serializes the whole list to JSON and stores it in preferences. Checkbox changes
 * are not stored here: they go, with the row's current adapter position, to the
 * CustomItemClickListener, which handles saving the selection.
 */
package com.quavaren.encouragingradio.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quavaren.encouragingradio.PreferencesManager;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.data.Preset;
import com.quavaren.encouragingradio.widget.ItemTouchHelperAdapter;
import com.quavaren.encouragingradio.widget.ItemTouchHelperViewHolder;
import com.quavaren.encouragingradio.widget.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;

public class PresetsAdapter extends RecyclerView.Adapter<PresetsAdapter.ViewHolder>
        implements ItemTouchHelperAdapter {

    private final OnStartDragListener mDragStartListener;
    /**
     * Held by reference, not copied, so swaps here also reorder the caller's list. Positions
     * reported to the click listener therefore index the same order.
     */
    ArrayList<Preset> _stationsList;
    CustomItemClickListener _customItemClickListener;
    PreferencesManager _prefs;
    Gson _gson;

    //Constructor
    PresetsAdapter(ArrayList<Preset> stationsList, OnStartDragListener dragListener, CustomItemClickListener customItemClickListener, Gson gson, PreferencesManager prefs) {
        this._stationsList = stationsList;
        this.mDragStartListener = dragListener;
        this._customItemClickListener = customItemClickListener;
        this._gson = gson;
        this._prefs = prefs;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the two entries and sends notifyItemMoved with the same two positions, so the list
        // and the view stay in step. The new order is only persisted later, when onItemClear calls
        // updatePositions.
        Collections.swap(_stationsList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    // Persists the current order of the presets
    private void updatePositions() {

        // Serializes every preset, including its selected flag, so saving a new order also keeps
        // the checkbox states in the stored JSON.
        String json = _gson.toJson(_stationsList);

        _prefs.setPresetStations("");
        _prefs.setPresetStations(json);

    }


    //Inner Class
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private TextView _station;
        private CheckBox _checkBox;

        public ViewHolder(View itemView) {
            super(itemView);

            _checkBox = itemView.findViewById(R.id.preset_checkbox);
            _station = itemView.findViewById(R.id.preset_station_name);

            _checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // getAdapterPosition gives the row's current place after any drags, not the
                    // position it had when it was first bound.
                    _customItemClickListener.onItemClick(buttonView, getAdapterPosition(), isChecked);
                }
            });
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {


            // Saving here rather than in onItemMove writes the order once per clear call instead
            // of on every single swap.
            updatePositions();

        }


    }

    //Methods
    @Override
    public PresetsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presets_item, parent, false);

        return new PresetsAdapter.ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(PresetsAdapter.ViewHolder holder, int position) {
        // Both the text and the checkbox come from the preset at this position, so each row
        // reflects the current, possibly reordered, list.
        holder._station.setText(_stationsList.get(position).get_stationName());
        holder._checkBox.setChecked(_stationsList.get(position).is_isSelected());

    }

    @Override
    public int getItemCount() {
        return _stationsList.size();
    }


    //Interface
    public interface CustomItemClickListener {

        /**
         * position is the row's adapter position and isSelected is the checkbox's new state.
         */
        void onItemClick(View v, int position, boolean isSelected);
    }
}

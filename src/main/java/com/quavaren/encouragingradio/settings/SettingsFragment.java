/*
 * Settings screen built on Mosby MVP: it connects its buttons and two switches to a
 * SettingsPresenter and carries out the presenter's show and set calls. Clicks and switch changes
 * are forwarded by view id. The presenter reads and writes preferences and calls back to fill the
 * switches, open the favorite-station picker, the presets dialog or the tutorial, or load the mini
 * player. The favorite picker lists seven stations and turns the chosen row into a station index
 * plus a row position, both handed to the presenter to save.
 */
package com.quavaren.encouragingradio.settings;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.hannesdorfmann.mosby.mvp.MvpFragment;
import com.quavaren.encouragingradio.BuildConfig;
import com.quavaren.encouragingradio.MainActivity;
import com.quavaren.encouragingradio.PreferencesManager;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.data.FavoriteStation;
import com.quavaren.encouragingradio.player.miniplayer.MiniPlayerFragment;
import com.quavaren.encouragingradio.tutorial.TutorialActivity;
import com.quavaren.encouragingradio.util.TutorialManager;
import com.jacobsmedia.view.ListDialogFragment;

import java.util.ArrayList;

public class SettingsFragment extends MvpFragment<SettingsView, SettingsPresenter> implements SettingsView, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "SettingsFragment";

    private SwitchCompat _autoplayMusic;
    private SwitchCompat _pushNotifications;
    private TutorialManager mTutorialManager;

    /**
     * Scratch lists that are filled each time the picker opens and emptied when a row is chosen or
     * the dialog is cancelled; mFav is only filled and cleared here.
     */
    private ArrayList<String> _secondaryStations = new ArrayList<>();
    private ArrayList<String> _nextList = new ArrayList<>();
    private ArrayList<FavoriteStation> mFav = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        v.findViewById(R.id.button_settings_editFavoriteStation).setOnClickListener(this);
        v.findViewById(R.id.button_settings_editPresetStations).setOnClickListener(this);
        v.findViewById(R.id.button_settings_tutorial).setOnClickListener(this);
        mTutorialManager = new TutorialManager(getContext());

        TextView versionName = v.findViewById(R.id.text_settings_versionName);
        // Inserts the build's VERSION_NAME into the settings_version_number format string.
        versionName.setText(getString(R.string.settings_version_number, BuildConfig.VERSION_NAME));

        _autoplayMusic = v.findViewById(R.id.switch_settings_autoplayMusic);
        // Both switches share this fragment as listener, and onCheckedChanged tells them apart by
        // id.
        _autoplayMusic.setOnCheckedChangeListener(this);

        _pushNotifications = v.findViewById(R.id.switch_settings_pushNotifications);
        _pushNotifications.setOnCheckedChangeListener(this);


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.settings_title));
    }

    @Override
    public SettingsPresenter createPresenter() {
        // The presenter's preferences use the application context, not the activity.
        return new SettingsPresenterImpl(new PreferencesManager(getActivity().getApplicationContext()));
    }

    @Override
    public void onClick(View v) {

        // Ids not listed here fall through with no effect.
        switch (v.getId()) {
            case R.id.button_settings_editFavoriteStation:
                presenter.onEditFavoriteStationClicked();
                break;

            case R.id.button_settings_editPresetStations:

                presenter.onEditPresetsClicked();
                break;
            case R.id.button_settings_tutorial:

                presenter.onTutorialClicked();

                break;


        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Also fires when setAutoplayMusicSwitch or setPushNotificationsSwitch change a switch's
        // state, so the presenter then saves back the value it has just loaded.
        switch (buttonView.getId()) {

            case R.id.switch_settings_autoplayMusic:
                presenter.onAutoplayMusicSwitched(isChecked);
                break;

            case R.id.switch_settings_pushNotifications:
                presenter.onPushNotificationsSwitched(isChecked);


                break;


        }

    }

    @Override
    public void setAutoplayMusicSwitch(boolean value) {
        _autoplayMusic.setChecked(value);
    }

    @Override
    public void setPushNotificationsSwitch(boolean value) {
        _pushNotifications.setChecked(value);
    }

    @Override
    public void showFavoriteStationPicker(int pos) {

        // items gets one slot per known station and is first filled with every stream name. Its
        // first rows are then overwritten with the seven chosen stations.
        String[] items = new String[Constants.STATION_ARRAY.length];


        String[] stationNames = new String[Constants.STATION_ARRAY.length];


        for (int i = 0; i < Constants.STATION_ARRAY.length; i++) {

            items[i] = Constants.STATION_ARRAY[i].getStreamName();
            stationNames[i] = Constants.STATION_ARRAY[i].getStreamName();
        }

        // These seven stations, in this order, fix what each row index handled in the listener
        // below means.
        _secondaryStations.add(stationNames[Constants.INDEX_THEGIFT]);
        FavoriteStation favoriteStation0 = new FavoriteStation(stationNames[0], Constants.INDEX_THEGIFT);


        _secondaryStations.add(stationNames[Constants.INDEX_PER_FM]);
        FavoriteStation favoriteStation1 = new FavoriteStation(stationNames[1], Constants.INDEX_PER_FM);


        _secondaryStations.add(stationNames[Constants.INDEX_SPIRIT_FM]);
        FavoriteStation favoriteStation2 = new FavoriteStation(stationNames[2], Constants.INDEX_SPIRIT_FM);


        _secondaryStations.add(stationNames[Constants.INDEX_WCQR]);
        FavoriteStation favoriteStation3 = new FavoriteStation(stationNames[3], Constants.INDEX_WCQR);


        _secondaryStations.add(stationNames[Constants.INDEX_WALK_FM]);
        FavoriteStation favoriteStation4 = new FavoriteStation(stationNames[4], Constants.INDEX_WALK_FM);


        _secondaryStations.add(stationNames[Constants.INDEX_POSITIVE_GOLD]);
        FavoriteStation favoriteStation5 = new FavoriteStation(stationNames[5], Constants.INDEX_POSITIVE_GOLD);


        _secondaryStations.add(stationNames[Constants.INDEX_JOY_FM]);
        FavoriteStation favoriteStation6 = new FavoriteStation(stationNames[6], Constants.INDEX_JOY_FM);


        // Copies the chosen names over the front of items. For example, with seven names, items[0]
        // to items[6] become them, and any later slots keep the names from the first loop.
        for (int i = 0; i < _secondaryStations.size(); i++) {

            items[i] = _secondaryStations.get(i);

        }


        mFav.add(favoriteStation0);
        mFav.add(favoriteStation1);
        mFav.add(favoriteStation2);
        mFav.add(favoriteStation3);
        mFav.add(favoriteStation4);
        mFav.add(favoriteStation5);
        mFav.add(favoriteStation6);

        // pos preselects a row. It is the position saved through onSavePosition, not a station
        // index.
        ListDialogFragment dialog = ListDialogFragment.newSingleChoiceInstance(R.string.settings_set_your_favorite_station, items, pos, true, true);
        dialog.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {

            @Override
            public void onListItemSelected(ListDialogFragment dialog, int index) {
                // Map the displayed list position to the station index
                if (index == 0) {
                    Log.d(TAG, "0");

                    // Each branch saves two values: the station constant for that row as the
                    // favorite, and the row index itself so the next picker opens on it. For
                    // example, choosing row 2 saves INDEX_SPIRIT_FM and position 2. An index above
                    // 6 saves nothing.
                    presenter.onEditFavoriteStationSubmit(Constants.INDEX_THEGIFT);
                    presenter.onSavePosition(index);

                } else if (index == 1) {
                    Log.d(TAG, "1");

                    presenter.onEditFavoriteStationSubmit(Constants.INDEX_PER_FM);
                    presenter.onSavePosition(index);

                } else if (index == 2) {
                    Log.d(TAG, "2");

                    presenter.onEditFavoriteStationSubmit(Constants.INDEX_SPIRIT_FM);
                    presenter.onSavePosition(index);

                } else if (index == 3) {
                    Log.d(TAG, "3");

                    presenter.onEditFavoriteStationSubmit(Constants.INDEX_WCQR);
                    presenter.onSavePosition(index);

                } else if (index == 4) {
                    Log.d(TAG, "4");

                    presenter.onEditFavoriteStationSubmit(Constants.INDEX_WALK_FM);
                    presenter.onSavePosition(index);

                } else if (index == 5) {
                    Log.d(TAG, "5");

                    presenter.onEditFavoriteStationSubmit(Constants.INDEX_POSITIVE_GOLD);
                    presenter.onSavePosition(index);


                } else if (index == 6) {
                    Log.d(TAG, "6");

                    presenter.onEditFavoriteStationSubmit(Constants.INDEX_JOY_FM);
                    presenter.onSavePosition(index);


                }

                // Emptied after each choice because add appends, so the next opening would
                // otherwise list the seven names twice.
                _secondaryStations.clear();
                mFav.clear();

            }
        });
        dialog.setListDialogFragmentCancelListener(new ListDialogFragment.ListDialogCancelListener() {
            @Override
            public void onCancel(ListDialogFragment dialog) {
                // Cancelling clears the lists the same way, so both ways out of the dialog leave
                // them empty.
                _secondaryStations.clear();
                mFav.clear();
            }
        });
        // Shown with the child fragment manager, which ties the picker to this fragment.
        dialog.show(getChildFragmentManager(), "alert");
    }

    @Override
    public void showMiniPlayer() {
        // Replaces whatever fills fragment_mini_player with a new MiniPlayerFragment each time the
        // presenter attaches.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_mini_player, new MiniPlayerFragment()).commit();
    }

    @Override
    public void showEditPresetsView() {
        Log.d("TAG", "editPresets");

        // PresetsDialogFragment extends the platform android.app.DialogFragment, so it is shown
        // through the activity's platform FragmentManager.
        FragmentManager fragmentManager = getActivity().getFragmentManager();

        PresetsDialogFragment dialogFragment = new PresetsDialogFragment();
        dialogFragment.show(fragmentManager, "Presets Fragment");
    }

    @Override
    public void showTutorial() {
        // Resets the watched flag before launching, so the tutorial counts as unwatched when
        // TutorialActivity starts.
        mTutorialManager.putBoolean(TutorialManager.TUTORIAL_WATCHED, false);
        Intent i = new Intent(getActivity(), TutorialActivity.class);
        i.putExtra("Key", 1);
        startActivity(i);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

/*
 * Hosts the app's single content area and navigation drawer, and acts as the view and router for a
 * Mosby presenter that decides which screen to show. Drawer picks go to the presenter, which calls
 * back into the show methods. Those methods swap fragments through showContentFragment, which
 * keeps at most one entry on the back stack, so back from a stacked page returns to the fragment
 * shown without an entry. Locations from LocationDataManager reach the presenter only while
 * fragment state is not saved, and are held until onResumeFragments otherwise. The activity also
 * seeds stored station presets on creation and binds the streaming service between onStart and
 * onStop.
 */
package com.quavaren.encouragingradio;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.quavaren.encouragingradio.about.AboutFragment;
import com.quavaren.encouragingradio.contact.ContactUsFragment;
import com.quavaren.encouragingradio.data.Constants;
import com.quavaren.encouragingradio.data.Preset;
import com.quavaren.encouragingradio.donate.DonateFragment;
import com.quavaren.encouragingradio.firebase.analytics.FirebaseAnalyticsManager;
import com.quavaren.encouragingradio.player.PlayerFragment;
import com.quavaren.encouragingradio.player.recentlyplayed.RecentlyPlayedFragment;
import com.quavaren.encouragingradio.settings.SettingsFragment;
import com.quavaren.encouragingradio.stations.StationsFragment;
import com.quavaren.encouragingradio.streaming.StreamingPlayerServiceConnection;
import com.quavaren.encouragingradio.util.TutorialManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends MvpActivity<MainView, MainPresenter> implements MainView,
        MainRouter, LocationDataManager.LocationDataManagerListener, NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";
    private DrawerLayout _drawer;
    private ActionBarDrawerToggle _toggle;
    private Menu _navigationMenu;
    private ImageView _toolbarLogo;
    private TextView _toolbarTitle;

    private StreamingPlayerServiceConnection _streamConnection;

    // This is required to block the back arrow from going back to the station list when another
    // item is selected in the menu drawer.
    private MenuItem _stationMenuItem;
    /**
     * Set just before clearBackStack empties the stack, so the back-stack listener can tell that
     * pop apart from a user's back press. The listener resets it.
     */
    private boolean _clearingBackStack;

    // This is required to handle locations that are recieved while the app is paused.
    private Location _userLocation;

    /**
     * True between onResumeFragments and onSaveInstanceState. Only in that window does
     * onLocationRecieved forward straight to the presenter.
     */
    private boolean _fragmentsOk;

    private int mSettings;
    private ArrayList<Preset> _presets;
    private PreferencesManager _prefs;
    private Gson gson;

    private TutorialManager _tutorialManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _tutorialManager = new TutorialManager(getApplicationContext());
        // Presets are read and, when needed, written back to preferences before any view or screen
        // is set up below.
        setPresetData();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        _toolbarLogo = findViewById(R.id.toolbar_image);
        _toolbarTitle = findViewById(R.id.toolbar_title);

        _drawer = findViewById(R.id.drawer_layout);
        _toggle = new ActionBarDrawerToggle(
                this, _drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        _drawer.addDrawerListener(_toggle);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        _navigationMenu = navigationView.getMenu();
        _stationMenuItem = _navigationMenu.findItem(R.id.nav_stations);
        _stationMenuItem.setChecked(true);

        // Fires on every back-stack change, including the pops done by clearBackStack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Handle the case where the back stack is empty.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    if (_clearingBackStack) {
                        // We were clearing the backstack.  Don't do anything.
                        _clearingBackStack = false;
                    } else {
                        // If the user pressed back button, don't allow anything else in the drawer
                        // to be selected.
                        _stationMenuItem.setChecked(true);
                    }
                }
            }
        });

        // The presenter field is already set here from createPresenter; this tells the presenter
        // the views are ready.
        presenter.onViewReady();

        // Needs the presenter, so it is created after it; onStart and onStop connect and
        // disconnect it.
        _streamConnection = new StreamingPlayerServiceConnection(this, presenter);

        Bundle extras = getIntent().getExtras();
        // Any launch extras open the settings screen. getInt gives 0 when the bundle has no Key
        // entry.
        if (extras != null) {
            mSettings = extras.getInt("Key");
            showSettings();
        }

    }

    private void setPresetData() {
        gson = new Gson();
        _prefs = new PreferencesManager(this);
        String prefs = _prefs.getPresetStations();
        // Gson yields null when the stored string is null or empty, which leads to the first-run
        // branch below.
        _presets = gson.fromJson(prefs, new TypeToken<List<Preset>>() {
        }.getType());

        if (_presets == null) {
            Log.d(TAG, "null");
            _presets = new ArrayList<Preset>();

            // First run: every secondary station becomes a selected preset, in array order, and
            // the list is saved at once so later launches take the other branch.
            for (int i = 0; i < Constants.SECONDARY_STATION_ARRAY.length; i++) {
                Preset preset = new Preset(Constants.SECONDARY_STATION_ARRAY[i].getStreamName(), Constants.SECONDARY_STATION_ARRAY[i].getStationIndex(), true);
                _presets.add(preset);
            }

            String json = gson.toJson(_presets);
            _prefs.setPresetStations(json);

            Log.d(TAG, "placeholder");
        } else {

            // Existing list: make sure the first secondary station is present. contains depends on
            // Preset equality, so both the selected and the unselected form are checked before the
            // station is appended as selected and the list is saved.
            Preset preset = new Preset(Constants.SECONDARY_STATION_ARRAY[0].getStreamName(), Constants.SECONDARY_STATION_ARRAY[0].getStationIndex(), true);
            Preset unselectedPreset = new Preset(Constants.SECONDARY_STATION_ARRAY[0].getStreamName(), Constants.SECONDARY_STATION_ARRAY[0].getStationIndex(), false);
            if (!_presets.contains(preset) && !_presets.contains(unselectedPreset)) {
                Log.d(TAG, "Here Here Here");
                _presets.add(preset);

                String json = gson.toJson(_presets);
                _prefs.setPresetStations(json);

                Log.d(TAG, "placeholder 2");
            }
        }


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator once state restoration after onCreate has finished.
        _toggle.syncState();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        _fragmentsOk = true;

        // A location that arrived while state was saved is delivered now, once, and then cleared;
        // only the latest such location is kept.
        if (_userLocation != null) {
            presenter.onLocationRecieved(_userLocation);
            _userLocation = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Prevent sending to the fragment after its state is saved.
        _fragmentsOk = false;
    }

    @Override
    public MainPresenter createPresenter() {
        // The Mosby base class calls this to build the presenter behind the presenter field. The
        // LocationDataManager reports back to this activity through its listener interface.
        PreferencesManager preferencesManager = new PreferencesManager(getApplicationContext());
        return new MainPresenterImpl(this, preferencesManager,
                new LocationDataManager(this, this), new FirebaseAnalyticsManager(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        _streamConnection.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        _streamConnection.disconnect();
        // Stores the current build's version code with TutorialManager every time the activity
        // stops.
        _tutorialManager.setVersionCode(BuildConfig.VERSION_CODE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Pass any configuration change to the drawer toggle
        super.onConfigurationChanged(newConfig);
        _toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is closed does it pop the back
        // stack or leave the activity.
        if (_drawer.isDrawerOpen(GravityCompat.START)) {
            _drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Tapping the item that is already checked only closes the drawer, so the current screen
        // is not rebuilt.
        if (!item.isChecked()) {
            switch (item.getItemId()) {
                case R.id.nav_about:
                    presenter.onAboutSelected();
                    break;
                case R.id.nav_contact_us:
                    presenter.onContactUsSelected();
                    break;
                case R.id.nav_donate:
                    presenter.onDonateSelected();
                    break;
                case R.id.nav_settings:
                    presenter.onSettingsSelected();
                    break;
                case R.id.nav_stations:
                    presenter.onStationsSelected();
                    break;
            }
        }

        _drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void setToolbarTitle(String toolbarTitle) {
        // Title and logo share one toolbar slot; showing one hides the other, here and in
        // setToolbarImage.
        _toolbarLogo.setVisibility(View.GONE);
        _toolbarTitle.setVisibility(View.VISIBLE);
        _toolbarTitle.setText(toolbarTitle);
    }

    @Override
    public void setToolbarImage(int image) {
        _toolbarTitle.setVisibility(View.GONE);
        _toolbarLogo.setVisibility(View.VISIBLE);
        _toolbarLogo.setImageResource(image);
    }

    @Override
    public void onLocationPermissionsNotGranted(String locationPermission) {
        // onRequestPermissionsResult matches request code 1 to pass the answer on to the
        // presenter.
        ActivityCompat.requestPermissions(this, new String[] {locationPermission}, 1);
    }

    @Override
    public void onLocationRecieved(Location location) {
        if (_fragmentsOk) {
            presenter.onLocationRecieved(location);
        } else {
            _userLocation = location;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as denied.
                presenter.onLocationPermissionsGranted(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    @Override
    public void showStations() {
        // The station list is shown without a back-stack entry, which makes it the screen that
        // back returns to from the stacked pages.
        showContentFragment(new StationsFragment(), false);

        _navigationMenu.findItem(R.id.nav_stations).setChecked(true);
    }

    @Override
    public void showDonate() {
        showContentFragment(new DonateFragment(), true);

        _navigationMenu.findItem(R.id.nav_donate).setChecked(true);
    }

    @Override
    public void showContactUs() {
        showContentFragment(new ContactUsFragment(), true);

        _navigationMenu.findItem(R.id.nav_contact_us).setChecked(true);
    }

    @Override
    public void showAbout() {
        showContentFragment(new AboutFragment(), true);

        _navigationMenu.findItem(R.id.nav_about).setChecked(true);
    }

    @Override
    public void showSettings() {
        showContentFragment(new SettingsFragment(), true);

        _navigationMenu.findItem(R.id.nav_settings).setChecked(true);
    }

    @Override
    public void showPlayer(int stationIndex) {
        // The player is stacked like the other pages, but no drawer item matches it, so all five
        // items are unchecked.
        showContentFragment(PlayerFragment.newInstance(stationIndex), true);

        _navigationMenu.findItem(R.id.nav_stations).setChecked(false);
        _navigationMenu.findItem(R.id.nav_donate).setChecked(false);
        _navigationMenu.findItem(R.id.nav_contact_us).setChecked(false);
        _navigationMenu.findItem(R.id.nav_about).setChecked(false);
        _navigationMenu.findItem(R.id.nav_settings).setChecked(false);
    }

    @Override
    public void showRecentlyPlayed(int stationIndex) {
        // Shown through its own show call rather than showContentFragment, so the back stack is
        // not cleared and the drawer checks stay as they are.
        RecentlyPlayedFragment
                .newInstance(stationIndex)
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public void showWebsite(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @SuppressWarnings("ConstantConditions")
    private void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The flag is set only when something is stacked; with an empty stack nothing pops, the
        // listener would not run, and the flag would stay set.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Set this to true so we know to not do anything about the drawer.
            _clearingBackStack = true;

            // Popping inclusively to the first entry's id removes every entry at once, so the
            // transaction that follows starts from the base screen. Example: stations, then
            // donate, then about. The donate entry is popped, about replaces stations with one new
            // entry, and back then shows stations and rechecks its drawer item.
            fragmentManager.popBackStackImmediate
                    (fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void showContentFragment(Fragment fragment, boolean addToBackStack) {
        clearBackStack();

        // With a back-stack entry the replace can be undone by back; without one the fragment
        // becomes the new base.
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, fragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, fragment)
                    .commit();
        }
    }
}

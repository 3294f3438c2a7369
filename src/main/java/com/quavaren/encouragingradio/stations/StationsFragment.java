/*
 * Shows the station list screen. Taps on the station cards, the banner and the donate button go to
 * the presenter, and the presenter sends now-playing song and artist text back through the setter
 * methods. The fragment is the Mosby view for StationsPresenter, and it builds that presenter from
 * its host activity (used as the router) and from the application's recently-played service. The
 * text fields are looked up once in onCreateView and shared by every setter, so the setters work
 * only after the layout has been inflated. The presenter also calls showMiniPlayer to place a mini
 * player inside this screen.
 */
package com.quavaren.encouragingradio.stations;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hannesdorfmann.mosby.mvp.MvpFragment;
import com.quavaren.encouragingradio.MainActivity;
import com.quavaren.encouragingradio.MainRouter;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;
import com.quavaren.encouragingradio.firebase.analytics.FirebaseAnalyticsManager;
import com.quavaren.encouragingradio.player.miniplayer.MiniPlayerFragment;

public class StationsFragment extends MvpFragment<StationsView, StationsPresenter>
        implements StationsView, View.OnClickListener {
    /**
     * Title and artist labels, one pair per station, filled in onCreateView; each pair is written
     * only by its matching set...NowPlayingInfo method.
     */
    private TextView _spiritSong;
    private TextView _spiritArtist;
    private TextView _walkSong;
    private TextView _walkArtist;
    private TextView _wcqrSong;
    private TextView _wcqrArtist;
    private TextView _joySong;
    private TextView _joyArtist;
    private TextView _perSong;
    private TextView _perArtist;
    private TextView _positiveSong;
    private TextView _positiveArtist;
    private TextView _thegiftSong;
    private TextView _thegiftArtist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        final View view = inflater.inflate(R.layout.fragment_stations, container, false);

        // The fragment is the single click listener for all nine targets, and onClick tells them
        // apart by view id.
        view.findViewById(R.id.image_stations_banner).setOnClickListener(this);
        view.findViewById(R.id.card_stations_spirit).setOnClickListener(this);
        view.findViewById(R.id.card_stations_walk).setOnClickListener(this);
        view.findViewById(R.id.card_stations_wcqr).setOnClickListener(this);
        view.findViewById(R.id.card_stations_joy).setOnClickListener(this);
        view.findViewById(R.id.card_stations_per).setOnClickListener(this);
        view.findViewById(R.id.button_stations_donate).setOnClickListener(this);
        view.findViewById(R.id.card_stations_positive).setOnClickListener(this);
        view.findViewById(R.id.card_stations_thegift).setOnClickListener(this);

        // Cached here so the setters below do not search the hierarchy on each update; if an id is
        // missing from the layout, findViewById leaves the field null and its setter throws.
        _spiritSong = view.findViewById(R.id.text_stations_songTitle_spirit);
        _spiritArtist = view.findViewById(R.id.text_stations_songArtist_spirit);
        _walkSong = view.findViewById(R.id.text_stations_songTitle_walk);
        _walkArtist = view.findViewById(R.id.text_stations_songArtist_walk);
        _wcqrSong = view.findViewById(R.id.text_stations_songTitle_wcqr);
        _wcqrArtist = view.findViewById(R.id.text_stations_songArtist_wcqr);
        _joySong = view.findViewById(R.id.text_stations_songTitle_joy);
        _joyArtist = view.findViewById(R.id.text_stations_songArtist_joy);
        _perSong = view.findViewById(R.id.text_stations_songTitle_per);
        _perArtist = view.findViewById(R.id.text_stations_songArtist_per);
        _positiveSong = view.findViewById(R.id.text_stations_songTitle_positive);
        _positiveArtist = view.findViewById(R.id.text_stations_songArtist_positive);
        _thegiftSong = view.findViewById(R.id.text_stations_songTitle_thegift);
        _thegiftArtist = view.findViewById(R.id.text_stations_songArtist_thegift);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity and throws ClassCastException otherwise.
        final MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarImage(R.drawable.eradio_registered_logo);
    }

    /**
     * Needs the host activity to implement MainRouter and its Application to implement
     * RecentlyPlayedServiceProvider, or a cast fails; a new analytics manager is built from the
     * fragment's context for each presenter.
     */
    @Override
    public StationsPresenter createPresenter() {
        return new StationsPresenterImpl(
                (MainRouter) getActivity(),
                ((RecentlyPlayedService.RecentlyPlayedServiceProvider) getActivity().getApplication()).getRecentlyPlayedService(),
                new FirebaseAnalyticsManager(getContext()));
    }

    @Override
    public void onClick(View v) {
        // Ids without a case are ignored, and each handled id maps to exactly one presenter call.
        switch (v.getId()) {
            case R.id.image_stations_banner:
                presenter.onBannerClicked();
                break;
            case R.id.card_stations_spirit:
                presenter.onSpiritClicked();
                break;
            case R.id.card_stations_walk:
                presenter.onWalkClicked();
                break;
            case R.id.card_stations_wcqr:
                presenter.onWcqrClicked();
                break;
            case R.id.card_stations_joy:
                presenter.onJoyClicked();
                break;
            case R.id.card_stations_per:
                presenter.onPerClicked();
                break;
            case R.id.card_stations_positive:
                presenter.onPositiveClicked();
                break;
            case R.id.card_stations_thegift:
                presenter.onTheGiftClicked();
                break;
            case R.id.button_stations_donate:
                presenter.onDonateClicked();
                break;
        }
    }

    @Override
    public void showMiniPlayer() {
        // The child fragment manager ties the mini player to this fragment's lifecycle, and
        // replace rather than add means a repeat call swaps in a fresh instance instead of
        // stacking a second one in the container.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_mini_player, new MiniPlayerFragment())
                .commit();
    }

    /**
     * Each setter overwrites the title and artist labels of one station; the presenter calls them
     * only while this view is attached.
     */
    @Override
    public void setSpiritNowPlayingInfo(String title, String artist){
        _spiritSong.setText(title);
        _spiritArtist.setText(artist);
    }
    @Override
    public void setWalkNowPlayingInfo(String title, String artist){
        _walkSong.setText(title);
        _walkArtist.setText(artist);
    }
    @Override
    public void setWcqrNowPlayingInfo(String title, String artist){
        _wcqrSong.setText(title);
        _wcqrArtist.setText(artist);
    }
    @Override
    public void setJoyNowPlayingInfo(String title, String artist){
        _joySong.setText(title);
        _joyArtist.setText(artist);
    }
    @Override
    public void setPerNowPlayingInfo(String title, String artist){
        _perSong.setText(title);
        _perArtist.setText(artist);
    }
    @Override
    public void setTheGiftNowPlayingInfo(String title, String artist){
        _thegiftSong.setText(title);
        _thegiftArtist.setText(artist);
    }
    @Override
    public void setPositiveNowPlayingInfo(String title, String artist){
        // Writes the artist and title to the debug log as "artist: title" before updating the
        // labels.
        Log.d("Artist/Song", artist + ": " + title);
        _positiveSong.setText(title);
        _positiveArtist.setText(artist);
    }
}

/*
 * Compact player card showing the station logo, the song title and artist, the album art and a
 * play/stop button. The presenter is built with services taken from the Application, which must
 * implement RecentlyPlayedServiceProvider and VolleyProvider, and with the activity as MainRouter.
 * A StreamingPlayerServiceConnection, with the presenter as its target, connects in onStart and
 * disconnects in onStop, so the service is bound only while the fragment is started. Taps on the
 * card or the button go to the presenter.
 */
package com.quavaren.encouragingradio.player.miniplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.hannesdorfmann.mosby.mvp.MvpFragment;
import com.quavaren.encouragingradio.MainRouter;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;
import com.quavaren.encouragingradio.firebase.analytics.FirebaseAnalyticsManager;
import com.quavaren.encouragingradio.streaming.StreamingPlayerServiceConnection;
import com.quavaren.volley.VolleyProvider;
import com.squareup.picasso.Picasso;

public class MiniPlayerFragment extends MvpFragment<MiniPlayerView,
        MiniPlayerPresenter> implements MiniPlayerView, View.OnClickListener {

    private ImageButton _playStopButton;
    private ImageView _albumArt;
    private ImageView _stationLogo;
    private TextView _songTitle;
    private TextView _songArtist;

    private StreamingPlayerServiceConnection _streamConnection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mini_player, container, false);

        View card = v.findViewById(R.id.card_mini_player);
        card.setOnClickListener(this);
        _playStopButton = v.findViewById(R.id.button_mini_player_play);
        _playStopButton.setOnClickListener(this);
        _albumArt = v.findViewById(R.id.image_mini_player_albumArt);
        _stationLogo = v.findViewById(R.id.image_mini_player_stationLogo);
        _songTitle = v.findViewById(R.id.text_mini_player_songTitle);
        _songArtist = v.findViewById(R.id.text_mini_player_songArtist);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created once the view exists and the presenter has been made. The lifecycle runs onStart
        // after this, so connect always finds it set.
        _streamConnection = new StreamingPlayerServiceConnection(getActivity(), presenter);
    }

    @Override
    public MiniPlayerPresenter createPresenter() {
        // Both casts require the Application class to provide these services, or presenter
        // creation fails.
        RecentlyPlayedService recentlyPlayedService = ((RecentlyPlayedService
                .RecentlyPlayedServiceProvider) getActivity().getApplication()).getRecentlyPlayedService();
        RequestQueue requestQueue = ((VolleyProvider) getActivity()
                .getApplication()).getRequestQueue();

        return new MiniPlayerPresenterImpl((MainRouter) getActivity(),
                recentlyPlayedService, requestQueue, new FirebaseAnalyticsManager(getContext()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop so the binding follows visibility.
        _streamConnection.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        _streamConnection.disconnect();
    }

    @Override
    public void onClick(View v) {
        // The card and the play button share this listener, and the view id decides which
        // presenter action runs.
        switch (v.getId()) {
            case R.id.button_mini_player_play:
                presenter.onPlayClicked();
                break;
            case R.id.card_mini_player:
                presenter.onMiniPlayerClicked();
                break;
        }
    }

    @Override
    public void setIsPlaying(boolean isPlaying) {
        // The play/stop state is carried by the button's selected flag rather than by changing its
        // image here.
        _playStopButton.setSelected(isPlaying);
    }

    @Override
    public void setStationLogo(int resource) {
        _stationLogo.setImageResource(resource);
    }

    @Override
    public void setSong(String title, String artist, String imageUrl) {
        _songTitle.setText(title);
        _songArtist.setText(artist);
        // The launcher icon shows as a placeholder while Picasso fetches the art.
        Picasso.with(getContext()).load(imageUrl)
                .placeholder(R.drawable.ic_launcher).into(_albumArt);
    }
}

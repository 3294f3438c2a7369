/*
 * Holds the three text views of a recently played row, looked up once when the holder is built so
 * the adapter can fill them directly on each bind.
 */
package com.quavaren.encouragingradio.player.recentlyplayed;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.encouragingradio.R;

class RecentlyPlayedItemHolder extends RecyclerView.ViewHolder {
    TextView _songTitle;
    TextView _songArtist;
    TextView _time;

    RecentlyPlayedItemHolder(@NonNull View itemView) {
        super(itemView);

        _songTitle = itemView.findViewById(R.id.text_recently_played_item_songTitle);
        _songArtist = itemView.findViewById(R.id.text_recently_played_item_songArtist);
        _time = itemView.findViewById(R.id.text_recently_played_item_time);
    }
}

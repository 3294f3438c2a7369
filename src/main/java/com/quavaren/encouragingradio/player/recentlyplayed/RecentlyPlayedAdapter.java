/*
 * Shows recently played entries in a RecyclerView. Each row is inflated from item_recently_played
 * and filled with the entry's title, artist and formatted start time. setData copies the supplied
 * entries into the adapter's own list and redraws every row.
 */
package com.quavaren.encouragingradio.player.recentlyplayed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.data.RecentlyPlayedFeed;
import com.quavaren.encouragingradio.util.Formatter;

import java.util.ArrayList;
import java.util.List;

class RecentlyPlayedAdapter extends RecyclerView.Adapter<RecentlyPlayedItemHolder> {
    private final LayoutInflater _layoutInflater;
    private List<RecentlyPlayedFeed.Entry> _items;

    RecentlyPlayedAdapter(Context context) {
        _layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecentlyPlayedItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View listItemView = _layoutInflater.inflate(R.layout.item_recently_played, parent, false);
        return new RecentlyPlayedItemHolder(listItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecentlyPlayedItemHolder holder, int position) {
        RecentlyPlayedFeed.Entry item = _items.get(position);
        holder._songTitle.setText(item.getTitle());
        holder._songArtist.setText(item.getArtist());
        // Formatter converts the entry's start time string, and the result fills the
        // recently_played_played_at template.
        holder._time.setText(holder.itemView.getContext().getString(R.string.recently_played_played_at,
                Formatter.fromStringToTime(item.getStartTime())));
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    void setData(List<RecentlyPlayedFeed.Entry> data) {
        // A null list on the first call leaves _items unset. On later calls, null simply empties
        // the existing list.
        if (_items == null) {
            if (data != null) {
                _items = new ArrayList<>(data);
            }
        } else {
            _items.clear();
            if (data != null) {
                _items.addAll(data);
            }
        }

        notifyDataSetChanged();
    }
}

/*
 * Binds a Playlist to RecyclerView rows. Each row holder wires its click and context-menu
 * listeners once, when it is created. Those listeners read the holder's adapter position only when
 * they fire, so a row rebound to another track reports the track it shows now. Binding reads the
 * track at the position and marks the row activated when it is the playlist's current track.
 * Swapping the playlist redraws every row.
 */
package com.mivorio.dev722938.app819171;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title and description. A tap hands the row's
 * index to the click listener; a long press builds the row's context menu through the creator.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_name);
            description = (TextView) view.findViewById(R.id.track_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int layoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ContextMenuCreator menuCreator, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The positions and the current index may all change, so every row is rebound.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null when there is no playlist or the index is outside it, rather than letting
        // getItem fail.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder is not reached while playlist is
        // null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(layoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not bind time. It may be
                // RecyclerView.NO_POSITION (-1) while the row is being removed, and it is passed
                // on as is.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, true or false, so a recycled row never keeps the highlight of the
        // track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}

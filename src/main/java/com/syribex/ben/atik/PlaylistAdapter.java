/*
 * Binds a Playlist to a RecyclerView with one title row per track and shows the current track in
 * bold. Taps and context-menu creation are forwarded by track index to two listeners. The playlist
 * is held by reference and read at bind time. After it changes, callers must use setPlaylist or a
 * notify call, or the rows and the bold marker are not redrawn.
 */
package com.syribex.ben.atik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title; the current track is shown in bold.
 * A tap selects the track, and a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistAdapterListener {
        void onTrackSelected(int index);
    }

    public interface PlaylistContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
        }

    }

    private final LayoutInflater inflater;
    private final PlaylistAdapterListener listener;
    private final PlaylistContextMenuListener contextMenuListener;
    /**
     * Package-visible and may be null; a null playlist shows no rows.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistAdapterListener listener,
            PlaylistContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, which also moves the bold marker to the new current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(R.layout.audio_list_row, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at bind time, so a row that has shifted
                // since still reports the right track; NO_POSITION, for a row being removed, is
                // ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onTrackSelected(position);
                }
            }

        });
        // the menu items go to the activity's onContextItemSelected
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, position);
                }
            }

        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called while getItemCount is above zero, which needs a non-null playlist; an index
        // the playlist rejects shows an empty title.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        holder.titleView.setTypeface(null,
                playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

}

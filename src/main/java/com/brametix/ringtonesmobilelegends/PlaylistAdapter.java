/*
 * Binds a Playlist's tracks to RecyclerView rows, inflating the given row layout and filling each
 * row's title and status views. Taps and long-press menus are passed to the two listeners with the
 * row's position at that moment. setPlaylist swaps the data and redraws every row.
 */
package com.brametix.ringtonesmobilelegends;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each row shows a track's title, and the current track's row
 * shows the player state.
 * A tap reports the row's position; a long press opens the row's context menu, which the
 * ContextMenuListener fills. The menu belongs to the activity's window, so the activity's
 * onContextItemSelected receives the chosen item.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** The playlist's item at the position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /** Shows another playlist (null shows no rows). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new playlists are not compared, so every row is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final RowHolder holder = new RowHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than at bind time, so a moved row
                // reports where it is now; during a layout change it can be
                // RecyclerView.NO_POSITION (-1), for which getItem returns null.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Makes the row long-clickable; a long press shows this context menu.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same position lookup as clicks; the listener adds the menu items.
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item shows an empty title instead of throwing.
        holder.title.setText(item != null ? item.title : "");
        StringBuilder status = new StringBuilder();
        // Binding only happens when getItemCount is above 0, which needs a non-null playlist, so
        // playlist is not null here.
        if (playlist.isCurrentIndex(position)) {
            // The player state's enum name, such as Stopped, is passed into the
            // playlist_row_current string.
            status.append(context.getString(R.string.playlist_row_current, playlist.playerState.name()));
        }
        holder.status.setText(status);
        // Holders are reused, so both the text and the visibility are set on every bind; GONE
        // removes the empty status line from the layout.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View view) {
            super(view);
            // Both ids must exist in the row layout, or the field stays null and binding throws.
            title = (TextView) view.findViewById(R.id.row_title);
            status = (TextView) view.findViewById(R.id.row_status);
        }
    }
}

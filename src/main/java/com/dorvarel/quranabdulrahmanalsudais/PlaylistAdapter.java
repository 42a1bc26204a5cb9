/*
 * Shows a Playlist in a RecyclerView: the row count and rows come from the playlist, and only the
 * row at its current index shows a state label, chosen from a string array by the playlist's
 * state. Row listeners are attached once per holder and look up the holder's position when they
 * fire, so recycled rows report the row they show now. setPlaylist swaps the playlist and redraws
 * every row. Changes made inside the same playlist, such as its state or index, show only after a
 * notify call.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each with its title and, on the current track, the player
 * state. A tapped row goes to the click listener, a long-pressed one builds its context menu
 * through the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /** Told the index of a tapped row. */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title_text);
            state = itemView.findViewById(R.id.status_text);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final String[] stateLabels;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        // Holds one label for each AudioService.State in the enum's order, because
        // onBindViewHolder indexes it by ordinal.
        this.stateLabels = context.getResources().getStringArray(R.array.playlist_item_states);
        this.playlist = playlist;
    }

    /** Shows the tracks of the given playlist (null for none). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at index, or null. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.podcast_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition() is -1 (RecyclerView.NO_POSITION) for a row that is being
                // removed, and that value is passed on unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position is read when the menu is built, the same way as for a click.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // playlist is non-null here because getItemCount() is 0 without one.
        boolean current = playlist.isCurrentTrack(position);
        holder.state.setText(current ? stateLabels[playlist.state.ordinal()] : "");
        // GONE rather than INVISIBLE, so rows that are not current take no space for the label.
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }
}

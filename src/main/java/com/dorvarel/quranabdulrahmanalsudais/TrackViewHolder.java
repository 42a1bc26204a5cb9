/*
 * Binds one row view of the podcast list. It keeps the row's title and status views for the
 * adapter to fill, and forwards a tap or long press to the screen's listeners with the row's
 * current adapter position.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * A row of the podcast list: the episode title and its download/play state. A tap and a long
 * press are handed to the screen with the row's position.
 */
public class TrackViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnCreateContextMenuListener {

    /** Told when a row is tapped. */
    public interface ItemClickListener {
        void onEpisodeSelected(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    final TextView titleText;
    final TextView statusText;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public TrackViewHolder(View row, ItemClickListener clickListener, ContextMenuListener menuListener) {
        super(row);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        // Both views are looked up once here, so the adapter can set their text on each bind
        // without searching the row again.
        titleText = row.findViewById(R.id.title_text);
        statusText = row.findViewById(R.id.status_text);
        // The holder itself handles clicks and context menus, so one pair of listeners serves
        // every row.
        row.setOnClickListener(this);
        row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition is read at tap time, not at bind time, so a row shifted by later
        // changes still reports its current place; it may be RecyclerView.NO_POSITION, which is
        // passed on as is.
        clickListener.onEpisodeSelected(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menuListener.populateContextMenu(menu, getAdapterPosition());
    }
}

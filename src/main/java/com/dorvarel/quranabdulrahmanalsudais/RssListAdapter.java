/*
 * Adapts a cursor of feed entries to RecyclerView rows. The owner gives it a cursor through
 * swapCursor. Each bind moves the cursor to the row's position, reads the entry id and lets the
 * provider's ItemBindingUtils fill the row. A layout listener on each row's thumbnail sets its
 * height from its width.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists feed entries from a cursor over RSSFeedProvider, one row each, bound by the provider's
 * ItemBindingUtils; a tapped row is handed to the click listener. Thumbnails keep the given
 * width:height ratio, e.g. "16:9".
 */
public class RssListAdapter extends RecyclerView.Adapter<RssListAdapter.ViewHolder> {
    /** Told which entry a tapped row stands for. */
    public interface OnEntryClickListener {
        void onEntryClick(long entryId);
    }

    /** Gives the binder for the rows. */
    public interface ItemBindingProvider {
        ItemBindingUtils getItemBindingUtils();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final LayoutInflater inflater;
    private final OnEntryClickListener clickListener;
    private final ItemBindingProvider bindingProvider;
    private final boolean showImages;
    /**
     * Height divided by width, e.g. "16:9" gives 9 / 16 = 0.5625.
     */
    private final float heightPerWidth;
    private Cursor cursor;

    public RssListAdapter(Context context, OnEntryClickListener clickListener, ItemBindingProvider bindingProvider,
            boolean showImages, String aspectRatio) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.bindingProvider = bindingProvider;
        this.showImages = showImages;
        // A value without a colon, or with a non-number on either side, throws here when the
        // adapter is built.
        String[] sides = aspectRatio.split(":");
        this.heightPerWidth = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    /** Shows the rows of the new cursor (null for none) and closes the old one. */
    public void swapCursor(Cursor newCursor) {
        // Swapping in the same cursor does not close it; any other old cursor is closed, so the
        // adapter owns the cursor it holds.
        if (cursor != null && cursor != newCursor) {
            cursor.close();
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(R.layout.rss_list_item, parent, false);
        // Runs after every layout of the thumbnail, so a new width, such as after a change in grid
        // columns, resizes it.
        row.findViewById(R.id.rss_item_thumb).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // e.g. a 320 px wide thumbnail at 16:9 gets round(320 × 0.5625) = 180 px.
                int height = Math.round((right - left) * heightPerWidth);
                // Only a changed height triggers another layout, so the listener does not loop.
                if (v.getLayoutParams().height != height) {
                    v.getLayoutParams().height = height;
                    // A layout request made during a layout pass may not take effect, so it is
                    // posted to run after this pass ends.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.requestLayout();
                        }
                    });
                }
            }
        });
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding relies on the cursor position, so the binder must read the row at once and not
        // keep the cursor.
        cursor.moveToPosition(position);
        // Read before binding and captured for the click, so a later move of the cursor does not
        // change which entry a tap opens.
        final long entryId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        bindingProvider.getItemBindingUtils().bindEntry(holder.itemView, cursor, showImages);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onEntryClick(entryId);
            }
        });
    }
}

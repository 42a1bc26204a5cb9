package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The podcast list's adapter: one row per episode of the playlist, with its title and its
 * download/play state from the cache service. The current track's row is shown in bold.
 */
public class ActivityDialogs extends RecyclerView.Adapter<TrackViewHolder> {

    /** Marks a screen that asks for runtime permissions (answers in onRequestPermissionsResult). */
    public interface PermissionListener {
    }

    /** Marks a screen that opens system settings for a result (answers in onActivityResult). */
    public interface SettingsListener {
    }

    private final Context context;
    private final TrackViewHolder.ItemClickListener clickListener;
    private final TrackViewHolder.ContextMenuListener menuListener;
    private Playlist playlist;
    private AudioCacheApi cacheService;

    public ActivityDialogs(Context context, TrackViewHolder.ItemClickListener clickListener,
                           TrackViewHolder.ContextMenuListener menuListener, Playlist playlist,
                           AudioCacheApi cacheService) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheService = cacheService;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null detaches the cache service; rows then show no state. */
    public void setCacheService(AudioCacheApi cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    /** The episode at a position, or null for an invalid position. */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.podcast_list_item, parent, false),
                                   clickListener, menuListener);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleText.setText(item.title);
        holder.titleText.setTypeface(null, playlist.getCurrentIndex() == position ? Typeface.BOLD : Typeface.NORMAL);
        CharSequence label = "";
        if (cacheService != null) {
            label = cacheService.getStatus(item.uri).getLabel(context);
            int resumeAt = cacheService.getPosition(item.uri);
            if (resumeAt > 0) {
                label = label + " " + TimeFormatter.formatMillis(resumeAt);
            }
        }
        holder.statusText.setText(label);
    }
}

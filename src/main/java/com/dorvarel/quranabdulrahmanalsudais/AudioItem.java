package com.dorvarel.quranabdulrahmanalsudais;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a podcast episode, a radio station's stream, a file or an asset.
 */
public class AudioItem implements Parcelable {

    /** The kind of an entry, from the track_types arrays ("file", "asset", "stream", "feed"). */
    public enum Type {
        FILE,
        ASSET,
        STREAM,
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A feed stands for the items it lists, so a playlist expands it into them. */
        public boolean isExpandable() {
            return this == FEED;
        }

        public static Type parse(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, Type.FILE);

    public String title;
    public String artist;
    public String album;
    public String date;
    public String description;
    public String uri;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Type type = Type.FILE;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /** A sentinel that matches no track. */
    public static AudioItem none() {
        return NONE;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean hasLink() {
        return isRemote();
    }

    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocal() {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    private boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(description);
        out.writeString(uri);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String date = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(title, in.readString(), description, Type.FILE);
            item.artist = artist;
            item.album = album;
            item.date = date;
            item.duration = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

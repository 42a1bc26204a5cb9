/*
 * Holds the tracks, the current index and the play modes that the player steps through with
 * advance() and previous(), and that screens display. PlaylistBuilder makes a playlist from a
 * screen's resource arrays and expands feed entries by reading RSS over HTTP. PlaylistIo saves a
 * playlist as JSON and reads it back. Both helpers keep volatile running and done flags, so
 * another thread can poll their progress or cancel them. The id is derived from the name unless
 * one is given, and isSamePlaylist compares ids only.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * An ordered list of audio items with a current index, a shuffle mode and a repeat mode. The
 * playback service and the screens share one instance, so the service keeps its index and state.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: listed by hand in the resources; AUTOMATIC: taken from its sources as they are. */
    public enum PlaylistType { MANUAL, AUTOMATIC }

    /** MANUAL: the user asked for the next track; TRACK_ENDED: the current one finished. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Created lazily by ensureInitialized and shared by every playlist for shuffling.
     */
    private static Random random;

    public final String id;
    public final String name;
    public String folder;
    /**
     * Volatile because the playback service changes it while list screens read it; PlaylistAdapter
     * shows it as the label of the current row.
     */
    public volatile AudioService.State state = AudioService.State.Stopped;
    public ShuffleMode playbackMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The screen that owns the playlist, and the tag part of its name (before the '/'). */
    public String ownerClassName;
    public String ownerTag;
    public String description;
    public String[] files;
    public String imageUrl;
    public List<AudioItem> tracks;
    /**
     * -1 means there is no current track. advance() from -1 starts at index 0 in sequence, or at
     * any index when shuffling.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> tracks) {
        // A null name becomes empty, so idOf and indexOf('/') below never receive null.
        this.name = name == null ? "" : name;
        this.id = id != null ? id : idOf(this.name);
        this.tracks = tracks;
        // For example, "surah/one" gives ownerTag "surah". A name that starts with '/' or has no
        // '/' is used whole.
        int slash = this.name.indexOf('/');
        ownerTag = slash > 0 ? this.name.substring(0, slash) : this.name;
    }

    /** The id comes from the name, so a playlist built again under that name is the same one. */
    static String idOf(String name) {
        // nameUUIDFromBytes hashes the bytes, so equal names always give equal ids and a rebuilt
        // playlist matches a saved one of the same name.
        return UUID.nameUUIDFromBytes(name.getBytes(UTF8)).toString();
    }

    /** Prepares the shared state that shuffling uses. */
    public static synchronized void ensureInitialized() {
        // Synchronized so that two threads calling at once still create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether an entry of the types array needs expanding (e.g. a feed) before it can be played. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // The loop stops at the shorter array, so a type with no matching file entry is never
        // checked; the files array is read only for its length.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared, so two builds under one name match even when their tracks
        // differ; isEqualTo also checks the tracks.
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)
            || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            AudioItem a = tracks.get(i);
            AudioItem b = ((Playlist) other).tracks.get(i);
            // String.valueOf lets two null titles compare as equal instead of throwing.
            if (!a.isSameItem(b) || !String.valueOf(a.title).equals(String.valueOf(b.title))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentTrack(int index) {
        // The -1 check keeps an unset current index from matching a caller's -1.
        return index != -1 && index == currentIndex;
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        // A null uri matches nothing and returns -1 at once.
        for (int i = 0; uri != null && i < tracks.size(); i++) {
            if (uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track under the repeat and shuffle modes. Returns false when there is
     * none: past the last track with repeat off, or an empty list.
     */
    public boolean advance(AdvanceReason reason) {
        int size = tracks.size();
        if (size == 0) {
            return false;
        }
        // Repeat-one holds the track only when it ended by itself; a manual advance still moves on
        // under the rules below.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
            && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffling never runs out and returns true whatever the repeat mode. A one-track list
        // skips this branch and uses the sequential steps.
        if (playbackMode == ShuffleMode.SHUFFLE && size > 1) {
            ensureInitialized();
            // With a current track, the draw leaves out one slot and the shift below skips the
            // current index, so the same track never plays twice in a row. For example, with size
            // 5 and current 2 the draw is 0..3: 0 and 1 stay, while 2 and 3 become 3 and 4.
            int next = random.nextInt(currentIndex < 0 ? size : size - 1);
            currentIndex = currentIndex >= 0 && next >= currentIndex ? next + 1 : next;
            return true;
        }
        // From -1 this moves to index 0.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        // Past the last track only repeat-all wraps to the start; otherwise the index stays on the
        // last track.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track; from the first one only with repeat all (to the last). */
    public void previous() {
        // At the first track, or with no current track, the index stays where it is unless
        // repeat-all sends it to the last track.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && tracks.size() > 0) {
            currentIndex = tracks.size() - 1;
        }
    }

    /**
     * Builds a playlist from a screen's four string arrays. Entries whose type expands (feeds)
     * are fetched over HTTP on the calling thread and replaced by their items.
     */
    public static class PlaylistBuilder {
        public String name;
        public PlaylistType type = PlaylistType.MANUAL;
        public ShuffleMode playbackMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String itemClassName;
        public String description;
        public String[] files;
        public String imageUrl;
        public List<AudioItem> tracks;
        private final String id;
        private final List<AudioItem> added = new ArrayList<>();
        /**
         * These flags are volatile so another thread can poll isPending and isRunning, or set
         * cancelled, while addTracks runs.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * Kept so that cancel() on another thread can disconnect the feed request this thread is
         * reading.
         */
        private volatile HttpURLConnection connection;

        /**
         * The id stays null, so the built playlist derives its id from name; the owner is the
         * class of the given context.
         */
        public PlaylistBuilder(Context context) {
            id = null;
            itemClassName = context.getClass().getName();
        }

        /**
         * itemClassName stays null here, so the built playlist has no owner class unless the field
         * is set.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            return addTracks(context.getResources().getStringArray(filesResId),
                context.getResources().getStringArray(titlesResId),
                context.getResources().getStringArray(descriptionsResId),
                context.getResources().getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // Runs on the calling thread. running covers the whole loop, and done is set
            // afterwards even when the loop throws, so isPending is true only before the first
            // call.
            running = true;
            this.files = files;
            try {
                // Checking cancelled for each entry stops the build between entries; readFeed
                // checks it between parser events as well.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // When the titles, descriptions or types array is shorter, the later entries
                    // get null for the missing values.
                    AudioItem.Type type = AudioItem.Type.parse(i < types.length ? types[i] : null);
                    if (type.isExpandable()) {
                        // Each feed entry is replaced in place by its items, which keeps the order
                        // of the array.
                        readFeed(files[i]);
                    } else {
                        added.add(new AudioItem(i < titles.length ? titles[i] : null, files[i],
                            i < descriptions.length ? descriptions[i] : null, type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // Any read or parse error ends the whole build: failed makes build() return null,
                // even for entries that were already added.
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        /** Null when the build was cancelled or a feed could not be read. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // Tracks set on the builder come first, then those from addTracks. Each call builds a
            // new list, but the AudioItem objects are the same ones.
            List<AudioItem> items = new ArrayList<>();
            if (tracks != null) {
                items.addAll(tracks);
            }
            items.addAll(added);
            Playlist playlist = new Playlist(id, name, items);
            playlist.playbackMode = playbackMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = itemClassName;
            playlist.description = description;
            // files keeps the array exactly as passed to addTracks, including feed URLs.
            playlist.files = files;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        public boolean isPending() {
            // True only before addTracks has started.
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
            // The field is read once, so readFeed's finally cannot clear it between the null check
            // and the call.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Adds each RSS item that has an audio enclosure. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = c;
            try (InputStream in = c.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName() returns the local name, so prefixed tags such as a
                // namespaced duration, or an image with an href, match the plain names below.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                AudioItem item = null;
                boolean inImage = false;
                // The loop also stops on cancel; the finally block disconnects either way.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                    && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        // An item ends here and is dropped when no audio enclosure set its uri.
                        if ("item".equals(tag)) {
                            if (item.uri != null) {
                                added.add(item);
                            }
                            item = null;
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    } else if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, null, null, AudioItem.Type.FILE);
                        } else if ("enclosure".equals(tag) && item != null) {
                            String mime = parser.getAttributeValue(null, "type");
                            // An enclosure with no type is taken as audio; other types leave the
                            // uri unset.
                            if (mime == null || mime.startsWith("audio/")) {
                                item.uri = parser.getAttributeValue(null, "url");
                            }
                        } else if ("image".equals(tag)) {
                            // Only a channel-level image counts. Inside an item, inImage stays
                            // false and the image's href and url are ignored.
                            inImage = item == null;
                            String href = parser.getAttributeValue(null, "href");
                            // The first channel image found wins, whether from an href or from its
                            // url child; later ones are ignored.
                            if (href != null && item == null && imageUrl == null) {
                                imageUrl = href;
                            }
                        } else if (item != null) {
                            // Any other tag inside an item goes to readItemField, which ignores
                            // tags it does not know.
                            readItemField(parser, item, tag);
                        } else if ("description".equals(tag) && description == null) {
                            // Only the first description outside items is kept, and only when the
                            // builder had none.
                            description = parser.nextText();
                        } else if ("url".equals(tag) && inImage && imageUrl == null) {
                            imageUrl = parser.nextText();
                        }
                    }
                }
            } finally {
                c.disconnect();
                // Cleared so that a later cancel() finds no request to disconnect.
                connection = null;
            }
        }

        private static void readItemField(XmlPullParser parser, AudioItem item, String tag)
            throws IOException, XmlPullParserException {
            if ("title".equals(tag)) {
                // nextText reads up to the element's end tag, so the loop resumes after it.
                item.title = parser.nextText();
            } else if ("description".equals(tag)) {
                item.description = parser.nextText();
            } else if ("pubDate".equals(tag)) {
                // The date is kept as trimmed text and is not parsed.
                item.date = parser.nextText().trim();
            } else if ("author".equals(tag)) {
                item.artist = parser.nextText();
            } else if ("duration".equals(tag)) {
                item.duration = parseDuration(parser.nextText());
            }
        }

        /** "h:mm:ss", "mm:ss" or plain seconds. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60. "1:02:03" gives (1*60+2)*60+3 =
                // 3723, "5:30" gives 330 and "90" gives 90.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any part that is not a number, including empty text, makes the whole duration 0.
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory. load() reads the
     * file and its modification time, read() makes the playlist of it.
     */
    public static class PlaylistIo {
        public enum CancelReason { CANCELLED }

        /**
         * Set from another thread to stop load(); any non-null value counts as cancelled.
         */
        public volatile CancelReason cancelReason;
        /**
         * The file's modification time as of the last load(), in milliseconds.
         */
        public long lastModified;
        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean failed;

        public PlaylistIo() {
            this(null);
        }

        /**
         * A null playlist is enough for load() and read(); only save() uses it.
         */
        public PlaylistIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            running = true;
            try {
                File file = context.getFileStreamPath(filename);
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                lastModified = file.lastModified();
                // The buffer is sized from the file length before reading, so the whole file is
                // held in memory. A file that shrinks during the read ends short and throws below.
                byte[] data = new byte[(int) file.length()];
                try (InputStream in = new FileInputStream(file)) {
                    int n = 0;
                    // Checking for cancel between reads stops the load early; json is then not
                    // replaced.
                    while (n < data.length && !isCancelled()) {
                        int r = in.read(data, n, data.length - n);
                        if (r < 0) {
                            throw new IOException("short read: " + filename);
                        }
                        n += r;
                    }
                }
                if (!isCancelled()) {
                    json = new JSONObject(new String(data, UTF8));
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } catch (IOException e) {
                // A missing file still reaches the caller, but it does not mark the instance as
                // failed, so hasFailed() stays false for a file that does not exist yet.
                failed = !(e instanceof FileNotFoundException);
                throw e;
            } finally {
                running = false;
                done = true;
            }
        }

        public Playlist read(Context context) throws IOException {
            // Needs a load() that finished without being cancelled.
            if (json == null) {
                throw new IOException("nothing loaded");
            }
            try {
                JSONArray items = json.getJSONArray("items");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("uri", null),
                        o.optString("description", null), AudioItem.Type.parse(o.optString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.date = o.optString("date", null);
                    item.duration = o.optInt("duration");
                    tracks.add(item);
                }
                // id, name, playbackMode and repeatMode are required. A missing key or an unknown
                // enum name becomes an IOException and marks the instance as failed.
                Playlist p = new Playlist(json.getString("id"), json.getString("name"), tracks);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.folder = json.optString("folder", null);
                p.playbackMode = ShuffleMode.valueOf(json.getString("playbackMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A missing index gives -1, meaning no current track; the stored index is not
                // checked against the number of tracks.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                JSONArray files = json.optJSONArray("files");
                if (files != null) {
                    p.files = new String[files.length()];
                    for (int i = 0; i < files.length(); i++) {
                        p.files[i] = files.getString(i);
                    }
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist, with its current index, as one JSON object under the app's private
         * files.
         */
        public void save(Context context, String filename) throws IOException {
            running = true;
            try {
                JSONObject o = new JSONObject();
                // org.json drops a key that is put with null, so null fields are left out and
                // read() later returns them as null.
                o.put("id", playlist.id).put("name", playlist.name)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("folder", playlist.folder)
                    .put("playbackMode", playlist.playbackMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.getCurrentIndex());
                if (playlist.files != null) {
                    o.put("files", new JSONArray(Arrays.asList(playlist.files)));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("date", item.date)
                        .put("duration", item.duration).put("type", item.type.name()));
                }
                o.put("items", items);
                // MODE_PRIVATE replaces any earlier file of that name. The file is opened only
                // after the whole JSON text is built, so a JSON error leaves the old file
                // untouched.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(UTF8));
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
                done = true;
            }
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }
    }
}

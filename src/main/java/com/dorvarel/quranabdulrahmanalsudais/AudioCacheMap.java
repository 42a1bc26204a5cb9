package com.dorvarel.quranabdulrahmanalsudais;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by audio URL, least recently used first. Past the capacity the least recently
 * used entries are dropped and their downloaded files deleted. Safe to use from any thread; the
 * listeners are called after the change, outside the lock.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final int FORMAT = 0x41434d31;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    volatile AudioCacheApi.StatusListener statusListener;
    volatile CacheListener cacheListener;

    /** Told about each file the map deleted when it dropped an entry. */
    public interface CacheListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    public AudioCacheMap(int capacity, CacheListener listener) {
        this.capacity = capacity;
        this.cacheListener = listener;
    }

    /** The directory that holds the downloaded files. */
    public String getDirectory() {
        return NetworkState.getStorageDirectory();
    }

    // Returns the entry for url, creating it (and dropping the oldest past capacity) if needed.
    private CacheItem entry(String url, List<CacheItem> evicted) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
            Iterator<CacheItem> it = items.values().iterator();
            while (items.size() > capacity && it.hasNext()) {
                evicted.add(it.next());
                it.remove();
            }
        }
        return item;
    }

    // Deletes the files of dropped entries and tells the listeners.
    private void report(List<CacheItem> evicted, String url, CacheItem.CacheStatus status) {
        for (CacheItem old : evicted) {
            String path = getFilePath(old);
            File file = new File(path);
            if (old.saved && path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                CacheListener listener = cacheListener;
                if (listener != null) {
                    listener.onDeleted(old.url, path, deleted);
                }
            }
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (status != null && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setStatus(String url, CacheItem.CacheStatus status) {
        setPositionAndStatus(url, -1, status);
    }

    /** Sets the position (unless negative) and the status; a change of either is reported. */
    public void setPositionAndStatus(String url, int position, CacheItem.CacheStatus status) {
        List<CacheItem> evicted = new ArrayList<>();
        CacheItem.CacheStatus changed = null;
        synchronized (this) {
            CacheItem item = entry(url, evicted);
            if (item.status != status || (position >= 0 && item.position != position)) {
                changed = status;
            }
            item.position = position >= 0 ? position : item.position;
            item.status = status;
        }
        report(evicted, url, changed);
    }

    /** Position changes alone are not reported, so playback does not broadcast every second. */
    public void setPosition(String url, int position) {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            entry(url, evicted).position = position;
        }
        report(evicted, url, null);
    }

    public void setDownloaded(String url, boolean downloaded) {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            entry(url, evicted).saved = downloaded;
        }
        report(evicted, url, null);
    }

    public void setFileName(String url, String fileName) {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            entry(url, evicted).fileName = fileName;
        }
        report(evicted, url, null);
    }

    public synchronized int getPosition(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.position : 0;
    }

    public synchronized CacheItem.CacheStatus getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** A copy of the entry, or an empty item for an unknown URL. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.saved;
    }

    public synchronized String getItemUrl(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.url : "";
    }

    /**
     * The path of the entry's file. A key that is no entry but a bare file name (as
     * CacheItem.fileName) gives that file in the directory; anything else gives "".
     */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        if (item != null) {
            return getFilePath(item);
        }
        return url != null && url.length() > 0 && url.indexOf('/') < 0 ? getDirectory() + "/" + url : "";
    }

    private String getFilePath(CacheItem item) {
        return item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
    }

    /**
     * A file name from the URL's last path segment that no other entry uses and no other file in
     * the directory has; "-1", "-2"... goes before the extension when needed.
     */
    public synchronized String createFileName(String url) {
        String name = url;
        int query = name.indexOf('?');
        name = query >= 0 ? name.substring(0, query) : name;
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.replace(".", "").length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        CacheItem own = items.get(url);
        String candidate = name;
        for (int i = 1; isTaken(candidate, own); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    private boolean isTaken(String fileName, CacheItem own) {
        if (own != null && fileName.equals(own.fileName)) {
            return false;
        }
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), fileName).exists();
    }

    /** Takes over the other map's entries; on the same URL the other map's entry wins. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(item.copy());
            }
        }
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : copies) {
                CacheItem target = entry(item.url, evicted);
                target.fileName = item.fileName;
                target.saved = item.saved;
                target.status = item.status;
                target.position = item.position;
            }
        }
        report(evicted, null, null);
    }

    /** Writes the entries, oldest first. */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FORMAT);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.fileName);
            out.writeBoolean(item.saved);
            out.writeUTF(item.status.name());
            out.writeInt(item.position);
        }
        out.flush();
    }

    /** Reads what writeTo wrote into a new map of the given capacity. */
    public static AudioCacheMap readFrom(InputStream stream, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FORMAT) {
            throw new IOException("Not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            item.url = in.readUTF();
            item.fileName = in.readUTF();
            item.saved = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.position = in.readInt();
            map.items.put(item.url, item);
        }
        return map;
    }
}

/*
 * Checks AudioCacheMap's rules through its public calls and listeners. setUp makes a map that
 * holds two entries and records deletions and status reports in events in call order. The
 * downloaded helper makes an entry that owns a real file in the map's directory, so the tests can
 * see files removed.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of the cache map: eviction with file deletion, merge, status reports, file names. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> events = new ArrayList<>();
    private AudioCacheMap map;

    @Before
    public void setUp() {
        NetworkState.init(RuntimeEnvironment.getApplication());
        // A capacity of 2 makes the third entry trigger eviction; the delete listener logs the url
        // and whether the file was removed.
        map = new AudioCacheMap(2, (url, path, deleted) -> events.add("deleted " + url + " " + deleted));
        map.statusListener = (url, status) -> events.add(url + " " + status);
        // The directory must exist before downloaded creates files in it.
        new File(map.getDirectory()).mkdirs();
    }

    private File downloaded(String url) throws Exception {
        // A name must be set before getFilePath can point at a file.
        map.setFileName(url, map.createFileName(url));
        File file = new File(map.getFilePath(url));
        assertTrue(file.createNewFile());
        map.setDownloaded(url, true);
        return file;
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedEntryGoesWithItsFile() throws Exception {
        File a = downloaded("http://host/a.mp3");
        File b = downloaded("http://host/b.mp3");
        // Reading a's status counts as a use, so b becomes the least recently used entry.
        map.getStatus("http://host/a.mp3");
        // The third entry goes past the capacity of 2, so b is evicted and its file deleted, while
        // a and its file stay.
        map.setStatus("http://host/c.mp3", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.hasItem("http://host/b.mp3"));
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertTrue(map.hasItem("http://host/a.mp3"));
        // The deletion is logged before the status report for c, and setting the file name or the
        // downloaded flag adds no event.
        assertEquals("[deleted http://host/b.mp3 true, http://host/c.mp3 QUEUED]", events.toString());
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesOverItsOwn() {
        map.setPositionAndStatus("x", 1, CacheItem.CacheStatus.PLAYING);
        // A null delete listener is accepted for a map that never evicts.
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setPositionAndStatus("x", 5, CacheItem.CacheStatus.PAUSED);
        other.setStatus("y", CacheItem.CacheStatus.STOPPED);
        map.merge(other);
        // x shows the other map's status and position, and y, which only the other map has, is
        // added.
        assertEquals(CacheItem.CacheStatus.PAUSED, map.getStatus("x"));
        assertEquals(5, map.getPosition("x"));
        assertEquals(CacheItem.CacheStatus.STOPPED, map.getStatus("y"));
    }

    @Test
    public void onlyChangesAreReportedAndPositionAloneIsNot() {
        // Of these five calls only two report, and the repeated setStatus and the bare setPosition
        // are not among them.
        map.setStatus("x", CacheItem.CacheStatus.QUEUED);
        map.setStatus("x", CacheItem.CacheStatus.QUEUED);
        map.setPosition("x", 7);
        map.setPositionAndStatus("x", 7, CacheItem.CacheStatus.QUEUED);
        map.setPositionAndStatus("x", 9, CacheItem.CacheStatus.QUEUED);
        assertEquals("[x QUEUED, x QUEUED]", events.toString());
        assertEquals(9, map.getPosition("x"));
        // An unknown url gives NONE, not null.
        assertEquals(CacheItem.CacheStatus.NONE, map.getStatus("unknown"));
    }

    @Test
    public void fileNamesAreUniqueAndABareNameResolvesInTheDirectory() throws Exception {
        // The query is dropped and the last path segment becomes the file name, so this entry owns
        // audio.mp3.
        downloaded("http://one/feed/audio.mp3?id=1");
        String second = map.createFileName("http://two/audio.mp3");
        // A name already taken gets "-1" before the extension.
        assertEquals("audio-1.mp3", second);
        assertEquals(map.getDirectory() + "/audio.mp3", map.getFilePath("audio.mp3"));
        // A url with no name set has no path, so the result is empty.
        assertEquals("", map.getFilePath("http://two/audio.mp3"));
    }
}

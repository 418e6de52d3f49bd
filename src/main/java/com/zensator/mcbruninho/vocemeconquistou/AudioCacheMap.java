package com.zensator.mcbruninho.vocemeconquistou;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache of one cache file: track address to item, at most capacity items. When it is full
 * the least recently used item goes, and its downloaded file is deleted. Every change is told to
 * statusCallback, which is how the service knows the map must be saved.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With capacity 0, every put is followed by removal of the eldest entry, so this map never
     * keeps an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder of the downloaded files; AudioCacheService sets it when it is created. */
    static String directory = "";

    CacheConnectionState.StatusCallback statusCallback;
    CacheDeleteCallback deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order: get and put move a key to the end, so the eldest entry is the least
        // recently used. containsKey and iteration do not move it.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put and removes at most one entry: with capacity 2, putting
                // a third key removes the first.
                if (size() <= capacity) {
                    return false;
                }
                // Only a downloaded item's file is deleted; the entry goes either way, even when
                // the delete fails.
                if (eldest.getValue().cached) {
                    String path = directory + "/" + eldest.getValue().fileName;
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /** Reads a map that write saved to the app's private file of that name. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // A file with more lines than the default capacity keeps only its last lines. Earlier
        // items that are already marked downloaded have their files deleted as they are evicted,
        // and no delete callback is set.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Limit -1 keeps empty fields, so "k\tDOWNLOADED\ttrue\t\t0" gives 5 fields with
                // fileName "". Without it, trailing empty fields would be dropped.
                String[] fields = line.split("\t", -1);
                CacheItem item = cacheMap.itemFor(fields[0]);
                // An unknown state name, a line with fewer than 5 fields or a bad number throws
                // here. parseBoolean never throws and reads anything but "true" (in any case) as
                // false.
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.cached = Boolean.parseBoolean(fields[2]);
                item.fileName = fields[3];
                item.progress = Integer.parseInt(fields[4]);
            }
        } catch (RuntimeException e) {
            // This turns a malformed file into an IOException, so callers see it as a failed read.
            // The map read so far is dropped.
            throw new IOException(e);
        }
        return cacheMap;
    }

    /** Writes the map to the app's private file: a line per item, its fields split by tabs. */
    synchronized void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file. Keys and file names must hold no tab or newline, or the
        // lines will not read back.
        try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.state + "\t" + item.cached + "\t" + item.fileName
                        + "\t" + item.progress + "\n");
            }
        }
    }

    /** Takes in the other map's items; where both hold a key, the other's item wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // putAll goes through put, so the other map's items become the most recent here. Each
            // one can evict this map's oldest entry and delete that entry's file.
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The key's item, or the empty item for a key the map does not hold. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key is not added, but get on a held key counts as an access and moves it to
        // most recent.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * This puts the new item in the map, so a new key can evict the eldest entry. Callers hold the
     * lock, except read, whose map is not yet shared.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusCallback != null) {
            // Only the state is passed, even when the change was to the downloaded flag, the name
            // or the progress.
            statusCallback.onStatusChanged(key, item.state);
        }
    }

    /**
     * This takes no lock of its own; it goes through the synchronized getItem.
     */
    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Sets the key's state; a new key gets an item. So do the other setters. */
    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = itemFor(key);
        item.state = status;
        changed(key, item);
    }

    public boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = itemFor(key);
        item.cached = downloaded;
        changed(key, item);
    }

    public String getName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setName(String key, String name) {
        CacheItem item = itemFor(key);
        item.fileName = name;
        changed(key, item);
    }

    /** Keeps the key's saved playback position. */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = itemFor(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        // The progress change is reported by the setStatus call that follows, once for both
        // changes. The lock is re-entrant.
        itemFor(key).progress = progress;
        setStatus(key, status);
    }

    /** A new file name for the key's download: a random part, then the address's last segment. */
    public String generateName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        // A key ending in "/a%20b.mp3" has the decoded segment "a b.mp3", giving "<uuid>_a_b.mp3".
        // With no path segment, the name is the UUID alone.
        return UUID.randomUUID() + (segment != null ? "_" + segment.replaceAll("[^\\w.-]", "_") : "");
    }

    /** The full path of the key's file, or "" for a key that has none. */
    public String getFilePath(String key) {
        String name = getName(key);
        return name.length() > 0 ? directory + "/" + name : "";
    }

    public String getDirectory() {
        return directory;
    }
}

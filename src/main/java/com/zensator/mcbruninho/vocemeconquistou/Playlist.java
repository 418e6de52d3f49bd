package com.zensator.mcbruninho.vocemeconquistou;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, its current track and its shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason {
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    /** The key of the playlist, such as "Audio352284/playlist_1". */
    public String id;
    public String name;
    /** The folder in the assets that holds the playlist's asset tracks. */
    public String folder;
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex does not check the value, and getCurrentItem
     * returns null for any index outside the list.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    /**
     * Whether the screen's list holds an entry that is expanded into tracks, so that it is built
     * by its playlist manager rather than straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);

        // Only as many entries are checked as the shorter array holds.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (typeOf(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }

        return false;
    }

    private static AudioItem.Type typeOf(String name) {
        // Trimming and upper-casing let " playlist " match PLAYLIST. Locale.US keeps "i" from
        // upper-casing to a dotted letter in a Turkish locale. A name not in AudioItem.Type throws
        // IllegalArgumentException.
        return AudioItem.Type.valueOf(name.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current index, or -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    /** The address of the track at the index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks are matched by AudioItem.areSame, not equals. The first match wins.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with an equal address wins. The result is -1 when none matches.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist is the same list, by its key. */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null key matches no playlist, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether both hold the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the other is the same list with the same tracks in the same order. */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other);
    }

    /** Moves to the previous track, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From the first track, or from none (-1), this wraps to the last. With 5 tracks,
            // index 0 becomes 4.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves to the next track. A track that ended is repeated in ONE_TRACK mode; after the last
     * one the list starts over when asked to or in ALL_TRACKS mode, and otherwise has no current
     * track.
     */
    public void next(AdvanceReason reason) {
        // ONE_TRACK repeats only a track that ended. A manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            // Past the last track, MANUAL always wraps to 0. TRACK_ENDED wraps only in ALL_TRACKS
            // mode and otherwise sets -1. On an empty list a MANUAL next sets 0, which getItem
            // still treats as no track.
            currentIndex = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The current track is found again by equals. With duplicates, the first equal one
            // becomes current.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Builds a playlist: on a screen from its resource arrays, or in a playlist manager from the
     * arrays' contents, fetching and expanding the entries that name a remote playlist file.
     */
    public static class PlaylistExpander {
        public String key;
        public String name;
        public String folder;
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Each entry is {file, title, description, type}, read by those positions in build.
         */
        private final List<String[]> entries = new ArrayList<>();
        /**
         * volatile, so that cancel and the state checks can be called from another thread than
         * build.
         */
        private volatile boolean running;
        private volatile boolean cancelled;
        private HttpURLConnection connection;

        /**
         * The context is not kept. key and name stay null until set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesArrayRes, int titlesArrayRes,
                                              int descriptionsArrayRes, int typesArrayRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
                    res.getStringArray(descriptionsArrayRes), res.getStringArray(typesArrayRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // titles, descriptions and types must each be at least as long as files, or this
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /** Whether tracks wait to be built. */
        public boolean isPending() {
            // False while build runs. It is also false after build, because build clears the
            // entries.
            return !running && !entries.isEmpty();
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops the build; a remote playlist being fetched is dropped at once. */
        public void cancel() {
            cancelled = true;
            // The field is read once into a local because expand sets it to null when done.
            // Disconnecting makes a fetch in progress fail, so build returns null.
            HttpURLConnection fetching = connection;
            if (fetching != null) {
                fetching.disconnect();
            }
        }

        /** The playlist, or null when it was cancelled or a remote playlist could not be read. */
        public Playlist build() {
            running = true;
            List<AudioItem> items = new ArrayList<>();

            try {
                for (String[] entry : entries) {
                    // An unknown type name throws IllegalArgumentException, which build does not
                    // catch.
                    AudioItem.Type type = typeOf(entry[3]);

                    if (type == AudioItem.Type.PLAYLIST) {
                        expand(entry[0], entry[2], items);
                    } else {
                        items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                    // The cancel is checked after each entry, so a cancel during plain entries
                    // ends the build at the next one.
                    if (cancelled) {
                        return null;
                    }
                }
            } catch (IOException e) {
                // One remote playlist that cannot be read fails the whole build.
                return null;
            } finally {
                running = false;
                // The entries are cleared even after a cancel or failure, so calling build again
                // gives an empty playlist.
                entries.clear();
            }

            Playlist playlist = new Playlist(key, items);
            playlist.name = name;
            // Without a folder, the key is used, such as "Audio352284/playlist_1".
            playlist.folder = folder != null ? folder : key;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // No track is current yet, so this only reorders.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Adds the entries of a remote M3U playlist: a track whose #EXTINF length is -1 is a live
         * stream, any other a remote file; #EXTINF gives its title.
         */
        private void expand(String address, String description, List<AudioItem> items) throws IOException {
            // Kept in the field so that cancel can disconnect it.
            connection = (HttpURLConnection) new URL(address).openConnection();

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String title = null;
                AudioItem.Type type = AudioItem.Type.REMOTE;

                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();

                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:" is 8 characters long, and the length runs from there to the
                        // first comma. "#EXTINF:-1,Radio" gives a STREAM titled "Radio", and
                        // "#EXTINF:215,Song" gives a REMOTE titled "Song".
                        type = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1")
                                ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE;
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Relative lines are resolved against the playlist's address: "b.mp3" in
                        // ".../list/p.m3u" becomes ".../list/b.mp3". A line that is no valid
                        // address throws MalformedURLException, which fails the build.
                        items.add(new AudioItem(new URL(new URL(address), line).toString(), title, description, type));
                        // A title and type apply only to the next address line.
                        title = null;
                        type = AudioItem.Type.REMOTE;
                    }
                }
            } finally {
                connection.disconnect();
                // Cleared so that a later cancel does not disconnect a finished fetch.
                connection = null;
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder.
     */
    public static class PlaylistLoader {
        public enum CancelReason { CANCELLED }

        /** When the file was saved, in milliseconds. */
        public long timestamp;
        public volatile CancelReason cancelReason;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        /** Whether the last load could not read the file. */
        public boolean hasFailed() {
            return failed;
        }

        /**
         * Reads the file and its save time.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            // failed is cleared only after both the JSON and its timestamp are read, so any
            // exception leaves it true.
            failed = true;

            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];

                // A cancel stops the reading, and the partial text is still parsed.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    data.write(buffer, 0, n);
                }
                json = new JSONObject(data.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                failed = false;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                loading = false;
            }
        }

        /** The playlist that the last load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // Needs a load that got this far. Before any load, json is null.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();

                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // org.json's put drops a key whose value is null, so a null field is saved as
                    // absent and optString reads it back as null.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }

                Playlist loaded = new Playlist(json.getString("id"), items);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The saved index is taken as it is and not checked against the number of tracks.
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, with the time now as its save time. */
        public void save(Context context, String filename) throws IOException {
            saving = true;

            // MODE_PRIVATE replaces any existing file of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();

                // Only for a loader made with a playlist. With PlaylistLoader(), playlist is null
                // and this throws.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }

                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("timestamp", timestamp).put("items", tracks);
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }
    }
}

package com.zensator.mcbruninho.vocemeconquistou;

/** What the cache knows of one track: its state, whether its file is downloaded, and its name. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A single shared instance. Changing its fields changes what every caller of empty() gets.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** Whether the file is downloaded into the cache folder. */
    public boolean cached;
    /** The name of the file in the cache folder, or "". */
    public String fileName = "";
    /** The saved playback position, in milliseconds. */
    public int progress;

    /** The item of a track that the cache does not hold. */
    public static CacheItem empty() {
        // Always the same instance, so it can be compared by identity.
        return EMPTY;
    }
}

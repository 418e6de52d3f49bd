package com.zensator.mcbruninho.vocemeconquistou;

/** A live stream's listener figures, as its Shoutcast server's status page gives them. */
public class ListenerStats {
    /**
     * empty() returns this one instance, with an empty title and all figures at zero. Callers
     * compare against it by identity.
     */
    private static final ListenerStats EMPTY = new ListenerStats("");

    public int currentListeners;
    /** Whether the stream is on the air: 0 when it is not. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;

    private final String description;

    /**
     * Package-private, so outside the package the only instance is empty().
     */
    ListenerStats(String description) {
        this.description = description;
    }

    /** The stats that stand for a stream with no figures; compared by identity. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The title of the song on the air, or "" when there is none. */
    public String getDescription() {
        return description;
    }
}

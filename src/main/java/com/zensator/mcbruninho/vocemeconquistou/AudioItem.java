package com.zensator.mcbruninho.vocemeconquistou;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file that can be downloaded, or a live
 * stream.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry a playlist's types array names, in lower case. */
    public enum Type {
        ASSET, REMOTE, STREAM,
        /** A remote playlist file whose entries replace it when the playlist is expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * The null uri means areSame is false for this item, even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** The asset's path under the playlist's folder, or the remote address. */
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track; it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both are tracks with the same address. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Only the uri is compared; a null uri on either side is never the same.
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Whether the track is reached over the network, so that its address can be shared. */
    public boolean isRemote() {
        // The prefix check is case-sensitive and ignores type, so a STREAM or PLAYLIST with such
        // an address also counts.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Whether the track is a remote file that the cache can download. */
    public boolean isDownloadable() {
        // Only REMOTE items download; STREAM and PLAYLIST items never do, even with an http
        // address.
        return type == Type.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR. type must be non-null, since its
        // name is written.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings are read as uri, title,
            // description, matching the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

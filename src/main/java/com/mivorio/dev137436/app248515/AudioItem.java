/*
 * Immutable track description built through a mutable Builder: the constructor turns a null uri,
 * title or description into "" and a null type into FILE, while artist, album and year may stay
 * null. equals compares every field exactly, while areSame matches only the type and a normalized,
 * case-blind uri, which is how the player tells whether a requested track is already current.
 * Parceling writes and reads the fields in one fixed order.
 */
package com.mivorio.dev137436.app248515;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist's folder, a file or a remote stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, as named in the track types array. */
    public enum Type {
        /** A file in the playlist's asset folder. */
        ASSET,
        /** A local path or a remote file URL. */
        FILE,
        /** A live stream URL. */
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Built from an empty Builder: a FILE item whose uri, title and description are "".
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(Builder b) {
        uri = b.uri != null ? b.uri : "";
        title = b.title != null ? b.title : "";
        description = b.description != null ? b.description : "";
        type = b.type != null ? b.type : Type.FILE;
        artist = b.artist;
        album = b.album;
        year = b.year;
    }

    /** @return the shared item that stands for no track */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true when both are null or both name the same track: same type and the same
     * normalized uri, ignoring case
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // True when both are null, false when only one is.
            return a == b;
        }
        return a.type == b.type && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * @return the uri without surrounding blanks, a file: scheme or a trailing slash; "" for null
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        if (s.regionMatches(true, 0, "file://", 0, 7)) {
            s = s.substring(7);
        }
        // A loop, so every trailing slash goes; "/" alone becomes "".
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** @return true when the track is a file of the playlist's asset folder */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    private boolean isRemote() {
        String s = uri.toLowerCase();
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /** @return true when the track can be downloaded into the audio cache (a remote file) */
    public boolean isCacheable() {
        // A STREAM at an http URL is remote but never cacheable; an ASSET or local FILE is not
        // remote.
        return !type.isStream() && isRemote();
    }

    /** @return true when the uri means something to others (a web address) */
    public boolean hasShareableUri() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // artist, album and year go through EqualsHelper because only they can be null.
        return type == other.type && uri.equals(other.uri) && title.equals(other.title)
                && description.equals(other.description) && EqualsHelper.areEqual(artist, other.artist)
                && EqualsHelper.areEqual(album, other.album) && EqualsHelper.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal items always hash alike.
        return (type.hashCode() * 31 + uri.hashCode()) * 31 + title.hashCode();
    }

    @Override
    public String toString() {
        return title + " <" + uri + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Type goes by name and comes back through Type.valueOf; null artist, album or year stay
        // null.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Read through the Builder, so build() applies the same defaults again.
            Builder b = new Builder();
            b.uri = in.readString();
            b.title = in.readString();
            b.description = in.readString();
            b.type = Type.valueOf(in.readString());
            b.artist = in.readString();
            b.album = in.readString();
            b.year = in.readString();
            return b.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** Collects the fields of an item; build() makes it. */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;
        public String artist;
        public String album;
        public String year;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}

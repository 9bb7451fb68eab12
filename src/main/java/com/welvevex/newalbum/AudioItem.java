/*
 * Holds one playlist track and carries it between components as a Parcelable; writeToParcel and
 * the Parcel constructor must keep the same field order. sameTrack decides whether two items are
 * the same sound by their normalized uris, while equals compares every field.
 */
package com.welvevex.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri of an asset track is its file name under the playlist folder;
 * URL tracks and live streams carry their full URL.
 */
public class AudioItem implements Parcelable {

    /** The values of the track types resource array. */
    public enum TrackType {
        ASSET,
        URL,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a TrackType;
        // writeToParcel writes trackType.name(), which needs a non-null trackType.
        trackType = TrackType.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    static AudioItem emptyItem() {
        // The text fields are empty strings, while album, artist and year stay null.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** A uri without surrounding blanks or a trailing slash; never null. */
    static String normalizeUri(String uri) {
        if (uri == null) return "";
        String result = uri.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    /** Two items play the same track when their normalized uris match, ignoring case. */
    static boolean sameTrack(AudioItem a, AudioItem b) {
        if (a == b) return true;
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Only a URL track is a file that can be downloaded. */
    public boolean isDownloadable() {
        return trackType == TrackType.URL;
    }

    /** An asset's uri means nothing outside the app, so only URL tracks and streams share theirs. */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // equals requires equal uris, so equal items always hash alike; items that differ only in
        // other fields share a hash.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }
}

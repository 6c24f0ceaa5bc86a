/*
 * Holds one playlist track's uri, type and display text, and carries it between components as a
 * Parcelable. Identity rests only on type and uri: areSame and isSameAs ignore the texts. The
 * small is… and should… checks turn the TrackType into what may be done with the track.
 */
package com.lantavel.katyperry;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its uri is an asset's path (under the playlist's folder, if it has
 * one) or a web address.
 */
public class AudioItem implements Parcelable {

    /** What a track's uri names. The screens' _track_types arrays hold these names. */
    public enum TrackType {
        /** An audio file shipped in the app's assets. */
        ASSET,
        /** An audio file on the web, which can be downloaded. */
        URL,
        /** A live stream on the web, which has no end and can't be downloaded. */
        LIVE_STREAM,
        /** An M3U list on the web; expanding a playlist replaces it with the tracks it lists. */
        PLAYLIST_URL;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A single shared instance with public fields, so a change to it shows in every empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track: its empty uri is no playlist track's. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether a and b are the same track; two nulls are. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object; a null a with a non-null b gives false.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Whether other plays the same thing as this, which its uri and type decide. */
    public boolean isSameAs(AudioItem other) {
        // Title, album and the other texts don't count, and TextUtils.equals lets two null uris
        // match.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        // Only URL tracks; a live stream or an M3U address is not downloadable.
        return type == TrackType.URL;
    }

    /** Whether the uri is a web address that means something to the one it is shared with. */
    public boolean shouldShareUrl() {
        return type == TrackType.URL || type == TrackType.LIVE_STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields go out in this order and createFromParcel reads them back in the same order, so
        // adding a field means changing both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type travels as its enum name.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so they read uri, title and description
            // as written; the type is read last because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not in TrackType.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

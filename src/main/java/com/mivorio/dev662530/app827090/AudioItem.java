/*
 * Describes one playable track without change after construction; items are made through the
 * mutable Builder and passed between components as a Parcelable. The type decides how the player
 * reads the item, and the is* predicates group the types into remote, local, downloadable and
 * stream-only. equals compares every field while hashCode uses only uri, which stays consistent
 * because equal items share a uri. isSameItem is the looser, uri-only test the player uses to
 * recognise the current track.
 */
package com.mivorio.dev662530.app827090;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is the track's key everywhere (the cache calls it the file); a
 * downloaded track plays from its cached file, an asset from the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The Podcast33104_track_types array holds these names.
     */
    public enum Type {
        /** A file on a server: streamed, or downloaded into the cache first. */
        REMOTE_FILE,
        /** A live stream: it can only be streamed. */
        LIVE_STREAM,
        /** A podcast feed: the playlist manager expands it into its episodes. */
        PODCAST_FEED,
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Fields to set before build().
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String date;
        public int duration;
        /**
         * A builder given only a uri therefore makes a downloadable remote file, as
         * AudioService.playUrl does.
         */
        public Type type = Type.REMOTE_FILE;

        public AudioItem build() {
            return new AudioItem(uri, title, description, artist, album, date, duration, type);
        }
    }

    /**
     * Every field is null or zero except type, which takes the builder's default REMOTE_FILE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    /** Publication date as the feed writes it (RFC 822). */
    public final String date;
    /** Length in seconds, 0 when unknown. */
    public final int duration;
    public final Type type;

    /**
     * Package-private, so other code makes items through Builder or the Parcel creator.
     */
    AudioItem(String a_uri, String a_title, String a_description, String a_artist, String a_album,
              String a_date, int a_duration, Type a_type) {
        uri = a_uri;
        title = a_title;
        description = a_description;
        artist = a_artist;
        album = a_album;
        date = a_date;
        duration = a_duration;
        type = a_type;
    }

    /**
     * The shared item that stands for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // PODCAST_FEED counts as remote along with files and live streams; isRemote and isLocal
        // between them cover every type, e.g. ASSET is local and LIVE_STREAM is remote.
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM || type == Type.PODCAST_FEED;
    }

    public boolean isLocal() {
        return isAsset() || isLocalFile();
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True when the track plays without a network.
     */
    public boolean isOffline() {
        return isLocal();
    }

    /**
     * Only LIVE_STREAM is stream-only; a REMOTE_FILE may also be downloaded.
     */
    public boolean isStreamOnly() {
        return type.isLiveStream();
    }

    /**
     * Only remote files can go into the download cache.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * Same track: the same uri. Null is never the same.
     */
    public boolean isSameItem(AudioItem a_other) {
        // TextUtils.equals treats two null uris as equal, so two items without a uri count as the
        // same item.
        return a_other != null && TextUtils.equals(uri, a_other.uri);
    }

    @Override
    public boolean equals(Object a_other) {
        if (this == a_other) {
            return true;
        }
        if (!(a_other instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) a_other;
        return TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description)
                && TextUtils.equals(artist, other.artist)
                && TextUtils.equals(album, other.album)
                && TextUtils.equals(date, other.date)
                && duration == other.duration
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Items that differ only in title or another field share a hash but are still not equal.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel a_dest, int a_flags) {
        a_dest.writeString(uri);
        a_dest.writeString(title);
        a_dest.writeString(description);
        a_dest.writeString(artist);
        a_dest.writeString(album);
        a_dest.writeString(date);
        a_dest.writeInt(duration);
        // A null type is written as a null string, so createFromParcel can restore it as null.
        a_dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel a_source) {
            // The reads must follow writeToParcel's order exactly; a change of order on either
            // side shifts every field after it.
            String uri = a_source.readString();
            String title = a_source.readString();
            String description = a_source.readString();
            String artist = a_source.readString();
            String album = a_source.readString();
            String date = a_source.readString();
            int duration = a_source.readInt();
            String type = a_source.readString();
            return new AudioItem(uri, title, description, artist, album, date, duration,
                    type != null ? Type.valueOf(type) : null);
        }

        @Override
        public AudioItem[] newArray(int a_size) {
            return new AudioItem[a_size];
        }
    };
}

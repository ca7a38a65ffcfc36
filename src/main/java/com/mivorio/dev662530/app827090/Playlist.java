/*
 * Holds one list of AudioItems and a cursor, currentIndex, that next and previous move according
 * to playbackOrder and repeatMode; a Builder splits its source string into the playlist's id,
 * screen hint and name. The playlist manager writes the public fields to JSON and rebuilds them
 * through the Builder, while the adapter and the player read tracks by index. Every accessor goes
 * through size() and isValidIndex, so a null item list behaves as an empty one and an out-of-range
 * index gives null rather than an exception.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Random;

/**
 * The tracks a screen hands to the player, with the cursor the player moves along them by the
 * playback order and repeat mode.
 */
public class Playlist {

    public enum PlaybackOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the cursor moves: a user's request, or the end of the current track.
     */
    public enum MoveReason {
        MANUAL,
        TRACK_ENDED
    }

    public enum SortMode {
        MANUAL
    }

    /**
     * Collects a playlist. source is "ScreenClassName/playlist name".
     */
    public static class Builder {
        public enum State {
            LOADING,
            LOADED,
            CANCELLED
        }

        public String source;
        public State state;
        public List<AudioItem> items;
        public long timestamp;
        public SortMode sortMode;
        public PlaybackOrder playbackOrder;
        public RepeatMode repeatMode;
        public String activityClass;

        public Builder(Context a_context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // A null source is treated as empty. For "Main/Favorites" slash is 4, so classNameHint
            // becomes "Main" and name "Favorites"; with no slash, slash is -1 and both take the
            // whole source, since substring(0) is the full string.
            String source = this.source != null ? this.source : "";
            int slash = source.indexOf('/');
            playlist.id = source;
            playlist.sourceUri = source;
            playlist.classNameHint = slash >= 0 ? source.substring(0, slash) : source;
            playlist.name = source.substring(slash + 1);
            // The list is shared, not copied, so later changes to the builder's list show in the
            // playlist.
            playlist.items = items;
            playlist.createdAt = timestamp;
            playlist.sortMode = sortMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.activityClass = activityClass;
            return playlist;
        }
    }

    /**
     * One generator shared by all playlists for their SHUFFLE picks.
     */
    private static final Random random = new Random();

    public String name;
    /** The builder's source; playlists with the same id are the same playlist. */
    public String id;
    public SortMode sortMode;
    /** Assets folder of the ASSET tracks; null or empty for the assets root. */
    public String folder;
    public PlaybackOrder playbackOrder;
    public long createdAt;
    public RepeatMode repeatMode;
    /** The activity that shows a track of this playlist. */
    public String activityClass;
    /** The screen that made the playlist: the first segment of the builder's source. */
    public String classNameHint;
    public List<AudioItem> items;
    public String sourceUri;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * -1 means no track is chosen yet, so the first next() moves to 0; setCurrentIndex does not
     * check the range, and getCurrentItem returns null for any index outside it.
     */
    private int currentIndex = -1;

    /**
     * True when the Podcast33104_track_types array holds a podcast feed, which the playlist
     * manager expands into its episodes.
     */
    public static boolean isExpandable(Context a_context) {
        // Each entry is compared with the enum constant's name, so entries must be written exactly
        // as the constant names.
        for (String type : a_context.getResources().getStringArray(R.array.Podcast33104_track_types)) {
            if (AudioItem.Type.PODCAST_FEED.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two playlists' fields are compared; nothing needs preparing.
     */
    public static void prepare() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int a_index) {
        return a_index >= 0 && a_index < size();
    }

    public boolean isCurrentIndex(int a_index) {
        return a_index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int a_index) {
        currentIndex = a_index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Null when the index is out of range.
     */
    public AudioItem getItem(int a_index) {
        return isValidIndex(a_index) ? items.get(a_index) : null;
    }

    public String getUriAt(int a_index) {
        AudioItem item = getItem(a_index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track has this uri.
     */
    public int indexOf(String a_uri) {
        for (int i = 0; i < size(); i++) {
            if (TextUtils.equals(items.get(i).uri, a_uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and returns its index. At the end of a track ONE_TRACK stays on it;
     * past the last track ALL_TRACKS wraps to the first, otherwise -1 is returned and the cursor
     * stays. SHUFFLE picks any track.
     */
    public int next(MoveReason a_reason) {
        // ONE_TRACK repeats only when the track ended; a MANUAL skip falls through and moves on as
        // usual.
        if (repeatMode == RepeatMode.ONE_TRACK && a_reason != MoveReason.MANUAL && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Sequential at 2 of 3 tracks gives 3, past the end: OFF or ONE_TRACK then return -1 and
        // leave the cursor on 2, while ALL_TRACKS wraps to 0. SHUFFLE draws from 0 to size-1, so
        // it may pick the current track again and never needs the wrap; an empty list skips the
        // draw, since nextInt(0) throws.
        int index = playbackOrder == PlaybackOrder.SHUFFLE && size() > 0 ? random.nextInt(size()) : currentIndex + 1;
        if (index >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return -1;
            }
            index = 0;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous track and returns its index; before the first track ALL_TRACKS wraps
     * to the last, otherwise the first track stays current.
     */
    public int previous() {
        int index = currentIndex - 1;
        if (index < 0) {
            // With 5 tracks at index 0, ALL_TRACKS gives 4 and the other modes give Math.min(0, 4)
            // = 0. With no tracks both give -1. A cursor of -1, nothing chosen, also lands here.
            index = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : Math.min(0, size() - 1);
        }
        currentIndex = index;
        return index;
    }

    /**
     * The same playlist: the same id. Null is never the same.
     */
    public boolean isSame(Playlist a_other) {
        return a_other != null && TextUtils.equals(id, a_other.id);
    }
}

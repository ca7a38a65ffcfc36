/*
 * Opens an asset's byte range with MediaMetadataRetriever in doInBackground and passes the
 * retriever to deliver, which checks for cancellation and builds an AudioItem from the tags.
 * deliver is shared with TrackUrlLoader, so both report through the same TrackFileCallback, and a
 * source that cannot be read ends in noTrackInfo. The callbacks are called from doInBackground
 * itself.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (title, artist, album) of a bundled audio file and hands them to the callback.
 */
public class TrackFileLoader extends PeriodicTask<AssetFileDescriptor> {

    public interface TrackFileCallback {
        Context getContext();

        /** True when the caller no longer wants the result. */
        boolean checkForManualCancel();

        void noTrackInfo(String source);

        void trackInfo(AudioItem track, TrackMetadata trackInfo);
    }

    private final TrackFileCallback callback;

    public TrackFileLoader(TrackFileCallback a_callback) {
        callback = a_callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... a_files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own range, since an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(a_files[0].getFileDescriptor(), a_files[0].getStartOffset(), a_files[0].getLength());
            deliver(callback, retriever, null);
        } catch (RuntimeException e) {
            callback.noTrackInfo(null);
        }
        return null;
    }

    /**
     * Hands the retriever's tags to the callback as a track, unless the caller cancelled; no title
     * means no track info.
     */
    static void deliver(TrackFileCallback a_callback, MediaMetadataRetriever a_retriever, String a_source) {
        String title = a_retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (a_callback.checkForManualCancel()) {
            return;
        }
        if (title == null) {
            a_callback.noTrackInfo(a_source);
            return;
        }
        AudioItem.Builder track = new AudioItem.Builder();
        track.uri = a_source;
        track.title = title;
        track.artist = a_retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        track.album = a_retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // Tracks read from tags carry the shared empty metadata, as there is no server page.
        a_callback.trackInfo(track.build(), TrackMetadata.empty());
    }
}

/*
 * Follows the same flow as TrackFileLoader, but the retriever reads from a URL, and that URL
 * becomes both the track's uri and the source reported on failure.
 */
package com.mivorio.dev662530.app827090;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL, like TrackFileLoader does for a bundled file.
 */
public class TrackUrlLoader extends PeriodicTask<String> {

    private final TrackFileLoader.TrackFileCallback callback;

    public TrackUrlLoader(TrackFileLoader.TrackFileCallback a_callback) {
        callback = a_callback;
    }

    @Override
    protected Void doInBackground(String... a_uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing a header map selects the overload that reads a network URI; no extra headers
            // are sent.
            retriever.setDataSource(a_uris[0], new HashMap<String, String>());
            TrackFileLoader.deliver(callback, retriever, a_uris[0]);
        } catch (RuntimeException e) {
            callback.noTrackInfo(a_uris[0]);
        }
        return null;
    }
}

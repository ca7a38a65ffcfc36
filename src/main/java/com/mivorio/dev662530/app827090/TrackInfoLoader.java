/*
 * Fetches the /7.html page from the host of a stream URL, strips its markup, parses the
 * comma-separated fields into a TrackMetadata and delivers a LIVE_STREAM AudioItem. Network
 * failures go to noTrackInfo and malformed pages go to bad7Track. Nothing is delivered after a
 * manual cancel.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

/**
 * Reads a live stream's listener page (the server's /7.html: "current,status,peak,max,unique,
 * bitrate,title" in its body) and hands the result to the callback.
 */
public class TrackInfoLoader extends PeriodicTask<String> {

    public interface TrackInfoCallback {
        Context getContext();

        /** True when the caller no longer wants the result. */
        boolean checkForManualCancel();

        /** The page was not in the expected form. */
        void bad7Track(String source);

        void noTrackInfo(String source);

        void trackInfo(AudioItem track, TrackMetadata trackInfo);
    }

    private final TrackInfoCallback callback;

    public TrackInfoLoader(TrackInfoCallback a_callback) {
        callback = a_callback;
    }

    @Override
    protected Void doInBackground(String... a_uris) {
        String source = a_uris[0];
        Uri uri = Uri.parse(source);
        String page;
        try {
            HttpURLConnection connection = HttpUtils.openConnection(
                    uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html", null, null, 15000, 15000);
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes next() return the whole stream; an empty body throws
                // NoSuchElementException, which the RuntimeException branch turns into
                // noTrackInfo.
                page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            callback.noTrackInfo(source);
            return null;
        }
        if (callback.checkForManualCancel()) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "<body>3,1,10,100,8,128,Song, Part
        // 2</body>" yields fields[6] as "Song, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.listenerLimit = Integer.parseInt(fields[3].trim());
            metadata.maxListeners = metadata.listenerLimit;
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields.length > 6 ? fields[6].trim() : "";
            AudioItem.Builder track = new AudioItem.Builder();
            track.uri = source;
            track.type = AudioItem.Type.LIVE_STREAM;
            callback.trackInfo(track.build(), metadata);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            callback.bad7Track(source);
        }
        return null;
    }
}

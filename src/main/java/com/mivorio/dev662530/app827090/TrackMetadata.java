/*
 * Plain holder for a stream server's listener figures and current title, filled field by field by
 * TrackInfoLoader; empty() returns one shared instance with every number 0 and an empty title.
 */
package com.mivorio.dev662530.app827090;

/**
 * What a stream server tells of its stream (its listener page), or nothing: empty().
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Non-zero when the stream is online. */
    public int status;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;
    /**
     * Package-private, so only code in this package sets it.
     */
    String streamTitle = "";

    /**
     * The shared instance that stands for "no metadata".
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The title the stream now plays; empty when none.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}

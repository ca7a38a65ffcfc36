package com.mivorio.dev662530.app827090;

/**
 * How an episode is played: streamed from its URI, or downloaded into the cache first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}

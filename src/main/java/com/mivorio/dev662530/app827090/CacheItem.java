package com.mivorio.dev662530.app827090;

import android.content.Context;

/**
 * The cache record of one episode, keyed by the episode's URI.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * The episode's URI (the key).
     */
    public String fileName;
    /**
     * The local file of the download.
     */
    public String path = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * The saved seek position in ms; negative when nothing is saved.
     */
    public int progress = -1;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}

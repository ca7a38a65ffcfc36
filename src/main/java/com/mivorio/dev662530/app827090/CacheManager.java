package com.mivorio.dev662530.app827090;

/**
 * Source of the cache state shown for each episode.
 */
public interface CacheManager {
    /**
     * The saved seek position in ms; negative when nothing is saved.
     */
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}

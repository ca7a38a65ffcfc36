/*
 * Callback through which a cache entry's new status reaches its observers, by key.
 */
package com.mivorio.dev662530.app827090;

/**
 * Told when the cache status of the entry with the given key changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}

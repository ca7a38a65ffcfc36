/*
 * Holds per-episode cache records (file path, downloaded flag, status, progress) in a
 * ConcurrentHashMap keyed by uri, and persists them as a JSON array of objects. Setters create a
 * record on first use through track, while getters never create one and fall back to defaults: the
 * empty item, NONE, an empty path or -1 progress. setStatus is the only mutation that notifies
 * statusListener. load adds to the existing records without clearing them, and mergeFrom copies in
 * another map's record objects.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev662530.app827090.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of episodes, keyed by the episode's URI. It is stored as JSON in the app's
 * private file of a given name. The saver and loader services use it on their worker threads, so
 * the records are kept in a concurrent map.
 */
public class AudioCacheMap {
    public interface CacheListener {
        void onFileDeleted(String uri, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public CacheListener cacheListener;
    public StatusListener statusListener;

    public AudioCacheMap() {
    }

    public AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /**
     * Reads the app's private file of that name; throws FileNotFoundException when it is missing.
     * A cancelled load stops between records.
     */
    public void load(Context context, String file, Cancellable cancellable) throws IOException {
        // The whole file is read into memory first because the JSONArray parser needs the complete
        // text.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(file)) {
            final byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // Cancellation is checked before each record, so a cancelled load leaves the records
            // read so far in the map; AudioCacheLoader discards such a map.
            for (int i = 0; i < array.length() && !cancellable.isCancelled(); ++i) {
                final JSONObject o = array.getJSONObject(i);
                final CacheItem item = new CacheItem(o.getString("fileName"));
                item.path = o.optString("path");
                item.downloaded = o.optBoolean("downloaded");
                // A missing status defaults to NONE; an unknown name makes valueOf throw
                // IllegalArgumentException, which is rethrown as IOException, as malformed JSON
                // is.
                item.status = CacheStatus.valueOf(o.optString("status", CacheStatus.NONE.name()));
                // A missing progress defaults to -1, the same value getProgress returns for an
                // untracked uri.
                item.progress = o.optInt("progress", -1);
                // Keyed by fileName, which holds the episode's uri; a later record with the same
                // key replaces an earlier one.
                items.put(item.fileName, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the records to the app's private file of that name; a cancelled save writes nothing.
     */
    public void save(Context context, String file, Cancellable cancellable) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                // Returning here, before the file is opened, leaves any existing file as it was.
                if (cancellable.isCancelled()) {
                    return;
                }
                final JSONObject o = new JSONObject();
                o.put("fileName", item.fileName);
                o.put("path", item.path);
                o.put("downloaded", item.downloaded);
                o.put("status", item.status.name());
                o.put("progress", item.progress);
                array.put(o);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE overwrites the whole file, so it holds the full record set after each save.
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Copies the other map's records into this one; they replace records with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's CacheItem objects are put in by reference, so later changes made through
        // either map show in both.
        items.putAll(other.items);
    }

    /**
     * Returns the record for uri, first creating and storing an empty one when none exists; every
     * setter goes through here.
     */
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    public boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A tracked episode whose download finished.
     */
    public boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /**
     * The empty item for an untracked uri.
     */
    public CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheStatus getStatus(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public void setStatus(String uri, CacheStatus status) {
        // The listener is called on the caller's thread after the record is updated.
        track(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        track(uri).downloaded = downloaded;
    }

    public void setPath(String uri, String path) {
        track(uri).path = path;
    }

    /**
     * An empty string for an untracked uri.
     */
    public String getFilePath(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public int getProgress(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    public void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    /**
     * Progress is stored before setStatus, so a status listener already sees the new progress.
     */
    public void setProgress(String uri, int progress, CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Where downloads go: the podcasts folder of the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * The download's file in getDirectory(): the name from the uri, prefixed with the uri's hash
     * so episodes whose URIs end in the same name do not share a file.
     */
    public String getTempPath(String uri) {
        // guessFileName is given no content disposition and no MIME type, so it works from the uri
        // alone.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_"
                + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }
}

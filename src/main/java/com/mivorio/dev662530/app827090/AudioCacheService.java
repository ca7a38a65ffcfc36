package com.mivorio.dev662530.app827090;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev662530.app827090.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most public methods pass through to the cache field and return a neutral value (-1, NONE, false,
 * "" or an empty item) when cache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Shared by every instance and by the static helpers below. It stays null until the first
     * setCacheMap with a non-empty name, so each reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null context makes this a no-op. With a live service the save check runs directly.
     * Otherwise a SAVE_CACHE start intent is sent with ONLY_IF_CHANGED set and no FILENAME, so
     * onStartCommand falls back to currentFile and runs the changed test inside the service.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                // We have access to the service, so let it call saveIfChanged.
                service.saveIfChanged();
            } else {
                final Intent saveIntent = new Intent(
                        "com.mivorio.dev662530.app827090.AudioCache.action.SAVE_CACHE", null,
                        context.getApplicationContext(), AudioCacheService.class);
                saveIntent.putExtra("com.mivorio.dev662530.app827090.extra.ONLY_IF_CHANGED", true);
                context.startService(saveIntent);
            }
        }
    }

    /**
     * A null or empty fileName is ignored. A null map removes the entry instead of storing null.
     */
    public static void setCacheMap(String fileName, AudioCacheMap cacheMap) {
        // The name must be non-empty because it is the registry key and the name the saver and
        // loader are given.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // ConcurrentHashMap rejects null values, so clearing an entry has to use remove
                // rather than put.
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Name of the cache file whose map is held in cache. An empty name means no file is selected
     * yet, and startSave then ignores saves of the current map.
     */
    private String currentFile = "";
    /**
     * A file name that the saver receiver loads once the save in progress reports back. loadFile
     * clears it when it starts loading that same name.
     */
    private String queuedFile = "";

    /**
     * Set only when the saver reports SAVED for savingFile. isChanged compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Updated by every status change, through localStatusListener, and by each handled LOADED
     * broadcast.
     */
    private long lastChangeTime;

    /**
     * Saves the current map under currentFile. When currentFile is empty, startSave drops the
     * request, so nothing is written before a file is selected.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Incremented only in download() when a download actually starts, and decremented when a
     * terminal result arrives for a download that was counted. It is clamped at zero, and reaching
     * zero triggers a save and removes the foreground notification.
     */
    private int activeDownloads;

    /**
     * Sets the flag "notfound_" + key in this service's private preferences, so for key "x.cache"
     * the flag is "notfound_x.cache". preload reads that flag and never asks the loader for that
     * key again. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles every FileDownloader broadcast. An event concerns the current map when the
     * AUDIO_CACHE_FILENAME it carries equals currentFile (active) or when the map already tracks
     * the uri. DOWNLOADED events for other files are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Downloads started for the cache file currently in use.
            boolean active = false;
            // A missing file name leaves active false, so such events are handled only for uris
            // the current map tracks.
            final String cacheFile = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.AUDIO_CACHE_FILENAME");
            if (cacheFile != null && cacheFile.equals(currentFile)) {
                active = true;
            }

            // Besides setting the status, the uri is added to pendingDownloads so later terminal
            // events still count it down after currentFile changes. This path does not increment
            // activeDownloads.
            if ("com.mivorio.dev662530.app827090.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (active || cache.isTracked(uri)) {
                        final String filePath = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.TO_PATH");
                        cache.setStatus(uri, CacheStatus.DOWNLOADING);
                        addPending(uri);
                        broadcastDownloading(uri, filePath);
                    }
                }
            }
            // Marks the item downloaded, fires the autoplay intent if one was requested, clears
            // the pending entry and re-broadcasts DOWNLOADED.
            if ("com.mivorio.dev662530.app827090.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (active || cache.isTracked(uri)) {
                        final String filePath = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.TO_PATH");
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheStatus.DOWNLOADED);
                        // A cancelled PendingIntent throws CanceledException, which is swallowed,
                        // so playback is skipped without affecting the rest of the bookkeeping.
                        if (intent.getBooleanExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY", false)) {
                            final PendingIntent playIntent = intent.getParcelableExtra(
                                    "com.mivorio.dev662530.app827090.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // A result counts against activeDownloads if it came for the current file
                        // or is still pending here. For example, if a download starts under "a"
                        // and the user then selects "b", the result carries "a" and active is
                        // false, but the uri is still in pendingDownloads, so the count still
                        // drops.
                        boolean counted = active;
                        if (!active && isPending(uri)) {
                            counted = true;
                        }
                        // The set is reset to null when it empties, which is the state isPending
                        // and addPending expect.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filePath);
                        if (counted) {
                            activeDownloads--;
                            // The clamp stops the count from going negative. stopForeground(true)
                            // also removes the progress notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with a different cache file is written into that file by
                    // AudioCacheUpdater. That needs a non-empty file name, uri and target path,
                    // and the updater's own broadcast later completes the count-down through the
                    // updater receiver.
                    if (!active) {
                        // The download belongs to another cache file, so record it there.
                        final String filePath = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                filePath != null && filePath.length() > 0) {
                            final Intent setDownloadedIntent =
                                    new Intent("com.mivorio.dev662530.app827090.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including autoplay and the play
                                // intent, are copied over, and the updater's keys are added after
                                // them.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            // A uri tracked here was already played by the branch above.
                            if (cache.isTracked(uri)) {
                                setDownloadedIntent.removeExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY");
                            }
                            setDownloadedIntent.putExtra(
                                    "com.mivorio.dev662530.app827090.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            setDownloadedIntent.putExtra("com.mivorio.dev662530.app827090.extra.KEY", uri);
                            setDownloadedIntent.putExtra("com.mivorio.dev662530.app827090.extra.PATH", filePath);
                            // ContextCompat starts it as a foreground service on Android O and
                            // later and with startService on earlier releases.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    setDownloadedIntent);
                        }
                    }
                }
            }
            // Updates the single progress notification with the target file's name and the byte
            // progress. The builder is shared, so each update replaces the previous one under the
            // same id.
            if ("com.mivorio.dev662530.app827090.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (active || cache.isTracked(uri)) {
                        final long progressBytes = intent.getLongExtra(
                                "com.mivorio.dev662530.app827090.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev662530.app827090.extra.TOTAL_BYTES", 0);
                        final String filePath = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.TO_PATH");
                        String fileName = "";
                        if (filePath != null) {
                            // The file name is taken after the last '/' or, failing that, the last
                            // '\'. For example, "/data/a/song.mp3" gives "song.mp3", and a path
                            // without separators is used whole.
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0)
                                pos = filePath.lastIndexOf('\\');
                            fileName = (pos < 0) ? filePath : filePath.substring(pos + 1);
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            // The status is always set for matching uris, but the count only drops for downloads
            // that were active or pending, just as in the DOWNLOADED branch.
            if ("com.mivorio.dev662530.app827090.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (active || cache.isTracked(uri)) {
                        cache.setStatus(uri, CacheStatus.CANCELLED);
                        if (active || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // When the downloader supplies a message, it is re-broadcast together with the uri.
            // Otherwise the generic error is sent, which carries an empty FILE extra and no
            // message.
            if ("com.mivorio.dev662530.app827090.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (active || cache.isTracked(uri)) {
                        cache.setStatus(uri, CacheStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent bcast = new Intent();
                            bcast.setAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.ERROR");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra("com.mivorio.dev662530.app827090.extra.ERROR_MESSAGE", errorMessage);
                            bcast.putExtra("com.mivorio.dev662530.app827090.extra.FILE", uri);
                            broadcastManager.sendBroadcast(bcast);
                        } else {
                            broadcastError();
                        }
                        if (active || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Created and registered in onCreate, and unregistered and set to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheSaver results, but only those for savingFile, so results for other names
     * are ignored. Each outcome clears savingFile so the same name can be saved again, and then
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev662530.app827090.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, so after CANCELLED or ERROR the
                    // map still counts as changed and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(key);
                    savingFile = "";
                    // The queued load starts only after the save has ended, so it does not run
                    // against a file that is still being written.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.mivorio.dev662530.app827090.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastCancelled(key);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.mivorio.dev662530.app827090.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file being saved, or "" when no save is running. startSave skips a request whose
     * name matches it, so a duplicate request does not start a second save.
     */
    private String savingFile;

    /**
     * Handles AudioCacheLoader results. Loads started by preload carry MERGE_AND_DELETE, and their
     * map takes over the current entries and then replaces the cache. Plain loads are accepted
     * only for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev662530.app827090.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev662530.app827090.extra.MERGE_AND_DELETE", false)) {
                        boolean handled = false;
                        // A merge load of the current file itself, or one with no map registered
                        // under its key, is dropped without a LOADED broadcast.
                        if (!key.equals(currentFile)) {
                            final AudioCacheMap map = getCacheMap(key);
                            if (map != null) {
                                if (map != null) {
                                    // The loaded map gets this service's listeners before it
                                    // becomes the cache, so its deletions and status changes reach
                                    // the service.
                                    map.cacheListener = cacheListener;
                                    map.statusListener = localStatusListener;
                                    if (map != cache && cache != null) {
                                        // The current entries are merged into the loaded map, and
                                        // the loaded map then replaces cache.
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                    // The merged map is registered under the current file name.
                                    // The key's own registry entry is removed further down.
                                    setCacheMap(currentFile, cache);
                                }
                                // getFileStreamPath resolves the key inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is not used.
                                final File file = getFileStreamPath(key);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean success) {
                                        }

                                    }).execute(path);
                                }
                                // Marking the key as not found keeps preload from loading this
                                // file again after its entries have been merged and its file
                                // deleted.
                                markNotFound(AudioCacheService.this, key);
                                if (key != null && key.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(key);
                                    }
                                }
                                handled = true;
                            }
                        }
                        if (handled) {
                            // Bumping lastChangeTime makes the merged map count as changed, so the
                            // next saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentFile)) {
                        // If the registry holds a map for the key, it becomes the cache with the
                        // old cache's entries merged in. If not, switchCache installs an empty map
                        // and starts another load.
                        switchCache(key, true);
                        if (key.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        // Clearing loadingFile lets a later loadFile of the same name run.
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev662530.app827090.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
                // Only the load this service started through loadFile is reported. preload loads
                // never set loadingFile.
                if (key != null && key.equals(loadingFile)) {
                    broadcastCancelled(key);
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev662530.app827090.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
                final boolean notifyError;
                // A missing file during a preload merge is recorded so it is not requested again,
                // and no error is shown. A missing file for a plain load is reported as an error.
                if (intent.getBooleanExtra("com.mivorio.dev662530.app827090.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                    notifyError = false;
                } else {
                    notifyError = true;
                }
                if (notifyError) {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev662530.app827090.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
                final boolean notifyError;
                // Errors during a preload merge are silent. Only plain loads matching loadingFile
                // broadcast an error.
                if (intent.getBooleanExtra("com.mivorio.dev662530.app827090.extra.MERGE_AND_DELETE", false)) {
                    notifyError = false;
                } else {
                    notifyError = true;
                }
                if (notifyError) {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded through loadFile, or "" when none. loadFile skips a request
     * whose name matches it.
     */
    private String loadingFile;

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file. Each
     * result counts against activeDownloads only when the key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev662530.app827090.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String filePath = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.PATH");
                    // Autoplay runs here because the forwarding code removes the AUTOPLAY extra
                    // only when the current map already tracks the uri and has played it.
                    if (intent.getBooleanExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY", false)) {
                        final PendingIntent playIntent = intent.getParcelableExtra(
                                "com.mivorio.dev662530.app827090.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. The pending check decides only
                    // whether the count and the foreground state change.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            if ("com.mivorio.dev662530.app827090.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev662530.app827090.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns the map's deletion reports into DELETED broadcasts, or into an ERROR broadcast whose
     * message is formatted with the file path.
     */
    private final AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {

        @Override
        public void onFileDeleted(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastError(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Every status change in the current map marks it changed, is broadcast as STATUS_CHANGE and
     * is passed to statusListener when one is set.
     */
    private final StatusListener localStatusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returns null for a null or empty name, while the registry has not been created, or when no
     * map is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Always saves the current map, even when the key differs from currentFile.
     */
    private void saveFile(String key) {
        startSave(key, cache);
    }

    /**
     * The map is registered under the key before the saver starts, because the saver is given only
     * the file name. savingFile is set before the start so the result broadcast can be matched to
     * it. A null map or empty key is ignored.
     */
    private void startSave(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null) {
            if (!key.equals(savingFile)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                setCacheMap(key, map);
                saveIntent.putExtra("com.mivorio.dev662530.app827090.extra.FILENAME", key);
                savingFile = key;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * A request for the name already in loadingFile is skipped. Starting a load for the queued
     * name clears the queue so the saver receiver does not load it a second time.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFile)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev662530.app827090.extra.FILENAME", key);
                loadingFile = key;
                startService(loadIntent);
                if (key.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * If no map is registered for fileName, a new empty map becomes the cache and a load is started
     * for it. Otherwise the registered map becomes the cache, taking over the old one's entries
     * when merge is true. currentFile is set last in both cases.
     */
    private void switchCache(String fileName, boolean merge) {
        // The registry is checked first, so a map that was already loaded or registered is reused
        // rather than read again.
        AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null) {
            newCache = new AudioCacheMap(cacheListener);
            cache = newCache;
            // The status listener is attached before the load starts, so changes made while the
            // load runs are still tracked.
            cache.statusListener = localStatusListener;
            setCacheMap(fileName, cache);
            // The empty map is registered before the load starts. The LOADED handler for
            // currentFile then finds a map in the registry.
            loadFile(fileName);
        } else {
            newCache.cacheListener = cacheListener;
            newCache.statusListener = localStatusListener;
            if (merge) {
                // The identity check stops a map from merging its own entries into itself when the
                // registry returns the current cache.
                if (cache != null && newCache != cache)
                    newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // currentFile is assigned last, so loadFile above runs while currentFile still names the
        // previous file.
        currentFile = fileName;
    }

    /**
     * URIs whose downloads this service saw start, added by download() or by a DOWNLOADING
     * broadcast. It is null whenever it is empty, and ArraySet keeps the expected small set
     * compact.
     */
    private Set<String> pendingDownloads;
    /**
     * The field initializer runs before onCreate, which only replaces a null or EMPTY map.
     * onDestroy sets it to null, and the public methods check for that.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    private StatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * Built on first use by getNotificationBuilder and reused for the start notification and for
     * every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Adding a uri that is already present has no effect, so a DOWNLOADING broadcast for a uri
     * that download() added does not grow the set.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android O and later.
     * Ongoing marks the notification as ongoing, and only-alert-once keeps repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean isChanged() {
        // The test is strict, so equal timestamps count as saved. For example, a change at 1000
        // and a save at 1000 gives false, while a change at 1001 gives true.
        return lastChangeTime > lastSaveTime;
    }

    final boolean isPending(String key) {
        // Null-safe for both the set and the key, so it simply answers false before any download
        // has been seen.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true tells Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Set in onCreate. Every receiver registration and outgoing broadcast uses it, so it must not
     * be used before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one has low importance, is hidden
        // on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a null cache or the shared AudioCacheMap.EMPTY, so the listener set
        // below is not attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.statusListener = localStatusListener;

        // Each receiver is registered only once, guarded by its null field. Its filter lists
        // exactly the actions that its onReceive checks.
        if (downloaderReceiver == null) {
            final IntentFilter br_intentFilter = new IntentFilter(
                    "com.mivorio.dev662530.app827090.FileDownloader.broadcast.DOWNLOADED");
            br_intentFilter.addAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.DOWNLOADING");
            br_intentFilter.addAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.PROGRESS");
            br_intentFilter.addAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.CANCELLED");
            br_intentFilter.addAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.ERROR");
            br_intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver, br_intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter br_intentFilter = new IntentFilter(
                    "com.mivorio.dev662530.app827090.AudioCacheSaver.broadcast.SAVED");
            br_intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCacheSaver.broadcast.CANCELLED");
            br_intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCacheSaver.broadcast.ERROR");
            br_intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver, br_intentFilter);
                // Resetting to "" lets the later equals checks run against a non-null value.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter br_intentFilter = new IntentFilter(
                    "com.mivorio.dev662530.app827090.AudioCacheLoader.broadcast.LOADED");
            br_intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            br_intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCacheLoader.broadcast.CANCELLED");
            br_intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCacheLoader.broadcast.ERROR");
            br_intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver, br_intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter br_intentFilter = new IntentFilter(
                    "com.mivorio.dev662530.app827090.AudioCacheUpdater.broadcast.SAVED");
            br_intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCacheUpdater.broadcast.CANCELLED");
            br_intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCacheUpdater.broadcast.ERROR");
            br_intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver, br_intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START does no work itself and only makes sure the service is running. The other actions
        // map to save, load, download and delete, and SET_ITEM does nothing.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev662530.app827090.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev662530.app827090.AudioCache.action.SAVE_CACHE")) {
            // A missing FILENAME falls back to currentFile. If both are empty, saveFile receives a
            // null or empty key and startSave ignores it.
            String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    key = currentFile;
                }
            }
            boolean save;
            if (intent.getBooleanExtra("com.mivorio.dev662530.app827090.extra.ONLY_IF_CHANGED", false)) {
                save = isChanged();
            } else {
                save = true;
            }
            if (save) {
                // The current map is saved under whatever key was resolved. For example, FILENAME
                // "b" with currentFile "a" registers and saves the map of "a" under "b".
                saveFile(key);
            }
        } else if (action.equals("com.mivorio.dev662530.app827090.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    key = currentFile;
                }
            }
            loadFile(key);
        } else if (action.equals("com.mivorio.dev662530.app827090.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev662530.app827090.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev662530.app827090.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev662530.app827090.AudioCache.action.DELETE")) {
            deleteDownload(intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI"));
        }
        // START_NOT_STICKY means Android does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so that save's result broadcast is
        // no longer handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveIfChanged still runs here because cache and currentFile have not yet been cleared.
        saveIfChanged();
        if (cache != null) {
            // The listeners are removed so a map that stays in the static registry no longer calls
            // back into this destroyed service.
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Every outgoing broadcast is a local broadcast with CATEGORY_DEFAULT and an action in the
     * AudioCache.broadcast family.
     */
    private void broadcastSaved(String fileName) {
        final Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.SAVED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastCancelled(String fileName) {
        final Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.DOWNLOADING");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.DOWNLOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.DELETED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastLoaded(String fileName) {
        final Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.LOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    private void broadcastStatus(String key, CacheStatus status) {
        final Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.STATUS_CHANGE");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers read it back as a String rather than as
        // the enum.
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.STATUS", status.name());
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.FILE", key);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * This generic form carries an empty FILE and no ERROR_MESSAGE. Loader and saver failures and
     * message-less download errors all use it.
     */
    final void broadcastError() {
        final Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.FILE", "");
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastError(String uri, String errorMessage) {
        final Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.ERROR_MESSAGE", errorMessage);
        bcast.putExtra("com.mivorio.dev662530.app827090.extra.FILE", uri);
        broadcastManager.sendBroadcast(bcast);
    }

    @Override
    public final int getProgress(String key) {
        if (cache != null) {
            return cache.getProgress(key);
        } else {
            return -1;
        }
    }

    public final void setProgress(String key, int percentage) {
        if (cache != null)
            cache.setProgress(key, percentage);
    }

    public final void setProgress(String key, int percentage, CacheStatus status) {
        if (cache != null) {
            cache.setProgress(key, percentage, status);
        }
    }

    /**
     * Asks the loader for the key's file with MERGE_AND_DELETE, so the loader receiver merges the
     * current entries into it and deletes the file. Keys flagged by markNotFound and the current
     * file are skipped. The key must be non-null, and loadingFile is not set.
     */
    public final void preload(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + key, false);
                }
            }
            if (!notFound) {
                if (!key.equals(currentFile)) {
                    final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.mivorio.dev662530.app827090.extra.FILENAME", key);
                    loadIntent.putExtra("com.mivorio.dev662530.app827090.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * With no file selected yet, the key's map takes over the entries gathered so far. When
     * another file is current, that file's map is registered and saved, and the key's map is then
     * installed without merging. Selecting the current file does nothing, and a null cache goes
     * straight to switchCache without merging.
     */
    public final void select(String key) {
        if (key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentFile)) {
                    return;
                } else if (currentFile != null && currentFile.length() > 0) {
                    // The outgoing map is registered under its own name before the switch, so it
                    // can still be found after cache points elsewhere.
                    setCacheMap(currentFile, cache);
                    saveFile(currentFile);
                } else {
                    switchCache(key, true);
                    return;
                }
            }
            switchCache(key, false);
        }
    }

    @Override
    public final CacheStatus getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        } else {
            return CacheStatus.NONE;
        }
    }

    public final void setStatus(String uri, CacheStatus status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    public final boolean download(String uri, boolean autoplay) {
        // Shorthand for a download without overwrite and without a play intent.
        return download(uri, false, autoplay, null);
    }

    /**
     * Returns true when the uri is already pending, is already cached with an existing file, or a
     * download was started. It returns false when there is no cache, the uri is empty, or no
     * network is available.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // Checked before anything else, so a second request for the same uri neither counts again
        // nor re-posts the notification.
        if (isPending(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && cache.isCached(uri)) {
                final String filePath = cache.getFilePath(uri);
                final File file = new File(filePath);
                if (file.exists()) {
                    // A cached file that still exists is reported with ALREADY_IN_CACHE and its
                    // path, and no download is started.
                    cache.setStatus(uri, CacheStatus.READY);
                    final Intent bcast = new Intent();
                    bcast.setAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.ALREADY_IN_CACHE");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", uri);
                    bcast.putExtra("com.mivorio.dev662530.app827090.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(bcast);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // Only a download that starts is counted and holds the foreground notification,
                // since only it sends the result that counts it down.
                notificationBuilder = getNotificationBuilder();
                final Notification notification = notificationBuilder
                        .setContentText("").build();
                // The count goes up before startForeground, and each counted download is matched
                // by a count-down when its terminal broadcast arrives.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(uri, CacheStatus.QUEUED);
                final File file = new File(cache.getDirectory());
                // The cache directory is created first so the downloader can write its file there.
                file.mkdirs();
                final String tempPath = cache.getTempPath(uri);
                cache.setPath(uri, tempPath);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", uri);
                // TO_PATH is read back from the map after setPath has stored the temporary path
                // for this uri.
                downloadIntent.putExtra("com.mivorio.dev662530.app827090.extra.TO_PATH", cache.getFilePath(uri));
                downloadIntent.putExtra("com.mivorio.dev662530.app827090.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY", autoplay);
                // The current file name tags the download, so the receivers can route its result
                // to this map or to the updater.
                downloadIntent.putExtra("com.mivorio.dev662530.app827090.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev662530.app827090.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY_INTENT", playIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev662530.app827090.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                // Responses with a text/html type are listed as unacceptable for the downloader.
                downloadIntent.putStringArrayListExtra("com.mivorio.dev662530.app827090.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(downloadIntent);
                // The uri is added only after the downloader has been started, so the pending
                // check above never blocks its first request.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are asked to cancel. The downloader's CANCELLED broadcast
     * then updates the status and the count.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheStatus status = cache.getStatus(uri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.mivorio.dev662530.app827090.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.mivorio.dev662530.app827090.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev662530.app827090.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the network check passes and the uri is cached, even before the
     * asynchronous delete finishes or when the stored path is empty. The callback later marks the
     * item not downloaded and READY and broadcasts DELETED, or broadcasts an error with the path.
     */
    public final boolean deleteDownload(final String uri) {
        boolean result = false;
        if (cache != null && uri != null && uri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cache.isCached(uri)) {
                    final String path = cache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteComplete(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(uri, false);
                                        cache.setStatus(uri, CacheStatus.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }

                            }).execute(path);
                        } else {
                            // When the file is already gone, the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(uri, downloaded);
    }

    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            // Without a cache, an empty item from CacheItem.empty() is returned rather than null.
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String uri) {
        if (cache != null) {
            return cache.isTracked(uri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        } else {
            return false;
        }
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        } else {
            // Returns an empty path rather than null when there is no cache.
            return "";
        }
    }
}

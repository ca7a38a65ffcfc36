/*
 * Robolectric tests of AudioCacheService and its storage services against a LocalServer that
 * serves one short episode. Each test builds a fresh AndroidHost, records AudioCache broadcasts
 * into events and binds the service through bind(). It then drives work with host.run(), or with
 * host.idle() where a held server request would block. Assertions check the broadcast sequence,
 * the files on disk and the service's cache map. The storage services are also called directly to
 * reach cancel and error paths.
 */
package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev662530.app827090.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name built below.
     */
    private static final String P = "com.mivorio.dev662530.app827090.";
    /**
     * Episode body; only its length and bytes matter, and they are compared with the downloaded
     * file.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    /** AudioCache broadcasts: the action's last word, STATUS_CHANGE as its status. */
    private final List<String> events = new ArrayList<>();
    private AndroidHost host;
    private LocalServer server;
    private String uri;
    private AudioCacheService service;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeps the bound instance in service; bind() reads it after host.run has delivered
            // the connection.
            service = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Created first, because its constructor resets LocalBroadcastManager, which would drop a
        // receiver registered earlier.
        host = new AndroidHost();
        server = new LocalServer().serve("/ep.mp3", 200, "audio/mpeg", AUDIO);
        uri = server.url("/ep.mp3");
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "extra.STATUS");
                String action = intent.getAction();
                events.add(status != null ? status : action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Starts and binds the service as the podcast screens do, with cacheFile selected. */
    private AudioCacheService bind(String cacheFile) {
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        app.startService(start);
        app.bindService(start, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        // The first run creates, starts and binds the service, so service is set before select;
        // the second run lets select's work settle before events are cleared.
        host.run();
        service.select(cacheFile);
        host.run();
        events.clear();
        return service;
    }

    private Intent action(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    @Test
    public void downloadsAnEpisode() throws Exception {
        bind("download.dat");
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(uri, false, true, play));
        host.run();
        // DOWNLOADED appears twice, once as the STATUS_CHANGE status and once as its own
        // broadcast; subList ignores any later events.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), events.subList(0, 4));
        File file = new File(service.getFilePath(uri));
        // The file is placed directly in the cache's directory.
        assertEquals(new File(service.cache.getDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        // The PendingIntent given to download has been sent, which started the activity.
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void cancelDownloadEndsCancelled() throws Exception {
        bind("cancel.dat");
        // hold keeps the request open until release; the latch falls once the request reaches the
        // server.
        CountDownLatch arrived = server.hold("/ep.mp3");
        service.download(uri, false);
        // Uses idle rather than run, because run would wait for the download thread, which is
        // blocked on the held request.
        host.idle();
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        host.idle();
        // The cancel is issued while the body is still held, so the download cannot finish first.
        service.cancelDownload(uri);
        host.idle();
        server.release();
        host.run();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), events.subList(0, 3));
        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
        // A cancelled download leaves neither a cached entry nor a partial file.
        assertFalse(service.isCached(uri) || new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        bind("delete.dat");
        service.download(uri, false);
        host.run();
        String path = service.getFilePath(uri);
        events.clear();
        app.startService(action("DELETE").putExtra(P + "extra.FROM_URI", uri));
        host.run();
        // This is the exact list: the entry returns to READY before DELETED is broadcast.
        assertEquals(Arrays.asList("READY", "DELETED"), events);
        assertFalse(new File(path).exists() || service.isCached(uri));
    }

    @Test
    public void cachedEpisodesRules() throws Exception {
        bind("rules.dat");
        service.download(uri, false);
        host.run();
        events.clear();
        // A second download of a cached file is answered from the cache.
        app.startService(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        host.run();
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), events);
        // Only one hit in total, so the second DOWNLOAD was answered without a request.
        assertEquals(1, server.hits("/ep.mp3"));
        assertTrue("no download holds the foreground", shadowOf(service).isForegroundStopped());
        // A download whose file is gone is reset without a deletion.
        new File(service.getFilePath(uri)).delete();
        events.clear();
        // deleteDownload still returns true, but only a READY status is broadcast.
        assertTrue(service.deleteDownload(uri));
        host.run();
        assertEquals(Arrays.asList("READY"), events);
        assertFalse(service.isCached(uri));
        // LOAD_CACHE reads the current file again and keeps what is in memory.
        AudioCacheMap stored = new AudioCacheMap();
        stored.setStatus("other", CacheStatus.QUEUED);
        stored.save(app, "rules.dat", new CancelToken());
        // The file holds only "other"; after LOAD_CACHE, both that entry and the in-memory READY
        // entry for uri are present.
        app.startService(action("LOAD_CACHE"));
        host.run();
        assertEquals(CacheStatus.QUEUED, service.getStatus("other"));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void cacheIsSavedAndLoadedIntoANewService() {
        AudioCacheService first = bind("keep.dat");
        first.setProgress(uri, 5000, CacheStatus.PAUSED);
        // ONLY_IF_CHANGED still saves here, because setProgress changed the map.
        app.startService(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.run();
        assertTrue(events.contains("SAVED") && app.getFileStreamPath("keep.dat").exists());
        app.unbindService(connection);
        app.stopService(new Intent(app, AudioCacheService.class));
        // Once unbound and stopped, the service is destroyed by the host, so get returns null.
        host.run();
        assertNull(host.get(AudioCacheService.class));
        // A new process starts without the maps kept in memory.
        AudioCacheService.setCacheMap("keep.dat", null);
        assertNotSame(first, bind("keep.dat"));
        // Progress and status come back from keep.dat through the new instance.
        assertEquals(5000, service.getProgress(uri));
        assertEquals(CacheStatus.PAUSED, service.getStatus(uri));
    }

    @Test
    public void preloadMergesAnotherFileAndDeletesIt() throws Exception {
        AudioCacheMap shared = new AudioCacheMap();
        shared.setPath(uri, "/sdcard/ep.mp3");
        shared.setDownloaded(uri, true);
        shared.save(app, "shared.dat", new CancelToken());
        bind("own.dat");
        // shared.dat holds a downloaded entry with its own path; preload merges it into own.dat's
        // map and deletes the file.
        service.preload("shared.dat");
        host.run();
        assertTrue(service.isCached(uri));
        assertEquals("/sdcard/ep.mp3", service.getFilePath(uri));
        assertFalse(app.getFileStreamPath("shared.dat").exists());
    }

    @Test
    public void downloadFinishedForAnotherFileIsRecordedThere() throws Exception {
        bind("before.dat");
        CountDownLatch arrived = server.hold("/ep.mp3");
        service.download(uri, false);
        host.idle();
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        // The cache file is switched while the request is held, so the finished download must be
        // recorded in before.dat, not in the newly selected map.
        service.select("after.dat");
        host.idle();
        server.release();
        host.run();
        // After the switch, the active map has no entry for uri.
        assertFalse(service.isTracked(uri));
        assertTrue(events.contains("DOWNLOADED"));
        AudioCacheMap before = new AudioCacheMap();
        before.load(app, "before.dat", new CancelToken());
        // Read straight from before.dat, the entry is cached, its file exists and its status is
        // DOWNLOADED.
        assertTrue(before.isCached(uri) && new File(before.getFilePath(uri)).exists());
        assertEquals(CacheStatus.DOWNLOADED, before.getStatus(uri));
    }

    /** Collects these results of the storage services, as "Service.broadcast.RESULT". */
    private List<String> results(String[] services, String... results) {
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String service : services) {
            for (String result : results) {
                filter.addAction(P + service + ".broadcast." + result);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored without the prefix, for example "AudioCacheSaver.broadcast.SAVED".
                received.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        return received;
    }

    /** The updater with onDestroy arriving from the main thread while it reads or writes the file. */
    public static class UpdaterDestroyedMidway extends AudioCacheUpdater {
        boolean whileLoading;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // With whileLoading true, onDestroy fires when the updater opens the file to read it;
            // with false, it fires when the updater opens the file to write it.
            if (whileLoading) {
                onDestroy();
            }
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (!whileLoading) {
                onDestroy();
            }
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void saverAndUpdaterCancelPaths() throws Exception {
        // Registered before any call so every outcome is captured; the broadcasts are delivered
        // only when host.run idles the main looper.
        List<String> results = results(new String[]{"AudioCacheSaver", "AudioCacheUpdater"}, "SAVED", "CANCELLED", "ERROR");
        // The worker reaches a CANCEL that onStartCommand already acted on.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        // onHandleIntent is called on this thread, standing in for the IntentService worker; the
        // host never sees these instances.
        saver.onHandleIntent(new Intent(P + "AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class));
        // The service is destroyed while the worker saves.
        AudioCacheService.setCacheMap("mid.dat", new AudioCacheMap() {
            @Override
            public void save(Context context, String file, Cancellable cancellable) throws IOException {
                // saver.onDestroy runs in the middle of the save of mid.dat, for which this map is
                // registered.
                saver.onDestroy();
                super.save(context, file, cancellable);
            }
        });
        saver.onHandleIntent(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "mid.dat"));
        // Writes an empty map to mid.dat so the updater has a file to open.
        new AudioCacheMap().save(app, "mid.dat", new CancelToken());
        for (boolean whileLoading : new boolean[]{true, false}) {
            // Each pass builds a new updater, which is destroyed first while loading and then
            // while writing.
            UpdaterDestroyedMidway updater = Robolectric.buildService(UpdaterDestroyedMidway.class).create().get();
            updater.whileLoading = whileLoading;
            updater.onHandleIntent(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                    .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "mid.dat")
                    .putExtra(P + "extra.KEY", uri).putExtra(P + "extra.PATH", "/sdcard/ep.mp3"));
        }
        host.run();
        // Expects exactly one saver CANCELLED and one updater CANCELLED per mode, in this order,
        // with no SAVED or ERROR.
        assertEquals(Arrays.asList("AudioCacheSaver.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.CANCELLED",
                "AudioCacheUpdater.broadcast.CANCELLED"), results);
    }

    @Test
    public void storageErrorPaths() throws Exception {
        bind("errors.dat");
        List<String> results = results(new String[]{"AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"},
                "ERROR", "FILE_NOT_FOUND");
        // A file holding only "{" cannot be parsed, which gives the loader's ERROR.
        Files.write(app.getFileStreamPath("bad.dat").toPath(), "{".getBytes());
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "bad.dat"));
        // A filename with no registered map gives the saver's ERROR, and the updater intent below,
        // which lacks KEY and PATH, gives the updater's ERROR.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "unregistered.dat"));
        app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "errors.dat"));
        // A preloaded file that is missing is not looked for again.
        service.preload("missing.dat");
        host.run();
        // The second preload of missing.dat adds no second FILE_NOT_FOUND.
        service.preload("missing.dat");
        host.run();
        // Sorted because the services finish on their own threads in no fixed order.
        Collections.sort(results);
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.ERROR", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheSaver.broadcast.ERROR", "AudioCacheUpdater.broadcast.ERROR"), results);
    }
}

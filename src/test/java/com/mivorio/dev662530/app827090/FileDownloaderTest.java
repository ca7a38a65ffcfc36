package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev662530.app827090.";
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AndroidHost host;
    private LocalServer server;
    private File target;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = new LocalServer().serve("/ep.mp3", 200, "audio/mpeg", AUDIO);
        target = new File(app.getCacheDir(), "ep.mp3");
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String path) {
        Intent i = new Intent(app, FileDownloader.class);
        i.putExtra(P + "extra.FROM_URI", server.url(path));
        i.putExtra(P + "extra.TO_PATH", target.getAbsolutePath());
        i.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return i;
    }

    @Test
    public void downloadsTheFile() throws Exception {
        app.startService(request("/ep.mp3"));
        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), events);
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void htmlHttpErrorsAndMissingParametersEndInError() {
        server.serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        app.startService(request("/page"));
        app.startService(request("/missing.mp3"));
        app.startService(request("/ep.mp3").putExtra(P + "extra.TO_PATH", (String) null));
        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), events);
        assertFalse(target.exists());
    }

    @Test
    public void cancelOfTheRunningUriEndsCancelled() throws Exception {
        CountDownLatch arrived = server.hold("/ep.mp3");
        app.startService(request("/ep.mp3"));
        host.idle();
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", server.url("/ep.mp3")));
        host.idle();
        server.release();
        host.run();
        assertEquals("CANCELLED", events.get(events.size() - 1));
        assertFalse(events.contains("DOWNLOADED") || events.contains("ERROR"));
        assertFalse(target.exists());
    }

    @Test
    public void existingFileIsNotFetchedAgainWithoutOverwrite() throws Exception {
        Files.write(target.toPath(), new byte[]{1});
        app.startService(request("/ep.mp3").putExtra(P + "extra.OVERWRITE", false));
        host.run();
        assertEquals(Arrays.asList("DOWNLOADED"), events);
        assertEquals(0, server.hits("/ep.mp3"));
        assertEquals(1, target.length());
    }
}

/*
 * Drives the single-episode page through Robolectric against a three-track playlist whose files
 * come from a LocalServer. It checks labels, playback, caching, menus and download progress. setUp
 * installs the playlist in the playlist manager before any test opens the page. Each helper
 * performs one user action and then runs the host, so the services have done their work before the
 * assertions. Audio and cache state are read back from the services that the host hands out.
 */
package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast33104_EpisodeTest {
    private static final String DATE = "Mon, 30 Nov 2026 10:00:00 +0000";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private LocalServer server;
    private ActivityController<Podcast33104_Episode> controller;
    private Podcast33104_Episode page;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        AudioCacheService.setCacheMap("audio_cache.dat", null);
        AudioCacheService.setCacheMap("Podcast33104_cache.dat", null);
        // Every source reports 1,800,000 ms and no preparation delay, which matches the
        // 1800-second durations set below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1800000, 0));
        server = new LocalServer();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.source = "Podcast33104/test";
        builder.activityClass = Podcast33104_Episode.class.getName();
        builder.items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Over the downloader's 2 MB buffer, so progress arrives twice.
            server.serve("/ep" + i + ".mp3", 200, "audio/mpeg", new byte[3 << 20]);
            AudioItem.Builder item = new AudioItem.Builder();
            // Each track points at its own path on this server, so hits() can tell which file was
            // fetched.
            item.uri = server.url("/ep" + i + ".mp3");
            item.title = "Episode " + i;
            item.description = "About " + i;
            item.date = DATE;
            item.duration = 1800;
            item.type = AudioItem.Type.REMOTE_FILE;
            builder.items.add(item.build());
        }
        // Installed statically, so the page opened later reads this playlist.
        Podcast33104_PlaylistManager.setPlaylist(builder.build());
    }

    @After
    public void tearDown() {
        // Closing also releases any held response, so no handler thread is left waiting.
        server.close();
    }

    private void open(int index) {
        Intent intent = new Intent(app, Podcast33104_Episode.class).putExtra("TRACK_INDEX", index);
        // setup() takes the activity through create, start and resume; TRACK_INDEX selects the
        // zero-based track to show.
        controller = Robolectric.buildActivity(Podcast33104_Episode.class, intent).setup();
        page = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(page).clickMenuItem(id);
        host.run();
    }

    private Menu contextMenu() {
        // A fresh menu is built on every call, anchored on the play button, so it reflects the
        // track's state at that moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        page.onCreateContextMenu(menu, page.findViewById(R.id.play), null);
        return menu;
    }

    private void choose(int itemId) {
        // Only pass ids that the current menu offers; findItem returns null for any other id.
        page.onContextItemSelected(contextMenu().findItem(itemId));
        host.run();
    }

    private AudioService audio() {
        return host.get(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    /**
     * Read back from the installed playlist, so the value equals the server URL set for that index
     * in setUp.
     */
    private static String uri(int index) {
        return Podcast33104_PlaylistManager.getPlaylist().getUriAt(index);
    }

    @Test
    public void showsTitleDescriptionDateNumberAndDuration() {
        open(1);
        assertEquals("Episode 1", text(R.id.title_text));
        assertEquals("About 1", text(R.id.description_text));
        // The number is one-based, so index 1 of three shows as the second.
        assertEquals("2 of 3", text(R.id.track_text));
        // 1800 seconds is formatted as minutes and seconds.
        assertEquals("30:00", text(R.id.time_total));
        // The feed date is shown relative to now.
        assertNotEquals(DATE, text(R.id.date_text));
        assertTrue(text(R.id.date_text).length() > 0);
    }

    @Test
    public void playStreamsInStreamMode() {
        open(0);
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(audio().isStreaming());
        // Zero hits means no download ran before playback started.
        assertEquals(0, server.hits("/ep0.mp3"));
        assertEquals("Streaming", text(R.id.status_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playDownloadsThenPlaysInDownloadMode() {
        // commit() writes the play mode synchronously, before the page is opened and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(0);
        click(R.id.play);
        // Exactly one request: the file is fetched once and then played from the cache.
        assertEquals(1, server.hits("/ep0.mp3"));
        assertTrue(cache().isCached(uri(0)));
        assertTrue(audio().isPlaying());
        assertTrue(audio().isFromCache());
        assertEquals("Playing", text(R.id.status_text));
    }

    @Test
    public void pausePausesThePlayingTrack() {
        open(0);
        click(R.id.play);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarSeeksThePlayingTrackAndKeepsThePosition() {
        open(0);
        click(R.id.play);
        SeekBar bar = page.findViewById(R.id.seekbar);
        // The listener is called directly, as a user change to 60000 ms, which bypasses touch
        // handling.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        host.run();
        assertEquals(60000, audio().getPosition());
        assertEquals("1:00", text(R.id.time_current));
        // The cache service also stores the new position as the track's progress.
        assertEquals(60000, cache().getProgress(uri(0)));
    }

    @Test
    public void optionsMenuDownloadsDeletesAndShares() {
        open(0);
        Menu options = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
        // Delete stays hidden until the track is cached; after the download, Download is hidden
        // instead.
        assertFalse(options.findItem(R.id.delete).isVisible());
        menu(R.id.download);
        assertTrue(cache().isCached(uri(0)));
        assertEquals("Downloaded", text(R.id.status_text));
        assertTrue(options.findItem(R.id.delete).isVisible());
        assertFalse(options.findItem(R.id.download).isVisible());
        menu(R.id.delete);
        assertFalse(cache().isCached(uri(0)));
        assertEquals("Deleted", text(R.id.status_text));
        menu(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 0"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(uri(0)));
    }

    @Test
    public void optionsMenuRewindsGoesToTheCurrentTrackAndStops() {
        open(0);
        click(R.id.play);
        SeekBar bar = page.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        // Rewind from 60000 ms returns to 0, both in the player and in the current-time label.
        menu(R.id.rewind);
        assertEquals(0, audio().getPosition());
        assertEquals("0:00", text(R.id.time_current));

        // The new intent switches the page to track 2 while track 0 keeps playing.
        controller.newIntent(new Intent(app, Podcast33104_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Episode 2", text(R.id.title_text));
        // A new menu is created and prepared, so visibility comes from the page's current state
        // and not from the toolbar's earlier menu.
        RoboMenu options = new RoboMenu(page);
        page.onCreateOptionsMenu(options);
        page.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.goto_current_track).isVisible());
        menu(R.id.goto_current_track);
        assertEquals("Episode 0", text(R.id.title_text));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio().getPlayerState());
    }

    @Test
    public void contextMenuCancelsADownloadAndProgressShowsAsItArrives() throws Exception {
        List<String> shown = new ArrayList<>();
        // The hold is set before the page opens, so the first download of ep0 stops right after
        // its headers.
        CountDownLatch arrived = server.hold("/ep0.mp3");
        open(0);
        ((TextView) page.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        page.onContextItemSelected(contextMenu().findItem(12));
        // idle, not run, because the held download cannot finish until release().
        host.idle();
        // True once the server has sent the headers and is waiting for release().
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        host.idle();
        assertEquals("Downloading", text(R.id.status_text));
        // Item 13 is chosen while the transfer is still held, so the cancel arrives mid-download.
        page.onContextItemSelected(contextMenu().findItem(13));
        host.idle();
        // Released only after the cancel, so the body arrives after the download was told to stop.
        server.release();
        host.run();
        assertFalse(cache().isCached(uri(0)));
        assertEquals("Download cancelled", text(R.id.status_text));

        // The server's release is one-shot, so this second download is not held and runs to
        // completion.
        choose(12);
        assertTrue(cache().isCached(uri(0)));
        // Queued, downloading, 2 of 3 MB, 3 of 3 MB, downloaded.
        assertTrue(shown.toString(), shown.contains("Queued"));
        // Only texts with a trailing space count; the bare Downloading shown during the held
        // attempt is left out.
        List<String> progress = new ArrayList<>();
        for (String text : shown) {
            if (text.startsWith("Downloading ")) progress.add(text);
        }
        // A 3 MB body read through a 2 MB buffer reports progress twice, at 2 MB and at 3 MB.
        assertEquals(progress.toString(), 2, progress.size());
        assertEquals("Downloaded", text(R.id.status_text));
        // The progress bar is hidden again once the download completes.
        assertEquals(View.GONE, page.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void contextMenuOffersWhatTheTrackAllows() {
        open(0);
        // Exact ids in order; each choice below changes which entries the menu offers for track 0.
        assertItems(contextMenu(), 11, 12, 14);
        choose(14);
        assertItems(contextMenu(), 11, 12, 16, 17, 18);
        choose(16);
        assertItems(contextMenu(), 11, 12, 17, 18);
        choose(11);
        // Choosing 11 started playback, so the next menu differs from the set offered before.
        assertTrue(audio().isPlaying());
        assertItems(contextMenu(), 16, 17, 18, 19);
        choose(19);
        choose(17);
        // After 19 and then 17, the menu offers the same ids as a freshly opened page.
        assertItems(contextMenu(), 11, 12, 14);
    }

    /**
     * Compares ids in menu order, so an extra, missing or reordered item fails.
     */
    private static void assertItems(Menu menu, Integer... ids) {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            found.add(menu.getItem(i).getItemId());
        }
        assertEquals(java.util.Arrays.asList(ids), found);
    }
}

/*
 * Runs each test against a fresh LocalServer that serves the sample feed and three audio files,
 * with the feed setting pointing at it. Starting the list activity makes the playlist manager
 * fetch, parse and save that feed. Actions go through the toolbar menu, the rows' long-press menus
 * and the transport buttons, each followed by host.run() so the services finish before the checks.
 * The last tests call the playlist manager directly, for feed parsing and for the age limit on the
 * saved file.
 */
package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The episode list as the app runs it: the activity with its services (AndroidHost) and the sample
 * feed from stubs/podcast served by a LocalServer that the feed setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * Package prefix used for the playlist manager's intent action and extra names.
     */
    private static final String X = "com.mivorio.dev662530.app827090.";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private AndroidHost host;
    private String feed;
    /**
     * Null in every test until contextMenuCacheEntries holds a download; contextChoose checks it
     * to choose idle over run.
     */
    private CountDownLatch held;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Read from the working directory; the feed's fixed base address is replaced with this
        // server's, so its enclosure links point here.
        feed = new String(Files.readAllBytes(Paths.get("stubs/podcast/feed.xml")), "UTF-8")
                .replace("http://127.0.0.1:8000", server.url(""));
        server.serve("/feed.xml", 200, "application/rss+xml", feed.getBytes("UTF-8"));
        for (int i = 1; i <= 3; i++) {
            // Each file is read once here and served with status 200.
            server.serve("/episode" + i + ".wav", "audio/x-wav", Paths.get("stubs/podcast/episode" + i + ".wav"));
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Podcast33104_PlaylistManager.FEED_URL_SETTING, server.url("/feed.xml")).commit();
        // Every source reports 60000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Clears the manager's static playlist left by an earlier test, so the first start has to
        // fetch the feed.
        Podcast33104_PlaylistManager.setPlaylist(null);
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ActivityController<Podcast33104> start() {
        ActivityController<Podcast33104> controller = Robolectric.buildActivity(Podcast33104.class).setup();
        // Lets the feed fetch and other queued work finish before the test looks at the list.
        host.run();
        return controller;
    }

    private static RecyclerView list(Podcast33104 activity) {
        return activity.findViewById(R.id.recycler);
    }

    private static String rowTitle(Podcast33104 activity, int row) {
        // Rows are the RecyclerView's attached children; row 0 shows episode 3 and row 2 shows
        // episode 1.
        return ((TextView) list(activity).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private void choose(Podcast33104 activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Fails the test when the menu does not handle the id.
        assertTrue(menu.performIdentifierAction(id, 0));
        host.run();
    }

    /** The entries the row's context menu (long press) offers. */
    private static List<MenuItem> contextMenu(Podcast33104 activity, int row) {
        list(activity).getChildAt(row).performLongClick();
        // The menu that the long press built is read from the window's private field by
        // reflection.
        Menu menu = ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    private static String titles(List<MenuItem> items) {
        StringBuilder text = new StringBuilder();
        for (MenuItem item : items) {
            // Titles are joined with a comma and a space, in menu order.
            text.append(text.length() > 0 ? ", " : "").append(item.getTitle());
        }
        return text.toString();
    }

    /** Checks the entries the row offers, chooses one and lets the app (but a held download) run. */
    private void contextChoose(Podcast33104 activity, int row, String expectedTitles, String title) {
        List<MenuItem> items = contextMenu(activity, row);
        assertEquals(expectedTitles, titles(items));
        for (MenuItem item : items) {
            // If no item has that title, nothing is selected and no error is raised here.
            if (item.getTitle().toString().equals(title)) {
                activity.onContextItemSelected(item);
            }
        }
        if (held == null) {
            host.run();
        } else {
            host.idle();
        }
    }

    private String uri(int episode) {
        // Takes the episode number, not the row, so episode 3 is row 0.
        return server.url("/episode" + episode + ".wav");
    }

    @Test
    public void firstStartExpandsTheFeedShowsItsEpisodesAndSavesThem() {
        Podcast33104 activity = start().get();
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("Episode 3: Fifth", rowTitle(activity, 0));
        // A single fetch: the feed was expanded once and the result saved.
        assertEquals(1, server.hits("/feed.xml"));
        assertTrue(app.getFileStreamPath("Podcast33104_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Podcast33104_PlaylistManager.getStatus(app));
    }

    @Test
    public void aLaterStartWithinADayLoadsTheSavedFile() {
        // The first activity is fully destroyed and the static playlist cleared, so only the saved
        // file can supply the second start's list.
        start().pause().stop().destroy();
        Podcast33104_PlaylistManager.setPlaylist(null);
        Podcast33104 activity = start().get();
        // Still one fetch, which shows the list came from the saved file and not from the feed.
        assertEquals(1, server.hits("/feed.xml"));
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("Episode 1: Root", rowTitle(activity, 2));
    }

    @Test
    public void aScreenCreatedAgainShowsTheManagersPlaylist() {
        ActivityController<Podcast33104> first = start();
        // recreate() builds a new activity instance, whose list must come from the manager without
        // another fetch.
        Podcast33104 activity = first.recreate().get();
        host.run();
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("Episode 3: Fifth", rowTitle(activity, 0));
        assertEquals(1, server.hits("/feed.xml"));
    }

    @Test
    public void refreshExpandsTheFeedAgainShowingProgressUntilDone() {
        Podcast33104 activity = start().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item shows its expanded progress view until the fetch has run.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        // The second fetch is the refresh; the first happened at start.
        assertEquals(2, server.hits("/feed.xml"));
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsTheProgressWithAnErrorStatus() {
        Podcast33104 activity = start().get();
        // Changed after start, so only the refresh gets the 500 answer.
        server.serve("/feed.xml", 500, "text/plain", "down".getBytes());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast33104_PlaylistManager.getStatus(app));
        // Progress collapses on failure as well as on success.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void tappingAnEpisodeOpensTheEpisodePageOnIt() {
        Podcast33104 activity = start().get();
        list(activity).getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast33104_Episode.class.getName(), started.getComponent().getClassName());
        // Row 1 opens index 1, so row and playlist positions match.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 2: Third", Podcast33104_PlaylistManager.getPlaylist().getItem(1).title);
    }

    @Test
    public void contextMenuPlaybackEntries() {
        Podcast33104 activity = start().get();
        AudioService audio = host.get(AudioService.class);
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Row 0 is episode 3; the entries offered depend on whether this track is playing, paused
        // or stopped.
        contextChoose(activity, 0, "Download and play, Download, Stream, Share", "Stream");
        assertTrue(audio.isPlaying());
        assertEquals(uri(3), audio.getCurrentTrack().uri);
        contextChoose(activity, 0, "Download, Pause, Stop, Rewind, Share", "Pause");
        assertTrue(audio.isPaused());
        // After Rewind the position is 0, and the next menu no longer offers Rewind.
        contextChoose(activity, 0, "Download and play, Download, Stream, Stop, Rewind, Share", "Rewind");
        assertEquals(0, audio.getPosition());
        contextChoose(activity, 0, "Download and play, Download, Stream, Stop, Share", "Stop");
        assertTrue(audio.isStopped());

        // Stored progress alone makes Rewind available on a track that is not playing, and Rewind
        // resets it to 0.
        cache.setProgress(uri(2), 5000);
        contextChoose(activity, 1, "Download and play, Download, Stream, Rewind, Share", "Rewind");
        assertEquals(0, cache.getProgress(uri(2)));
    }

    @Test
    public void contextMenuCacheEntries() throws Exception {
        Podcast33104 activity = start().get();
        AudioService audio = host.get(AudioService.class);
        AudioCacheService cache = host.get(AudioCacheService.class);
        contextChoose(activity, 1, "Download and play, Download, Stream, Share", "Download");
        assertTrue(cache.isCached(uri(2)));
        // Once cached, the row offers Play and Delete download in place of the download entries.
        contextChoose(activity, 1, "Play, Delete download, Share", "Delete download");
        assertFalse(cache.isCached(uri(2)));

        contextChoose(activity, 2, "Download and play, Download, Stream, Share", "Download and play");
        assertTrue(cache.isCached(uri(1)));
        assertTrue(audio.isPlaying());
        assertEquals(uri(1), audio.getCurrentTrack().uri);

        // From here on held is non-null, so contextChoose only idles and the held download stays
        // open.
        held = server.hold("/episode3.wav");
        contextChoose(activity, 0, "Download and play, Download, Stream, Share", "Download");
        // True once the server has sent episode 3's headers and is waiting for release().
        assertTrue(held.await(10, TimeUnit.SECONDS));
        host.idle();
        // While downloading, the row offers only Cancel download and Share.
        contextChoose(activity, 0, "Cancel download, Share", "Cancel download");
        // Released after the cancel, so the body arrives only after the app was told to stop.
        server.release();
        host.run();
        assertFalse(cache.isCached(uri(3)));

        // The cancelled track offers the download entries again.
        contextChoose(activity, 0, "Download and play, Download, Stream, Share", "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(uri(3)));
    }

    @Test
    public void transportButtons() {
        Podcast33104 activity = start().get();
        AudioService audio = host.get(AudioService.class);
        // Play starts row 0, which is episode 3; next and prev step through the tracks in row
        // order.
        click(activity, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(uri(3), audio.getCurrentTrack().uri);
        click(activity, R.id.next);
        assertEquals(uri(2), audio.getCurrentTrack().uri);
        click(activity, R.id.prev);
        assertEquals(uri(3), audio.getCurrentTrack().uri);
        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        click(activity, R.id.stop);
        assertTrue(audio.isStopped());

        // The repeat indicator cycles one track, all tracks, off.
        View repeat = new View(activity);
        repeat.setId(R.id.indicator_repeat);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            activity.onClick(repeat);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
    }

    private void click(Podcast33104 activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void optionsMenu() {
        ActivityController<Podcast33104> controller = start();
        Podcast33104 activity = controller.get();
        AudioService audio = host.get(AudioService.class);
        choose(activity, R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.play);

        choose(activity, R.id.goto_current_track);
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast33104_Episode.class.getName(), episode.getComponent().getClassName());
        // The playing track is episode 3, at index 0.
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        // Back from an episode page the saved playlist is loaded again; the playing track stays current.
        controller.pause().stop().restart().start().resume();
        host.run();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.goto_current_track).isVisible());
        choose(activity, R.id.goto_current_track);
        // Index 0 again: the reload did not move the current track.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        choose(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share uses the current track, episode 3.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(uri(3)));

        // Each choice sets the repeat mode on the audio service's playlist.
        choose(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        choose(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        choose(activity, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

        choose(activity, R.id.stop);
        assertTrue(audio.isStopped());
        choose(activity, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedParsing() throws Exception {
        List<AudioItem> items = Podcast33104_PlaylistManager.parseFeed(new ByteArrayInputStream(
                feed.replace("<enclosure url=\"" + uri(2) + "\"", "<x").getBytes("UTF-8")));
        assertEquals(2, items.size());
        // Index 1 is episode 1, because the remaining items keep feed order.
        AudioItem item = items.get(1);
        assertEquals(Arrays.asList(uri(1), "Episode 1: Root", "A one-second tone at 440 Hz.", "Mivorio",
                        "Mivorio Sample Podcast", "Mon, 30 Nov 2026 09:00:00 GMT"),
                Arrays.asList(item.uri, item.title, item.description, item.artist, item.album, item.date));
        assertEquals(AudioItem.Type.REMOTE_FILE, item.type);
        // Three fields are hours, minutes and seconds: 1*3600 + 2*60 + 3 = 3723. Two fields are
        // minutes and seconds: 60 + 1 = 61.
        assertEquals(3723, Podcast33104_PlaylistManager.parseDuration("1:02:03"));
        assertEquals(61, Podcast33104_PlaylistManager.parseDuration("1:01"));
        assertEquals(1, items.get(0).duration);
        // Text that is not a duration gives 0, and a date that cannot be parsed gives null.
        assertEquals(0, Podcast33104_PlaylistManager.parseDuration("n/a"));
        assertNull(DateParser.parse("yesterday"));
        // A date with a numeric zone offset parses to an exact instant in milliseconds.
        assertEquals(1796029200000L, DateParser.parse("30 Nov 2026 09:00:00 +0000").getTime());
    }

    @Test
    public void theSavedFileIsLoadedOnlyWhileYoungerThanTheMaxAge() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.source = "Podcast33104/test";
        builder.items = new ArrayList<>();
        // The playlist's timestamp is 23 hours old, which falls between the two max ages tried
        // below.
        builder.timestamp = System.currentTimeMillis() - 23 * 3600 * 1000L;
        Podcast33104_PlaylistManager.setPlaylist(builder.build());
        // -1 leaves the max-age extra out for SAVE.
        manager("SAVE", -1);
        // 23 hours is younger than a 24-hour limit, so the file loads.
        manager("LOAD", 24 * 3600 * 1000L);
        assertEquals(PlaylistStatus.LOADED, Podcast33104_PlaylistManager.getStatus(app));
        // A 22-hour limit is exceeded, so nothing loads.
        manager("LOAD", 22 * 3600 * 1000L);
        assertEquals(PlaylistStatus.NOT_LOADED, Podcast33104_PlaylistManager.getStatus(app));
        // A max age of 0 also loads nothing.
        manager("LOAD", 0);
        assertEquals(PlaylistStatus.NOT_LOADED, Podcast33104_PlaylistManager.getStatus(app));
    }

    private void manager(String action, long maxAge) {
        // Explicit intent to the manager service, with the action name built from the package
        // prefix.
        Intent intent = new Intent(X + "Podcast33104.PlaylistManager.action." + action, null, app, Podcast33104_PlaylistManager.class);
        intent.putExtra(X + "PlaylistManager.extra.FILENAME", "test.json");
        // A negative maxAge leaves the extra out entirely.
        if (maxAge >= 0) {
            intent.putExtra(X + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        }
        app.startService(intent);
        // run() lets the service handle the intent before the status is checked.
        host.run();
    }
}

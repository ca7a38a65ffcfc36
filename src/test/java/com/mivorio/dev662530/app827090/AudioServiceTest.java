/*
 * Drives AudioService and SoundboardService under Robolectric through the intents an activity or
 * notification would send. It then checks the broadcasts, the player's data source, audio focus,
 * the foreground notification and the cache status that follow. setUp registers one local receiver
 * that records every broadcast in sent, and gives the three episode URIs media info so
 * ShadowMediaPlayer can prepare them; states() and last() then read that record. Each test first
 * calls service() to start the service and hand it a playlist, then sends actions through send(),
 * which always calls host.run() before any assertion. Playback time moves only when the main
 * looper is idled for a duration, which is how positions and track ends are reached.
 */
package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name; each full name is built by
     * appending to it, e.g. X + "broadcast.ERROR".
     */
    private static final String X = "com.mivorio.dev662530.app827090.";
    /**
     * ShadowMediaPlayer plays these from the MediaInfo registered in setUp, each 60000 ms long,
     * which is why idling 61 s reaches the end of a track.
     */
    private static final String EP0 = "http://127.0.0.1:1/ep0.mp3";
    private static final String EP1 = "http://127.0.0.1:1/ep1.mp3";
    private static final String EP2 = "http://127.0.0.1:1/ep2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; pauseResumeSeekAndStop clears it so that states()
     * shows only what follows.
     */
    private final List<Intent> sent = new ArrayList<>();
    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter();
        // Only these four broadcasts are recorded; anything else the services send never reaches
        // sent.
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        for (String uri : new String[]{EP0, EP1, EP2}) {
            // ShadowMediaPlayer can only prepare a data source it has media info for;
            // MediaInfo(60000, 0) gives a 60 s duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    /**
     * Builds a SEQUENTIAL playlist whose item titles are the last path segment, e.g. "ep1.mp3" for
     * EP1; its source is the same id playForAnotherPlaylistLoadsItFirst sends as PLAYLIST_ID.
     */
    private static Playlist playlist(Playlist.RepeatMode repeat, String... uris) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.source = "Podcast33104/test";
        builder.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            item.title = uri.substring(uri.lastIndexOf('/') + 1);
            builder.items.add(item.build());
        }
        builder.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        builder.repeatMode = repeat;
        return builder.build();
    }

    /** The service as an activity reaches it: bound (here: started) with START, then given the playlist. */
    private AudioService service(Playlist playlist) {
        // host.get below returns the instance this start created, and the playlist is then given
        // by a direct call rather than by an intent.
        app.startService(new Intent(X + "audio.action.START", null, app, AudioService.class));
        host.run();
        AudioService service = host.get(AudioService.class);
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * A negative index sends the bare action, as NEXT, PAUSE or STOP need; a non-negative one adds
     * TRACK_INDEX and PLAYER_TYPE 2, the type checked back on STATE_CHANGED.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(X + "audio.action." + action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(X + "extra.TRACK_INDEX", index);
            intent.putExtra(X + "extra.PLAYER_TYPE", 2);
        }
        app.startService(intent);
        host.run();
    }

    /**
     * Collects the STATE extra of each recorded STATE_CHANGED in order, e.g. ["Preparing",
     * "Playing"] after the first PLAY of a track.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(X + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Matches the action exactly and keeps the latest match; returns null when no such broadcast
     * came, which soundboardActions relies on for ERROR.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : sent) {
            if (intent.getAction().equals(X + "broadcast." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    private static String notificationText(AudioService service) {
        // getLastForegroundNotification is null until the service has called startForeground, so
        // this throws NullPointerException before then.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static ShadowMediaPlayer player(AudioService service) {
        // Reads the service's player.mediaPlayer field on each call, so it shadows whichever
        // MediaPlayer the service holds at that moment.
        return shadowOf(service.player.mediaPlayer);
    }

    private ShadowAudioManager audio() {
        // Shadow of the app's AudioManager, used to read the last focus request and the last
        // abandoned one.
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playPreparesAndPlaysFromCacheStreamOrAsset() throws Exception {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, EP0, EP1);
        AudioService service = service(playlist);
        // Marking EP0 downloaded with a local path makes the next PLAY choose the file over the
        // stream.
        AudioCacheService cache = host.get(AudioCacheService.class);
        cache.setDownloaded(EP0, true);
        cache.cache.setPath(EP0, "/sdcard/Podcasts/ep0.mp3");
        // The file path is a different data source from the URI registered in setUp, so it needs
        // its own media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Podcasts/ep0.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));

        Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(X + "extra.TRACK_INDEX", 0);
        play.putExtra(X + "extra.PLAYER_TYPE", 2);
        // SEEK_TO makes playback start at 5000 ms, the position the later progress numbers grow
        // from.
        play.putExtra(X + "extra.SEEK_TO", 5000);
        app.startService(play);
        host.run();

        // The downloaded track plays from its file, from SEEK_TO.
        assertEquals(DataSource.toDataSource("/sdcard/Podcasts/ep0.mp3"), player(service).getDataSource());
        assertTrue(player(service).isReallyPlaying());
        assertEquals(5000, service.getPosition());
        assertEquals(List.of("Preparing", "Playing"), states());
        Intent state = last("STATE_CHANGED");
        assertEquals(2, state.getIntExtra(X + "extra.PLAYER_TYPE", 0));
        assertEquals(playlist.getItem(0), state.getParcelableExtra(X + "extra.CURRENT_ITEM"));
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(X + "extra.TRACK_INDEX", -1));
        assertEquals(EP0, last("POSITION_CHANGED").getStringExtra(X + "extra.FILE"));
        assertEquals(5000, last("POSITION_CHANGED").getIntExtra(X + "extra.SEEK_POSITION", -1));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);
        // Focus was requested with audioFocusHelper as listener, the object pauseResumeSeekAndStop
        // later calls onAudioFocusChange on.
        assertSame(service.audioFocusHelper, audio().getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener());
        // The cache mirrors the playing file: PLAYING status, with its progress at the 5000 ms
        // start.
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus(EP0));
        assertEquals(5000, cache.getProgress(EP0));
        assertTrue(service.isFromCache());

        // Another track streams; the track left is stopped where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send("PLAY", 1);
        assertEquals(DataSource.toDataSource(app, Uri.parse(EP1)), player(service).getDataSource());
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(EP1));
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(EP0));
        assertEquals(7000, cache.getProgress(EP0));
        assertTrue(service.isStreaming());

        // An asset is opened from folder/uri (Robolectric's AssetManager opens no asset as a file
        // descriptor, so the missing one's error shows the path).
        AudioItem.Builder asset = new AudioItem.Builder();
        asset.uri = "a.mp3";
        asset.type = AudioItem.Type.ASSET;
        // The asset is appended to the live playlist's items, which gives it index 2 without
        // another setPlaylist.
        playlist.items.add(asset.build());
        playlist.folder = "clips";
        send("PLAY", 2);
        assertTrue(last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains("clips/a.mp3"));
        assertTrue(service.isStopped());
        // EP1 is played again so that STOP below acts on a playing track, whose STREAMING status
        // then becomes STOPPED.
        send("PLAY", 1);

        // STOP gives the focus back and ends the notification.
        send("STOP", -1);
        assertEquals("Stopped", states().get(states().size() - 1));
        // The abandoned request must be the very object getFocusRequest returns; assertSame checks
        // identity.
        assertSame(service.getFocusRequest(), audio().getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(EP1));
    }

    @Test
    public void pauseResumeSeekAndStop() {
        AudioService service = service(playlist(Playlist.RepeatMode.OFF, EP0, EP1));
        AudioCacheService cache = host.get(AudioCacheService.class);
        send("PLAY", 1);
        // Three seconds played from 0 put EP1 at 3000 ms, the progress the cache stores on pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertFalse(player(service).isReallyPlaying());
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(EP1));
        assertEquals(3000, cache.getProgress(EP1));
        // Pausing also gives up the focus, leaving NoFocusNoDuck.
        assertEquals(AudioService.AudioFocus.NoFocusNoDuck, service.audioFocus);
        assertTrue(notificationText(service).endsWith("(Paused)"));

        // PLAY again resumes the same track without preparing it again.
        sent.clear();
        send("PLAY", 1);
        assertEquals(List.of("Playing"), states());
        assertEquals(3000, service.getPosition());
        assertTrue(notificationText(service).endsWith("(Playing)"));
        // seekTo is called on the service directly, and host.run follows as it does after every
        // intent.
        service.seekTo(10000);
        host.run();
        assertEquals(10000, service.getPosition());
        // REWIND goes back from 10000 ms to 0.
        send("REWIND", -1);
        assertEquals(0, service.getPosition());

        // Another app taking the focus pauses the player.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(EP1));
    }

    @Test
    public void nextPrevAndEndOfTrackFollowOrderAndRepeatMode() {
        AudioService service = service(playlist(Playlist.RepeatMode.OFF, EP0, EP1, EP2));
        send("PLAY", 0);
        // NEXT and PREV move currentIndex by one; after PREV the player holds EP0 as its data
        // source again.
        send("NEXT", -1);
        assertEquals(1, service.currentIndex);
        send("PREV", -1);
        assertEquals(0, service.currentIndex);
        assertEquals(DataSource.toDataSource(app, Uri.parse(EP0)), player(service).getDataSource());

        // The end of a track plays the next one; OFF stops after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.run();
        assertEquals(1, service.currentIndex);
        assertEquals(CacheItem.CacheStatus.STOPPED, host.get(AudioCacheService.class).getStatus(EP0));
        assertEquals(0, host.get(AudioCacheService.class).getProgress(EP0));
        send("PLAY", 2);
        // With OFF, completing the last index, 2, stops the service instead of wrapping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.run();
        assertTrue(service.isStopped());

        // ONE_TRACK repeats the track; ALL_TRACKS wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.run();
        assertEquals(2, service.currentIndex);
        assertTrue(service.isPlaying());
        // Under ALL_TRACKS the end of index 2 wraps to 0, and PREV from 0 wraps back to 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.run();
        assertEquals(0, service.currentIndex);
        send("PREV", -1);
        assertEquals(2, service.currentIndex);
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        // The service starts with no playlist, so a PLAY carrying a PLAYLIST_ID has to ask for
        // one.
        AudioService service = service(null);
        // The service fires this broadcast through the PendingIntent, so it shows up among the
        // application's sent broadcasts.
        Intent load = new Intent(X + "test.LOAD_PLAYLIST");
        Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(X + "extra.TRACK_INDEX", 1);
        play.putExtra(X + "extra.PLAYLIST_ID", "Podcast33104/test");
        // The prefix sent here is the one the PLAYLIST_LOADED broadcast below is named with.
        play.putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Podcast33104_PlaylistManager.getPrefix());
        play.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        host.run();
        assertEquals(X + "test.LOAD_PLAYLIST", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Until the playlist arrives the service stays stopped.
        assertTrue(service.isStopped());

        // The manager's PLAYLIST_LOADED brings it.
        Podcast33104_PlaylistManager.setPlaylist(playlist(Playlist.RepeatMode.OFF, EP0, EP1));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Podcast33104_PlaylistManager.getPrefix() + ".broadcast.PLAYLIST_LOADED"));
        host.run();
        assertTrue(service.isPlaying());
        assertEquals(EP1, service.getCurrentTrack().uri);
    }

    @Test
    public void playerErrorIsBroadcast() {
        AudioService service = service(playlist(Playlist.RepeatMode.OFF, EP0));
        send("PLAY", 0);
        // The two codes given to the error listener reappear as the arguments of the audio_error
        // string.
        player(service).invokeErrorListener(1, -1004);
        host.run();
        assertEquals(app.getString(R.string.audio_error, 1, -1004), last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // An error stops the player and gives up the focus.
        assertEquals(AudioService.AudioFocus.NoFocusNoDuck, service.audioFocus);
    }

    @Test
    public void soundboardActions() {
        String clip = "http://127.0.0.1:1/clip.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(clip)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        String s = X + "soundboard.action.";
        // The clip URL travels as the intent's data, not as an extra.
        app.startService(new Intent(s + "URL", Uri.parse(clip), app, SoundboardService.class));
        host.run();
        SoundboardService service = host.get(SoundboardService.class);
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(app, Uri.parse(clip)), player(service).getDataSource());
        // The soundboard asks for transient focus that allows ducking, and plays with ringtone
        // usage.
        ShadowAudioManager.AudioFocusRequest focus = audio().getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.audioFocusRequest.getFocusGain());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, player(service).getAudioAttributes().getUsage());

        // PLAY while playing starts the clip again from 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        app.startService(new Intent(s + "PLAY", null, app, SoundboardService.class));
        host.run();
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        // Each action is sent in turn and checked against the state at the same index in after;
        // UNKNOWN leaves the paused state as it was, and SKIP ends stopped just like STOP.
        String[] actions = {"PAUSE_IF_PLAYING", "PLAY_IF_PAUSED", "PAUSE", "UNKNOWN", "PLAY", "SKIP", "PLAY", "STOP"};
        PlayerStateCheck[] after = {service::isPaused, service::isPlaying, service::isPaused, service::isPaused,
                service::isPlaying, service::isStopped, service::isPlaying, service::isStopped};
        for (int i = 0; i < actions.length; i++) {
            app.startService(new Intent(s + actions[i], null, app, SoundboardService.class));
            host.run();
            assertTrue(actions[i], after[i].holds());
        }
        // None of these actions, UNKNOWN included, broadcasts an ERROR.
        assertNull(last("ERROR"));
    }

    /**
     * Lets method references such as service::isPaused sit in an array; the loop uses the action
     * name as the assertion message.
     */
    private interface PlayerStateCheck {
        boolean holds();
    }
}

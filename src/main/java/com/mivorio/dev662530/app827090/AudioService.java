/*
 * Drives a single PlayerWrapper through the PlayerState values. Start intents go from
 * onStartCommand to startPlayback, skip, pause or stop; playTrack resets the player and sets a
 * data source, onPrepared starts it, and a completion or an error moves on or stops.
 * setPlaybackState is the one place the state changes, so it also takes or gives back the audio
 * focus, calls the cache hooks and sends STATE_CHANGED. A bound AudioCacheService supplies cached
 * file paths and receives each track's status and position. A one-second position timer runs on
 * the Handler created with the service.
 */
package com.mivorio.dev662530.app827090;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the tracks of the playlist the activities hand it, on start intents with the
 * ...audio.action.* actions. It broadcasts its state, position and track locally, shows a
 * notification while playing, holds the audio focus while it plays and keeps the download cache's
 * status and saved position of the track in step.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public enum AudioFocus {
        Focused,
        NoFocusNoDuck,
        NoFocusCanDuck
    }

    /**
     * Copied into playlist.playerState by setPlaybackState and setPlaylist.
     */
    PlayerState playerState = PlayerState.Stopped;
    /** Set by the screen that owns the playlist (the podcast screens use 2). */
    int playerType;
    /** Index of the current track in the playlist, -1 before the first. */
    int currentIndex = -1;
    /**
     * Created by the first playTrack and reused for every later track; released only in onDestroy.
     */
    PlayerWrapper player;
    /**
     * Written by AudioFocusHelper on focus changes; requestAudioFocus sends no request while this
     * is Focused.
     */
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;

    private Playlist playlist;
    private AudioItem currentTrack;
    /**
     * True when the current track's data source is its downloaded file; cleared for each new
     * track.
     */
    private boolean fromCache;
    private boolean cacheEnabled = true;
    private boolean autoPlay = true;
    /** Position to seek to once the track is prepared, -1 for none. */
    private int seekOnPrepared = -1;
    /** A PLAY that waits for its playlist to be loaded. */
    private Intent pendingPlayIntent;
    private BroadcastReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();
    /** The download cache, once bound: it knows the downloaded files and keeps each track's status and position. */
    private AudioCacheService audioCacheService;

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, getCachedPath returns null and cache updates are dropped, so a
            // track started earlier streams even when it is downloaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /**
     * While playing: broadcasts the position and hands it to onTrackProgress every second.
     */
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // The task stops rescheduling itself once the state leaves Playing, so a pause or stop
            // ends the chain even without removeCallbacks.
            if (playerState == PlayerState.Playing && currentTrack != null) {
                int position = getPosition();
                Intent intent = new Intent("com.mivorio.dev662530.app827090.broadcast.POSITION_CHANGED");
                intent.putExtra("com.mivorio.dev662530.app827090.extra.FILE", currentTrack.uri);
                intent.putExtra("com.mivorio.dev662530.app827090.extra.SEEK_POSITION", position);
                broadcastManager.sendBroadcast(intent);
                onTrackProgress(currentTrack.uri, position);
                // Reposting every 1000 ms means the broadcast position and the saved progress move
                // in one-second steps.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this, this);
        // BIND_AUTO_CREATE creates the cache service when needed; the connection is unbound in
        // onDestroy.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        // Channels exist from API 26; the id must match the one startNotification passes to its
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_service",
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The timer is removed first so that no position tick runs against a released player.
        handler.removeCallbacks(timerTask);
        if (player != null) {
            // Stopping through setPlaybackState records STOPPED in the cache and gives the focus
            // back before the release.
            setPlaybackState(PlayerState.Stopped);
            player.release();
            player = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions are matched through the get*Action methods, so a subclass that overrides
            // them changes what is matched.
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                if (playlist != null) {
                    // previous() gives the index to play; when getItem returns null for it,
                    // playTrack stops the player.
                    playTrack(playlist.previous(), 0);
                }
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // With START_NOT_STICKY the system does not restart the service by itself after killing
        // its process.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev662530.app827090.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev662530.app827090.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev662530.app827090.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.mivorio.dev662530.app827090.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.mivorio.dev662530.app827090.audio.action.NEXT";
    }

    public String getSkipAction() {
        return "com.mivorio.dev662530.app827090.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev662530.app827090.audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes the player's state. A PLAY waiting for this playlist (same id) is carried
     * out now.
     */
    public void setPlaylist(Playlist a_playlist) {
        playlist = a_playlist;
        if (a_playlist != null) {
            a_playlist.playerState = playerState;
        }
        // Only a PLAY whose PLAYLIST_ID matches the new playlist's id is carried out; a playlist
        // with another id leaves it waiting.
        if (pendingPlayIntent != null && a_playlist != null && a_playlist.id != null
                && a_playlist.id.equals(pendingPlayIntent.getStringExtra("com.mivorio.dev662530.app827090.extra.PLAYLIST_ID"))) {
            Intent intent = pendingPlayIntent;
            pendingPlayIntent = null;
            // Cleared before being carried out, so a later setPlaylist with the same id does not
            // start it a second time.
            startPlayback(intent);
        }
    }

    public void setCacheEnabled(boolean a_enabled) {
        cacheEnabled = a_enabled;
    }

    /**
     * Whether the next track starts when one ends.
     */
    public void setAutoPlay(boolean a_autoPlay) {
        autoPlay = a_autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode a_mode) {
        if (playlist != null) {
            playlist.repeatMode = a_mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * A track is preparing, playing or paused.
     */
    public boolean isActiveSession() {
        return playerState != PlayerState.Stopped;
    }

    /**
     * The current track plays from the network.
     */
    public boolean isStreaming() {
        return currentTrack != null && currentTrack.isRemote() && !fromCache;
    }

    /**
     * The current track plays from its downloaded file.
     */
    public boolean isFromCache() {
        return currentTrack != null && fromCache;
    }

    public boolean hasCurrentTrack() {
        return currentTrack != null;
    }

    /**
     * The track last given to the player; the empty item when there is none.
     */
    public AudioItem getCurrentTrack() {
        return currentTrack != null ? currentTrack : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return getCurrentSourceDisplayName();
    }

    /**
     * The track's title, or its uri when it has none; no_track without a track.
     */
    String getCurrentSourceDisplayName() {
        if (currentTrack == null) {
            return getString(R.string.no_track);
        }
        return currentTrack.title != null && currentTrack.title.length() > 0 ? currentTrack.title : currentTrack.uri;
    }

    /**
     * Milliseconds, -1 when the player has no position.
     */
    public int getPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, 0 when unknown.
     */
    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public void seekTo(int a_position) {
        if (player != null) {
            player.seekTo(a_position);
        }
    }

    /**
     * Plays the playlist's track at TRACK_INDEX (else its current track), from SEEK_TO when given.
     * The current track, when paused, resumes; when preparing or playing, it goes on. A PLAYLIST_ID
     * that is not the held playlist's sends PLAYLIST_LOAD_INTENT; the PLAY is carried out once that
     * playlist arrives (setPlaylist).
     */
    void startPlayback(Intent intent) {
        String playlistId = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.PLAYLIST_ID");
        // A PLAY without PLAYLIST_ID uses the held playlist; one with a different id waits until
        // that playlist is loaded.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent);
            return;
        }
        if (playlist == null) {
            return;
        }
        playerType = intent.getIntExtra("com.mivorio.dev662530.app827090.extra.PLAYER_TYPE", playerType);
        // Without TRACK_INDEX the playlist's current index is used; an invalid index falls back to
        // 0, e.g. index 7 in a five-track list plays track 0.
        int index = intent.getIntExtra("com.mivorio.dev662530.app827090.extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        int seekTo = intent.getIntExtra("com.mivorio.dev662530.app827090.extra.SEEK_TO", -1);
        AudioItem item = playlist.getItem(index);
        // A second PLAY for the track already loaded never restarts it.
        if (player != null && playerState != PlayerState.Stopped && item != null && item.isSameItem(currentTrack)) {
            if (playerState == PlayerState.Preparing) {
                // onPrepared will start playback, and this call's SEEK_TO is ignored.
                return;
            }
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            if (playerState == PlayerState.Paused) {
                // Resuming goes through setPlaybackState, which asks for the focus again because a
                // user pause gave it back.
                setPlaybackState(PlayerState.Playing);
                startNotification(getCurrentSourceDisplayName() + " (" + getString(R.string.audio_notification_playing) + ")");
                startTimer();
            }
            return;
        }
        playTrack(index, seekTo);
    }

    /**
     * Keeps the PLAY until its playlist is set, sends the load intent and listens for the playlist
     * manager's PLAYLIST_LOADED (PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED").
     */
    private void requestPlaylist(Intent intent) {
        pendingPlayIntent = intent;
        String prefix = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.PLAYLIST_MANAGER_PREFIX");
        // The receiver is registered once and kept until onDestroy, so later loads reuse it;
        // without a prefix, only a direct setPlaylist call releases the waiting PLAY.
        if (prefix != null && playlistReceiver == null) {
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent loaded) {
                    if (pendingPlayIntent != null) {
                        // The loaded playlist is read from Podcast33104_PlaylistManager;
                        // setPlaylist carries out the PLAY only when the ids match.
                        setPlaylist(Podcast33104_PlaylistManager.getPlaylist());
                    }
                }
            };
            broadcastManager.registerReceiver(playlistReceiver, new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED"));
        }
        PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev662530.app827090.extra.PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent is reported by an ERROR broadcast, and the PLAY stays
                // pending.
                broadcastError(e.toString());
            }
        }
    }

    /**
     * Prepares the track at a_index: a downloaded track from its cached file, an asset from
     * folder/uri, any other from its uri (a remote one streams). Playback starts in onPrepared.
     * An index out of range stops the player.
     */
    private void playTrack(int a_index, int a_seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(a_index) : null;
        if (item == null) {
            stop();
            return;
        }
        if (player == null) {
            player = new PlayerWrapper(this, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onTrackCompleted();
                }
            }, new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    onPlayerError(getString(R.string.audio_error, what, extra));
                    return true;
                }
            });
        }
        // Any tick for the old track is removed before the source changes.
        handler.removeCallbacks(timerTask);
        // A track that ended has already been recorded by onPlaybackCompleted.
        if (currentTrack != null && playerState != PlayerState.Stopped && player.state != PlayerWrapper.State.COMPLETED) {
            onSourceChanged(item.uri);
        }
        // reset returns the MediaPlayer to its idle state, which setDataSource needs.
        player.reset();
        playlist.setCurrentIndex(a_index);
        currentIndex = a_index;
        currentTrack = item;
        seekOnPrepared = a_seekTo;
        // Cleared here and set only when the cached file is used, so isStreaming is right for the
        // new track.
        fromCache = false;

        Intent trackChanged = new Intent("com.mivorio.dev662530.app827090.broadcast.TRACK_CHANGED");
        trackChanged.putExtra("com.mivorio.dev662530.app827090.extra.TRACK_INDEX", a_index);
        broadcastManager.sendBroadcast(trackChanged);
        broadcastManager.sendBroadcast(new Intent("com.mivorio.dev662530.app827090.broadcast.NOW_PLAYING_TEXT_CHANGED"));

        try {
            // AudioAttributes exist from API 21; older releases set the legacy stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                player.mediaPlayer.setAudioAttributes(getAudioAttributes());
            } else {
                player.mediaPlayer.setAudioStreamType(getStreamType());
            }
            // The cache is checked first, so a downloaded remote file plays from disk even though
            // its type is REMOTE_FILE.
            String cachedPath = getCachedPath(item.uri);
            if (cachedPath != null) {
                fromCache = true;
                player.mediaPlayer.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // E.g. folder "ep" and uri "intro.mp3" open the asset ep/intro.mp3; a null or
                // empty folder uses the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player takes its own copy of the descriptor, so closing it here does not end
                // playback.
                descriptor.close();
            } else {
                player.mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparing is set before prepareAsync, so a PLAY for the same track that arrives
            // meanwhile is ignored by startPlayback.
            setPlaybackState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlayerError(e.toString());
        }
    }

    /**
     * The cached file of a downloaded track, null when it is not downloaded.
     */
    private String getCachedPath(String a_uri) {
        return audioCacheService != null && audioCacheService.isCached(a_uri) ? audioCacheService.getFilePath(a_uri) : null;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Only a positive position seeks; 0 or -1 starts at the beginning.
        if (seekOnPrepared > 0) {
            player.seekTo(seekOnPrepared);
        }
        setPlaybackState(PlayerState.Playing);
        startNotification(getCurrentSourceDisplayName() + " (" + getString(R.string.audio_notification_playing) + ")");
        startTimer();
    }

    /**
     * The end of a track moves on by the playlist's order and repeat mode; at the end of the
     * playlist, or without auto-play, the player stops.
     */
    private void onTrackCompleted() {
        handler.removeCallbacks(timerTask);
        onPlaybackCompleted();
        // next returns -1 at the end of the playlist under its repeat mode; without autoPlay, -1
        // is used directly.
        int next = autoPlay && playlist != null ? playlist.next(Playlist.MoveReason.TRACK_ENDED) : -1;
        if (next == -1) {
            stop();
        } else {
            playTrack(next, 0);
        }
    }

    private void onPlayerError(String a_message) {
        if (player != null) {
            // The player is reset rather than released, so the next playTrack can reuse it.
            player.reset();
        }
        setPlaybackState(PlayerState.Stopped);
        // true removes the notification as the service leaves the foreground.
        stopForeground(true);
        broadcastError(a_message);
    }

    private void broadcastError(String a_message) {
        Intent intent = new Intent("com.mivorio.dev662530.app827090.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev662530.app827090.extra.ERROR_MESSAGE", a_message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the state, makes the player follow it (Playing takes the audio focus and starts,
     * Paused pauses, Stopped stops and gives the focus back), calls the matching hook and
     * broadcasts STATE_CHANGED.
     */
    void setPlaybackState(PlayerState a_state) {
        playerState = a_state;
        if (playlist != null) {
            playlist.playerState = a_state;
        }
        // Preparing takes the default branch: it only updates the state and broadcasts it.
        switch (a_state) {
            case Playing:
                // Focus is asked for before start, and playback starts even when it is refused.
                requestAudioFocus();
                player.start();
                onPlaybackStarted();
                break;
            case Paused:
                player.pause();
                onPlaybackPaused();
                break;
            case Stopped:
                if (player != null) {
                    player.stop();
                }
                abandonAudioFocus();
                onPlaybackStopped();
                break;
            default:
                break;
        }
        Intent intent = new Intent("com.mivorio.dev662530.app827090.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev662530.app827090.extra.STATE", a_state.name());
        intent.putExtra("com.mivorio.dev662530.app827090.extra.PLAYER_TYPE", playerType);
        // CURRENT_ITEM is the Parcelable AudioItem, which is null before any track has been
        // played.
        intent.putExtra("com.mivorio.dev662530.app827090.extra.CURRENT_ITEM", currentTrack);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * a_abandonFocus gives the audio focus back; a focus loss pauses without it.
     */
    void pause(boolean a_abandonFocus) {
        if (playerState == PlayerState.Playing) {
            handler.removeCallbacks(timerTask);
            // setPlaybackState records PAUSED in the cache together with the current position.
            setPlaybackState(PlayerState.Paused);
            startNotification(getCurrentSourceDisplayName() + " (" + getString(R.string.audio_notification_paused) + ")");
            if (a_abandonFocus) {
                abandonAudioFocus();
            }
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            startPlayback(intent);
        }
    }

    void stop() {
        handler.removeCallbacks(timerTask);
        // A second stop is skipped, so the cache status and STATE_CHANGED are sent only once.
        if (playerState != PlayerState.Stopped) {
            setPlaybackState(PlayerState.Stopped);
        }
        // Runs even when already stopped, so the notification is removed in every case.
        stopForeground(true);
    }

    /**
     * Moves on to the next track by the playlist's order and repeat mode.
     */
    void skip() {
        if (playlist != null) {
            // The move is reported as MANUAL so the playlist can tell it from TRACK_ENDED; an
            // index it gives that has no item stops the player.
            playTrack(playlist.next(Playlist.MoveReason.MANUAL), 0);
        }
    }

    /**
     * Back to the start of the track.
     */
    void rewind() {
        seekTo(0);
    }

    /**
     * Plays the intent's data uri as a one-track playlist.
     */
    void playUrl(Intent intent) {
        AudioItem.Builder itemBuilder = new AudioItem.Builder();
        itemBuilder.uri = intent.getDataString();
        ArrayList<AudioItem> items = new ArrayList<>();
        items.add(itemBuilder.build());
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.source = getClass().getSimpleName() + "/" + itemBuilder.uri;
        builder.items = items;
        builder.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The new playlist replaces the held one, so next and previous stay within this single
        // track.
        setPlaylist(builder.build());
        playTrack(0, 0);
    }

    void startTimer() {
        handler.removeCallbacks(timerTask);
        // post runs the first tick at once; removing first keeps a single chain of ticks.
        handler.post(timerTask);
    }

    /**
     * Shows the playing notification and keeps the service in the foreground. A tap opens the
     * playlist's activity on the current track.
     */
    void startNotification(String a_text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_service")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(a_text)
                .setOngoing(true);
        if (playlist != null && playlist.activityClass != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClass);
            // This TRACK_INDEX is a plain key, not the extra name the start intents use.
            intent.putExtra("TRACK_INDEX", currentIndex);
            // FLAG_UPDATE_CURRENT refreshes the extras of the one PendingIntent with request code
            // 0; FLAG_IMMUTABLE keeps receivers from changing it.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // The same notification id each time replaces the shown notification instead of adding
        // another.
        startForeground(R.id.audio_notification, notification);
    }

    /**
     * AudioAttributes.CONTENT_TYPE_MUSIC.
     */
    int getAudioType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setContentType(getAudioType())
                .setLegacyStreamType(getStreamType())
                .build();
    }

    /**
     * Permanent focus, built once so that abandoning passes the request that was made.
     */
    private AudioFocusRequest focusRequest;

    /**
     * Called only on API 26 and later, as the AudioFocusRequest builder requires.
     */
    AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // No request is sent while already focused, so repeated Playing states do not stack
        // requests.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.requestFocus(getFocusRequest())
                    : audioFocusHelper.requestFocus(getStreamType());
            if (granted) {
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        if (audioFocus == AudioFocus.Focused && audioFocusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.abandonFocus(getFocusRequest())
                    : audioFocusHelper.abandonFocus();
            // A refused abandon leaves audioFocus at Focused, so the next abandon tries again.
            if (abandoned) {
                audioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
    }

    // Cache hooks: the download cache keeps each track's play status and saved position.

    protected void onPlaybackStarted() {
        // Saves the position at the start together with STREAMING for network play, or PLAYING for
        // a local or cached source.
        setCacheStatus(currentTrack.uri, getPosition(), isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
    }

    protected void onPlaybackPaused() {
        setCacheStatus(currentTrack.uri, getPosition(), CacheItem.CacheStatus.PAUSED);
    }

    /**
     * -1 keeps the saved position, so stopping the player does not lose where the track was.
     */
    protected void onPlaybackStopped() {
        if (currentTrack != null) {
            setCacheStatus(currentTrack.uri, -1, CacheItem.CacheStatus.STOPPED);
        }
    }

    /**
     * A finished track plays from its start next time.
     */
    protected void onPlaybackCompleted() {
        setCacheStatus(currentTrack.uri, 0, CacheItem.CacheStatus.STOPPED);
    }

    /**
     * Called before the player leaves the current track for a_source: the track left is stopped
     * where it was.
     */
    protected void onSourceChanged(final String a_source) {
        // a_source, the new track, is not used; the status is written for the track being left.
        setCacheStatus(currentTrack.uri, getPosition(), CacheItem.CacheStatus.STOPPED);
    }

    protected void onTrackProgress(final String a_source, final long a_position) {
        if (cacheEnabled && audioCacheService != null && a_position >= 0) {
            // The long position is narrowed to int, which holds milliseconds up to about 24.8
            // days.
            audioCacheService.setProgress(a_source, (int) a_position);
        }
    }

    /**
     * a_position below 0 keeps the saved position.
     */
    private void setCacheStatus(String a_uri, int a_position, CacheItem.CacheStatus a_status) {
        if (cacheEnabled && audioCacheService != null) {
            if (a_position >= 0) {
                audioCacheService.setProgress(a_uri, a_position, a_status);
            } else {
                // A negative position changes only the status, e.g. the STOPPED from
                // onPlaybackStopped keeps the last progress.
                audioCacheService.setStatus(a_uri, a_status);
            }
        }
    }
}

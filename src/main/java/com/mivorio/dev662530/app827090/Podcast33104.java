/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService for the player and AudioCacheService for cached files. The playlist
 * either comes from Podcast33104_PlaylistManager, which is started with LOAD, EXPAND or SAVE
 * intents and answers with local broadcasts, or is built directly from four string-array
 * resources. onStart binds both services and registers four LocalBroadcastManager receivers, and
 * onStop saves, unbinds and unregisters them in turn. When a service connects, its callback hands
 * the playlist to the audio service, runs any pending auto-play and starts a RefreshCacheTask that
 * matches cache records against files on storage. Episode context menus encode the action as the
 * menu group id and the playlist position as the item id, and onContextItemSelected decodes both.
 * A track-info dialog loads metadata on a loader whose callbacks come back to the UI thread
 * through the activity's Handler.
 */
package com.mivorio.dev662530.app827090;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the click listener for the transport buttons and as the adapter's episode-click and
 * context-menu callback, so every UI entry point works on the same playlist and service fields.
 */
public class Podcast33104 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnEpisodeClickListener,
        PlaylistAdapter.OnEpisodeContextMenuListener {

    // Preference constants
    private static boolean allowDownloadMenu = true;

    /**
     * Used by isParentReachable to decide whether the parent screen can be reached under the
     * current theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    // UI elements

    protected RecyclerView recyclerView;
    /**
     * Read by the POSITION_CHANGED receiver and by progressUpdater, and each of them skips its
     * work while this is null; onStop sets it back to null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText on first use, and the blink task toggles its visibility.
     */
    private TextView timeCurrentView;

    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop null it so the next title update
     * finds the view again.
     */
    private TextView trackTitleView;

    // State elements

    int accentColor = -1;
    /**
     * Updated only by onToolbarSwatchReady, and only when the swatch supplies a real colour rather
     * than -1.
     */
    private int toolbarColor;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission result; -1 means
     * nothing is pending, and every path that finishes or refuses the request resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode; onRequestPermissionsResult reads it to
     * choose the track once the permission is granted.
     */
    private int pendingRequestArg = -1;

    private CacheManager cacheManager;
    private AudioCacheService audioCacheService;
    // The type of player
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * The playlist the list shows; it is replaced by the service's own instance when the two are
     * equal, and by the manager's instance when a LOADED or EXPANDED broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Set when the audio service connects and cleared in onDestroy; the handlers test it for null
     * before sending service intents.
     */
    private AudioService audioService;
    /**
     * One Toast reused by setRepeatMode, so a quick series of repeat-mode taps replaces the
     * message on screen instead of queueing several.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastSeekDuration = -536870913;

    /**
     * True once the audio service has connected; together with serviceBinding it lets onStop
     * unbind even a bind that has not completed yet.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService in onStart and playTrack, so onStart does not bind a second time
     * while the first bind is still in flight.
     */
    private boolean serviceBinding = false;
    /**
     * Non-null only while registered; onStart registers a receiver only when this is null, so
     * repeated starts do not register it twice.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * In-process broadcast bus that all four receivers register with; it is obtained once in
     * onCreate before any registration happens.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Gate for context group 1; while false, selecting that group consumes the item and does
     * nothing.
     */
    private boolean ringtonePermissionPending = false;
    /**
     * Gate for context group 2, which works the same way as the ringtone group but for the
     * notification sound.
     */
    private boolean notificationPermissionPending = false;
    /**
     * Gate for context group 3, which works the same way but for the alarm sound.
     */
    private boolean alarmPermissionPending = false;

    /**
     * Controls both whether onEpisodeContextMenu adds the share entry and whether group 4 acts
     * when that entry is selected.
     */
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar altogether.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on each blink so the current-time label alternates between shown and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the Runnables that loader
     * callbacks post here run on the UI thread, where dialogs can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Episode index taken from the launch extra "AutoPlayTrack", or -1 for none. Whichever of
     * onServiceConnected and refreshListAdapter first sees both a playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder and makes the activity's playlist and the service's
     * playlist agree.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and the service instance is taken
            // from that reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Nothing is synced until both a playlist and the service exist; if the playlist
            // arrives later, refreshListAdapter handles the auto-play instead.
            if (playlist != null && audioService != null) {
                Playlist incoming = audioService.getPlaylist();
                // When the service already holds a non-empty playlist equal to ours, its instance
                // is adopted so the current index and player state come from the service. An
                // unequal non-empty playlist is left playing untouched, and an empty or null one
                // is replaced with ours.
                if (incoming != null && incoming.size() != 0) {
                    if (playlist.isSame(incoming)) {
                        playlist = incoming;

                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isCacheEnabled());

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(incoming);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isCacheEnabled());
                }

                // Cache statuses depend on what the service is playing, so they are matched again
                // now that the service is known.
                startCacheStatusTask();

                // An explicit auto-play index takes priority over autoPlayPending, which means
                // track 0. Both flags are cleared so that a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Recomputes the menu because the visibility of goto_current_track depends on
            // audioService, which has just been set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * Receives the AudioCacheService binder and shares it with the adapter and the cache-status
     * task.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName a_name, IBinder a_service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) a_service).serviceReference.get();
            audioCacheBound = true;
            // Loads the shared cache file and then selects this podcast's file; onStart sends the
            // same pair again when the service is already bound, and a LOADED broadcast for either
            // name triggers a status refresh.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.select("Podcast33104_cache.dat");

            // Caching is switched on in the audio service only when that service is playing this
            // activity's playlist.
            if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // The adapter receives the cache service so it can show each episode's download
            // status.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }

            // Reconciles cache records with files now that the cache service is available to the
            // task.
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName a_name) {
            // Detaches the cache from the adapter; the audioCacheService field itself is cleared
            // only in onStop.
            audioCacheBound = false;
            cacheManager = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };
    /**
     * Each run toggles the current-time label between visible and invisible, making it blink; it
     * does nothing while the label has not yet been looked up.
     */
    private StatusBlinker blinkTask = new StatusBlinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Shared by refreshListAdapter, which restores the scroll position, and savePlaybackState,
     * which records it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the options menu keeps the refresh action; it is true for expandable playlists and
     * is carried through saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Refresh action item, or null when the menu does not exist yet or the action was removed;
     * showRefreshProgress needs it to expand the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the refresh item existed, so onCreateOptionsMenu
     * can show it once the item is there.
     */
    private boolean refreshInProgress;
    /**
     * Requests playback of track 0 once the playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the playlist is filled by the manager's expand step rather than straight from
     * resources; onCreate, onRestart and onStop all branch on it.
     */
    private boolean playlistExpandable;

    /**
     * The most recently started reconciliation task; onStop cancels only this one.
     */
    private RefreshCacheTask cacheStatusTask;

    // menu methods

    @Override
    public boolean onOptionsItemSelected(MenuItem a_item) {
        // Starts as handled, and each branch that cannot act sets it to false so the item falls
        // through to the superclass.
        boolean handled = true;

        switch (a_item.getItemId()) {
            // The shuffle items are reported as unhandled, so they reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                handled = false;
                break;
            }

            // Each repeat item needs a playlist; without one it is passed to the superclass
            // instead. The null message means no toast is shown.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Prefers the service's now-playing text followed by its track URI; if the service has
            // no current track, it describes the playlist's current item instead. For example,
            // now-playing "Episode 3" with URI "ep3.mp3" gives listening_to("Episode 3") + "
            // ep3.mp3".
            case R.id.share: {
                String metadata = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playerText = audioService.getNowPlayingText();
                    if (playerText != null && playerText.length() > 0 && !playerText.equals(getString(R.string.no_track))) {
                        metadata = getString(R.string.listening_to, playerText);
                    }
                    AudioItem track = audioService.getCurrentTrack();
                    if (track != null) {
                        if (metadata.length() > 0) {
                            metadata += " ";
                        }
                        metadata += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    metadata = describeItem(playlist.getCurrentItem());
                }
                String message = metadata;
                if (message.length() == 0) {
                    // Used only when neither source produced text, and falls back to naming the
                    // app.
                    message = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            // Saves the scroll position first, because refreshListAdapter restores it from the
            // same preference once the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                break;

            // Uses the same test as onPrepareOptionsMenu: the service must play an equal playlist
            // and that playlist must have a current index.
            case R.id.goto_current_track: {
                boolean currentTrackAvailable = false;
                int index = -1;

                if (playlist != null && audioService != null) {
                    boolean same = playlist.isSame(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                    if (same && index != -1) {
                        currentTrackAvailable = true;
                    }
                }

                if (currentTrackAvailable) {
                    Intent iTrack = new Intent(this, Podcast33104_Episode.class);
                    // CLEAR_TOP brings back an existing episode screen rather than stacking a new
                    // copy on top of it.
                    iTrack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    iTrack.putExtra("TRACK_INDEX", index);

                    // Hand the current playlist to the episode page.
                    Podcast33104_PlaylistManager.setPlaylist(playlist);

                    startActivity(iTrack);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.preferences:
                Intent iPrefs = new Intent(this, PodcastPreferences.class);
                startActivity(iPrefs);
                break;

            // Playback commands go to the service as startService intents that carry the service's
            // own action names.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items return whatever the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(a_item)) {
                return true;
            }
            return false;
        }

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu a_menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, a_menu);

        if (!shareVisible) {
            a_menu.removeItem(R.id.share);
        } else {
            MenuItem mi = a_menu.findItem(R.id.share);
            if (mi != null) {
                // Forces share into the toolbar with an icon instead of the overflow menu.
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Without a refresh action there is no item to expand, so refreshMenuItem is cleared and
        // showRefreshProgress will only set the flag.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            a_menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = a_menu.findItem(R.id.refresh);
            // Applies a progress request that arrived before the menu existed; showRefreshProgress
            // clears the flag once it has been shown.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(inflater, a_menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu a_menu) {
        // The jump-to-current-track item is hidden unless the service is playing this playlist and
        // an episode is current.
        MenuItem item = a_menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean canItemBeEnabled = false;

            if (playlist != null && audioService != null) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (same && index != -1) {
                    canItemBeEnabled = true;
                }
            }

            item.setVisible(canItemBeEnabled);
        }
        return super.onPrepareOptionsMenu(a_menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean canSetRingtone = canWriteSystemSettings();
                if (canSetRingtone) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View a_view) {
        if (a_view != null) {
            int id = a_view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole playlist to the service and starts it at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app827090.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev662530.app827090.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service is already playing this playlist, prev and next are forwarded to
                // it; otherwise only the list's selection moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.MoveReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A null playlist or a null repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK. Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
                // toast.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // context menu callbacks

    @Override
    public boolean onContextItemSelected(MenuItem a_item) {
        // onEpisodeContextMenu stores the playlist position as the item id and the action as the
        // group id; an id of -1 did not come from that menu.
        int index = a_item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(a_item);
        }

        int groupId = a_item.getGroupId();
        // Group 6 opens the track-info flow: it records the episode and shows the progress dialog,
        // and onPrepareDialog then starts the loader.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrack = item;
                    showDialog(TRACK_INFO_PENDING_DIALOG);
                }
            }
            return true;
        }

        // Groups 1 to 3 set the item as ringtone, notification or alarm sound. Without
        // write-settings access the request is stored and the user is asked for it first.
        switch (groupId) {
            case 1:
                if (ringtonePermissionPending) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case 2:
                if (notificationPermissionPending) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case 3:
                if (alarmPermissionPending) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            case 4:
                // Shares a description of the chosen episode as plain text. An invalid index or a
                // missing playlist shows a toast and starts nothing.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String metadata = describeItem(item);
                            if (metadata.length() == 0) {
                                metadata = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, metadata);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Download and play: builds a pending play intent for this index and gives it to the
            // cache service to fire once the file is ready. Live streams and items that are not
            // remote are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast33104.buildPlayIntent(this, playlist, index, item.title, requestCode);
                        // With no pending intent available, the download is not started at all.
                        if (intent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, intent);
                        } else {
                            Intent iCache = new Intent("com.mivorio.dev662530.app827090.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            iCache.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", item.uri);
                            iCache.putExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY", true);
                            iCache.putExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY_INTENT", intent);
                            startService(iCache);
                        }
                        break;
                    }
                }
                return true;

            // Download only: like group 11 but without auto-play, so nothing plays when the file
            // arrives.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            Intent iCache = new Intent("com.mivorio.dev662530.app827090.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            iCache.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", item.uri);
                            iCache.putExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY", false);
                            startService(iCache);
                        }
                    }
                }
                return true;

            case 13:
                // Cancelling needs the bound cache service; if it is not bound, the selection is
                // consumed and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            // Stream and play both start the chosen index through playTrack, which resumes from
            // any saved progress.
            case 14:
            case 15:
                playTrack(index);
                break;

            case 16: {
                // Pause is sent only when the service is playing this playlist and this index is
                // its current track.
                boolean onTrack = false;
                if (audioService != null && playlist != null) {
                    onTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                }
                if (onTrack) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: {
                // Stop follows the same rule as pause: only for the service's current track in
                // this playlist.
                boolean onTrack = false;
                if (audioService != null && playlist != null) {
                    onTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                }
                if (onTrack) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 18: {
                // Rewind on the active track seeks the player to 0 and clears the saved progress;
                // on any other track it clears only the saved progress, so the next playTrack
                // sends SEEK_TO 0.
                boolean notify = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                        }
                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(index), 0);
                        notify = true;
                    }

                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19:
                // Deletes the cached file, either by a direct call or, when the cache service is
                // not bound, through a DELETE intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item.uri);
                        } else {
                            Intent iCache = new Intent("com.mivorio.dev662530.app827090.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            iCache.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", item.uri);
                            startService(iCache);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(a_item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle a_savedState) {
        super.onCreate(a_savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33104_activity_title);

        // Set content.xml elements
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet chosen; the default is fetched once here.
        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultId(this);
        }

        // A saved pending track counts as the dialog being open, which makes the playlist reload
        // below ignore any saved copy.
        boolean wasShowingTrackInfo = false;
        if (a_savedState != null) {
            wasShowingTrackInfo = a_savedState.getBoolean(SIS_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = a_savedState.getString(SIS_LAST_BAD_HTML);
            pendingTrack = a_savedState.getParcelable(SIS_PENDING_TRACK);
            if (pendingTrack != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = a_savedState.getString(SIS_TRACK_INFO_TITLE);
            trackInfoAlbum = a_savedState.getString(SIS_TRACK_INFO_ALBUM);
            trackInfoArtist = a_savedState.getString(SIS_TRACK_INFO_ARTIST);
            trackInfoYear = a_savedState.getString(SIS_TRACK_INFO_YEAR);
            trackInfoShoutcast = a_savedState.getString(SIS_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = a_savedState.getString(SIS_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = a_savedState.getInt(SIS_TRACK_INFO_SCROLL_Y, 0);
            statusText = a_savedState.getString(SIS_STATUS_TEXT);

            // Puts the last status or error text back into the title view after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = a_savedState.getBoolean(SIS_REFRESH_PENDING);
            needRefreshAction = a_savedState.getBoolean(SIS_NEED_REFRESH_ACTION);
            playlistExpandable = a_savedState.getBoolean(SIS_PLAYLIST_IS_EXPANDABLE);
        }

        Intent launch = getIntent();
        if (launch != null) {
            // Stored for onServiceConnected or refreshListAdapter to act on once both the playlist
            // and the service are ready.
            autoPlayTrack = launch.getIntExtra("AutoPlayTrack", -1);

            launch.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager has no playlist in memory, it is either loaded through the manager or
        // built locally here.
        boolean needRefreshPlaylist = !Podcast33104_PlaylistManager.hasPlaylist(this);
        if (needRefreshPlaylist) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload right away while track info is involved, otherwise
                // accept a saved playlist up to a day old.
                long ms = 24 * 60 * 60 * 1000;
                // A saved playlist up to 24 hours old (86,400,000 ms) is accepted; a max age of 0
                // forces a fresh load.
                if (showingTrackInfo || wasShowingTrackInfo) {
                    ms = 0;
                }

                startPlaylistLoad(ms);
            } else {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays that are read position by position.
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.source = "Podcast33104/podcast_playlist_827090_662530_33104";
                builder.state = Playlist.Builder.State.LOADING;

                Resources res = getResources();

                String[] files = res.getStringArray(R.array.Podcast33104_track_files);
                String[] titles = res.getStringArray(R.array.Podcast33104_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast33104_track_descriptions);
                String[] types = res.getStringArray(R.array.Podcast33104_track_types);

                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;

                build:
                {
                    // The four arrays must be non-null and of equal length; otherwise items stays
                    // null and the playlist has no episodes. For example, three files, titles,
                    // descriptions and types give three items in the same order.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length
                            && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; ++i) {
                            // The state is LOADING here, so this exit is not taken and every entry
                            // is built.
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break build;
                            }

                            String file = files[i];
                            // Each type string must match an AudioItem.Type constant name, or
                            // valueOf throws IllegalArgumentException.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();

                            builder.items.add(item);
                        }
                    }

                    // The timestamp and LOADED state are set even when the arrays did not match.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.LOADED;
                }

                builder.sortMode = Playlist.SortMode.MANUAL;
                builder.playbackOrder = currentPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClass = "com.mivorio.dev662530.app827090.Podcast33104_Episode";
                playlist = builder.build();
                refreshListAdapter();
            }
        } else {
            // The manager already has a playlist. Expandability is recomputed only on a fresh
            // start; after recreation the saved values stay in effect.
            if (a_savedState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // A load or expand still running in the manager shows the refresh progress indicator.
            boolean loadStarted = Podcast33104_PlaylistManager.isExpanding(this);
            if (loadStarted) {
                showRefreshProgress();
            }

            // The manager's playlist is shown, as when PLAYLIST_LOADED arrives.
            playlist = Podcast33104_PlaylistManager.getPlaylist();
            refreshListAdapter();
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // remember the screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int a_id) {
        switch (a_id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface a_dialog, int a_which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface a_dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case TRACK_INFO_PENDING_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running loader and forgets the request. removeDialog then
                // makes the next showDialog build a new dialog, so the prepare step runs again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface a_dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;

                            removeDialog(TRACK_INFO_PENDING_DIALOG);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(a_id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int a_id, Dialog a_dialog) {
        super.onPrepareDialog(a_id, a_dialog);

        if (a_id == TRACK_INFO_DIALOG) {
            // Each of the five sections (artist, album, year, stream status, description) hides
            // its heading, rule and text when its value is empty. For example, an empty artist
            // sets all three artist views to GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String titleText = trackInfoTitle;
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    title.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the dialog's text
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (a_id == TRACK_INFO_PENDING_DIALOG) {
            // Captured as a final local so the loader callbacks can compare it with the current
            // pendingTrack and ignore results from a request that has since been replaced.
            final AudioItem track = pendingTrack;

            // With no episode to query, the dialog is removed through the handler instead of
            // during this preparation call.
            if (track == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PENDING_DIALOG);
                        }
                    });
                }
                return;
            }

            // Live streams are queried for their stream metadata.
            if (track.type.isLiveStream()) {
                // A live stream is queried only if its URL is not the last one that reported bad
                // HTML. If it is that URL, the dialog opens straight away with empty metadata.
                if (hasNewBadHtml(track.uri)) {
                    pendingTrack = track;

                    TrackInfoLoader.TrackInfoCallback callback = new TrackInfoLoader.TrackInfoCallback() {
                        @Override
                        public Context getContext() {
                            return Podcast33104.this;
                        }

                        @Override
                        public boolean checkForManualCancel() {
                            // A null pendingTask means the user cancelled or a result has already
                            // been shown, and tells the loader to stop.
                            return pendingTask == null;
                        }

                        @Override
                        public void bad7Track(String source) {
                            // The failing URL is remembered, so the next info request for this
                            // stream skips the network query.
                            lastBadHtml = source;
                            if (Podcast33104.this.handler != null) {
                                Podcast33104.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the state only if this request is still the
                                        // current one; a newer request is left alone.
                                        if (track == pendingTrack) {
                                            pendingTask = null;
                                            pendingTrack = null;

                                            removeDialog(TRACK_INFO_PENDING_DIALOG);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void noTrackInfo(String source) {
                            if (Podcast33104.this.handler != null) {
                                Podcast33104.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (track == pendingTrack) {
                                            pendingTask = null;
                                            pendingTrack = null;

                                            removeDialog(TRACK_INFO_PENDING_DIALOG);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void trackInfo(AudioItem a_track, TrackMetadata a_trackInfo) {
                            // Results that arrive after a cancel are dropped.
                            if (pendingTask == null) {
                                return;
                            }

                            Podcast33104.this.showTrackInfo(a_track, a_trackInfo);
                        }
                    };
                    TrackInfoLoader loader = new TrackInfoLoader(callback);
                    pendingTask = loader;
                    loader.execute(new String[]{track.uri});
                    return;
                }
                showTrackInfo(track, TrackMetadata.empty());
                return;
            }

            // On-demand episodes have their file or URL read by a TrackFileLoader or a
            // TrackUrlLoader, both using this callback.
            pendingTrack = track;
            TrackFileLoader.TrackFileCallback callback = new TrackFileLoader.TrackFileCallback() {
                @Override
                public Context getContext() {
                    return Podcast33104.this;
                }

                @Override
                public boolean checkForManualCancel() {
                    return pendingTask == null;
                }

                @Override
                public void noTrackInfo(String source) {
                    if (Podcast33104.this.handler != null) {
                        Podcast33104.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (track == pendingTrack) {
                                    pendingTask = null;
                                    pendingTrack = null;

                                    removeDialog(TRACK_INFO_PENDING_DIALOG);
                                }
                            }
                        });
                    }
                }

                @Override
                public void trackInfo(AudioItem a_track, TrackMetadata a_trackInfo) {
                    if (pendingTask == null) {
                        return;
                    }

                    Podcast33104.this.showTrackInfo(a_track, a_trackInfo);
                }
            };

            if (track.isAsset()) {
                TrackFileLoader loader = new TrackFileLoader(callback);
                pendingTask = loader;
                try {
                    String file = track.uri;
                    String folder = playlist.folder;
                    // Asset paths are relative to the playlist folder. For example, folder "audio"
                    // and file "ep1.mp3" give "audio/ep1.mp3", while a null or empty folder gives
                    // "ep1.mp3".
                    String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                    loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();

                    pendingTask = null;
                    pendingTrack = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PENDING_DIALOG);
                            }
                        });
                    }
                    return;
                }
            }

            // Remote episodes are queried by URL.
            TrackUrlLoader loader = new TrackUrlLoader(callback);
            pendingTask = loader;
            loader.execute(new String[]{track.uri});
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetInterstitial();

            PlaylistStatus status = Podcast33104_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle a_savedState) {
        super.onRestoreInstanceState(a_savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle a_outState) {
        super.onSaveInstanceState(a_outState);

        if (pendingTrack != null) {
            a_outState.putParcelable(SIS_PENDING_TRACK, pendingTrack);
        }
        a_outState.putString(SIS_LAST_BAD_HTML, lastBadHtml);
        a_outState.putBoolean(SIS_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                a_outState.putInt(SIS_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        a_outState.putString(Podcast33104.SIS_TRACK_INFO_TITLE, trackInfoTitle);
        a_outState.putString(Podcast33104.SIS_TRACK_INFO_ALBUM, trackInfoAlbum);
        a_outState.putString(Podcast33104.SIS_TRACK_INFO_ARTIST, trackInfoArtist);
        a_outState.putString(Podcast33104.SIS_TRACK_INFO_YEAR, trackInfoYear);
        a_outState.putString(Podcast33104.SIS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        a_outState.putString(Podcast33104.SIS_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        a_outState.putBoolean(SIS_REFRESH_PENDING, refreshInProgress);
        a_outState.putBoolean(SIS_NEED_REFRESH_ACTION, needRefreshAction);
        a_outState.putBoolean(SIS_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        a_outState.putString(SIS_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode preference is read again on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
            // then receives it.
            Intent i = new Intent("com.mivorio.dev662530.app827090.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev662530.app827090.extra.PLAYER_TYPE", 2);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            Intent iCache = new Intent("com.mivorio.dev662530.app827090.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(iCache);
            bindService(iCache, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.select("Podcast33104_cache.dat");
        }

        // Listen for audio cache broadcasts
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev662530.app827090.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev662530.app827090.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev662530.app827090.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev662530.app827090.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev662530.app827090.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev662530.app827090.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev662530.app827090.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev662530.app827090.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist that the manager has not yet saved is written to its JSON file.
        if (playlistExpandable && !Podcast33104_PlaylistManager.isSaved(this)) {
            savePlaylistFile();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }

        // Saved before audioCacheService is set to null, so the call still receives the bound
        // service.
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that views are looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int a_primaryColor, int a_titlebarColor) {
        if (a_primaryColor != -1) {
            toolbarColor = a_primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent;
        intent = new Intent(this, Podcast33104_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // Hand the current playlist to the episode page.
        Podcast33104_PlaylistManager.setPlaylist(playlist);

        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    @Override
    public final void onEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without the cache service only the share entry can be added.
        if (audioCacheService != null) {
            boolean currentItemActive = true;

            // Remote episodes that are not local files and not cached go to the download branch;
            // all other episodes go to the play branch.
            boolean isDownloadable = item != null
                    && item.isRemote()
                    && !item.isLocalFile()
                    && !audioCacheService.isCached(item.uri);

            if (isDownloadable) {
                if (allowDownloadMenu) {
                    String uri = item.uri;
                    CacheItem.CacheStatus status;
                    // Downloading is offered unless the status is QUEUED, DOWNLOADING, DOWNLOADED
                    // or PLAYING. Download-and-play is also withheld while STREAMING. For example,
                    // NONE gives groups 11 and 12, while STREAMING gives only 12.
                    boolean canDownload = audioCacheService != null
                            && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;

                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                String uri = item.uri;
                boolean downloading =
                        audioCacheService != null
                                && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus streamStatus;
                // Streaming is offered unless the episode is already streaming, downloading,
                // downloaded or playing.
                boolean canStream =
                        audioCacheService != null
                                && (streamStatus = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                                && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                                && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                                && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // The item counts as active only when the service is playing this playlist and
                // this position is its current index.
                if (!(audioService != null && playlist.isSame(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                    currentItemActive = false;
                }

                if (currentItemActive && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // An active track that is playing or paused gets stop, and rewind once its
                // position is past 0.
                if (currentItemActive && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    // Only offer rewind when past the start
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(audioService != null && playlist.isSame(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                    currentItemActive = false;
                }

                // This branch takes the player state from the playlist object, which
                // syncPlaylistWithService copies from the service.
                AudioService.PlayerState state = playlist.playerState;
                if (!currentItemActive || state != AudioService.PlayerState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (currentItemActive) {
                    if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlayerState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for episodes whose files are cached.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of this activity's parent screens, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent can be reached only when the material theme is supported.
        return themeChecker.isThemeSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context a_context, Intent a_intent) {
            String action = a_intent.getAction();
            if (!"com.mivorio.dev662530.app827090.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app827090.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String SIS_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SIS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SIS_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SIS_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SIS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SIS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SIS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SIS_LAST_BAD_HTML = "LastBad7Html";
    private static final String SIS_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SIS_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String SIS_PENDING_TRACK = "GettingTrackInfo";
    private static final String SIS_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SIS_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SIS_STATUS_TEXT = "StatusText";

    /**
     * Dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PENDING_DIALOG = 3;

    /**
     * True while the track-info dialog is open; it is saved in the instance state so the dialog
     * can be restored after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a metadata request is in progress. Setting pendingTask to null is also the
     * cancel signal that the loader reads through checkForManualCancel.
     */
    AudioItem pendingTrack;
    PeriodicTask pendingTask;

    /**
     * Volatile because the loader's callback writes it on the loader's thread while the UI thread
     * reads it.
     */
    volatile String lastBadHtml;

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling
     * with back goes to cancelListener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null URL that differs from the last URL that reported bad HTML.
     */
    private boolean hasNewBadHtml(String a_currentUrl) {
        return a_currentUrl != null && !a_currentUrl.equals(lastBadHtml);
    }

    /**
     * Resolves the cache file name through the service and checks that the file exists. A null
     * service or an empty name counts as missing.
     */
    private boolean fileExists(AudioCacheService a_service, String a_fileName) {
        return a_service != null && a_fileName != null && a_fileName.length() > 0
                && new File(a_service.getFilePath(a_fileName)).exists();
    }

    /**
     * Sets the dialog fields from the episode and any stream metadata. Artist, album and year are
     * always cleared, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem a_track, TrackMetadata a_trackInfo) {
        String shoutcast;
        if (a_trackInfo != null && a_trackInfo != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With a stream title, the episode title is followed by a blank line and then the
            // stream title, for example "Show", newline, newline, "Song", using the platform line
            // separator.
            trackInfoTitle = a_trackInfo.getStreamTitle().length() > 0
                    ? a_track.title + separator + separator + a_trackInfo.getStreamTitle()
                    : a_track.title;
            // Builds five lines: online or offline status, current listeners against the limit,
            // peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(a_trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(a_trackInfo.currentListeners), Integer.valueOf(a_trackInfo.listenerLimit))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(a_trackInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(a_trackInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(a_trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = a_track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = a_track.description;
    }

    /**
     * May run on the loader's thread. The pending fields are cleared right away so later callbacks
     * stop, and the dialog changes are posted to the UI thread.
     */
    private void showTrackInfo(final AudioItem a_track, final TrackMetadata a_trackInfo) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PENDING_DIALOG);
                    setTrackInfo(a_track, a_trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Stores the request and explains why write-settings access is needed. OK opens the system
     * page for this package with request 50, and onActivityResult handles the return.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestArg = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app827090"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Second permission stage: storage write access is needed before the sound can be set. The
     * request code sent is the ringtone kind, so onRequestPermissionsResult cases 1 to 3 match it.
     */
    private void setRingtoneWithPermission(int a_requestCode, int a_index) {
        pendingRequestCode = a_requestCode;
        pendingRequestArg = a_index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, an explanation dialog comes first and requests
            // the permission only if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast33104.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        a_requestCode);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending
            // request cleared.
            switch (a_requestCode) {
                case 1:
                    setRingtoneOrSound(a_index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOrSound(a_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOrSound(a_index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Stores the text in statusText so it survives recreation.
     */
    private void setTrackTitle(String a_text) {
        statusText = a_text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(a_text);
        }
    }

    private void setTimeText(String a_text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(a_text);
        }
    }

    /**
     * Makes the index current, hands the playlist to the service and asks it to play, resuming
     * from any progress the cache service saved.
     */
    private void playTrack(int a_index) {
        if (playlist != null) {
            playlist.setCurrentIndex(a_index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is read from the adapter's playlist, so no playback starts until an adapter
            // exists.
            item = adapter.playlist != null ? adapter.playlist.getItem(a_index) : null;
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev662530.app827090.extra.TRACK_INDEX", a_index);
                if (audioCacheService != null) {
                    // A saved progress of 0 or more becomes SEEK_TO; for example 0 restarts from
                    // the beginning. A negative value adds no extra.
                    int seekPos = audioCacheService.getProgress(item.uri);
                    if (seekPos >= 0) {
                        intent.putExtra("com.mivorio.dev662530.app827090.extra.SEEK_TO", seekPos);
                    }
                }
                startService(intent);

                trackTitleView = null;

                // Binds again with the same intent if the service is not bound, so the activity
                // stays connected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, an item that is
     * not a live stream, and for a ringtone, a device with a phone. Each failure shows a toast; if
     * all pass, SetRingtoneService is started.
     */
    private void setRingtoneOrSound(int a_index, int a_type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(a_type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        item = playlist.isValidIndex(a_index) ? playlist.getItem(a_index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be used as a sound
        if (item != null && item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(a_type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager does not count as "not a phone"; only PHONE_TYPE_NONE blocks
        // setting a ringtone.
        boolean notAPhone = teleMgr != null && teleMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
        if (notAPhone && a_type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent iRingtone = new Intent(this, SetRingtoneService.class);
        iRingtone.putExtra("com.mivorio.dev662530.app827090.SetRingtoneService.AUDIO_ITEM", item);
        iRingtone.putExtra("com.mivorio.dev662530.app827090.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        iRingtone.putExtra("com.mivorio.dev662530.app827090.SetRingtoneService.RINGTONE_TYPE", a_type);
        startService(iRingtone);
    }

    /**
     * Gives the user-facing name for alarm, notification or ringtone, and throws
     * IllegalArgumentException for any other type.
     */
    private String ringtoneTypeName(int a_type) {
        String str = "";
        switch (a_type) {
            case RingtoneManager.TYPE_ALARM:
                str = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                str = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                str = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + a_type);
        }
        return str;
    }

    /**
     * Builds share text. For example, title "Ep 1" with artist "Host" and a date gives "Ep 1
     * (Host, <date>) <uri>". With no title it gives the URI alone, and the result is always
     * wrapped by listening_to.
     */
    private String describeItem(AudioItem a_item) {
        String description = "";
        AudioItem item = a_item;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // DateParser's result is used directly to format the date.
                            Date parsedDate = DateParser.parse(item.date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                Date parsedDate = DateParser.parse(item.date);
                                title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date parsedDate = DateParser.parse(item.date);
                                title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                description = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    private String statusText;

    /**
     * Attaches or updates the adapter, restores the saved scroll position, and then runs any
     * pending auto-play if the service is ready.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Specify an adapter
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheManager(audioCacheService);
                }
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by savePlaybackState, and the first row is the default.
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist, so playback already running is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, the method returns here and the flags stay as they
                // are.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than a_maxMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long a_maxMillis) {
        Intent load =
                new Intent("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Podcast33104_PlaylistManager.class);
        load.putExtra("com.mivorio.dev662530.app827090.PlaylistManager.extra.FILENAME", "Podcast33104_playlist.json");
        load.putExtra("com.mivorio.dev662530.app827090.PlaylistManager.extra.MAX_AGE_MILLISECS", a_maxMillis);
        startService(load);
    }

    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast33104_PlaylistManager.class);
        // Gives the manager an empty playlist that already holds this podcast's source and
        // settings; the expand step then fills it from the four resource arrays.
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.source = "Podcast33104/podcast_playlist_827090_662530_33104";
        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.playbackOrder = currentPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClass = "com.mivorio.dev662530.app827090.Podcast33104_Episode";
        Podcast33104_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev662530.app827090.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33104_track_files);
        intent.putExtra("com.mivorio.dev662530.app827090.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33104_track_titles);
        intent.putExtra("com.mivorio.dev662530.app827090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33104_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app827090.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33104_track_types);
        intent.putExtra("com.mivorio.dev662530.app827090.PlaylistManager.extra.FILENAME", "Podcast33104_playlist.json");
        // Asks the manager to save after expanding, so the EXPANDED handler does not save again;
        // the same handler hides the progress indicator.
        intent.putExtra("com.mivorio.dev662530.app827090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private Playlist.PlaybackOrder currentPlaybackOrder() {
        // The result is the SEQUENTIAL value assigned here; the fallbacks to the playlist, then
        // the service, apply only to a null starting value.
        Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Sets the mode on the service and the playlist, and stores the mode's name under
     * "REPEAT_MODE". A toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode a_mode, String a_message) {
        if (audioService != null) {
            audioService.setRepeatMode(a_mode);
        }
        if (playlist != null) {
            playlist.repeatMode = a_mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app827090.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", a_mode.name());
                editor.commit();
            }
        }

        if (a_message != null && a_message.length() > 0 && a_message != null && a_message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(a_message);
                toast.show();
            }
        }
    }

    /**
     * The manager saves the playlist from its static holder, so the holder is set before the SAVE
     * intent is sent.
     */
    private void savePlaylistFile() {
        Intent save =
                new Intent("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Podcast33104_PlaylistManager.class);
        save.putExtra("com.mivorio.dev662530.app827090.PlaylistManager.extra.FILENAME", "Podcast33104_playlist.json");
        Podcast33104_PlaylistManager.setPlaylist(playlist);
        startService(save);
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) becoming 0, plus the
     * playlist's player state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Without a refresh item, the request is kept in refreshInProgress for onCreateOptionsMenu.
     * With one, the action view is expanded as the progress indicator.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem == null) {
            // Shown once the refresh action exists
            refreshInProgress = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Before API 23 (Android M) write-settings access needs no grant, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Each call starts a new task and overwrites the reference, so only the latest one can be
     * cancelled in onStop.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new RefreshCacheTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    /**
     * Carries the service's current track and player state over to a newly loaded playlist, then
     * hands that playlist to the service.
     */
    private void syncPlaylistWithService(Playlist a_playlist) {
        if (audioService != null && a_playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = playlist;
                boolean same = true;
                // Two distinct instances still count as the same when all ten listed fields are
                // equal.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        if (!ObjectUtils.equal(servicePlaylist.name, other.name)
                                || !ObjectUtils.equal(servicePlaylist.id, other.id)
                                || !ObjectUtils.equal(servicePlaylist.sortMode, other.sortMode)
                                || !ObjectUtils.equal(servicePlaylist.folder, other.folder)
                                || !ObjectUtils.equal(servicePlaylist.playbackOrder, other.playbackOrder)
                                || !ObjectUtils.equal(servicePlaylist.createdAt, other.createdAt)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.activityClass, other.activityClass)
                                || !ObjectUtils.equal(servicePlaylist.items, other.items)
                                || !ObjectUtils.equal(servicePlaylist.sourceUri, other.sourceUri)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A playlist the service does not consider the same is ignored completely, and
                    // the service keeps its own.
                    if (!servicePlaylist.isSame(a_playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points to the track being
                    // played. Otherwise the track is searched for by equality, then by URI. For
                    // example, track X at index 4 that moved to 5 after a new episode was added
                    // ends up at 5.
                    if (index == -1 || !ObjectUtils.equal(servicePlaylist.getItem(index), audioService.getCurrentTrack())) {
                        AudioItem track = audioService.getCurrentTrack();
                        if (track != null) {
                            // Find the playing track in the new playlist
                            found:
                            {
                                if (a_playlist.items != null && track != null) {
                                    int size = a_playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (track.equals(a_playlist.items.get(i))) {
                                            index = i;
                                            break found;
                                        }
                                    }
                                }
                                index = -1;
                            }
                            if (index == -1) {
                                index = a_playlist.indexOf(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (a_playlist.isValidIndex(index)) {
                        a_playlist.setCurrentIndex(index);
                    }
                } else {
                    // An equal playlist keeps the service's current track.
                    a_playlist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }
                a_playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(a_playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Runs in the background to make cache records agree with the files on storage and with what
     * the service is playing, and reports whether anything changed.
     */
    final class RefreshCacheTask extends AsyncTask<Void, Void, Boolean> {
        public RefreshCacheTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... a_params) {
            // The fields are read once here, because onStop clears the services and a new
            // playlist can arrive while this runs.
            Playlist current = playlist;
            final AudioCacheService audioCacheService = Podcast33104.this.audioCacheService;
            final AudioService audioService = Podcast33104.this.audioService;
            boolean result = false;
            if (current != null && audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean isExternalCacheAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean haveNetwork = NetworkChecker.isAvailable();
                if (audioService != null) {
                    boolean isSamePlaylist = current.isSame(audioService.getPlaylist());
                    // AudioItem.empty() stands in for "no active track" when the service is
                    // playing another playlist.
                    AudioItem activeTrack = isSamePlaylist ? audioService.getCurrentTrack() : AudioItem.empty();

                    int trackCount = current.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = current.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        boolean active = track.isSameItem(activeTrack);

                        // A record flagged as downloaded whose file is missing loses the flag. A
                        // DOWNLOADED status without the flag either gains the flag if the file
                        // exists or falls back to NONE.
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // File checks can be slow on external storage, so they run here
                            if (cacheItem.downloaded) {
                                if (!(isExternalCacheAvailable && fileExists(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (isExternalCacheAvailable && fileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setDownloaded(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // With a network available, queued downloads of remote on-demand
                            // episodes are started again.
                            if (haveNetwork
                                    && status == CacheItem.CacheStatus.QUEUED) {
                                // Restart a queued download
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    audioCacheService.download(track.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isSamePlaylist || !active)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                result = true;
                            }
                        }

                        // The active episode's status follows the player: streaming gives
                        // STREAMING, other playback gives PLAYING, and paused gives PAUSED. If the
                        // player is stopped, the status is left unchanged.
                        if (isSamePlaylist && active) {
                            CacheItem.CacheStatus status;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheStatus.PAUSED;
                            }
                            audioCacheService.setStatus(uri, status);
                            result = true;
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled, using
                    // the same rules as above.
                    int trackCount = current.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = current.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (isExternalCacheAvailable && fileExists(audioCacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (isExternalCacheAvailable && fileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setDownloaded(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Boolean a_result) {
            // The list is redrawn only when the task finished uncancelled and changed at least one
            // record.
            if (!isCancelled() && a_result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds an intent to play the track at the specified index.
     *
     * @param a_app          Context used to build the intents.
     * @param a_playlist     Playlist with track to play.
     * @param a_index        Index of track to play.
     * @param a_trackTitle   Title of track. Can be null.
     * @param a_requestCode  RequestCode for the launch.
     * @return Pending intent that starts playback.
     */
    static PendingIntent buildPlayIntent(Context a_app,
                                         Playlist a_playlist,
                                         int a_index,
                                         String a_trackTitle,
                                         int a_requestCode) {
        // Every extra that the service needs to rebuild the playlist travels inside this intent.
        Intent intent =
                new Intent("com.mivorio.dev662530.app827090.audio.action.PLAY",
                        null, a_app, AudioService.class);
        intent.putExtra("com.mivorio.dev662530.app827090.extra.TRACK_INDEX", a_index);
        intent.putExtra("com.mivorio.dev662530.app827090.extra.PLAYER_TYPE", 2);

        if (a_playlist != null) {
            intent.putExtra("com.mivorio.dev662530.app827090.extra.PLAYLIST_ID", a_playlist.id);
        }
        intent.putExtra("com.mivorio.dev662530.app827090.extra.PLAYLIST_MANAGER_PREFIX", Podcast33104_PlaylistManager.getPrefix());
        if (a_trackTitle != null && !a_trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev662530.app827090.extra.TITLE", a_trackTitle);
        }

        // The nested load intent gets its own request code so it is not merged with the outer
        // pending intent.
        Intent intentLaunch = Podcast33104_PlaylistManager.createLoadIntent(a_app, "Podcast33104_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app827090.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(a_app, RequestCodes.next(), intentLaunch, 0));

        return PendingIntent.getService(a_app, a_requestCode, intent, 0);
    }

    /**
     * Reacts to the manager's results: it adopts loaded or expanded playlists, starts an expand
     * when a load fails, and hides the progress indicator when expanding ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context a_context, Intent a_intent) {
            boolean isSamePlaylist = false;

            String action = a_intent.getAction();
            if ("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. The service counts as "same" when it
                // has no playlist or holds the old one, and only then is it moved to the new
                // playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    isSamePlaylist = true;
                }

                Playlist.RepeatMode mode = defaultRepeatMode();
                Playlist.PlaybackOrder order = currentPlaybackOrder();
                Playlist incoming = Podcast33104_PlaylistManager.getPlaylist();

                // The incoming playlist gets the default repeat mode and the current playback
                // order, is synced with the service and shown; then the LOADED path saves it to
                // file.
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = mode;
                    playlist.playbackOrder = order;
                    syncPlaylistWithService(playlist);

                    refreshListAdapter();

                    savePlaylistFile();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated saved playlist is rebuilt by expanding.
                refreshPlaylist();
            } else if ("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    isSamePlaylist = true;
                }

                Playlist.RepeatMode mode = defaultRepeatMode();
                Playlist.PlaybackOrder order = currentPlaybackOrder();
                Playlist incoming = Podcast33104_PlaylistManager.getPlaylist();

                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = mode;
                    playlist.playbackOrder = order;
                    syncPlaylistWithService(playlist);
                    refreshListAdapter();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = a_intent.getStringExtra("com.mivorio.dev662530.app827090.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw. Only ERROR_EXPANDING changes the
                    // UI, by hiding the progress indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes the list and shows toasts in response to cache-service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context a_context, Intent a_intent) {
            String action = a_intent.getAction();

            if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev662530.app827090.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = a_intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = a_intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");

                // A toast appears only when the deleted file belongs to an episode in this
                // playlist.
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast33104.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = a_intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
                // A LOADED broadcast for either cache file triggers a new reconciliation and a
                // redraw.
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast33104_cache.dat"))) {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do for a cancelled download
            } else if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.ERROR".equals(action)) {
                String message = a_intent.getStringExtra("com.mivorio.dev662530.app827090.extra.ERROR_MESSAGE");
                // Cache errors with a non-empty message are shown to the user.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast33104.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the position display and the error text from player broadcasts, but only while the
     * player is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context a_context, Intent a_intent) {
            String action = a_intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev662530.app827090.broadcast.STATE_CHANGED".equals(action)) {
                a_intent.getStringExtra("com.mivorio.dev662530.app827090.extra.STATE");
                a_intent.getIntExtra("com.mivorio.dev662530.app827090.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app827090.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar and the time label to the broadcast position, 0 when the
                    // extra is missing.
                    int seekPos = a_intent.getIntExtra("com.mivorio.dev662530.app827090.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.formatPosition(seekPos));
                }
            } else if ("com.mivorio.dev662530.app827090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev662530.app827090.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.mivorio.dev662530.app827090.broadcast.ERROR".equals(action)) {
                String message = a_intent.getStringExtra("com.mivorio.dev662530.app827090.extra.ERROR_MESSAGE");
                if (message != null) {
                    // A player error message replaces the track title and is saved with the status
                    // text.
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Updates the seek bar and time label from the service, and posts itself again every 1000 ms
     * while playback continues. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.formatPosition(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };
}

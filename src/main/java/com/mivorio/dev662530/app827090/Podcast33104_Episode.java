/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. onStart loads the playlist, picks the track from the saved state
 * or the launching intent, binds the audio playback service and the audio cache service, and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers. The service connections, the receivers and the seek-bar updater all
 * work on the same fields (playlist, trackIndex, audioService, audioCacheService) and redraw the
 * status text, buttons, seek bar and menu items through shared helpers such as showTrack,
 * showCacheStatus and updateCacheMenuItems. Most actions call a bound service directly or, when it
 * isn't bound, send it an explicit intent.
 */
package com.mivorio.dev662530.app827090;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev662530.app827090.AudioService.PlayerState;
import com.mivorio.dev662530.app827090.CacheItem.CacheStatus;

public class Podcast33104_Episode extends MivorioActivity
{
    /**
     * Static, so every instance of this activity shares one checker; in this class it is read only
     * by isParentReachable.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu: while false, the
     * download and cache menu items are hidden and the context menu offers no download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Position of this podcast activity in the declared activity class array, found once in
     * onCreate; -1 means the lookup has not run or found no match.
     */
    int activityIndex = -1;
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * receivers below, which only see this app's local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receivers are non-null only between their registration in onStart and their
     * removal in onStop; onStart checks for null so each is registered once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the menu is built,
     * so every method that touches them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. It is restored in
     * onCreate from the saved state, otherwise set by showTrack, and saved again in
     * onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * Comes from Podcast33104_PlaylistManager, or is replaced by the audio service's own playlist
     * object when the two are judged the same in onServiceConnected, so this activity and the
     * service can then share one instance.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Set and cleared by audioServiceConnection and cleared in onStop; every use is guarded
     * against null because the binding can be missing or lost at any time.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised when bindService is requested and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags as above for the cache service connection, with the same rules in onStart
     * and onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Starts as streaming but is reread from PodcastPreferences in every onStart; the play button
     * and the context menu's play entry pass it to playTrack.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * Toggled by the blink task each time it runs, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean statusVisible;
    /**
     * The view fields below are looked up lazily on first use. onStop clears seekBar and
     * statusText so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private boolean showShareItem = true;
    /**
     * Created on the thread that builds the activity, the main thread, so the delayed status reset
     * posted after a deletion runs there and can touch views.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Remember which track is being shown
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Only defers to the base class; the track index is read back from the bundle in onCreate
     * instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs before onStart: inflates the playback controls, wires the buttons to click listeners
     * and context menus, finds this activity's index and restores trackIndex. showTrack in onStart
     * then picks up the restored trackIndex.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio and cache services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33104_activity_title);

        ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);

        if (placeholder != null)
        {
            // Replace ViewStub with actual music controls
            placeholder.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking the
            // stub's.
            placeholder.setInflatedId(View.NO_ID);
            // Inflating replaces the stub in the view tree with the episode controls, so later
            // lookups such as R.id.play and R.id.seekbar find the real views.
            View controlsView = placeholder.inflate();

            // If inflation gives no view, the stub is hidden so it takes no space in the layout.
            if (controlsView == null)
            {
                placeholder.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not cached yet; registering it for a context menu
        // makes a long press open onCreateContextMenu for the same actions.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            // The click listener fields are already set here, because instance field initializers
            // run when the object is built, before any lifecycle callback.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        // The whole buttons area also gets a context menu; its click listener is set later by
        // updatePlayPauseButtons to play or pause.
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (activityIndex == -1)
        {
            // Look up the podcast activity in the list of declared activities
            int[] classArrays = new int[] { R.array.activity_000_classes };
            // classArrays holds one array, so the outer loop runs once. Setting j to the array
            // length before the break also ends the outer loop. Example: if the array lists
            // "Podcast33104" at position 3, getPackageName() + "." + that entry equals
            // fullActivityName and activityIndex becomes 3.
            for (int j = 0; j <= 0; j++)
            {
                int classArrayResId = classArrays[j];
                String[] activityList = getResources().getStringArray(classArrayResId);
                String fullActivityName = "com.mivorio.dev662530.app827090.Podcast33104";
                for (int i = 0, nActivities = activityList.length; i < nActivities; i++)
                {
                    String activity = activityList[i];
                    if (fullActivityName.equals(getPackageName() + "." + activity))
                    {
                        activityIndex = i;
                        j = classArrays.length;
                        break;
                    }
                }
            }
        }

        if (savedInstanceState != null)
        {
            // onSaveInstanceState stores this key in every saved bundle, so the restored value is
            // either a real index or -1.
            trackIndex = savedInstanceState.getInt("Track");

            // Check to see if there's already a playlist loaded
            if (playlist != null && trackIndex != -1)
            {
                // Show the restored track
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            // Not restored from saved instance state,
            // Grab playlist and track from Intent parameters and show that one
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                // Get the current playlist from the PlaylistManager
                playlist = Podcast33104_PlaylistManager.getPlaylist();

                showTrack(index);
            }
        }

        // Loads the banner into the content ad area; onDelayedAdLoad repeats the same call when
        // the base class asks for a later load.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this activity is in front, matching the stream
        // the episode plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply default theme colour
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the items whose visibility onPrepareOptionsMenu,
        // updateCacheMenuItems and updateGotoCurrentTrackItem change later as playback and cache
        // state move.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed from the inflated menu.
        if (showShareItem)
        {
            // Force sharing to always be visible
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Use the share icon for the item
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the share item from the menu
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics report the same localised title the toolbar shows.
        return getString(R.string.Podcast33104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label sent with analytics events for this screen.
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Runs each time the menu is shown or invalidated, recomputing the four dynamic items from the
     * current service and cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            if (this.playlist != null && this.audioService != null)
            {
                boolean isThisPlaylist = this.playlist.isSame(
                    this.audioService.getPlaylist()
                );
                int currentTrack = this.playlist.getCurrentIndex();
                // Example: same playlist in the service, current index 4 and trackIndex 2, so the
                // item shows and leads to track 4; with current index 2 it hides because that
                // track is already on screen, and -1 means nothing is current.
                boolean showItem = isThisPlaylist && (currentTrack != -1 && currentTrack != trackIndex);
                this.gotoCurrentTrackItem.setVisible(showItem);
            }
            else
            {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Without downloads enabled, a bound cache service and a playlist, none of the cache
        // actions can be judged, so all three are hidden in the else branch.
        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String file = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // This is the base condition for download and cancel: the shown item exists, is
            // downloadable and isn't cached yet. Download also needs a status that permits a new
            // download, and cancel needs QUEUED or DOWNLOADING. Delete needs a cached file.
            boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isCached(file));

            if (downloadItem != null)
            {
                downloadItem.setVisible(isDownloadable && isDownloadable(file));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
            }

            if (deleteItem != null)
            {
                // Delete depends only on the file being cached, not on any download status, so a
                // cached file can be deleted while it plays.
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()));
            }
        }
        else
        {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The base class delivers the toolbar colours; -1 as the primary colour leaves the controls
     * and header backgrounds as they are.
     */
    @Override
    protected void onToolbarSwatchReady(int clrPrimary, int clrTextOnPrimary)
    {
        if (clrPrimary != -1)
        {
            this.toolbarColor = clrPrimary;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) episodeHeader.setBackgroundColor(toolbarColor);
        }

        // Highlight certain elements with accent
        applyThemeColor(clrTextOnPrimary);
    }

    /**
     * Starting accent, used until applyThemeColor stores a colour; it also stays in use when the
     * theme lookup finds no theme.
     */
    private int accentColor = -1 & 0xdfffffff;

    /**
     * -1 acts as a marker meaning look the colour up, so opaque white, whose int value is also -1,
     * can't be passed as a real colour. The stored accent is then applied to both button images
     * with SRC_IN, which keeps each image's shape and replaces its colour, and to five text views.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            // Look up standard colour for the theme
            int theme = ThemeResolver.getTheme(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                color = ThemeResolver.getColor(ThemeResolver.getThemeResId(this, theme));

                // Use this as the new accent colour
                this.accentColor = color;
            }
        }
        else
        {
            // Save provided accent colour for future use
            this.accentColor = color;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setTextColor(accentColor);

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(accentColor);

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(accentColor);

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) trackTextView.setTextColor(accentColor);

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) dateTextView.setTextColor(accentColor);
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable()
    {
        // The up navigation to a parent activity depends on the theme checker accepting the
        // "material" theme for this activity.
        return themeChecker.isThemeSupported(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Same class array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Called when the activity is reused for a new launch. setIntent makes later getIntent calls,
     * such as the one in onStart, see the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            // Check to see if there's already a playlist loaded
            Playlist newPlaylist = Podcast33104_PlaylistManager.getPlaylist();
            // The current playlist is kept when the manager has none, so a new intent without a
            // playlist still shows tracks from the old one.
            if (newPlaylist != null)
            {
                this.playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            // A missing TRACK_INDEX extra gives -1, which leaves the shown track unchanged.
            if (index != -1)
            {
                showTrack(index);
            }
        }
    }

    /**
     * Skips ids already in the menu, so a second add for the same id leaves one entry.
     */
    private static void addContextMenuItem(ContextMenu menu, int itemId, int titleId)
    {
        // Only add the item once
        if (menu.findItem(itemId) == null)
        {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * Rebuilt on every long press from the current service and cache state. The numeric ids 11 to
     * 19 added here are the cases matched in onContextItemSelected. Without both a bound cache
     * service and a playlist the menu has only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // First branch: a downloadable episode not yet in the cache. It can offer
            // download-and-play, download, cancel, stream, pause and stop, depending on the cache
            // status and on the service playing this track.
            if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentFileUri()))
            {
                if (downloadsEnabled && isDownloadable(getCurrentFileUri()))
                {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is only offered while the file isn't busy in the cache
                String file = getCurrentFileUri();
                // Example: status QUEUED passes every test, so streaming is offered; DOWNLOADING,
                // DOWNLOADED, STREAMING, PLAYING or PAUSED withholds it.
                CacheStatus status;
                boolean canStream = audioCacheService != null
                    && (status = audioCacheService.getStatus(file)) != CacheStatus.STREAMING
                    && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING
                    && status != CacheStatus.PAUSED;

                if (canStream)
                {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // isServiceOnThisTrack checks for a bound service first, so audioService is
                // non-null when isPlaying is called.
                if (isServiceOnThisTrack() && audioService.isPlaying())
                {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                if (!isServiceOnThisTrack() || !audioService.isPlaying())
                {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // Remaining case: a cached or non-downloadable episode with the service bound,
                // which gets plain play, pause and stop.
                if (!isServiceOnThisTrack() || !audioService.isPlaying())
                {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isServiceOnThisTrack() && audioService.isPlaying())
                {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only once the seek bar has moved past the start.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached file, whichever branch ran above.
            if (audioCacheService.isCached(getCurrentFileUri()))
            {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Every handled id ends in true, either directly or through the break to the final return;
     * unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case 11:
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // The play PendingIntent built here is handed to the cache service so it
                        // can start this track when the download finishes; the bound call and the
                        // fallback intent both carry it with autoplay on.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast33104.buildPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(getCurrentFileUri(), false, true, playIntent);
                            break;
                        }

                        // Ask the audio cache service to download it for us
                        Intent downloadIntent = new Intent(
                            "com.mivorio.dev662530.app827090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
                        );

                        downloadIntent.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", getCurrentFileUri());
                        downloadIntent.putExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY_INTENT", playIntent);

                        startService(downloadIntent);
                        break;
                    }
                }
                return true;

            case 12:
                // Download
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false);
                    return true;
                }

                // Plain download without autoplay, sent as an intent when the cache service is not
                // bound.
                intent = new Intent(
                    "com.mivorio.dev662530.app827090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
                );

                intent.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY", false);

                startService(intent);
                return true;

            case 13:
                // Cancel download
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                    return true;
                }
                return true;

            // Streaming ignores the preferred mode; playTrack still plays a local, offline or
            // cached copy first if one exists.
            case 14:
                // Stream
                playTrack(PlaybackMode.STREAM);
                break;

            case 15:
                // Play with the preferred mode
                playTrack(playMode);
                break;

            case 16:
                // Pause
                if (isServiceOnThisTrack())
                {
                    pausePlayback();
                    return true;
                }
                return true;

            case 17:
                // Stop
                if (isPlaylistActive())
                {
                    intent = new Intent(
                        "com.mivorio.dev662530.app827090.audio.action.STOP", null, getApplicationContext(), AudioService.class
                    );

                    startService(intent);
                    return true;
                }
                return true;

            case 18:
                // Rewind
                if (isPlaylistActive())
                {
                    // Reaching here means the service is bound and holds this playlist, so
                    // audioService is non-null. The stored progress reset goes to the playlist's
                    // current item, while the seek bar and time text reset only when the service
                    // is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(
                                audioItem.uri,
                                0
                            );
                        }
                    }

                    if (getSeekBar() != null && isServiceOnThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;

            case 19:
                // Delete
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload(getCurrentFileUri());
                    return true;
                }

                // Fallback delete request as an explicit DELETE intent carrying the file URI.
                intent = new Intent(
                    "com.mivorio.dev662530.app827090.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class
                );

                intent.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", getCurrentFileUri());

                startService(intent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Cases that build an intent (share, preferences) break out of the switch to reach
     * startActivity; every other handled case returns true directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled menu events
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.rewind:
                // Same rewind steps as context item 18, without the early return.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(
                                audioItem.uri,
                                0
                            );
                        }
                    }

                    if (getSeekBar() != null && isServiceOnThisTrack())
                        {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case R.id.stop:
                if (isPlaylistActive())
                {
                    intent = new Intent(
                        "com.mivorio.dev662530.app827090.audio.action.STOP", null, getApplicationContext(), AudioService.class
                    );

                    startService(intent);
                }

                return true;

            // The cancel, download and delete items act on the shown episode's URI; download and
            // delete fall back to an explicit intent when the cache service is not bound.
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(
                        getCurrentFileUri()
                    );
                }
                return true;

            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.download(
                        getCurrentFileUri(), false
                    );
                }
                else
                {
                    // Ask the audio cache service to download it for us
                    intent = new Intent(
                        "com.mivorio.dev662530.app827090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
                    );

                    intent.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev662530.app827090.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload(
                        getCurrentFileUri()
                    );
                }
                else
                {
                    // Ask the audio cache service to delete the file for us
                    intent = new Intent(
                    "com.mivorio.dev662530.app827090.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class
                    );

                    intent.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", getCurrentFileUri());

                    startService(intent);
                }

                return true;

            case R.id.goto_current_track:
                {
                    // Without a playlist the toast reports no playlist; with a playlist whose
                    // current index is -1 it reports no current track; otherwise the view jumps to
                    // the current track and no toast appears.
                    int messageId = R.string.error_no_playlist;
                    if (playlist != null)
                    {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1)
                        {
                            // Show the currently playing track
                            showTrack(currentTrack);
                            return true;
                        }
                        else
                        {
                            messageId = R.string.no_current_track;
                        }
                    }

                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }

                return true;

            case R.id.share:
                {
                    // The activity title is the shared text when there is no playlist; with a
                    // playlist but no item at trackIndex the text becomes empty.
                    String title = getTitle().toString();
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            title = audioItem.title;
                            String artist = audioItem.artist;
                            String album = audioItem.album;
                            String pubDate = audioItem.date;

                            boolean hasArtist = (artist != null && artist.length() > 0);
                            boolean hasAlbum = (album != null && album.length() > 0);
                            boolean hasDate = (pubDate != null && pubDate.length() > 0);

                            // Builds "title (details) uri". Examples: artist A, album B and a
                            // parsable date give "T (A, B, <date>) uri"; no artist, album B and an
                            // unparsable date give "T (B) uri"; only a parsable date gives "T
                            // (<date>) uri". The date appears in abbreviated form.
                            if (hasArtist || hasAlbum || hasDate)
                            {
                                title += " (";
                                java.util.Date date;

                                if (hasArtist)
                                {
                                    title += artist;
                                    if (hasAlbum)
                                    {
                                        title += ", " + album;
                                    }

                                    if (hasDate)
                                    {
                                        date = DateParser.parse(pubDate);
                                        if (date != null)
                                        {
                                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else
                                {
                                    if (hasAlbum)
                                    {
                                        title += album;
                                        if (hasDate)
                                        {
                                            date = DateParser.parse(pubDate);
                                            if (date != null)
                                            {
                                                title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                            }
                                        }
                                    }
                                }

                                // The artist and album branches above add the date only after a
                                // name, so this separate step covers the date-only case without a
                                // leading comma.
                                if (hasDate && !hasArtist && !hasAlbum)
                                {
                                    java.util.Date date2 = DateParser.parse(pubDate);
                                    if (date2 != null)
                                    {
                                        title += DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                                title += ")";
                            }

                            title += " " + audioItem.uri;
                        }
                        else
                        {
                            title = "";
                        }
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The composed text is placed into the listening_to string resource and sent
                    // as plain text, letting the user choose a sharing app.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                }
                break;   // Go on to start the Activity

            case R.id.preferences:
                // Open Preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Used both by the play button and by the buttons area while nothing is playing;
     * updatePlayPauseButtons swaps the area's listener with the pause one.
     */
    private class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Start playing the track
            playTrack(
                playMode
            );
        }
    }

    private class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Pause the current track
            pausePlayback();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Request and receive current state and playlist when the service has been created from a start
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference that can yield no service; in that case nothing is
            // marked bound and the method stops.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            if (audioService == null)
            {
                return;
            }

            serviceBound = true;

            // Runs before the playlist is synced, so it compares against the service's playlist as
            // it was when the connection arrived.
            refreshSeekBar();

            if (playlist != null)
            {
                // There's a playlist so re-apply it to the service
                Playlist newPlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one simply takes this activity's
                // playlist. The player type 2 set here is the same value this class sends as
                // PLAYER_TYPE and checks in STATE_CHANGED broadcasts.
                boolean isEmpty = (newPlaylist == null || newPlaylist.size() == 0);
                if (isEmpty)
                {
                    audioService.setPlaylist(
                        playlist
                    );

                    // Set the new player type
                    audioService.playerType = 2;
                }
                else
                {
                    // Three cases: the same playlist is adopted from the service so both share one
                    // object; a different playlist that is preparing, playing or paused is left
                    // alone; a different idle playlist is replaced by ours.
                    if (playlist.isSame(newPlaylist))
                    {
                        // Update reference to existing playlist
                        playlist = newPlaylist;
                    }
                    else if (newPlaylist.playerState == AudioService.PlayerState.Preparing ||
                        newPlaylist.playerState == AudioService.PlayerState.Playing ||
                        newPlaylist.playerState == AudioService.PlayerState.Paused)
                    {
                        // Service is still busy with a different playlist, so leave it
                    }
                    else
                    {
                        // Not playing anything so set the playlist
                        audioService.setPlaylist(
                            playlist
                        );

                        // Set the new player type
                        audioService.playerType = 2;
                    }
                }

                // The goto-current-track and cache items depend on the service's playlist, so the
                // menu is rebuilt now that it is known.
                supportInvalidateOptionsMenu();

                // When the service is paused on the track shown here, the current-time text starts
                // blinking to show the pause.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    // Same track, so decide if we need to update the Pause/Play button
                    if (audioService.playerState == AudioService.PlayerState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            AudioItem serviceCurrent = audioService.getCurrentTrack();

                            if (currentItem.isSameItem(serviceCurrent))
                            {
                                startStatusBlink();
                            }
                        }
                    }
                }
            }
            else
            {
                // No playlist so can only show if there's a compatible one in the service
                Playlist newPlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the activity adopts the service's playlist only
                // when it is non-empty, has player type 2 and names this class, either exactly or
                // through its class name hint, and then shows its current track.
                if (newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    // Check if the current activity played the playlist
                    String myClassName = Podcast33104_Episode.this.getClass().getName();
                    if (myClassName.equals(newPlaylist.activityClass) || myClassName.contains(newPlaylist.classNameHint))
                    {
                        playlist = newPlaylist;

                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service's process goes away; the activity drops the reference and flag
        // until the next bind, while serviceBinding is left as it was.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    // Request and receive current cache info from the audio cache service:
    // - Add or remove context menu and action bar items for this track's filename
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            // Marked bound even when the reference yields no service, so onStop still unbinds the
            // connection that bindService opened.
            audioCacheBound = true;

            if (audioCacheService != null)
            {
                // Load the shared and podcast cache files
                audioCacheService.preload(
                    "audio_cache.dat"
                );
                audioCacheService.select(
                    "Podcast33104_cache.dat"
                );

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);

                        // Update the seek position unless the audio service is active and playing the file
                        boolean ignorePosition = (
                            audioService != null &&
                            playlist.isSame(audioService.getPlaylist()) &&
                            audioService.currentIndex == trackIndex
                        );
                        if (!ignorePosition)
                        {
                            restoreSeekPosition(item.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * startService first, so the service keeps running after this activity unbinds; the bind
     * happens only when not yet bound, and an existing binding just gets its seek bar refreshed,
     * since no onServiceConnected call will come to do it.
     */
    private void startAudioIntent(Intent intent)
    {
        // Start the AudioService with the play intent
        startService(intent);

        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
        {
            refreshSeekBar();
        }
    }

    /**
     * Chooses one of four routes for the shown track: play a local or offline item, play a cached
     * copy, stream it when the mode is streaming, or download it with autoplay. A stream-only or
     * non-downloadable item that is not local or offline matches no route and nothing happens.
     */
    private void playTrack(PlaybackMode playMode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // A bound service is given this playlist and told to autoplay before the play intent
        // arrives, so the intent's track index refers to this playlist.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        // Look up current playlist item
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

        if (item != null && (item.isLocal() || item.isOffline()))
        {
            // Ask the audio service to play it
            Intent intent;
            intent = new Intent(
                "com.mivorio.dev662530.app827090.audio.action.PLAY", null, getApplicationContext(), AudioService.class
            );

            intent.putExtra("com.mivorio.dev662530.app827090.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev662530.app827090.extra.PLAYER_TYPE", 2);
            // Playback resumes from the seek bar's position, and the same position is stored
            // against the file so the cache index and the service start at the same point.
            int seekPosition = getSeekProgress();
            intent.putExtra("com.mivorio.dev662530.app827090.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
            {
                audioCacheService.setProgress(
                    item.uri,
                    seekPosition
                );
            }

            showCacheStatus(CacheStatus.PLAYING);
            startAudioIntent(intent);
        }
        else if (item != null && !item.isStreamOnly() && item.isDownloadable())
        {
            // Check to see if the item's file is in the cache
            if (audioCacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            else if (audioCacheService.isCached(item.uri))
            {
                // Ask the audio service to play the cached file
                Intent intent;
                intent = new Intent(
                    "com.mivorio.dev662530.app827090.audio.action.PLAY", null, getApplicationContext(), AudioService.class
                );

                intent.putExtra("com.mivorio.dev662530.app827090.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev662530.app827090.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekProgress();
                intent.putExtra("com.mivorio.dev662530.app827090.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(
                    item.uri,
                    seekPosition
                );

                // The label shows STREAMING when the service is already streaming this very file
                // and PLAYING otherwise.
                showCacheStatus(
                    audioService != null && isCurrentFile(audioService.getCurrentTrack().uri) && audioService.isStreaming() ?
                        CacheStatus.STREAMING :
                        CacheStatus.PLAYING
                );
                startAudioIntent(intent);
            }
            else if (playMode == PlaybackMode.STREAM)
            {
                // Ask the audio service to stream the file
                Intent intent;
                intent = new Intent(
                    "com.mivorio.dev662530.app827090.audio.action.PLAY", null, getApplicationContext(), AudioService.class
                );

                intent.putExtra("com.mivorio.dev662530.app827090.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev662530.app827090.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekProgress();
                intent.putExtra("com.mivorio.dev662530.app827090.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(
                    item.uri,
                    seekPosition
                );

                // The label shows PLAYING when the service is already playing this file from the
                // cache and STREAMING otherwise.
                showCacheStatus(
                    audioService != null && isCurrentFile(audioService.getCurrentTrack().uri) && audioService.isFromCache() ?
                        CacheStatus.PLAYING :
                        CacheStatus.STREAMING
                );
                startAudioIntent(intent);
            }
            else if (isDownloadable(item.uri))
            {
                // The file is neither cached nor in stream mode, and its cache status allows a new
                // download, so it is downloaded with autoplay: the cache service sends the play
                // intent when the file is in. A null or empty URI does nothing.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    // The network check comes before any change: without it only a toast appears;
                    // with it the seek position is stored first so the autoplayed download resumes
                    // there, and a refused download request produces an error toast.
                    if (NetworkChecker.isAvailable())
                    {
                        // Store current seek position
                        audioCacheService.setProgress(
                                item.uri,
                                getSeekProgress()
                        );

                        // Ask the audio cache service to download it for us
                        if (!audioCacheService.download(uri, false, true, Podcast33104.buildPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // We can't download the file at the moment
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up on first use and after onStop or refreshSeekBar have reset the cached
     * reference.
     */
    private SeekBar getSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Null and empty URIs are rejected first, so a broadcast without a file can't match the empty
     * result getCurrentFileUri gives when no track is shown.
     */
    private boolean isCurrentFile(String uri)
    {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()));
    }

    /**
     * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Example: CANCELLED or ERROR allow a new download; without the service the answer
     * is false.
     */
    private boolean isDownloadable(String uri)
    {
        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(uri);

            return !(
                status == CacheStatus.QUEUED ||
                status == CacheStatus.DOWNLOADING ||
                status == CacheStatus.DOWNLOADED ||
                status == CacheStatus.PLAYING
            );
        }

        return false;
    }

    /**
     * True when the service is bound and holds the same playlist, whichever track it is on;
     * isServiceOnThisTrack adds the track check.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null &&
            playlist.isSame(
                audioService.getPlaylist()
            );
    }

    /**
     * Cancel is only meaningful while the file is queued or downloading; false without a bound
     * cache service.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(uri);

            return (
                status == CacheStatus.QUEUED ||
                status == CacheStatus.DOWNLOADING
            );
        }

        return false;
    }

    private boolean isServiceOnThisTrack()
    {
        return  audioService != null && playlist != null &&
                playlist.isSame(
                    audioService.getPlaylist()
                ) &&
            audioService.currentIndex == trackIndex;
    }

    /**
     * The file is marked PAUSED in the cache index before the PAUSE intent is sent, so the stored
     * status matches what the service is asked to do.
     */
    private void pausePlayback()
    {
        // Ignore command if activity isn't referring to the same playlist/track as the audio service
        if (audioService != null && playlist != null)
        {
            boolean isSamePlaylist = playlist.isSame(
                audioService.getPlaylist()
            ) && audioService.currentIndex == trackIndex;

            if (isSamePlaylist)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(
                        getCurrentFileUri(),
                        CacheStatus.PAUSED
                    );
                }
                Intent intent = new Intent(
                    "com.mivorio.dev662530.app827090.audio.action.PAUSE", null, getApplicationContext(), AudioService.class
                );

                startService(
                    intent
                );
            }
        }
    }

    /**
     * 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekProgress()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Shows the stored cache status of the given file; nothing changes while the cache service is
     * unbound.
     */
    private void updateCacheStatus(String filename)
    {
        if (audioCacheService != null)
        {
            CacheStatus cacheStatus = audioCacheService.getStatus(filename);
            showCacheStatus(cacheStatus);
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex; the broadcast handlers compare incoming URIs with this value.
     */
    private String getCurrentFileUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.uri;
        }

        return "";
    }

    /**
     * Stored positions of 0 or less leave the seek bar and time text as they are.
     */
    private void restoreSeekPosition(String uri)
    {
        if (audioCacheService != null)
        {
            int seekPosition = audioCacheService.getProgress(uri);
            if (seekPosition > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(
                    TimeFormatter.formatPosition(seekPosition)
                );
            }
        }
    }

    /**
     * Hides the download progress bar, looking it up first if it has not been found yet.
     */
    private void hideDownloadProgress()
    {
        if (this.downloadProgress == null)
        {
            this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the seek bar to the start and resets the elapsed time text to 0:00.
     */
    private void resetSeekBar()
    {
        if (getSeekBar() != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Central redraw for one track: validates the index, fills title, description, position, date
     * and artist, then shows cache status, seek position, duration and menu items, and finally
     * mirrors the service's player state. An index with no item leaves everything, including
     * trackIndex, unchanged.
     */
    private void showTrack(int index)
    {
        if (playlist == null)
        {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item == null)
        {
            // Invalid track
            return;
        }

        // Save index to indicate which track is being shown
        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String pubDate = item.date;
        String date = "";

        // Decipher publication date
        if (pubDate != null && pubDate.length() > 0)
        {
            java.util.Date publicationDate = DateParser.parse(pubDate);
            java.util.Date currentDate = new java.util.Date();
            if (publicationDate != null)
            {
                // A parsable date is shown as a span relative to now at minute resolution with
                // abbreviated units; an unparsable one is shown exactly as the feed gave it.
                date = DateUtils.getRelativeTimeSpanString(
                    publicationDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                ).toString();
            }
            else
            {
                date = pubDate;
            }
        }

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) titleText.setText(title);

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null)
        {
            String descriptionContent = description != null ? description : getString(R.string.no_description);
            descriptionText.setText(descriptionContent);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        String trackInfo = "";
        if (trackIndex != -1 && playlist != null)
        {
            // The shown position is one-based: trackIndex 0 in a 12-item playlist displays with 1
            // and 12.
            trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackText != null)
            {
                trackText.setText(trackInfo);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackText != null)
            {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateText != null)
            {
                dateText.setVisibility(View.GONE);
            }
        }

        // Update artist info
        String artist = item.artist != null ? item.artist : "";
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistDivider = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        // The artist heading, divider and text are shown or hidden together, so an empty artist
        // leaves no empty heading.
        if (artist.length() > 0)
        {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistDivider != null) artistDivider.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }

        updateCacheStatus(item.uri);

        // Without the cache service the status counts as NONE, so the progress bar is hidden; it
        // stays visible only while this file is downloading.
        CacheStatus cacheStatus = this.audioCacheService != null ? this.audioCacheService.getStatus(item.uri) : CacheStatus.NONE;
        if (cacheStatus != CacheStatus.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // Restore last seek position from saved settings
        restoreSeekPosition(item.uri);

        // Use the duration from the feed if provided
        if (item.duration > 0)
        {
            setTotalTime(TimeFormatter.formatDuration(item.duration));

            if (getSeekBar() != null)
            {
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoCurrentTrackItem();
        updateCacheMenuItems();

        // This mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a freshly shown
        // track reflects the player state without waiting for the next broadcast.
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlayerState state = audioService.getPlayerState();
            if (state == AudioService.PlayerState.Playing)
            {
                refreshSeekBar();
                stopStatusBlink();

                cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);

                showCacheStatus(cacheStatus);
            }
            else if (state == AudioService.PlayerState.Paused)
            {
                startStatusBlink();

                cacheStatus = CacheStatus.PAUSED;

                showCacheStatus(cacheStatus);
            }
            else if (state == AudioService.PlayerState.Stopped)
            {
                resetSeekBar();
                stopStatusBlink();

                cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);

                showCacheStatus(cacheStatus);
            }
            else if (state == AudioService.PlayerState.Preparing)
            {
                stopStatusBlink();

                if (playlist != null)
                {
                    AudioItem currentAudioTrack = playlist.getItem(trackIndex);

                    if (currentAudioTrack != null && currentAudioTrack.isDownloadable())
                    {
                        if (audioCacheService == null || !audioCacheService.isCached(currentAudioTrack.uri))
                        {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        new StringBuilder("Podcast (").append(ActivityLabelFormatter.format(this, Podcast33104_Episode.this.activityIndex)).append(")");
    }

    /**
     * The cache status wins whenever there is one; only NONE, or an unbound cache service, falls
     * back to the given default. Example: a playing file marked DOWNLOADED shows DOWNLOADED, while
     * an uncached one shows PLAYING.
     */
    private CacheStatus resolveCacheStatus(String file, CacheStatus defaultStatus)
    {
        CacheStatus status = CacheStatus.NONE;

        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(file);
        }

        if (status == CacheStatus.NONE)
        {
            // Nothing for this file
            status = defaultStatus;
        }

        return status;
    }

    /**
     * Changes only the items whose visibility differs and then invalidates the menu once, which
     * makes onPrepareOptionsMenu run again and recompute the same items.
     */
    private void updateCacheMenuItems()
    {
        boolean invalidateMenu = false;

        if (audioCacheService != null && playlist != null)
        {
            String file = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isCached(file));

            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && isDownloadable(getCurrentFileUri());
                if (isVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Here the cancel item shows only for DOWNLOADING, and the other conditions match
                // those in onPrepareOptionsMenu.
                boolean shouldBeVisible = isDownloadable && (audioCacheService != null && audioCacheService.getStatus(getCurrentFileUri()) == CacheStatus.DOWNLOADING);
                if (isVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()));
                if (isVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                if (isVisible)
                {
                    downloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                if (isVisible)
                {
                    cancelDownloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                if (isVisible)
                {
                    deleteItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
        }

        if (invalidateMenu)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the elapsed time view up on first use and ignores the call if the layout has none.
     */
    private void setCurrentTime(String newText)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentText != null)
        {
            timeCurrentText.setText(newText);
        }
    }

    private void setTotalTime(String newText)
    {
        if (timeTotalText == null)
        {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalText != null)
        {
            timeTotalText.setText(newText);
        }
    }

    /**
     * Example: the service holds this playlist on track 4 while track 2 is shown, so the item
     * appears; on track 2 it hides. The menu is invalidated only when the visibility really
     * changes.
     */
    private void updateGotoCurrentTrackItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean itemVisible = gotoCurrentTrackItem.isVisible();
            boolean showItem = (
                audioService != null && trackIndex != -1 &&
                isPlaylistActive() &&
                (playlist == null || playlist.getCurrentIndex() != trackIndex)
            );

            if (itemVisible != showItem)
            {
                gotoCurrentTrackItem.setVisible(showItem);

                // Changing visibility of an item requires the options menu
                // to be invalidated so it gets rebuilt
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it removes any pending blink
     * task, clears the running flag so startStatusBlink can post again, and leaves the time text
     * visible.
     */
    private void stopStatusBlink()
    {
        if (statusBlinker != null && timeCurrentText != null)
        {
            StatusBlinker blinker = statusBlinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            timeCurrentText.setVisibility(View.VISIBLE);   // Restore original state
        }
    }

    /**
     * Does nothing until the audio service is bound. It looks the seek bar up again, shows the
     * service's live position and duration when the service is on this track, otherwise the stored
     * progress, then installs the drag listener and sets the buttons.
     */
    private void refreshSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isThisPlaylist = playlist != null && playlist.isSame(
                audioService.getPlaylist()
            );
            boolean isThisItem = isThisPlaylist && audioService.currentIndex == trackIndex;

            if (audioService.isActiveSession() && isThisItem)
            {
                // Set max seekbar range to length of track
                seekBar.setMax(
                    audioService.getDuration()
                );

                // Example: a position of 0 resets the bar and shows 0:00, and a duration of 0 also
                // shows 0:00 as the total instead of a formatted value.
                String time = "0:00";

                int newPosition = audioService.getPosition();
                if (newPosition > 0)
                {
                    seekBar.setProgress(newPosition);
                    time = TimeFormatter.formatPosition(newPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                setCurrentTime(time);

                time = "0:00";
                int duration = audioService.getDuration();
                if (duration > 0)
                {
                    time = TimeFormatter.formatPosition(duration);
                }
                setTotalTime(time);

                // Starts the once-a-second positionUpdater loop, which keeps rescheduling itself
                // while playback continues.
                if (audioService.isPlaying())
                {
                    // Update seekbar every second if still playing on the current track
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
            else
            {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null)
                {
                    int seekPosition = audioCacheService.getProgress(item.uri);

                    String time = "0:00";

                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        time = TimeFormatter.formatPosition(seekPosition);
                    } else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                }
                else
                {
                    // No saved position available
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags act: the service seeks only when it is on this playlist and
                    // track, but the time text and the stored progress follow the drag in any
                    // case, so a later play starts from the dragged point.
                    if (fromUser && audioService != null)
                    {
                        // Only seek if on the same playlist and track
                        boolean isThisPlaylist = playlist != null && playlist.isSame(
                            audioService.getPlaylist()
                        );
                        boolean isThisTrack = isThisPlaylist && audioService.currentIndex == trackIndex;
                        if (isThisTrack)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatPosition(progress));
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                getCurrentFileUri(),
                                progress
                            );
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying() && isThisItem);
        }
    }

    /**
     * Exactly one of the two buttons is visible, and a click anywhere in the buttons area plays or
     * pauses to match.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            View.OnClickListener listener = playing ? pauseClickListener : playClickListener;

            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // Updates the seek bar's position
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    // Only update the seekbar if we're on the same track as AudioService
                    boolean isThisPlaylist = playlist != null && playlist.isSame(
                        audioService.getPlaylist()
                    );
                    boolean isThisTrack = isThisPlaylist && audioService.currentIndex == trackIndex;
                    if (isThisTrack)
                    {
                        // Get current seek position
                        int newPosition = audioService.getPosition();
                        if (newPosition > 0)
                        {
                            seekBar.setProgress(newPosition);
                            setCurrentTime(TimeFormatter.formatPosition(newPosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        // Update seekbar every second
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each start loads the playlist if needed, shows the saved track (or else the intent's track),
     * rereads the playback mode, binds both services and registers the receivers that onStop
     * removes again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            // Get the current playlist from the PlaylistManager
            playlist = Podcast33104_PlaylistManager.getPlaylist();
        }

        if (playlist != null)
        {
            int index = -1;

            // A track index restored from saved state wins over the launching intent's TRACK_INDEX
            // extra.
            if (trackIndex != -1)
            {
                index = trackIndex;
                showTrack(
                    index
                );
            }
            else
            {
                Intent incomingIntent = getIntent();
                if (incomingIntent != null)
                {
                    index = incomingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        showTrack(
                            index
                        );
                    }
                }
            }
        }

        // Get playback mode
        playMode = PodcastPreferences.getPlaybackMode(this);

        // The audio service is only bound here, with automatic creation, and not started, so it
        // runs on its own only after a play request goes through startAudioIntent.
        if (!serviceBound && !serviceBinding)
        {
            // Bind to the audio service
            serviceBinding = true;
            Intent intent = new Intent(
                "com.mivorio.dev662530.app827090.audio.action.START", null, getApplicationContext(), AudioService.class
            );

            intent.putExtra("com.mivorio.dev662530.app827090.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started before binding, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises the importance of the bound service to that of this activity.
        if (!audioCacheBound && !audioCacheBinding)
        {
            // Start the audio cache service
            audioCacheBinding = true;
            Intent intent = new Intent(
                "com.mivorio.dev662530.app827090.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class
            );

            startService(
                intent
            );

            // Connect to the service after it's been started
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null)
        {
            // Reload the shared and podcast cache files
            audioCacheService.preload(
                "audio_cache.dat"
            );
            audioCacheService.select(
                "Podcast33104_cache.dat"
            );
        }

        // Register a broadcast receiver for the audio service
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app827090.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev662530.app827090.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app827090.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app827090.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app827090.broadcast.ERROR");
            // Each filter lists the actions its receiver compares against in onReceive; broadcasts
            // with other actions never reach it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    audioReceiver, intentFilter
                );
            }
        }

        // Register a broadcast receiver for the downloader service
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app827090.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    downloaderReceiver, intentFilter
                );
            }
        }

        // Register a broadcast receiver for the cache service
        if (audioCacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app827090.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev662530.app827090.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    audioCacheReceiver, intentFilter
                );
            }
        }

        // On a first start the bind is still in progress, so this finds no service and does
        // nothing; onServiceConnected calls it again once the service arrives.
        refreshSeekBar();
    }

    /**
     * Undoes onStart: the cache index is saved while the cache service reference still exists,
     * both connections are closed, and the three receivers are unregistered and cleared so the
     * next start registers them again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save current cache index and settings
        AudioCacheService.saveCache(this, audioCacheService);

        // unbindService is needed for any connection handed to bindService, including one still
        // pending, so the check covers both flags.
        if (serviceBound || serviceBinding)
        {
            // Close the existing connection to the service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBinding)
        {
            // Close the existing connection to the cache service
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            // Deregister receiver
            localBroadcastManager.unregisterReceiver(
                audioReceiver
            );
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            // Deregister receiver
            localBroadcastManager.unregisterReceiver(
                downloaderReceiver
            );
            downloaderReceiver = null;
        }

        if (audioCacheReceiver != null)
        {
            // Deregister receiver
            localBroadcastManager.unregisterReceiver(
                audioCacheReceiver
            );
            audioCacheReceiver = null;
        }

        // Cleared so the next getSeekBar and status lookups find the views again instead of
        // reusing stale references.
        statusText = null;
        seekBar = null;
    }

    /**
     * Both listeners are created with the activity, before onCreate uses them, and are reused by
     * updatePlayPauseButtons.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Handles cache broadcasts. LOADED is matched by index file name; every other action is acted
     * on only when its file URI equals the shown episode's, so events for other episodes are
     * ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
                // Only the two index files this activity loads in onStart and onServiceConnected
                // trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast33104_cache.dat")))
                {
                    // Update menu entries as appropriate
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Check to see if the current playlist item is being downloaded
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // Update menu entries as appropriate
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev662530.app827090.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Check to see if the current playlist item has been downloaded
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        hideDownloadProgress();

                        // Update menu entries as appropriate
                        updateCacheMenuItems();

                        showCacheStatus(CacheStatus.DOWNLOADED);

                        // Update cache status
                        if (fromUri != null && audioCacheService != null && playlist != null)
                        {
                            // Keep the current playback position with the downloaded file
                            int seekPosition = audioService != null ? audioService.getPosition() : -1;
                            if (seekPosition != -1)
                            {
                                audioCacheService.setProgress(
                                    fromUri,
                                    seekPosition,
                                    CacheStatus.DOWNLOADED
                                );
                            }
                            else
                            {
                                audioCacheService.setStatus(
                                    fromUri,
                                    CacheStatus.DOWNLOADED
                                );
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Check to see if the current playlist item has been deleted
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // The deletion notice stays for 4500 ms, then the delayed task replaces it
                        // with the playing, paused or cached status and refreshes the menu items.
                        setStatusText(context.getString(R.string.status_deleted));

                        // Wait a few seconds before restoring the normal status:
                        if (handler != null)
                        {
                            final Runnable resetStatus = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            showCacheStatus(CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            showCacheStatus(CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            // Show the cache status of the file
                                            CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
                                            showCacheStatus(status);
                                        }
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        // Show the cache status of the file
                                        CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
                                        showCacheStatus(status);
                                    }

                                    // Update menu entries as appropriate
                                    updateCacheMenuItems();
                                }
                            };
                            handler.postDelayed(resetStatus, 4500);
                        }
                        Toast.makeText(Podcast33104_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Check to see if the current playlist item has been cancelled
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        showCacheStatus(CacheStatus.CANCELLED);

                        // Update menu entries as appropriate
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Check to see if the current playlist item has had an error
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusText(
                                context.getString(R.string.error_message, errorMessage)
                            );
                        }
                        else
                        {
                            showCacheStatus(CacheStatus.ERROR);
                        }

                        // Update menu entries as appropriate
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev662530.app827090.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILE");
                if (filename != null && filename.length() > 0)
                {
                    // Check to see if this is the current file the cache is adjusting the status of
                    if (filename.equals(getCurrentFileUri()))
                    {
                        String statusStr = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.STATUS");
                        if (statusStr != null)
                        {
                            // CacheStatus.valueOf needs the exact name of a constant; any other
                            // string throws IllegalArgumentException.
                            CacheStatus status = CacheStatus.valueOf(statusStr);
                            showCacheStatus(status);

                            // Update menu entries as appropriate
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the status text; every other status shows its label for the current
     * locale through getLabel.
     */
    private void showCacheStatus(CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY)
            {
                statusText.setText(status.getLabel(this));
            }
            else
            {
                // No information to display
                statusText.setText("");
            }
        }
    }

    /**
     * Writes free text, such as progress or error messages, into the same view that
     * showCacheStatus uses, so the latest call wins.
     */
    private void setStatusText(String newText)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(newText);
        }
    }

    /**
     * Handles the file downloader's progress, cancel and error broadcasts, acting only when the
     * URI matches the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app827090.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Check to see if it's been sent for the current file
                String fromUri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // Show progress in the status text
                    long totalBytes = intent.getLongExtra("com.mivorio.dev662530.app827090.extra.TOTAL_BYTES", 0);
                    long progressBytes = intent.getLongExtra("com.mivorio.dev662530.app827090.extra.PROGRESS_BYTES", 0);

                    // With a known size, the text shows progress against the total, and the bar
                    // gets both byte counts through the same scaling; it stays visible only while
                    // the value is below the maximum, so a complete download hides it. With an
                    // unknown size only the text changes.
                    if (totalBytes > 0)
                    {
                        String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progress);

                        // Update downloading progressbar
                        int value = TimeFormatter.scaleForProgress(progressBytes);
                        int max = TimeFormatter.scaleForProgress(totalBytes);

                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(value);
                            downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String progress = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progress);
                    }

                    // Update menu entries as appropriate
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev662530.app827090.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Check to see if it's for the current song
                String fromUri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // Show cancelled status
                    showCacheStatus(CacheStatus.CANCELLED);

                    // Hide progress bar
                    hideDownloadProgress();

                    // Update menu entries as appropriate
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev662530.app827090.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Check to see if it's for the current song
                String fromUri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // Show error in the status text
                    String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusText(
                            context.getString(R.string.error_message, errorMessage)
                        );
                    }
                    else
                    {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    // Hide progress bar
                    hideDownloadProgress();

                    // Update menu entries as appropriate
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts: state changes redraw the controls, position changes move
     * the bar and store the progress, track changes follow the service, and errors show the error
     * status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app827090.broadcast.STATE_CHANGED".equals(action))
            {
                // Look up current loaded track of playlist
                String stateValue = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev662530.app827090.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev662530.app827090.extra.CURRENT_ITEM");

                // The state applies only when it is from player type 2, the playlist's current
                // index is the shown track and the broadcast item is that track. Example: the
                // service moves to track 5 while track 3 is shown, so the else branch resets the
                // bar and shows the play button.
                if (playerType == 2 && playlist != null && currentItem != null && (playlist.getCurrentIndex() == trackIndex)
                    && currentItem.isSameItem(
                        playlist.getCurrentItem()
                    ))
                {
                    // Same item and it's the current track, so update the seekbar status
                    AudioService.PlayerState audioServiceState = PlayerState.valueOf(stateValue);

                    updatePlayPauseButtons(audioServiceState == AudioService.PlayerState.Playing);

                    CacheStatus cacheStatus;

                    if (audioServiceState == AudioService.PlayerState.Playing)
                    {
                        refreshSeekBar();
                        stopStatusBlink();

                        cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);

                        showCacheStatus(cacheStatus);
                    }
                    else if (audioServiceState == AudioService.PlayerState.Paused)
                    {
                        startStatusBlink();

                        cacheStatus = CacheStatus.PAUSED;

                        showCacheStatus(cacheStatus);
                    }
                    else if (audioServiceState == AudioService.PlayerState.Stopped)
                    {
                        resetSeekBar();
                        stopStatusBlink();

                        cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);

                        showCacheStatus(cacheStatus);
                    }
                    else if (audioServiceState == AudioService.PlayerState.Preparing)
                    {
                        stopStatusBlink();

                        if (playlist != null)
                        {
                            AudioItem currentAudioTrack = playlist.getItem(trackIndex);

                            if (currentAudioTrack != null && currentAudioTrack.isDownloadable())
                            {
                                if (audioCacheService == null || !audioCacheService.isCached(currentAudioTrack.uri))
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Entering Playing can move the playlist's current index, so the
                    // goto-current-track item is recomputed.
                    if (PlayerState.valueOf(stateValue) == AudioService.PlayerState.Playing)
                    {
                        updateGotoCurrentTrackItem();
                    }
                }
                else
                {
                    // Different playlist/track, so just reset the seekbar
                    resetSeekBar();
                    updatePlayPauseButtons(false);

                    stopStatusBlink();
                }
            }
            else if ("com.mivorio.dev662530.app827090.broadcast.POSITION_CHANGED".equals(action))
            {
                // Look up current loaded track of playlist
                String fileUri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILE");
                // Only position updates for the shown file move the bar; the same position is
                // stored in the cache index so the episode resumes there later.
                if (isCurrentFile(fileUri))
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app827090.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        // Update position
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatPosition(seekPosition));
                    }

                    if (audioCacheService != null)
                    {
                        // Update position in cache index
                        audioCacheService.setProgress(
                            fileUri,
                            seekPosition
                        );
                    }
                }
            }
            else if ("com.mivorio.dev662530.app827090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev662530.app827090.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to its new track; an unchanged index skips a redraw.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev662530.app827090.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex)
                {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev662530.app827090.broadcast.ERROR".equals(action))
            {
                // An audio error is shown only while the service is bound.
                if (Podcast33104_Episode.this.audioService != null)
                {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * The runnable flips the elapsed time text between visible and invisible each time it runs;
     * startStatusBlink and stopStatusBlink post and remove it through the blinker's own handler
     * and keep its running flag.
     */
    private StatusBlinker statusBlinker = new StatusBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentText != null)
            {
                // Alternate text visibility
                timeCurrentText.setVisibility(
                    statusVisible ? View.VISIBLE : View.INVISIBLE
                );

                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * The running flag stops a second post while a blink is already pending; the first run comes
     * one blinker interval after this call.
     */
    private void startStatusBlink()
    {
        if (statusBlinker != null)
        {
            StatusBlinker blinker = statusBlinker;
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }
}

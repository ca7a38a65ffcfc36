/*
 * Marks one entry of an on-disk cache map as downloaded. A SET_DOWNLOADED request names the map
 * file, the entry key and the downloaded file's path; the worker loads a fresh map from the file,
 * updates the entry and saves it back, then reports SAVED, CANCELLED or ERROR by local broadcast
 * with the request's extras. Load and save each get their own cancel token, published in a
 * volatile field so that a CANCEL handled in onStartCommand or in onDestroy signals whichever step
 * is running. Notification and foreground handling match AudioCacheSaver and share its channel and
 * notification id.
 */
package com.mivorio.dev662530.app827090;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean inForeground;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the token of the current load or save, or null between steps; read from the main
     * thread by onStartCommand and onDestroy.
     */
    private volatile Cancellable cancelToken;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            nm.createNotificationChannel(nc);
        }
    }

    @Override
    public void onDestroy() {
        if (cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }
        if (inForeground) {
            stopForeground(true);
            inForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every exit from this block still leaves the foreground state below.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            // All three extras are required; the first one that is null or empty sends ERROR, and
            // nothing is loaded or saved.
            if ("com.mivorio.dev662530.app827090.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.AUDIO_CACHE_FILENAME");
                if (path == null || path.length() == 0) {
                    sendError(intent);
                    break handling;
                }
                String key = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.KEY");
                if (key == null || key.length() == 0) {
                    sendError(intent);
                    break handling;
                }

                String downloadPath = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.PATH");
                if (downloadPath == null || downloadPath.length() == 0) {
                    sendError(intent);
                    break handling;
                }

                // A fresh map is loaded from the file; AudioCacheService.getCacheMap is not consulted.
                AudioCacheMap map = new AudioCacheMap();
                // onDestroy clears the field from the main thread, so the worker keeps its own
                // reference to each token.
                Cancellable token = new CancelToken();
                // Published before load starts, so a CANCEL arriving during the load reaches this
                // token.
                cancelToken = token;
                try {
                    map.load(this, path, token);
                    if (!token.isCancelled()) {
                        // Between load and save the field is null, so a CANCEL arriving in that
                        // gap only stops the service.
                        cancelToken = null;
                    } else {
                        sendCancelled(intent);
                        cancelToken = null;
                        break handling;
                    }
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(intent);
                    cancelToken = null;
                    break handling;
                }

                // The entry records the download path, the downloaded flag and the DOWNLOADED
                // status before the map is written back.
                map.setPath(key, downloadPath);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                // path was already checked as non-empty at the top, so the save always runs.
                if (path != null && path.length() > 0) {
                    try {
                        token = new CancelToken();
                        cancelToken = token;
                        map.save(this, path, token);
                        // As with load, cancellation is read from the token after save returns; a
                        // cancelled save sends CANCELLED and skips SAVED.
                        if (token.isCancelled()) {
                            sendCancelled(intent);
                            break handling;
                        } else {
                            cancelToken = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendError(intent);
                        break handling;
                    }
                }
                // Reached only when the load finished or found no file, and the save finished
                // without being cancelled.
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev662530.app827090.AudioCacheUpdater.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcast);
            } else if ("com.mivorio.dev662530.app827090.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
        if (inForeground) {
            stopForeground(true);
            inForeground = false;
        }
    }

    /**
     * Sends ERROR for missing extras and for IO failures, echoing the request's extras so
     * receivers can tell which request failed.
     */
    private void sendError(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app827090.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends CANCELLED with the request's extras when load or save saw its token cancelled.
     */
    private void sendCancelled(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app827090.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // Set before startForeground so that the worker and onDestroy know to drop the
                // foreground state later.
                inForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // Runs on the main thread while the worker may be inside load or save; cancelling the
            // token lets that step see the cancellation when it returns, and stopSelf ends the
            // service.
            if (action != null && action.equals("com.mivorio.dev662530.app827090.AudioCacheUpdater.action.CANCEL")) {
                if (cancelToken != null) {
                    cancelToken.cancel();
                }
                stopForeground(true);
                inForeground = false;
                stopSelf();
            }
        }

        // The superclass queues every intent for the worker, CANCEL included, where the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

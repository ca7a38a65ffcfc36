/*
 * Saves the in-memory cache map for a file path to disk on the IntentService worker thread and
 * reports the outcome by local broadcast: SAVED, CANCELLED or ERROR, each carrying the request's
 * extras. On Android O and later, each non-null start request puts the service in the foreground
 * under a low-importance notification on the channel created in onCreate. Foreground is dropped
 * after each handled intent, on CANCEL and in onDestroy. A CANCEL request is handled on the main
 * thread in onStartCommand: it signals the volatile token of the running save and stops the
 * service.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses the same channel id and notification id, so both services post to one
     * channel and one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Set true only on O and later in onStartCommand, so the stopForeground calls guarded by it
     * run only after startForeground was called.
     */
    private boolean inForeground;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Cancellable cancelToken;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // Signals a save still running when the service is torn down, so a finished cancelled save
        // reports CANCELLED.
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
        // A CANCEL was acted on in onStartCommand; its queued copy has nothing to save.
        if ("com.mivorio.dev662530.app827090.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String path = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
        // The lookup runs before path is checked, so it may receive null or empty; a null map,
        // null path or empty path each skip the save and produce ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(path);

        boolean success = true;
        if (map != null && path != null && path.length() > 0) {
            // onDestroy clears the field from the main thread, so the worker keeps its own reference.
            final Cancellable token = new CancelToken();
            cancelToken = token;
            try {
                map.save(this, path, token);

                // Cancellation shows up as a flag checked after save returns, not as an exception,
                // so a cancelled save sends CANCELLED instead of SAVED, and success stays true so
                // no ERROR follows.
                if (token.isCancelled()) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev662530.app827090.AudioCacheSaver.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev662530.app827090.AudioCacheSaver.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcast);
                }
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        } else {
            success = false;
        }
        // Covers both an IOException from save and a request whose map or path was unusable.
        if (!success) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev662530.app827090.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcast);
        }
        // Each handled intent leaves the foreground; the next start request promotes the service
        // again in onStartCommand.
        if (inForeground) {
            stopForeground(true);
            inForeground = false;
        }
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
                // Every non-null request, CANCEL included, is promoted first; a CANCEL then
                // demotes the service straight away below.
                inForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev662530.app827090.AudioCacheSaver.action.CANCEL")) {
                if (cancelToken != null) {
                    cancelToken.cancel();
                }
                stopForeground(true);
                inForeground = false;
                stopSelf();
            }
        }

        // The superclass still queues the intent for onHandleIntent, CANCEL included, which is why
        // the worker ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}

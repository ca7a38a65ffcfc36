package com.mivorio.dev662530.app827090;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map stored in the FILENAME file, registers it with AudioCacheService and
 * reports the outcome by local broadcast: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each
 * carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private Cancellable cancelToken;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a load still running on the worker thread stop.
        if (cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev662530.app827090.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand.
            return;
        }
        final String path = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FILENAME");
        String result;
        if (path != null && path.length() > 0) {
            final AudioCacheMap map = new AudioCacheMap();
            final Cancellable token = new CancelToken();
            cancelToken = token;
            try {
                map.load(this, path, token);
                if (token.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.setCacheMap(path, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
            cancelToken = null;
        } else {
            result = "ERROR";
        }
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev662530.app827090.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here on the main thread, because queued intents run one by one on
        // the worker and the current load would otherwise finish first.
        if (intent != null && "com.mivorio.dev662530.app827090.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if (cancelToken != null) {
                cancelToken.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

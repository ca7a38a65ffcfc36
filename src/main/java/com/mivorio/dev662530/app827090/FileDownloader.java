/*
 * Downloads files one request at a time on the IntentService worker thread and reports each step
 * through LocalBroadcastManager. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile picks the target file, holds a Wi-Fi lock, announces DOWNLOADING and passes the
 * connection to HttpUtils with a listener that broadcasts PROGRESS. The outcome goes out as
 * DOWNLOADED, ERROR or CANCELLED, each carrying the request's own extras. CANCEL intents are
 * matched in onStartCommand on the main thread, which sets volatile flags that the worker thread
 * reads.
 */
package com.mivorio.dev662530.app827090;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Listener that receives updates on the download progress and broadcasts them
     */
    private final class DownloadProgressListener implements HttpUtils.DownloadListener
    {
        /**
         * Set from the main thread by onStartCommand or onDestroy while the worker thread reads it
         * in onProgress, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * Stays 0 until HttpUtils calls setTotalBytes, so early buffer sizes fall back to the 2
         * MiB floor.
         */
        private long totalBytes;
        private String fromUri;
        private Intent baseIntent;

        DownloadProgressListener(String fromUri, Intent baseIntent) {
            this.fromUri = fromUri;
            this.baseIntent = baseIntent;
        }

        /**
         * For a 100,000,000-byte file, 5% gives 5,000,000, which beats 2,097,152; for a
         * 10,000,000-byte file, 5% is 500,000, so 2,097,152 is returned.
         */
        @Override
        public final int getBufferSize() {
            //5 percent of the total size with a minimum of 2 MB
            return Math.max((int)(0.05 * totalBytes), 1024 * 1024 * 2);
        }

        /**
         * Broadcasts the running byte count with the total and the request's extras, but sends
         * nothing once cancelled; the return value hands the cancel flag back to HttpUtils.
         */
        @Override
        public final boolean onProgress(long bytesRead) {
            if (!cancelled) {
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.PROGRESS");
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (baseIntent != null) {
                    intentBroadcast.putExtras(baseIntent.getExtras());
                }
                intentBroadcast.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", fromUri);
                intentBroadcast.putExtra("com.mivorio.dev662530.app827090.extra.PROGRESS_BYTES", bytesRead);
                intentBroadcast.putExtra("com.mivorio.dev662530.app827090.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intentBroadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Replaced for every download and shared with onStartCommand and onDestroy, so they can flag
     * the transfer that is running.
     */
    volatile DownloadProgressListener progressListener;
	private volatile String fromUri;
	/**
	 * Request time of the current download, used to ignore CANCEL intents older than it; 0 means
	 * none was given.
	 */
	private volatile long timestamp;
	/**
	 * Only ever set to true here and in onDestroy; onHandleIntent checks it after the download to
	 * choose CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    LocalBroadcastManager broadcastManager;

	//Downloads fromUri to toPath; returns the file, or null if the download failed.
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		// Returns null at once for missing arguments, without sending any broadcast.
		if (fromUri == null || toPath == null) {
			return null;
		}
		WifiManager.WifiLock wifiLock = null;
		File toFile = new File(toPath);
		// A directory target gets a file name guessed from the URI. The IllegalArgumentException
		// thrown when none is found is not an IOException, so it is not caught below.
		if (toFile.isDirectory()) {
			//Try to obtain filename from URI
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			} else {
				toFile = new File(toFile, filename);
			}
		}
		// With overwrite off, an existing file is returned as it is, with no network access and no
		// DOWNLOADING broadcast.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		try {
			// Use a wifi lock to prevent the wifi subsystem from shutting down
			wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wifiLock != null) {
				// Non-reference-counted, so the single release in the finally block frees it
				// however often acquire ran. A failed acquire is only logged, and the download
				// goes ahead without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			final String toPathString = toFile.getAbsolutePath();
			Intent intentBroadcast = new Intent();
			// Sent before the connection opens, with the resolved absolute path, so receivers
			// learn the final file name even when toPath named a directory.
			intentBroadcast.setAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.DOWNLOADING");
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				intentBroadcast.putExtras(intent.getExtras());
			}
			intentBroadcast.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", fromUri);
			intentBroadcast.putExtra("com.mivorio.dev662530.app827090.extra.TO_PATH", toPathString);
			broadcastManager.sendBroadcast(intentBroadcast);
            // Built before the connection opens, so a cancel that arrives during connecting can
            // already reach it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A rejected content type is thrown as FileNotFoundException, an IOException, so
				// it ends in the catch below: ERROR broadcast and a null result.
				if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				} else {
					HttpUtils.downloadToFile(connection, toFile, progressListener);
				}
			}
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
		} finally {
			// Runs on success, failure and uncaught exceptions alike, so the lock is never left
			// held after this method.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	private void broadcastError(String uri, String errorMessage, Intent intent) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            intentBroadcast.putExtras(intent.getExtras());
        }
        intentBroadcast.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", uri);
        intentBroadcast.putExtra("com.mivorio.dev662530.app827090.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    private void broadcastCancelled(String uri, Intent intent) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.CANCELLED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            intentBroadcast.putExtras(intent.getExtras());
        }
        intentBroadcast.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intentBroadcast);
    }

	public FileDownloader() {
		super("FileDownloader");
	}

    /**
     * The broadcast manager has to exist before onStartCommand or onHandleIntent send anything, so
     * it is created here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flagging the listener lets a transfer still running on the worker thread see the cancel on
     * its next progress callback.
     */
    @Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
        }
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev662530.app827090.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
                long time = intent.getLongExtra("com.mivorio.dev662530.app827090.extra.TIMESTAMP", 0);
                // A cancel counts as current when either side has no timestamp or it is no older
                // than the running request. With a running timestamp of 1000, a cancel stamped 900
                // is ignored, while 1000 or 1200 cancels.
                final boolean timestampIsCurrent = time == 0 || this.timestamp == 0 || time >= timestamp;
                // A cancel without a URI stops whatever is running; an empty URI never matches;
                // otherwise it must equal the URI being downloaded and be current.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampIsCurrent)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the running download, not the one in the cancel intent,
                    // which may be absent.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // CANCEL intents are passed on too, so they also reach onHandleIntent, which skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents also reach this queue through super.onStartCommand; they were already
        // handled on the main thread, so they are skipped here.
        if ("com.mivorio.dev662530.app827090.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev662530.app827090.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev662530.app827090.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev662530.app827090.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev662530.app827090.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag wins even if a file came back. A null file here can only follow an
            // IOException, which has already broadcast ERROR, so nothing more is sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadFile != null) {
                String downloadPath = downloadFile.getAbsolutePath();
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction("com.mivorio.dev662530.app827090.FileDownloader.broadcast.DOWNLOADED");
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    intentBroadcast.putExtras(intent.getExtras());
                }
                intentBroadcast.putExtra("com.mivorio.dev662530.app827090.extra.FROM_URI", fromUri);
                intentBroadcast.putExtra("com.mivorio.dev662530.app827090.extra.TO_PATH", downloadPath);
                broadcastManager.sendBroadcast(intentBroadcast);
            }
        }
    }
}

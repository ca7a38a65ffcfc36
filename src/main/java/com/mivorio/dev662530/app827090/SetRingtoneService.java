/*
 * Each request runs on the IntentService worker thread. It picks the public media directory from
 * the ringtone type, streams the track into a file named after the uri's last path segment, then
 * registers that file as the default for the type. Any failure, including an unreadable asset or
 * URL, is caught and reported as ERROR instead of RINGTONE_SET.
 */
package com.mivorio.dev662530.app827090;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies it to the public folder of that kind of sound and sets it as the
 * default. An asset is read from AUDIO_FOLDER/uri, any other track from its URL. Broadcasts
 * RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev662530.app827090.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent a_intent) {
        AudioItem item = a_intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = a_intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An unknown or missing type falls through to the ringtones directory, but the type itself
        // is still passed on to setActualDefaultRingtoneUri.
        int type = a_intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // A file of the same name already in that directory is overwritten by the
        // FileOutputStream.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
        String result = "RINGTONE_SET";
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the copy.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Reached only after the whole track is copied; a SecurityException thrown here is a
            // RuntimeException, so it lands in the catch and ends as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }
}

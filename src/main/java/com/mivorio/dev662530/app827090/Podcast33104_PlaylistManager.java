/*
 * Runs LOAD, SAVE and EXPAND requests one at a time on the IntentService worker thread, while
 * activities read the shared static playlist and status from any thread. EXPAND reads four string
 * arrays named by resource ids in the intent, fetches each feed over HTTP and parses it with a
 * pull parser, then builds a fresh Playlist that keeps the held playlist's id and modes; a SAVE to
 * the same file can follow it. LOAD and SAVE convert the playlist to and from JSON field by field,
 * so a field added to Playlist or AudioItem must be added to both toJson and fromJson. Every
 * failure sets an ERROR_ status and sends an ERROR broadcast carrying that status's name.
 */
package com.mivorio.dev662530.app827090;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps Podcast33104's playlist past the activity's life. LOAD reads it from its JSON file, SAVE
 * writes it there, EXPAND builds it from the four track arrays, turning each podcast feed into its
 * episodes. Each request ends with a local broadcast; the playlist itself is handed over through
 * setPlaylist / getPlaylist.
 */
public class Podcast33104_PlaylistManager extends IntentService {

    /**
     * Actions are PREFIX plus ".action." and LOAD, SAVE or EXPAND, broadcasts are PREFIX plus
     * ".broadcast." and a name, and extras are named EXTRA plus a key such as FILENAME.
     */
    private static final String PREFIX = "com.mivorio.dev662530.app827090.Podcast33104.PlaylistManager";
    private static final String EXTRA = "com.mivorio.dev662530.app827090.PlaylistManager.extra.";

    /**
     * The setting that points the feed entries of the track arrays at another address (tests and
     * the start serve the sample feed at a port chosen when they run).
     */
    static final String FEED_URL_SETTING = "Podcast33104_feed_url";

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; volatile because activities read and set it on the main thread while the
     * worker thread replaces it.
     */
    private static volatile Playlist playlist;
    /**
     * Written only on the worker thread; NONE until the first request runs.
     */
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;

    public Podcast33104_PlaylistManager() {
        super("Podcast33104_PlaylistManager");
    }

    public static void setPlaylist(Playlist a_playlist) {
        playlist = a_playlist;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static boolean hasPlaylist(Context a_context) {
        return playlist != null;
    }

    public static boolean isExpanding(Context a_context) {
        return status == PlaylistStatus.EXPANDING;
    }

    public static boolean isSaved(Context a_context) {
        return status == PlaylistStatus.SAVED;
    }

    public static PlaylistStatus getStatus(Context a_context) {
        return status;
    }

    /**
     * The start of this manager's actions and broadcasts.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A LOAD of a_file with no age limit.
     */
    public static Intent createLoadIntent(Context a_context, String a_file) {
        Intent intent = new Intent(PREFIX + ".action.LOAD", null, a_context, Podcast33104_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", a_file);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent a_intent) {
        // Requests run one at a time in arrival order, so an EXPAND queued before a SAVE finishes
        // first; an unknown action is ignored and sends no broadcast.
        String action = a_intent.getAction();
        String file = a_intent.getStringExtra(EXTRA + "FILENAME");
        if ((PREFIX + ".action.LOAD").equals(action)) {
            load(file, a_intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", Long.MAX_VALUE));
        } else if ((PREFIX + ".action.SAVE").equals(action)) {
            save(file);
        } else if ((PREFIX + ".action.EXPAND").equals(action)) {
            // SAVE_AFTER_EXPANDING writes the new playlist to the same FILENAME, and only when the
            // expansion succeeded, so a failed feed leaves the saved file untouched.
            if (expand(a_intent) && a_intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                save(file);
            }
        }
    }

    /**
     * A missing file, or one whose playlist was made (expanded) a_maxAge ms ago or earlier, is not
     * loaded. The age is the playlist's, not the file's: saving a loaded playlist again does not
     * renew it.
     */
    private void load(String a_file, long a_maxAge) {
        // LOADING is set before the file is checked, so readers see it even for a missing file.
        status = PlaylistStatus.LOADING;
        File file = getFileStreamPath(a_file);
        try {
            if (file.exists()) {
                // readText closes the FileInputStream. A JSON or I/O failure goes to ERROR_LOADING
                // and keeps the playlist already held.
                Playlist loaded = fromJson(new JSONObject(readText(new FileInputStream(file))));
                // Example: createdAt 1000, now 5000, a_maxAge 3000. The age of 4000 is not below
                // 3000, so the file is reported as NOT_LOADED rather than as an error.
                if (System.currentTimeMillis() - loaded.createdAt < a_maxAge) {
                    playlist = loaded;
                    status = PlaylistStatus.LOADED;
                    broadcast("PLAYLIST_LOADED");
                    return;
                }
            }
            status = PlaylistStatus.NOT_LOADED;
            broadcast("PLAYLIST_NOT_LOADED");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            fail(PlaylistStatus.ERROR_LOADING);
        }
    }

    /**
     * Writes the playlist held now; with none (the activity hands over its own, null until one
     * is shown) nothing is written.
     */
    private void save(String a_file) {
        // Read once into a local so the null check and the write use the same playlist even if
        // setPlaylist runs meanwhile.
        Playlist current = playlist;
        if (current == null) {
            // ERROR_SAVING is set directly, without passing through SAVING.
            fail(PlaylistStatus.ERROR_SAVING);
            return;
        }
        status = PlaylistStatus.SAVING;
        // MODE_PRIVATE replaces any earlier file of that name, and try-with-resources closes the
        // stream before the catch runs.
        try (FileOutputStream out = openFileOutput(a_file, MODE_PRIVATE)) {
            // UTF-8 bytes, matching the decoding in readText.
            out.write(toJson(current).toString().getBytes("UTF-8"));
            status = PlaylistStatus.SAVED;
            broadcast("PLAYLIST_SAVED");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            fail(PlaylistStatus.ERROR_SAVING);
        }
    }

    /**
     * Builds the playlist the activity set, with its settings, from the four arrays; a feed that
     * cannot be read fails the whole expansion and leaves the playlist as it was.
     */
    private boolean expand(Intent a_intent) {
        status = PlaylistStatus.EXPANDING;
        // Taken now: the activity may hand over another playlist while the feeds are read.
        Playlist seed = playlist;
        // The four arrays are parallel: entry i of files, titles, descriptions and types describes
        // one track, and each type entry must be the name of an AudioItem.Type.
        Resources res = getResources();
        String[] files = res.getStringArray(a_intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        String[] titles = res.getStringArray(a_intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
        String[] descriptions = res.getStringArray(a_intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
        String[] types = res.getStringArray(a_intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));

        List<AudioItem> items = new ArrayList<>();
        try {
            for (int i = 0; i < files.length; ++i) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.PODCAST_FEED) {
                    // The feed's address is a setting: the array's entry unless one was written.
                    String url = PreferenceManager.getDefaultSharedPreferences(this).getString(FEED_URL_SETTING, files[i]);
                    items.addAll(readFeed(url));
                } else {
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = type;
                    items.add(itemBuilder.build());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            // The items gathered so far are dropped, and both the held playlist and the saved file
            // keep their old contents.
            fail(PlaylistStatus.ERROR_EXPANDING);
            return false;
        }

        Playlist.Builder builder = new Playlist.Builder(this);
        // The id is carried over, so for a non-null id the new playlist isSame the seed; its
        // cursor starts again at -1.
        builder.source = seed.id;
        builder.sortMode = seed.sortMode;
        builder.playbackOrder = seed.playbackOrder;
        builder.repeatMode = seed.repeatMode;
        builder.activityClass = seed.activityClass;
        builder.items = items;
        // This timestamp is the createdAt that a later LOAD compares with its maximum age.
        builder.timestamp = System.currentTimeMillis();
        builder.state = Playlist.Builder.State.LOADED;
        playlist = builder.build();
        status = PlaylistStatus.EXPANDED;
        broadcast("PLAYLIST_EXPANDED");
        return true;
    }

    private List<AudioItem> readFeed(String a_url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = HttpUtils.openConnection(a_url, null, null, 15000, 15000);
        try {
            // Any status other than 200 becomes an IOException, which fails the whole expansion.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(a_url + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return parseFeed(in);
            }
        } finally {
            // Runs on every path, after the input stream has been closed.
            connection.disconnect();
        }
    }

    /**
     * The episodes of an RSS 2.0 feed: each item with an enclosure, with its title, description,
     * pubDate, itunes:duration and author; the channel's title (written before the items) is
     * their album.
     */
    static List<AudioItem> parseFeed(InputStream a_in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Tags are matched by their written names ("itunes:duration").
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(a_in, null);
        List<AudioItem> items = new ArrayList<>();
        // Only the first title outside any item is kept, so a later channel-level title, such as
        // an image's, is ignored.
        String channelTitle = null;
        AudioItem.Builder item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Null for text events; only the names of START_TAG and END_TAG events are compared.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(name)) {
                    item = new AudioItem.Builder();
                    item.album = channelTitle;
                } else if ("enclosure".equals(name) && item != null) {
                    // With several enclosures, the last one's url wins.
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("title".equals(name)) {
                    if (item != null) {
                        // nextText leaves the parser on the closing tag, so the loop's next()
                        // moves past it.
                        item.title = parser.nextText().trim();
                    } else if (channelTitle == null) {
                        channelTitle = parser.nextText().trim();
                    }
                } else if (item != null && "description".equals(name)) {
                    item.description = parser.nextText().trim();
                } else if (item != null && "pubDate".equals(name)) {
                    item.date = parser.nextText().trim();
                } else if (item != null && "itunes:duration".equals(name)) {
                    item.duration = parseDuration(parser.nextText());
                } else if (item != null && ("itunes:author".equals(name) || "author".equals(name))) {
                    item.artist = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                // Items without an enclosure url are dropped; only episodes with a playable
                // address reach the list.
                if (item.uri != null) {
                    items.add(item.build());
                }
                item = null;
            }
        }
        return items;
    }

    /**
     * itunes:duration is seconds, "m:ss" or "h:mm:ss"; 0 when it is none of these.
     */
    static int parseDuration(String a_text) {
        int seconds = 0;
        try {
            // Each part multiplies the running total by 60 before being added: "1:02:03" gives 1,
            // then 62, then 3723, and "90" gives 90. An empty string still splits into one empty
            // part, which parseInt rejects, so the result is 0.
            for (String part : a_text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    private void fail(PlaylistStatus a_status) {
        // The status is set before the broadcast, so a receiver that calls getStatus sees the
        // error.
        status = a_status;
        Intent intent = new Intent(PREFIX + ".broadcast.ERROR");
        intent.putExtra(EXTRA + "STATUS", a_status.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String a_name) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + ".broadcast." + a_name));
    }

    private static String readText(InputStream a_in) throws IOException {
        try (InputStream in = a_in) {
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static JSONObject toJson(Playlist a_playlist) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < a_playlist.size(); i++) {
            AudioItem item = a_playlist.getItem(i);
            items.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("title", item.title)
                    .put("description", item.description)
                    .put("artist", item.artist)
                    .put("album", item.album)
                    .put("date", item.date)
                    .put("duration", item.duration)
                    .put("type", item.type.name()));
        }
        // Enums are stored by name, and JSONObject.put drops any key whose value is null, so null
        // modes and text fields are simply absent. Neither folder nor the cursor is written.
        return new JSONObject()
                .put("source", a_playlist.id)
                .put("createdAt", a_playlist.createdAt)
                .put("sortMode", a_playlist.sortMode != null ? a_playlist.sortMode.name() : null)
                .put("playbackOrder", a_playlist.playbackOrder != null ? a_playlist.playbackOrder.name() : null)
                .put("repeatMode", a_playlist.repeatMode != null ? a_playlist.repeatMode.name() : null)
                .put("activityClass", a_playlist.activityClass)
                .put("items", items);
    }

    private Playlist fromJson(JSONObject a_json) throws JSONException {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.source = text(a_json, "source");
        // createdAt, and each item's duration and type, are required, as is the items array: a
        // missing one throws JSONException, which load reports as ERROR_LOADING.
        builder.timestamp = a_json.getLong("createdAt");
        builder.sortMode = a_json.isNull("sortMode") ? null : Playlist.SortMode.valueOf(a_json.getString("sortMode"));
        builder.playbackOrder = a_json.isNull("playbackOrder") ? null : Playlist.PlaybackOrder.valueOf(a_json.getString("playbackOrder"));
        builder.repeatMode = a_json.isNull("repeatMode") ? null : Playlist.RepeatMode.valueOf(a_json.getString("repeatMode"));
        builder.activityClass = text(a_json, "activityClass");
        builder.items = new ArrayList<>();
        JSONArray items = a_json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = text(json, "uri");
            item.title = text(json, "title");
            item.description = text(json, "description");
            item.artist = text(json, "artist");
            item.album = text(json, "album");
            item.date = text(json, "date");
            item.duration = json.getInt("duration");
            item.type = AudioItem.Type.valueOf(json.getString("type"));
            builder.items.add(item.build());
        }
        builder.state = Playlist.Builder.State.LOADED;
        return builder.build();
    }

    /**
     * Null for a name the object lacks (JSONObject.put leaves out null values).
     */
    private static String text(JSONObject a_json, String a_name) throws JSONException {
        return a_json.isNull(a_name) ? null : a_json.getString(a_name);
    }
}

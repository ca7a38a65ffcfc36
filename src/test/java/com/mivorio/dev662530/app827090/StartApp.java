/*
 * Starts the app's launcher activity against a local server that serves the files of
 * stubs/podcast, then renders the screen and dumps it. The no-argument start() serves the podcast
 * and stores the local feed URL in the default shared preferences. It then calls start(app, host),
 * which resolves the launcher from the manifest, builds the activity and runs the host. Next it
 * measures, lays out and draws the decor view into a bitmap, writes that bitmap as a PNG and walks
 * the view tree with printText. The feed URL must be stored before launch, and the server must
 * stay open until start(app, host) returns.
 */
package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would (README "Start": mvn -B test -Dtest=StartApp): launches the
 * manifest's launcher activity with the sample podcast served on this machine, runs the services
 * it starts (AndroidHost), prints the text the screen shows and writes a picture of it to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        try (LocalServer server = serveSamplePodcast()) {
            // commit writes synchronously, so the launched activity already finds the local feed
            // URL under Podcast33104_feed_url.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("Podcast33104_feed_url", server.url("/feed.xml")).commit();
            // This call sits inside the try, so the server keeps answering while the app loads the
            // feed and episodes, and it closes only afterwards.
            start(app, host);
        }
    }

    /** The sample podcast of stubs/podcast, its feed's links turned to this server's port. */
    static LocalServer serveSamplePodcast() throws Exception {
        LocalServer server = new LocalServer();
        // listFiles gives null when the folder is missing; the loop then serves nothing and the
        // app gets no feed.
        File[] files = new File("stubs/podcast").listFiles();
        for (File file : files == null ? new File[0] : files) {
            byte[] body = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".xml")) {
                String feed = new String(body, "UTF-8");
                body = feed.replace("http://127.0.0.1:8000", server.url("")).getBytes("UTF-8");
            }
            // Every file that is not .xml is served as audio/x-wav, whatever its extension.
            String type = file.getName().endsWith(".xml") ? "application/rss+xml" : "audio/x-wav";
            // Each file is served at "/" plus its name, so stubs/podcast/feed.xml answers the
            // "/feed.xml" URL stored in start().
            server.serve("/" + file.getName(), 200, type, body);
        }
        return server;
    }

    static void start(Application app, AndroidHost host) throws Exception {
        // If the manifest declares no launcher activity, launch is null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, and the activity receives
        // the same launch intent.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The host runs only after setup, so the services started during launch are run before the
        // screen is read.
        host.run();

        View screen = activity.getWindow().getDecorView();
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        // Nothing here triggers a layout pass, so the view is measured and laid out to the display
        // size by hand; w360dp-h640dp at xhdpi gives 720 by 1280 pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, display.widthPixels, display.heightPixels);
        Bitmap picture = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder text = new StringBuilder();
        printText(screen, text);
        System.out.println("Started " + launcher.getSimpleName() + "; the screen shows:\n" + text
                + "Picture: " + png.getAbsolutePath());
        // The run fails if no visible text or page was found.
        assertFalse(text.length() == 0);
    }

    /** The shown text of the views, one a line; a WebView (not drawn here) by its page. */
    static void printText(View view, StringBuilder text) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text matches none of the branches, because it is not a ViewGroup,
        // so it adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            // WebView is itself a ViewGroup, so it is tested before the ViewGroup branch; its
            // children are never walked and only its URL, possibly null, is printed.
            text.append("  [page ").append(((WebView) view).getUrl()).append("]\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

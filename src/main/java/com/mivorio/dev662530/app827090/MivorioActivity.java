package com.mivorio.dev662530.app827090;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The sections of the app are the entries of activity_000_classes; a
 * user reaches every other section from the options menu, and Up leads a detail screen back to
 * its list and any other section to the first one.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Menu group of the items that open the other sections; an item's id is the section's index. */
    protected static final int SECTIONS_GROUP = 1000;

    /** The screen's title and type for analytics; this build reports to none. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets the layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** The simple class names of the sections; the first is the one Up leads to. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the toolbar offers Up. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's R.id.toolbar is the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** A detail screen goes back to its list on Up. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called with the toolbar's colour and the colour of text on it once a swatch is known; -1
     * means none. This app extracts no swatch.
     */
    protected void onToolbarSwatchReady(int primaryColor, int titlebarColor) {
    }

    /** Hook for ads that load after the screen is up; the stand-in ads never ask for it. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            String first = getParentClassNamesArray()[0];
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable()
                    && (isDetailActivity() || !first.equals(getClass().getSimpleName())));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * With addSections true the other sections are added to the menu, labelled by
     * ActivityLabelFormatter.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSections) {
        if (addSections) {
            String[] sections = getResources().getStringArray(R.array.activity_000_classes);
            for (int i = 0; i < sections.length; i++) {
                if (!sections[i].equals(getClass().getSimpleName())) {
                    menu.add(SECTIONS_GROUP, i, Menu.CATEGORY_SECONDARY, ActivityLabelFormatter.format(this, i));
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == SECTIONS_GROUP) {
            String section = getResources().getStringArray(R.array.activity_000_classes)[item.getItemId()];
            return IntentHelper.launchUri(this, Uri.parse(UriSchemes.APP_SCHEME + "://" + section));
        }
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Intent intent = new Intent().setClassName(this, getPackageName() + "." + getParentClassNamesArray()[0]);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether an activity's theme is of the named family; "material" is a theme with the
     * material colour attributes.
     */
    public static class ThemeChecker {
        public boolean isThemeSupported(Activity activity, String theme) {
            return "material".equals(theme)
                    && activity.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}

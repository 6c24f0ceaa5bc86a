/*
 * Gives every screen the same start: onCreate sets the layout through setContentView, then either
 * installs the toolbar as the action bar, with Up shown when a parent resolves, or hides it. After
 * creation, onPostCreate reads the theme's primary and accent colours and hands them to
 * onToolbarSwatchReady. An Up press walks getParentClassNamesArray with the same lookup that
 * decides whether Up is shown, so the arrow and the navigation agree.
 */
package com.lantavel.katyperry;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: shows the screen's layout with its toolbar, offers Up navigation
 * when a parent screen is reachable and hands the toolbar colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: one of the class names in its
     * getParentClassNamesArray is an activity of this app. The template name that the screens
     * pass ("material") changes nothing here.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String template) {
            return getReachableParent(activity) != null;
        }
    }

    /**
     * Walks the names in order and returns an intent for the first one that resolves to an
     * activity. It returns null when none resolves or the array is empty. Example: names {A, B}
     * with only B declared gives an intent for B.
     */
    private static Intent getReachableParent(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            // setClassName with the activity as context puts the name in this app's package, so
            // only this app's activities can match.
            Intent intent = new Intent().setClassName(activity, name);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    /** Sets the screen's layout; it holds a Toolbar with id toolbar. Called by onCreate. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the screens that Up leads to, the first reachable one is taken. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Gets the toolbar's background colour and the theme's accent colour, -1 for either that the
     * theme lacks. Called once the screen's onCreate has built its views.
     */
    protected abstract void onToolbarSwatchReady(int color, int accentColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // Looked up after setContentView, since the layout is not there before it; a layout
        // without a toolbar skips all toolbar setup.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // setSupportActionBar has just installed the toolbar, so getSupportActionBar is
                // not null here.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                ThemeUtils.resolveColor(this, R.attr.colorAccent));
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once the screen has inflated its items; the base adds
     * none of its own. The flag is false at every call.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Returns the framework's result for the menu the caller inflated; inflater and flag are
        // not read.
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes back to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getReachableParent(this);
            if (parent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing parent and drops the screens above it
                // instead of stacking a new one; finish also closes this screen.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and Up when no parent resolves, fall to the framework's default handling.
        return super.onOptionsItemSelected(item);
    }

    /** Called when an ad may be loaded after the screen has started; the screens load it. */
    public void onDelayedAdLoad() {
    }
}

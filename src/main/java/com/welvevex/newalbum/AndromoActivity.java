/*
 * Base class for the app's screens. onCreate calls the subclass's setContentView hook right away,
 * and onPostCreate later passes the theme's colorPrimary to onToolbarSwatchReady, once the
 * subclass has built its views. The other methods are hooks whose defaults describe a top-level
 * screen: no parents, no custom window colour and no detail view. Subclasses override them as
 * needed.
 */
package com.welvevex.newalbum;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's content, titles the action bar and hands the
 * theme's toolbar colour to the subclass once the content exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs just after super.onCreate, so the content exists before the rest of a subclass's
        // onCreate runs after its own super call.
        setContentView();
    }

    /**
     * Runs after the subclass's onCreate, so views it inflates there are in place; no palette is
     * taken from an image, hence -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar gives null when the theme has no action bar, and the title is then
        // dropped.
        if (actionBar != null) actionBar.setTitle(resId);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int bgColor, int paletteColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The menu has already been inflated by the caller; the flag is not used by this base.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a parent screen can be navigated to. The app has a single screen, so there is
     * none, whatever the navigation style.
     */
    public static class ParentChecker {
        public boolean isReachable(Context context, String navigationStyle) {
            return false;
        }
    }
}

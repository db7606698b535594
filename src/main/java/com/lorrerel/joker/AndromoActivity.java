/*
 * Gives the app's screens a shared lifecycle. onCreate asks the subclass for its layout through
 * setContentView(), then shows or hides the support action bar and enables Up only when
 * isParentReachable says so. onPostCreate resolves the primary colour and the toolbar theme's text
 * colour and passes both to the onToolbarSwatchReady hook. Pressing Up starts the first class from
 * getParentClassNamesArray with CLEAR_TOP and finishes this screen. ParentChecker lets subclasses
 * decide reachability by asking the package manager whether that first class is an activity of
 * this app.
 */
package com.lorrerel.joker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: content view, app bar with title and Up, and the toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return the class names of the activities Up may return to, first choice first
     */
    public abstract String[] getParentClassNamesArray();

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Read once in onCreate. Returning false hides the action bar, and then Up is never enabled
     * there.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The false default hides the Up arrow in onCreate and makes onOptionsItemSelected ignore the
     * home item. A screen with a parent overrides it.
     */
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then neither visibility nor Up is touched.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colours are known once the screen has built its views.
        int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        // A themeRes of 0 means the toolbar_theme attribute is not set in the theme, so -1 is
        // passed as the "none" control colour that onToolbarSwatchReady documents.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                themeRes != 0 ? ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeRes)) : -1);
    }

    /**
     * The toolbar's colours are known.
     * @param toolbarColor the toolbar colour, or -1 for none
     * @param controlColor the colour of controls on the toolbar, or -1 for none
     */
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the options menu the screen has inflated.
     * @param inflater the inflater the screen used
     * @param menu the menu
     * @param unused not used by this app; the screens pass false
     * @return true to show the menu
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The inflater and the flag are not used. The result is the framework's usual answer for
        // the menu the caller has already inflated.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ads may load now; the screens load theirs.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts only when the parent is reachable. Otherwise the home item falls through to the
        // superclass like any other item.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            // Only the first parent class is used. The reachability check above must ensure the
            // array is non-empty, as ParentChecker does, or indexing [0] throws.
            Intent intent = new Intent().setClassName(this, parents[0]);
            // CLEAR_TOP returns to an existing instance of the parent in the task instead of
            // stacking a new copy on top of this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether the parent activity of a screen can be reached.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * @param context the screen
         * @param style the app bar style the Up button is drawn in
         * @return true if the screen's first parent class is an activity of this app
         */
        public boolean isReachable(Context context, String style) {
            // Only AndromoActivity screens can name their parents, so any other context counts as
            // unreachable.
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // getActivityInfo throws NameNotFoundException when the class is not declared as
                // an activity of this package, and that is how a missing entry becomes false.
                context.getPackageManager().getActivityInfo(new ComponentName(context, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}

/*
 * Gives every app screen a shared lifecycle. onCreate lets the subclass inflate its layout, then
 * adopts the layout's toolbar as the action bar when enabled and turns on Up when a parent is
 * reachable. onPostCreate passes the theme's primary colour to the toolbar hook, and onStart logs
 * the screen type to analytics. The menu code adds About, which opens the About screen, and
 * handles Up by finishing the screen. The nested checker decides reachability from the parent
 * class names the subclass reports.
 */
package com.syribex.ben.atik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass supplies its layout through setContentView(), and this
 * class sets up the toolbar, the Up button and the overflow item About.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // Menu ids from resources are 0x7f......, so this small id cannot clash with them.
    private static final int MENU_ABOUT = Menu.FIRST + 1000;

    /**
     * Stays null when the toolbar is disabled or the layout has no R.id.toolbar, so subclasses
     * must check it before use.
     */
    protected Toolbar toolbar;

    /**
     * True for a screen that shows one item of a list screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Sets the layout of the screen; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * The screen type reported to analytics when the screen starts.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when one of the parent screens can be reached, so the toolbar shows Up.
     */
    protected abstract boolean isParentReachable();

    /**
     * Simple class names of the screens this one can be opened from.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True when the layout's R.id.toolbar is the screen's action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar colour is known, after onCreate: swatchColor is the toolbar colour,
     * bodyColor the colour for content drawn on it, or -1 to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar only exists once the subclass's layout
        // is inflated.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        // With the toolbar disabled this can still be the theme's own action bar, or null, so both
        // cases are checked before Up is turned on.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views it inflates there are coloured too.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen from another one logs it again.
        AnalyticsManager.Holder.INSTANCE.logScreen(getActivityTypeForAnalytics());
    }

    /**
     * Falls back to the window title when there is no action bar, so the title is set either way.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Adds the overflow item About, unless hideAbout; subclasses call it after inflating their
     * own menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideAbout) {
        if (!hideAbout) {
            // CATEGORY_SECONDARY sorts About after the subclass's own items, and
            // SHOW_AS_ACTION_NEVER keeps it in the overflow.
            menu.add(Menu.NONE, MENU_ABOUT, Menu.CATEGORY_SECONDARY, R.string.about)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // About is handled here before Up, so any subclass that delegates to this method gets
        // both.
        if (item.getItemId() == MENU_ABOUT) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Up returns to the parent screen this one was opened from.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parents include a screen other than itself.
     */
    public static class ParentActivityChecker {
        /**
         * The style names the app's navigation ("material"); every style reaches its parents
         * through the toolbar's Up.
         */
        public boolean isReachable(Activity activity, String style) {
            // Only AndromoActivity subclasses report parent names, so any other activity counts as
            // having no parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String self = activity.getClass().getSimpleName();
            // Returns true at the first parent that is not this class. For class "A" with parents
            // {"A","B"} the loop returns true at "B"; with {"A"} or an empty array it ends and
            // returns false.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!self.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}

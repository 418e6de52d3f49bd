package com.zensator.mcbruninho.vocemeconquistou;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the subclass's content view inside onCreate, shows the
 * action bar title and leads Up to the first parent screen named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent exists in this app, so that Up can lead to it.
     */
    public static class ActivityNavigator {
        /**
         * @param navigationStyle the style of navigation asked for; the app has one, so any
         *                        parent screen declared in the manifest is reachable
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Reachable only when the activity is one of this app's screens and one of its parent
            // class names resolves to a declared activity; navigationStyle does not change the
            // result.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentIntent() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; onCreate calls it before it returns. */
    protected abstract void setContentView();

    /** Called with the toolbar's colour and the colour for its content; -1 is none. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /** Called when ads may be loaded after the screen has started. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before getSupportActionBar is read; that call gives null when the
        // screen has no action bar, and Up is then left as it is.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            // The Up arrow shows only when isParentReachable says so; screens without a toolbar
            // are left untouched.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * @param addDefaultItems whether the base adds items of its own; it has none to add
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent parent = getParentIntent();

        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP returns to an existing parent instance and drops the screens above it;
            // finish also closes this one when the parent was not in the task.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }

        // Home with no resolvable parent falls through here like any other item.
        return super.onOptionsItemSelected(item);
    }

    /** The intent for the first parent screen that this app declares, or null. */
    Intent getParentIntent() {
        // Names are tried in array order and the first declared one wins; an empty array gives
        // null.
        for (String className : getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(this, className);

            try {
                // Used only as an existence check: NameNotFoundException means the class is not an
                // activity declared in this package.
                getPackageManager().getActivityInfo(parent, 0);
                return new Intent().setComponent(parent);
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }

        return null;
    }
}

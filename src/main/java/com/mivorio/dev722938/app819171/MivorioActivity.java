package com.mivorio.dev722938.app819171;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate calls the screen's setContentView() hook and sets up the toolbar
 * before returning, so the screen can look up its views right after super.onCreate.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Finds the parent screen named in an activity's parent class names. A parent is reachable when
     * the package declares one of those classes as an activity, other than the activity itself.
     */
    public static class NavigationHelper {
        public NavigationHelper() {
        }

        // The theme name is the family of screens searched; all screens here share one.
        public boolean canReachParent(Activity activity, String theme) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first listed class, other than the caller's own, that the package declares
         * as an activity. Returns null when the screen is no MivorioActivity, the array is null,
         * or no listed class is declared.
         */
        String findParent(Activity activity) {
            if (!(activity instanceof MivorioActivity)) {
                return null;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                // Skipping its own class keeps Up from relaunching the same screen.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a class the manifest does
                    // not declare. Flags 0 ask for no extra data.
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity.getPackageName(), name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared, try the next one
                }
            }
            return null;
        }
    }

    private final NavigationHelper parentFinder = new NavigationHelper();
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before the toolbar lookup, so the toolbar must be in the layout it sets.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves toolbar null. Then no action bar is set and
            // onPostCreate skips the colours.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow shows only when findParent would find a target, which is the
                    // same check onOptionsItemSelected uses.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The toolbar's colours are known once the screen has built its views: its background and the
     * theme's accent, which stands out on it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // The toolbar's own theme is resolved, so its primary colour can differ from the
            // screen's.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            int swatch = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            onToolbarSwatchReady(swatch, ThemeUtils.getAttrColor(this, R.attr.colorAccent));
        }
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return parentFinder.canReachParent(this, "material");
    }

    /**
     * Every screen reads the same array unless it overrides this.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called when the screen may load its ads; screens that show ads override it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The screen has inflated its own items; the flag asks for the base's shared items, of which
     * there are none here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        // inflater and addSharedItems are not read. The result is the platform's default for the
        // menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With CLEAR_TOP, an existing parent instance in the task is brought back and the
            // screens above it are closed. This screen then finishes. Without a declared parent,
            // the default handling applies.
            String parent = parentFinder.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

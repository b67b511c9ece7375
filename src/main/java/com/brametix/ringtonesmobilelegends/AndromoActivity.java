package com.brametix.ringtonesmobilelegends;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the screens. onCreate sets the screen's layout (setContentView()), its Toolbar as the
 * action bar, and the "material" navigation: a drawer (R.id.drawer_layout, R.id.drawer_list)
 * listing the screens of getParentClassNamesArray() by their labels; choosing one starts it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity can be reached through the given navigation style. */
    public static class ParentChecker {
        /** True for "material" when the activity's own class is one of its navigation screens. */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle)
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        setUpDrawer();
    }

    /** Fills the drawer with the navigation screens; without navigation the drawer stays shut. */
    private void setUpDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        if (!isParentReachable()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        final String[] classNames = getParentClassNamesArray();
        PackageManager packageManager = getPackageManager();
        List<CharSequence> labels = new ArrayList<CharSequence>();
        for (String className : classNames) {
            try {
                labels.add(packageManager.getActivityInfo(new ComponentName(this, className), 0)
                        .loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                labels.add(className);
            }
        }
        drawerList.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent().setClassName(AndromoActivity.this, classNames[position]));
            }
        });
        if (getSupportActionBar() != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        // The screen's views exist now: its controls take the toolbar's colour as background, and
        // -1 leaves their foreground to the toolbar theme.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu), which has inflated its items: the menu is shown.
     * The screens always pass false for the flag, which adds nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /** Called when a delayed content ad has loaded; the ad stand-in never loads one. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's background and foreground colours (-1 for none), once the screen is created. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Sets the screen's layout; called by onCreate before the Toolbar is set up. */
    protected abstract void setContentView();

    /** Whether onCreate sets R.id.toolbar as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the screen is one of the navigation screens; the drawer opens only then. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens the navigation drawer lists. */
    protected abstract String[] getParentClassNamesArray();

    // The base reads none of these four: this app has no custom window colour, detail screens or
    // analytics. The screens still answer them (and call the analytics title themselves).
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}

/*
 * Launches the app's launcher activity under Robolectric, treats its two bound services as already
 * running, and prints the toolbar title and every laid-out row title. serve must register both
 * bindings before the activity is built, because setup() runs the activity through its resume,
 * where the screen can bind them. The test asserts nothing, so it fails only when a step throws.
 */
package com.brametix.ringtonesmobilelegends;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app in its host, Robolectric: creates the launcher screen and prints what it shows.
 * Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The bind actions passed to serve are suffixes of this package prefix.
     */
    private static final String PKG = "com.brametix.ringtonesmobilelegends.";

    /** The host's part: the services the screen binds are running. */
    private static void serve(Application app, String action, Class<? extends Service> service) {
        Intent bind = new Intent(PKG + action, null, app, service);
        // Any bindService call that matches this intent now gets the component and the binder from
        // a newly created service's onBind, so the screen receives a working binder without a real
        // service start.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(service).create().get().onBind(bind));
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        serve(app, "audio.action.START", AudioService.class);
        serve(app, "AudioCache.action.START", AudioCacheService.class);
        // The launcher: the activity of the manifest's MAIN/LAUNCHER intent filter.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows the RecyclerView has laid out, not every adapter
        // item, so a long list prints only its visible part; each row must contain a row_title
        // view.
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
    }
}

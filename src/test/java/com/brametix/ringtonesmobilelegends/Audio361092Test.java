/*
 * Checks drawer navigation between the screens listed in the activity_000_classes array, whose
 * first entry must be the launcher. From the launcher, each other row must start its screen, and
 * that screen's row 0 must lead back to the launcher.
 */
package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launcher Audio361092: its drawer leads to the other five screens, and theirs back to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio361092Test {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost(ScreenHost.M092.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Chooses the drawer's row on the screen; returns the screen it starts. */
    private static Intent drawerChoose(Activity screen, int row) {
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf((ListView) screen.findViewById(R.id.drawer_list)).performItemClick(row);
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // activity this click started.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theDrawerLeadsToTheOtherFiveScreensAndBack() throws Exception {
        String[] classes = host.app.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(Audio361092.class.getName(), classes[0]);
        host.launch(Audio361092.class, null);
        // Row 0 is the launcher itself, so the loop starts at 1.
        for (int i = 1; i < classes.length; i++) {
            Intent other = drawerChoose(host.screen, i);
            assertEquals(classes[i], other.getComponent().getClassName());
            ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity(Class.forName(classes[i]).asSubclass(Activity.class), other).setup();
            assertEquals(Audio361092.class.getName(), drawerChoose(screen.get(), 0).getComponent().getClassName());
            // Each screen is torn down and the services it started are cleared before the next
            // row, so no round sees what an earlier round left behind.
            screen.pause().stop().destroy();
            shadowOf(host.app).clearStartedServices();
        }
    }
}

/*
 * Runs SetRingtoneService under Robolectric with an asset that cannot be opened, and checks what
 * the service reports on the local broadcast bus. setUp registers a receiver before any test
 * starts the service, and that receiver keeps every RINGTONE_SET or ERROR broadcast in broadcasts.
 * setSound then creates the service and handles one intent on the test thread, so the assertions
 * check the list only after the service has finished its work.
 */
package com.brametix.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action, extra and broadcast name here is this prefix plus a suffix, so renaming a key
     * in the service breaks these tests unless the key is changed here too.
     */
    private static final String S = "com.brametix.ringtonesmobilelegends.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // An intent matches a filter only if each category it carries is in the filter, so this
        // also admits broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The intent as Audio361094.setRingtone builds it. */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", folder);
        intent.putExtra(S + "RINGTONE_TYPE", type);
        // handleIntent runs onHandleIntent directly instead of on a worker thread, so the
        // service's work is done before setSound returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void anAssetThatCannotBeOpenedIsAnError() {
        // The asset "missing.wav" is not expected to exist under the folder Audio361094, so
        // opening it must fail.
        setSound(new AudioItem("missing.wav", "Missing", "", Playlist.TrackType.FILE), "Audio361094",
                RingtoneManager.TYPE_NOTIFICATION);

        // Exactly one broadcast is expected, so the service must not announce RINGTONE_SET
        // alongside the error.
        assertEquals(1, broadcasts.size());
        assertEquals(S + "ERROR", broadcasts.get(0).getAction());
        // The message must contain the folder and the file name joined by a slash, for example
        // "Audio361094/missing.wav".
        assertTrue(broadcasts.get(0).getStringExtra(S + "ERROR_MESSAGE").contains("Audio361094/missing.wav"));
        // Null means no default notification sound was set, so the failure must come before the
        // service writes the setting.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}

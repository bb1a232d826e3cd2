/*
 * Checks where SplashActivity routes from the key stored in the settings preferences. A known key
 * logs in and opens MainActivity with the session and link details, an unknown key opens the intro
 * pager, and a minimum version above the app's own stops at an update notice. The test service
 * keeps its settings between tests, so the minimum version is put back after each one.
 */
package com.syvozo.fmtaxi.ui;

import static com.syvozo.fmtaxi.TestSupport.control;
import static com.syvozo.fmtaxi.TestSupport.newUser;
import static com.syvozo.fmtaxi.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.syvozo.fmtaxi.TestSupport.waitUntil;

import android.content.Context;
import android.content.Intent;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** SplashActivity's routing with a stored key, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void restoreVersion() throws Exception {
        control("/settings?minVersion=2.1");
    }

    @Test
    public void storedKeyLogsInAndOpensTheMapWithTheSession() throws Exception {
        // Registers a fresh user through the API, so the stored key is one the service knows.
        String userKey = newUser("380501110001", "Анна", "Ким");
        ActivityController<MainActivity> main = TestSupport.startMain(userKey);
        Intent intent = main.get().getIntent();
        assertNotNull(main.get().getSid());
        // The TCP host and port come from the service's login answer and are passed on as string
        // extras.
        assertEquals("127.0.0.1", intent.getStringExtra("tcpHost"));
        assertEquals("11220", intent.getStringExtra("tcpPort"));
        main.pause().stop().destroy();
    }

    @Test
    public void unknownKeyGoesToTheIntro() throws Exception {
        storeKey("no-such-key");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(PagerActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void olderVersionThanTheServiceTakesShowsTheUpdateNotice() throws Exception {
        storeKey(newUser("380501110002", "Борис", "Ли"));
        // Raised above the version this build reports, so the splash shows the notice and starts
        // no activity.
        control("/settings?minVersion=3");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("the update notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(splash.getString(R.string.update_required_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * commit writes synchronously, so the splash built next already reads this key.
     */
    private static void storeKey(String key) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("userKey", key).commit();
    }
}

/*
 * Checks under Robolectric that MainActivity's session shows on the control endpoint's user record
 * as the activity goes through its lifecycle. The push id must reach both the server and the
 * activity's preferences. The background flag follows pause/stop and restart/resume. A recreate
 * keeps the same sid. The first location fix starts one timer thread, and destroying the activity
 * must both log the session out and end that thread. user() looks up the record by userKey in
 * `/state` on each call.
 */
package com.syvozo.fmtaxi.ui;

import static com.syvozo.fmtaxi.TestSupport.control;
import static com.syvozo.fmtaxi.TestSupport.newUser;
import static com.syvozo.fmtaxi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.syvozo.fmtaxi.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Set;

/** The service hears foreground and background, the push id, and the logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void serviceHearsTheAppStateThePushIdAndTheLogout() throws Exception {
        String userKey = newUser("380540000006", "Ян", "Бор");
        ActivityController<MainActivity> main = TestSupport.startMain(userKey);
        String sid = main.get().getSid();
        // Moves the main looper five seconds ahead, so that work posted with a delay can run
        // before the push id is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil("the push id", () -> user(userKey).optString("registrationId").startsWith("standin-gcm-"));
        String id = user(userKey).getString("registrationId");
        // The same id must also be kept in the activity's private preferences under
        // PROPERTY_REG_ID, which shows that the app kept what the server holds.
        waitUntil("the push id kept on the device", () -> id.equals(main.get()
                .getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE)
                .getString(MainActivity.PROPERTY_REG_ID, null)));

        // Pause and stop without destroy should only set the background flag and leave the session
        // in place.
        main.pause().stop();
        waitUntil("background", () -> user(userKey).getBoolean("background"));
        main.restart().resume();
        waitUntil("foreground", () -> !user(userKey).getBoolean("background"));
        // The sid stays the same across the background round trip, so no new login happened.
        assertEquals(sid, main.get().getSid());

        // a rotation keeps the session
        main.recreate();
        TestSupport.idleFor(500);
        assertEquals(sid, main.get().getSid());
        // The sid must still be listed in the user's sessions on the server after the rotation,
        // not just held by the new activity.
        assertTrue(user(userKey).getJSONArray("sessions").toString().contains(sid));

        // the first fix (here with no car near) starts the search timer, which ends with the activity
        Set<Thread> before = TestSupport.timerThreads();
        // The timer threads are listed before and after the fix, and the difference isolates the
        // thread that the fix started; exactly one is expected.
        TestSupport.locate(10, 10);
        Set<Thread> started = TestSupport.timerThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        main.pause().stop().destroy();
        // Destroying the activity is what logs out, so the sid must disappear from the server's
        // session list.
        waitUntil("the logout", () -> !user(userKey).getJSONArray("sessions").toString().contains(sid));
        // The thread found above is polled until it is no longer alive, which shows that the
        // search timer was ended with the activity.
        waitUntil("the search timer ended", () -> !started.iterator().next().isAlive());
    }

    /**
     * Scans the users array for the matching userKey and returns null if there is none.
     */
    private static JSONObject user(String userKey) throws Exception {
        JSONArray users = new JSONObject(control("/state")).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (userKey.equals(users.getJSONObject(i).optString("userKey"))) return users.getJSONObject(i);
        }
        return null;
    }
}

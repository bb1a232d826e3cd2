package com.syvozo.fmtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.syvozo.fmtaxi.services.GcmIntentService;
import com.syvozo.fmtaxi.ui.MainActivity;
import com.syvozo.fmtaxi.ui.SplashActivity;
import com.syvozo.fmtaxi.ui.fragments.MapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/** Test helpers: the main looper, the service stand-in, and a user signed in through the splash. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(30);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main looper run for the given time. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** Waits for the next activity the app starts. */
    public static Intent nextStarted(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Calls the service stand-in's control server and returns the answer's body. */
    public static String control(String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8099" + pathAndQuery).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Calls the service's API as the app does (form fields svc, sid, params). */
    public static JSONObject api(String svc, String sid, String params) throws Exception {
        String body = "svc=" + svc + (sid != null ? "&sid=" + sid : "")
                + (params != null ? "&params=" + URLEncoder.encode(params, "UTF-8") : "");
        HttpURLConnection connection = (HttpURLConnection) new URL("https://sdk.taxi.example/api/sdkuser").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The code of the last SMS the service's gateway sent to the phone (digits only). */
    public static String lastSmsCode(String phone) throws Exception {
        JSONArray sms = new JSONArray(control("/sms"));
        for (int i = sms.length() - 1; i >= 0; i--) {
            if (sms.getJSONObject(i).getString("phone").equals(phone)) return sms.getJSONObject(i).getString("code");
        }
        fail("no SMS to " + phone);
        return null;
    }

    /** Registers a user on the service by phone and SMS code; returns the user key. */
    public static String newUser(String phone, String name, String surname) throws Exception {
        JSONObject registered = api("registrate_user", null,
                "{\"phoneNumber\":\"" + phone + "\",\"applicationKey\":\"test\"}");
        JSONObject activated = api("activate_user", null, "{\"activationKey\":" + registered.getInt("activationKey")
                + ",\"code\":\"" + lastSmsCode(phone) + "\"}");
        String userKey = activated.getString("userKey");
        String sid = api("login", null, "{\"userKey\":\"" + userKey + "\",\"version\":2.1}").getString("sid");
        assertEquals(0, api("update_user", sid, "{\"name\":\"" + name + "\",\"surname\":\"" + surname + "\"}").getInt("error"));
        return userKey;
    }

    /** Stores the user key and goes through the splash to the map activity, as the app starts. */
    public static ActivityController<MainActivity> startMain(String userKey) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("userKey", userKey).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup();
    }

    /** Waits for what a gateway error page ends in: the error without a code, and no wait dialog. */
    public static void waitForTheError(Activity activity) throws Exception {
        waitUntil("the error", () -> (activity.getString(R.string.unknown_error) + "()").equals(ShadowToast.getTextOfLatestToast())
                && activity.getFragmentManager().findFragmentByTag("progress") == null);
        ShadowToast.reset();
    }

    /** The live threads of java.util.Timer objects. */
    public static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) timers.add(thread);
        }
        return timers;
    }

    /** Hands the device a location fix. */
    public static void locate(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With no search filter, hands a fix at the fleet and waits for its cars (so the TCP link is up); the map view. */
    public static ViewGroup carsOnMap(MainActivity activity) throws Exception {
        MapFragment.smoke = MapFragment.childSit = MapFragment.animals = MapFragment.baggage = MapFragment.airConditioner = null;
        MapFragment.carClassPos = null;
        MapFragment.tonnage = null;
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentByTag("MapFragment");
        final ViewGroup map = (ViewGroup) fragment.getView().findViewWithTag(fragment.getMap());
        idleFor(300);
        locate(50.45, 30.52);
        waitUntil("cars on the map", () -> map.getChildCount() > 1);
        return map;
    }

    /** Runs GcmIntentService with the intent the app started it with, as the system would. */
    public static void runStartedNotificationService() throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil("the notification service started",
                () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        Robolectric.buildIntentService(GcmIntentService.class, started[0]).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
